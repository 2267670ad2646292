/*
 * Builds the app's long-lived services and wires them together: a token store, network module,
 * chat repository, call manager, push registrar and realtime client, sharing one IO coroutine
 * scope. Session state, the on-screen conversation and a pending notification target are exposed
 * as state flows for the UI to observe. During init one collector is started that routes every
 * realtime event to the repository, the calls or message notifications. If a stored access token
 * existed at construction, init also connects realtime, recovers calls and registers the push
 * token. sessionStarted repeats those startup steps after login, and logout tears them down.
 */
package com.pelbero.android

import android.app.Application
import android.content.res.Configuration
import androidx.compose.runtime.mutableStateOf
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import com.pelbero.android.call.CallManager
import com.pelbero.android.data.ChatRepository
import com.pelbero.android.network.NetworkModule
import com.pelbero.android.network.RealtimeClient
import com.pelbero.android.network.RealtimeEvent
import com.pelbero.android.network.TokenStore
import com.pelbero.android.push.MessageNotifications
import com.pelbero.android.push.PushTokenRegistrar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class AppContainer(val application: Application) {
    val foregroundVisibility = ForegroundVisibilityTracker(application)
    /**
     * SupervisorJob keeps a failure in one child coroutine, such as the realtime event collector,
     * from cancelling the others on this scope.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val tokenStore = TokenStore(application)
    /**
     * Starts true only when an access token is already stored. It becomes false through the
     * network or repository invalid-session callbacks and true through sessionStarted.
     */
    private val sessionMutable = MutableStateFlow(tokenStore.accessToken != null)
    val session: StateFlow<Boolean> = sessionMutable.asStateFlow()
    /**
     * Id of the conversation currently on screen, or null for none; it decides unread counting and
     * is handed to message notifications.
     */
    private val activeConversationMutable = MutableStateFlow<String?>(null)
    val activeConversation: StateFlow<String?> = activeConversationMutable.asStateFlow()
    /**
     * Set by openNotification and cleared by notificationOpened, so a tap target is consumed once.
     */
    private val notificationTargetMutable = MutableStateFlow<NotificationTarget?>(null)
    val notificationTarget: StateFlow<NotificationTarget?> = notificationTargetMutable.asStateFlow()
    /** The profile's dark-mode switch; it starts from the system setting. */
    val darkMode = mutableStateOf(
        application.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES,
    )

    /**
     * A token refresh re-establishes the realtime connection, and an invalid session clears the
     * session flag.
     */
    private val network = NetworkModule(
        tokenStore = tokenStore,
        refreshed = { realtime.reconnect() },
        invalidSession = { sessionMutable.value = false },
    )
    val repository = ChatRepository(
        api = network.api,
        tokens = tokenStore,
        context = application,
        onUnauthorized = { sessionMutable.value = false },
    )
    val calls = CallManager(application, repository)
    internal val pushTokens = PushTokenRegistrar(application, repository, applicationScope)

    val authenticatedHttpClient: OkHttpClient get() = network.client
    lateinit var realtime: RealtimeClient
        private set

    init {
        // The token is passed as a lambda, so each use reads the repository's current token rather
        // than one captured here.
        realtime = RealtimeClient(application) { repository.accessToken }
        // Route realtime events to the repository, calls and message notifications.
        applicationScope.launch {
            realtime.events.collect { event ->
                when (event) {
                    is RealtimeEvent.NewMessage -> {
                        val message = event.message
                        // This is read before reconciling, so it reflects the cache as it was when
                        // the message arrived; an unknown conversation then triggers a full
                        // refresh.
                        val knownConversation = repository.hasCachedConversation(message.conversationId)
                        repository.reconcileConversationMessage(
                            message,
                            incrementUnread = activeConversation.value != message.conversationId,
                        )
                        if (!knownConversation) repository.refreshConversations()
                        repository.markDelivered(message.id)
                        // A miss at any step of this lookup yields null, and the fixed fallback
                        // name below is used.
                        val sender = repository.conversationCache.value
                            .firstOrNull { it.id == message.conversationId }
                            ?.participants
                            ?.firstOrNull { it.userId == message.senderId }
                            ?.user
                        // Deleted and SYSTEM messages are not notified; the active conversation is
                        // passed along with the message.
                        if (message.deletedAt == null && message.kind != "SYSTEM") MessageNotifications.post(
                            context = application,
                            messageId = message.id,
                            conversationId = message.conversationId,
                            senderId = message.senderId,
                            senderName = sender?.displayName ?: "Charlo",
                            activeConversation = activeConversation.value,
                        )
                    }
                    is RealtimeEvent.Receipt -> repository.reconcileReceipt(event.messageId, event.state)
                    // On every (re)connect the code catches up on deliveries and conversations and
                    // reconciles any active call.
                    RealtimeEvent.Connected -> {
                        repository.syncDelivered()
                        repository.refreshConversations()
                        calls.reconcileActive("socket_reconnected")
                    }
                    is RealtimeEvent.IncomingCall -> calls.onIncoming(event.call, "socket")
                    is RealtimeEvent.CallState -> calls.onServerState(event.call)
                    is RealtimeEvent.CallSignal -> calls.onSignal(event.signal)
                    is RealtimeEvent.Presence -> Unit
                    is RealtimeEvent.ProfileUpdated -> repository.refreshConversations()
                    // The screens' own collectors handle these.
                    is RealtimeEvent.MessageDeleted, is RealtimeEvent.ReactionUpdate, RealtimeEvent.RequestsChanged -> Unit
                }
            }
        }
        // Restores a persisted session at process start.
        if (sessionMutable.value) {
            realtime.connect()
            calls.recover()
            pushTokens.registerCurrent()
        }
    }

    /**
     * Called after login and runs the same startup steps as the restore path in init.
     */
    fun sessionStarted() {
        sessionMutable.value = true
        realtime.connect()
        calls.recover()
        pushTokens.registerCurrent()
    }

    fun conversationVisible(id: String?) {
        activeConversationMutable.value = id
    }

    /**
     * The request is ignored unless both ids are non-blank; a missing name becomes "Conversation".
     */
    fun openNotification(conversationId: String?, senderId: String?, senderName: String?) {
        if (!conversationId.isNullOrBlank() && !senderId.isNullOrBlank()) {
            notificationTargetMutable.value = NotificationTarget(conversationId, senderId, senderName ?: "Conversation")
        }
    }

    fun notificationOpened() {
        notificationTargetMutable.value = null
    }

    suspend fun logout() {
        activeConversationMutable.value = null
        realtime.disconnect()
        pushTokens.revoke()
        repository.logout()
        // Any failure while clearing stored credentials is swallowed, so logout still completes.
        runCatching {
            CredentialManager.create(application).clearCredentialState(ClearCredentialStateRequest())
        }
    }
}
