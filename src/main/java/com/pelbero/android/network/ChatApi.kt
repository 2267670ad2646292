/*
 * Declares the app's HTTP endpoints as a Retrofit interface covering sign-in, account deletion,
 * profile and username, conversations, message requests, messages with media, reactions, receipts,
 * push tokens and calls with signalling and ICE configuration. Every method is a suspend function
 * returning a Retrofit Response, so HTTP error statuses come back as values the caller must check,
 * while transport failures still throw. Paths have no leading slash, so they resolve relative to
 * the base URL the Retrofit instance is built with.
 */
package com.pelbero.android.network

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ChatApi {
    /**
     * Register has its own response type, while login, Google sign-in and refresh all return
     * TokenResponse.
     */
    @POST("v1/auth/register") suspend fun register(@Body body: RegisterRequest): Response<RegisterResponse>
    @POST("v1/auth/login") suspend fun login(@Body body: LoginRequest): Response<TokenResponse>
    @POST("v1/auth/google") suspend fun googleAuth(@Body body: GoogleAuthRequest): Response<TokenResponse>
    @POST("v1/auth/password-recovery/request")
    suspend fun requestPasswordRecovery(@Body body: PasswordRecoveryRequest): Response<GenericMessageResponse>
    @POST("v1/auth/password-recovery/reset")
    suspend fun resetPassword(@Body body: PasswordResetRequest): Response<Unit>
    /**
     * Deletion re-authentication has a password variant and a Google variant, and both return the
     * same DeletionAuthorizationResponse.
     */
    @POST("v1/me/deletion-reauth/password")
    suspend fun reauthenticateDeletion(@Body body: CurrentPasswordRequest): Response<DeletionAuthorizationResponse>
    @POST("v1/me/deletion-reauth/google")
    suspend fun reauthenticateDeletionGoogle(@Body body: DeletionGoogleReauthRequest): Response<DeletionAuthorizationResponse>
    @POST("v1/auth/refresh") suspend fun refresh(@Body body: RefreshRequest): Response<TokenResponse>
    @POST("v1/auth/logout") suspend fun logout(@Body body: LogoutRequest): Response<Unit>
    @GET("v1/usernames/{value}/availability") suspend fun chatIdAvailability(@Path("value") value: String): Response<ChatIdAvailabilityDto>
    @PUT("v1/me/username") suspend fun chooseChatId(@Body body: ChatIdRequest): Response<ChatIdResponse>
    @PATCH("v1/me/profile") suspend fun updateProfile(@Body body: ProfileUpdateRequest): Response<ProfileDto>
    @Multipart @PUT("v1/me/avatar")
    suspend fun uploadAvatar(@Part file: MultipartBody.Part): Response<AvatarUpdateDto>
    @GET("v1/users/by-username/{value}") suspend fun findUser(@Path("value") value: String): Response<PublicUserDto>
    @GET("v1/me") suspend fun profile(): Response<ProfileDto>
    @GET("v1/conversations") suspend fun conversations(): Response<List<ConversationDto>>
    @GET("v1/message-requests") suspend fun messageRequests(): Response<List<MessageRequestDto>>
    @POST("v1/message-requests") suspend fun sendMessageRequest(@Body body: MessageRequestBody): Response<SendRequestResponse>
    /**
     * The action is a free path segment, so one method serves every request action, and no value
     * is checked on the client.
     */
    @POST("v1/message-requests/{id}/{action}") suspend fun actOnRequest(@Path("id") id: String, @Path("action") action: String): Response<RequestActionResponse>
    @POST("v1/conversations/{id}/read") suspend fun readConversation(@Path("id") conversationId: String): Response<ReadConversationResponse>
    @DELETE("v1/conversations/{id}") suspend fun deleteConversation(@Path("id") conversationId: String): Response<Unit>
    @POST("v1/blocks/{userId}") suspend fun block(@Path("userId") userId: String): Response<Unit>
    @DELETE("v1/blocks/{userId}")
    suspend fun unblock(@Path("userId") userId: String): Response<Unit>
    @HTTP(method = "DELETE", path = "v1/me", hasBody = true)
    suspend fun deleteAccount(@Body body: Map<String, String>): Response<Unit>
    /**
     * A null cursor is left out of the query entirely, and limit falls back to 50 when the caller
     * omits it.
     */
    @GET("v1/conversations/{id}/messages")
    suspend fun messages(
        @Path("id") conversationId: String,
        @Query("cursor") cursor: String? = null,
        @Query("limit") limit: Int = 50
    ): Response<MessagePageDto>
    @POST("v1/conversations/{id}/messages")
    suspend fun sendMessage(@Path("id") conversationId: String, @Body body: SendMessageBody): Response<MessageDto>
    /**
     * Text fields travel as separate multipart parts, and the nullable ones are dropped from the
     * request when null. Kind, clientMessageId and the file are always sent, and the file part's
     * name comes from the MultipartBody.Part itself because the annotation gives none.
     */
    @Multipart @POST("v1/conversations/{id}/media")
    suspend fun sendMedia(
        @Path("id") conversationId: String,
        @Part("kind") kind: RequestBody,
        @Part("replyToMessageId") replyToMessageId: RequestBody?,
        @Part("durationMs") durationMs: RequestBody?,
        @Part("clientMessageId") clientMessageId: RequestBody,
        @Part file: MultipartBody.Part
    ): Response<MessageDto>
    /**
     * Returns a raw ResponseBody, so the bytes skip the converter, and the caller must read or
     * close the body to release the connection.
     */
    @GET("v1/messages/{id}/media") suspend fun media(@Path("id") messageId: String): Response<ResponseBody>
    @DELETE("v1/messages/{id}") suspend fun deleteMessage(@Path("id") messageId: String, @Query("scope") scope: String): Response<Unit>
    @POST("v1/messages/{id}/forward") suspend fun forwardMessage(@Path("id") messageId: String, @Body body: ForwardMessageBody): Response<MessageDto>
    @PUT("v1/messages/{id}/reaction") suspend fun setReaction(@Path("id") messageId: String, @Body body: ReactionBody): Response<ReactionUpdateDto>
    @POST("v1/messages/{id}/receipts") suspend fun receipt(@Path("id") messageId: String, @Body body: ReceiptBody): Response<ReceiptResponse>
    @POST("v1/receipts/delivered") suspend fun syncDelivered(): Response<ReceiptSyncResponse>
    @GET("v1/messages/{id}/reactions") suspend fun reactions(@Path("id") messageId: String): Response<ReactionDetailsDto>
    @DELETE("v1/messages/{id}/reaction") suspend fun removeReaction(@Path("id") messageId: String): Response<ReactionUpdateDto>
    @PUT("v1/push-tokens/current") suspend fun registerPushToken(@Body body: PushTokenBody): Response<Unit>
    /**
     * The device is identified by a query parameter because this DELETE sends no body.
     */
    @DELETE("v1/push-tokens/current") suspend fun revokePushToken(@Query("deviceId") deviceId: String): Response<Unit>
    @GET("v1/calls/active") suspend fun activeCalls(): Response<List<CallDto>>
    @POST("v1/conversations/{id}/calls") suspend fun startCall(@Path("id") conversationId: String, @Body body: StartCallRequest): Response<CallDto>
    @GET("v1/calls/{id}") suspend fun call(@Path("id") callId: String): Response<CallDto>
    /**
     * The action is a free path segment, and source is added to the query only when it is
     * non-null.
     */
    @POST("v1/calls/{id}/{action}") suspend fun callAction(
        @Path("id") callId: String,
        @Path("action") action: String,
        @Query("source") source: String? = null
    ): Response<CallDto>
    /**
     * The after parameter is left out when null and otherwise passed through unchanged.
     */
    @GET("v1/calls/{id}/signals") suspend fun callSignals(@Path("id") callId: String, @Query("after") after: String? = null): Response<List<CallSignalDto>>
    /**
     * Signals are posted under v1/call-signals/{id}, not under v1/calls/{id} where callSignals
     * reads them.
     */
    @POST("v1/call-signals/{id}") suspend fun sendCallSignal(@Path("id") callId: String, @Body body: CallSignalRequest): Response<CallSignalAck>
    /**
     * ICE servers are fetched for a specific call, keyed by the callId query parameter.
     */
    @GET("v1/call-config/ice-servers") suspend fun iceServers(@Query("callId") callId: String): Response<IceServersDto>
}
