/*
 * Lays out the chat screen as a Scaffold with three parts. The top bar switches between the
 * contact header and the actions for a selected message, the bottom bar holds the composer and the
 * attachment menu, and the body is the message list over the wallpaper. Activity-result launchers
 * for permissions, gallery, camera and files put their results into remembered state, and that
 * state opens the photo, permission, block, delete, forward, emoji and reaction dialogs drawn
 * after the Scaffold. Effects keyed on ChatUiState fields scroll to new messages, play the
 * acknowledgement click, and turn forward results and attachment errors into snackbars, calling
 * the matching consumed callback so each runs once. Helpers at the end format counts and titles,
 * preview a local image and list the picker's emoji.
 */
package com.pelbero.android.ui.screens

import android.Manifest
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.SoundEffectConstants
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Forward
import androidx.compose.material.icons.automirrored.rounded.Reply
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import com.pelbero.android.media.MediaPreparer
import com.pelbero.android.media.PreparedMedia
import com.pelbero.android.media.VoiceRecorder
import com.pelbero.android.navigation.findActivity
import com.pelbero.android.network.ConversationDto
import com.pelbero.android.network.MessageDto
import com.pelbero.android.network.ReactionDetailsDto
import com.pelbero.android.ui.components.AudioPlaybackController
import com.pelbero.android.ui.components.AudioPlaybackState
import com.pelbero.android.ui.components.ChatWallpaper
import com.pelbero.android.ui.components.UserAvatar
import com.pelbero.android.ui.state.ChatUiState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * The chat with one contact. Stateless towards the app: everything it changes goes out through the
 * callbacks (ChatViewModel's members, handed on by the route); what it holds itself is screen
 * state (the draft, the reply target, the selected message, dialogs, the recording).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("LongParameterList", "LongMethod")
@Composable
fun ConnectedChatScreen(
    name: String,
    userId: String,
    avatarVersion: String?,
    currentUserId: String,
    token: String,
    authenticatedHttpClient: OkHttpClient,
    state: ChatUiState,
    onBack: () -> Unit,
    onCall: () -> Unit,
    onSend: (String, String?, () -> Unit) -> Unit,
    onSendMedia: (PreparedMedia, String?, () -> Unit) -> Unit,
    onReact: (String, String) -> Unit,
    onReactionDetails: (String, (ReactionDetailsDto) -> Unit) -> Unit,
    onDelete: (String, Boolean) -> Unit,
    onForward: (List<ConversationDto>, MessageDto) -> Unit,
    onOpenConversation: (ConversationDto) -> Unit,
    onSetBlocked: (Boolean) -> Unit,
    onPresence: (String) -> Unit,
    onRetryMessage: (String) -> Unit,
    onLoadMore: () -> Unit,
    onForwardResultConsumed: () -> Unit,
    onAcknowledgementSoundConsumed: () -> Unit,
) {
    val context = LocalContext.current
    // Used only to play the click sound when a message is acknowledged.
    val view = LocalView.current
    // This scope is tied to the composition, so snackbars, sends and file preparation launched in
    // it are cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // Shared by the scroll effects below and by the list content, so both see the same scroll
    // position.
    val listState = rememberLazyListState()
    // One host serves every snackbar on this screen. The effects launch into it from scope, so a
    // snackbar outlives the effect run that queued it.
    val snackbarHostState = remember { SnackbarHostState() }
    // The name from the state wins, and the name passed in is used while the state has none.
    val displayName = state.remoteDisplayName ?: name

    val playbackState = remember { mutableStateOf<AudioPlaybackState?>(null) }
    // The player is rebuilt only when the context or the HTTP client changes. Each playback update
    // is copied into playbackState, which the message rows receive.
    val player = remember(context, authenticatedHttpClient) {
        AudioPlaybackController(context, authenticatedHttpClient) { playbackState.value = it }
    }
    val recorder = remember(context) { VoiceRecorder(context) }
    // This effect is keyed on the same objects. A replaced player or recorder is therefore
    // released or cancelled, and both are freed when the screen leaves composition.
    DisposableEffect(player, recorder) {
        onDispose {
            player.release()
            recorder.cancel()
        }
    }

    // The only value here that survives configuration changes and process recreation. Every holder
    // below uses plain remember and starts fresh.
    val draft = rememberSaveable { mutableStateOf("") }
    val replyTo = remember { mutableStateOf<MessageDto?>(null) }
    val preparing = remember { mutableStateOf(false) }
    val recording = remember { mutableStateOf(false) }
    val recordingSeconds = remember { mutableStateOf(0) }
    val selectedVoice = remember { mutableStateOf<Pair<File, Int>?>(null) }
    val attachmentMenu = remember { mutableStateOf(false) }
    val voicePreparationError = remember { mutableStateOf<String?>(null) }
    val showMicrophoneRationale = remember { mutableStateOf(false) }
    val actionMessage = remember { mutableStateOf<MessageDto?>(null) }
    val reactionBarBounds = remember { mutableStateOf<Rect?>(null) }
    val chatContentBounds = remember { mutableStateOf<Rect?>(null) }
    val emojiPickerMessage = remember { mutableStateOf<MessageDto?>(null) }
    // Transfer status per attachment id. A snapshot map makes readers recompose when a single
    // entry changes.
    val transferStates = remember { mutableStateMapOf<String, String>() }
    val reactionDetails = remember { mutableStateOf<ReactionDetailsDto?>(null) }
    val attachmentError = remember { mutableStateOf<String?>(null) }
    val showNewMessageButton = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    val confirmBlock = remember { mutableStateOf(false) }
    val deleteTarget = remember { mutableStateOf<MessageDto?>(null) }
    val forwardMessage = remember { mutableStateOf<MessageDto?>(null) }
    // Ids of the conversations ticked in the forward dialog. The set is immutable, so every change
    // must assign a new set for readers to notice.
    val forwardSelection = remember { mutableStateOf(emptySet<String>()) }
    val selectedImage = remember { mutableStateOf<Uri?>(null) }
    val selectedImageMirror = remember { mutableStateOf(false) }
    // The camera's target file, kept from the launch until the result. A non-null value also marks
    // the selected image as a capture, which shows the Mirror button.
    val capturedImageFile = remember { mutableStateOf<File?>(null) }
    // Set only by the call button's handler when it asks for the microphone, so a grant places a
    // call only for a request that handler started.
    val callPermissionRequested = remember { mutableStateOf(false) }
    val callPermissionRationale = remember { mutableStateOf<String?>(null) }
    val callPermissionDenied = remember { mutableStateOf(false) }
    val callPermissionPermanentlyDenied = remember { mutableStateOf(false) }
    // Kept as a State object rather than a value, so the permission callback and the call handler
    // always invoke the newest onCall.
    val currentOnCall = rememberUpdatedState(onCall)

    // The result is a map of grants. Only RECORD_AUDIO is ever asked for here, so its entry alone
    // decides the outcome.
    val callMicrophonePermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        if (results[Manifest.permission.RECORD_AUDIO] == true) {
            // The call the user asked for goes ahead once the microphone is granted.
            if (callPermissionRequested.value) currentOnCall.value()
            // Reset after every grant, so the flag covers one request at a time.
            callPermissionRequested.value = false
        } else {
            // Without a rationale to show, Android has stopped asking: only Settings can grant it.
            callPermissionPermanentlyDenied.value = context.findActivity()?.let {
                // If no activity is found, the denial counts as not permanent.
                !ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.RECORD_AUDIO)
            } ?: false
            // The denial dialog shows this text. The call handler clears it again before each new
            // request.
            callPermissionRationale.value = "Calls need the microphone so the other person can hear you."
            callPermissionDenied.value = true
        }
    }
    // A single-permission request for voice messages. A grant does nothing further, and the
    // rationale dialog tells the user to tap record again.
    val recordPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) attachmentError.value = "Voice messages need the microphone."
    }
    // A picked image replaces any image already selected and resets mirroring. A cancelled pick
    // returns null and changes nothing.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            selectedImageMirror.value = false
            selectedImage.value = uri
        }
    }
    // On a successful capture, the file's URI becomes the selected image and the file is kept for
    // the send or dismiss path. On a cancel or a failure, the file is deleted at once.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val file = capturedImageFile.value
        if (taken && file != null) {
            // Uses the same FileProvider authority as the launch, so the preview and the send read
            // the file through the content resolver.
            selectedImage.value = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        } else {
            file?.delete()
            capturedImageFile.value = null
        }
    }
    // Files skip any preview dialog: preparation starts as soon as a URI comes back.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            preparing.value = true
            scope.launch {
                // The reply target's id is read once the media is ready. The callback handed to
                // onSendMedia clears the reply target when it runs.
                runCatching { MediaPreparer.file(context, uri) }
                    .onSuccess { media -> onSendMedia(media, replyTo.value?.id) { replyTo.value = null } }
                    .onFailure { attachmentError.value = it.message ?: "Couldn’t prepare the file." }
                // preparing is cleared after success and failure alike.
                preparing.value = false
            }
        }
    }

    // The newest message sits at index 0 at the bottom; a new one is followed when the list is
    // already there, or when it is our own.
    val newest = state.messages.firstOrNull()
    // Keyed on the newest id, so the effect runs once per new newest message and not when other
    // fields of that message change. Example: reading at index 5 when the contact writes leaves
    // the list where it is, while being at index 1, or sending the message yourself, scrolls to 0.
    LaunchedEffect(newest?.id) {
        if (newest != null && (listState.firstVisibleItemIndex <= 1 || newest.senderId == currentUserId)) {
            listState.animateScrollToItem(0)
        }
    }
    LaunchedEffect(listState) {
        // Scrolling is mapped to a boolean, so collect sees only the flips. The button shows from
        // index 3 on and hides at index 2 or less.
        snapshotFlow { listState.firstVisibleItemIndex > 2 }.collect { showNewMessageButton.value = it }
    }
    LaunchedEffect(state.acknowledgedClientMessageId) {
        // Clicks once per acknowledged id, then reports it consumed. When the id goes back to
        // null, the effect runs again and does nothing.
        if (state.acknowledgedClientMessageId != null) {
            view.playSoundEffect(SoundEffectConstants.CLICK)
            onAcknowledgementSoundConsumed()
        }
    }
    LaunchedEffect(attachmentError.value) {
        val error = attachmentError.value ?: return@LaunchedEffect
        // Shown from the screen's scope: clearing the error below ends this effect.
        scope.launch { snackbarHostState.showSnackbar(error) }
        // Clearing the holder re-keys this effect, which then runs with null and stops at the
        // elvis, so each error is shown once.
        attachmentError.value = null
    }
    LaunchedEffect(state.forwardResult) {
        val result = state.forwardResult ?: return@LaunchedEffect
        // Closes the forward dialog and clears the ticks whatever the outcome.
        forwardMessage.value = null
        forwardSelection.value = emptySet()
        // Open is offered only when exactly one chat succeeded and that chat is still among
        // forwardTargets.
        val single = result.successIds.singleOrNull()?.let { id -> state.forwardTargets.firstOrNull { it.id == id } }
        // Example: two successes and one failure give "Forwarded to 2 chats; 1 failed.", and no
        // successes give the failure text however many failed.
        val text = when {
            result.successIds.isEmpty() -> "Couldn’t forward the message."
            result.failedIds.isEmpty() -> "Forwarded to ${chatCount(result.successIds.size)}."
            else -> "Forwarded to ${chatCount(result.successIds.size)}; ${result.failedIds.size} failed."
        }
        // Shown from the screen's scope: consuming the result below ends this effect.
        scope.launch {
            val choice = snackbarHostState.showSnackbar(
                text,
                actionLabel = if (single != null) "Open" else null,
                duration = SnackbarDuration.Short,
            )
            // Dismissing the snackbar, or letting it time out, opens nothing.
            if (choice == SnackbarResult.ActionPerformed && single != null) onOpenConversation(single)
        }
        // The result is consumed at once rather than after the snackbar, so the next run of this
        // effect sees null.
        onForwardResultConsumed()
    }

    Scaffold(
        topBar = {
            val selected = actionMessage.value
            if (selected != null) {
                // Selection mode: a message chosen in the list replaces the header with a close
                // button and that message's actions.
                TopAppBar(
                    navigationIcon = {
                        IconButton(onClick = {
                            actionMessage.value = null
                            reactionBarBounds.value = null
                        }) { Icon(Icons.Rounded.Close, "Close actions") }
                    },
                    title = {},
                    actions = {
                        val clear = {
                            actionMessage.value = null
                            reactionBarBounds.value = null
                        }
                        // Unsent and deleted messages have nothing to reply to or forward.
                        if (selected.deletedAt == null && selected.localState == null) {
                            // Each action stores the selected message in its own holder, which
                            // sets the reply target or opens the matching dialog, and then leaves
                            // selection mode.
                            IconButton(onClick = { replyTo.value = selected; clear() }) {
                                Icon(Icons.AutoMirrored.Rounded.Reply, "Reply")
                            }
                            IconButton(onClick = { forwardMessage.value = selected; clear() }) {
                                Icon(Icons.AutoMirrored.Rounded.Forward, "Forward")
                            }
                        }
                        if (selected.localState == null) {
                            // Delete is still offered for messages already deleted, but not for
                            // unsent ones.
                            IconButton(onClick = { deleteTarget.value = selected; clear() }) {
                                Icon(Icons.Rounded.Delete, "Delete")
                            }
                        }
                    },
                )
            } else {
                TopAppBar(
                    navigationIcon = {
                        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back") }
                    },
                    title = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The initials come from the same display name shown beside them.
                            UserAvatar(initials(displayName), Modifier.size(38.dp), userId, avatarVersion, token)
                            Column(Modifier.padding(start = 10.dp)) {
                                Text(displayName, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // The handle line appears only when the state carries a username.
                                state.remoteUsername?.let { username ->
                                    Text(
                                        "@$username",
                                        style = MaterialTheme.typography.labelMedium,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                    },
                    actions = {
                        ConnectedChatTopBarContent(
                            context,
                            currentOnCall,
                            callPermissionRequested,
                            callMicrophonePermission,
                            state,
                            callPermissionRationale,
                            menu,
                        )
                        Box {
                            // Whether this menu is open lives in menu, which
                            // ConnectedChatTopBarContent also receives. Choosing the item only
                            // opens the confirmation dialog.
                            DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                                DropdownMenuItem(
                                    text = { Text(if (state.blocked) "Unblock" else "Block") },
                                    onClick = {
                                        menu.value = false
                                        confirmBlock.value = true
                                    },
                                )
                            }
                        }
                    },
                )
            }
        },
        snackbarHost = { ConnectedChatSnackbar(snackbarHostState) },
        bottomBar = {
            Box {
                // The composer gets the shared draft, reply, recording, preparing and error
                // holders. It also gets attachmentMenu, which opens the menu below.
                ConnectedChatBody(
                    state, onPresence, scope, recorder, onSendMedia, context, onSend, replyTo, currentUserId,
                    displayName, draft, preparing, recording, recordingSeconds, selectedVoice, attachmentMenu,
                    voicePreparationError, showMicrophoneRationale,
                )
                // Placed in the same Box, so the menu anchors to the bottom bar.
                DropdownMenu(expanded = attachmentMenu.value, onDismissRequest = { attachmentMenu.value = false }) {
                    DropdownMenuItem(
                        text = { Text("Photo") },
                        leadingIcon = { Icon(Icons.Rounded.Image, null) },
                        onClick = {
                            attachmentMenu.value = false
                            pickImage.launch("image/*")
                        },
                    )
                    // Creates captures/ in the cache directory if needed, names the file by the
                    // current millisecond, and launches the camera with the file's content URI.
                    DropdownMenuItem(
                        text = { Text("Camera") },
                        leadingIcon = { Icon(Icons.Rounded.PhotoCamera, null) },
                        onClick = {
                            attachmentMenu.value = false
                            // The capture goes to a cache file shared through the FileProvider.
                            val file = File(File(context.cacheDir, "captures").apply { mkdirs() }, "capture-${System.currentTimeMillis()}.jpg")
                            capturedImageFile.value = file
                            takePicture.launch(FileProvider.getUriForFile(context, "${context.packageName}.files", file))
                        },
                    )
                    // Accepts any MIME type, and the result goes straight to pickFile's send path.
                    DropdownMenuItem(
                        text = { Text("File") },
                        leadingIcon = { Icon(Icons.Rounded.Description, null) },
                        onClick = {
                            attachmentMenu.value = false
                            pickFile.launch("*/*")
                        },
                    )
                }
            }
        },
    ) { padding ->
        ChatWallpaper(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .onGloballyPositioned { chatContentBounds.value = it.boundsInRoot() }
                .pointerInput(actionMessage.value) {
                    // Keyed on the selection, so this block restarts for each newly selected
                    // message. It gets the holders themselves, so it always reads the current
                    // content and reaction-bar bounds.
                    dismissActionOnOutsideTap(actionMessage, chatContentBounds, reactionBarBounds)
                },
        ) {
            // ConnectedChatListContent bundles the list's inputs into one object, and its Render
            // is called in this Box scope.
            with(
                ConnectedChatListContent(
                    listState, state, currentUserId, onReact, displayName, token, player, scope,
                    onReactionDetails, onRetryMessage, context, authenticatedHttpClient, onLoadMore,
                    actionMessage, reactionBarBounds, emojiPickerMessage, playbackState, replyTo,
                    transferStates, reactionDetails, attachmentError, snackbarHostState, showNewMessageButton,
                ),
            ) { Render() }
            // The spinner covers only a first load with nothing to show. Loading more over
            // existing messages shows no spinner here.
            if (state.loading && state.messages.isEmpty()) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            }
        }
    }

    // The send-photo dialog stays open for as long as an image is selected.
    selectedImage.value?.let { uri ->
        val dismiss = {
            if (!preparing.value) {
                // Dismissal is ignored while preparing, so the image and the capture file remain
                // until the send ends. On a real dismiss, a capture's file is deleted.
                selectedImage.value = null
                selectedImageMirror.value = false
                capturedImageFile.value?.delete()
                capturedImageFile.value = null
            }
        }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("Send photo") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Mirroring here flips only the preview. The flag itself goes to
                    // prepareAndSendImage when the user sends.
                    LocalImagePreview(uri, selectedImageMirror.value)
                    // The progress bar is drawn only while the state reports an upload.
                    state.uploadProgress?.let { progress ->
                        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                    }
                    // Front-camera captures come out mirrored; this flips them back before sending.
                    if (capturedImageFile.value != null) {
                        TextButton(onClick = { selectedImageMirror.value = !selectedImageMirror.value }) { Text("Mirror") }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !preparing.value && state.uploadProgress == null,
                    onClick = {
                        preparing.value = true
                        scope.launch {
                            // Send is disabled while preparing or while an upload is reported, so
                            // one tap starts one send. prepareAndSendImage receives every holder
                            // it may need to clear.
                            prepareAndSendImage(
                                context, uri, selectedImageMirror, onSendMedia, replyTo, capturedImageFile,
                                selectedImage, attachmentError, preparing,
                            )
                        }
                    },
                ) { SendButtonLabel(preparing) }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text("Cancel") } },
        )
    }

    if (showMicrophoneRationale.value) {
        // Opened through showMicrophoneRationale, which only ConnectedChatBody receives here.
        // Allow launches the single-permission request.
        AlertDialog(
            onDismissRequest = { showMicrophoneRationale.value = false },
            title = { Text("Microphone access") },
            text = { Text("Voice messages need the microphone. Allow it, then tap record again.") },
            confirmButton = {
                TextButton(onClick = {
                    showMicrophoneRationale.value = false
                    recordPermission.launch(Manifest.permission.RECORD_AUDIO)
                }) { Text("Allow") }
            },
            dismissButton = { TextButton(onClick = { showMicrophoneRationale.value = false }) { Text("Not now") } },
        )
    }

    if (callPermissionDenied.value) {
        // Falls back to a generic line when no rationale is set. Which confirm button appears
        // depends on callPermissionPermanentlyDenied.
        AlertDialog(
            onDismissRequest = { callPermissionDenied.value = false },
            title = { Text("Microphone access") },
            text = { Text(callPermissionRationale.value ?: "Calls need the microphone.") },
            confirmButton = {
                ConnectedChatPermissionButtons(
                    context,
                    callMicrophonePermission,
                    callPermissionPermanentlyDenied,
                    callPermissionDenied,
                ).Render()
            },
            dismissButton = { TextButton(onClick = { callPermissionDenied.value = false }) { Text("Not now") } },
        )
    }

    if (confirmBlock.value) {
        // The wording and the new value both come from state.blocked at the moment of the tap, so
        // confirming always flips the current block state.
        AlertDialog(
            onDismissRequest = { confirmBlock.value = false },
            title = { Text(if (state.blocked) "Unblock $displayName?" else "Block $displayName?") },
            text = {
                Text(
                    if (state.blocked) "They will be able to message and call you again."
                    else "They won’t be able to message or call you.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmBlock.value = false
                    onSetBlocked(!state.blocked)
                }) { with(ConnectedChatBlockLabel(state)) { Render() } }
            },
            dismissButton = { TextButton(onClick = { confirmBlock.value = false }) { Text("Cancel") } },
        )
    }

    deleteTarget.value?.let { message ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = { Text("Delete message?") },
            text = {
                Column {
                    // Deleting for yourself is always offered.
                    TextButton(onClick = {
                        deleteTarget.value = null
                        onDelete(message.id, false)
                    }) { Text("Delete for me") }
                    // Only the sender can take a message back from everyone.
                    if (message.senderId == currentUserId && message.deletedAt == null) {
                        // A message that is already deleted gets only the local option.
                        TextButton(onClick = {
                            deleteTarget.value = null
                            onDelete(message.id, true)
                        }) { Text("Delete for everyone", color = MaterialTheme.colorScheme.error) }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }) { Text("Cancel") } },
        )
    }

    // The dialog is open while forwardMessage is set, and the forward-result effect clears it.
    forwardMessage.value?.let { message ->
        val dismiss = {
            if (!state.forwarding) {
                // Dismissal is refused while a forward is running, so the dialog stays until the
                // result closes it.
                forwardMessage.value = null
                forwardSelection.value = emptySet()
            }
        }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("Forward to") },
            text = {
                if (state.forwardTargets.isEmpty()) {
                    Text("No other chats yet.")
                } else {
                    LazyColumn(Modifier.heightIn(max = 360.dp)) {
                        // Rows are keyed by conversation id, so ticks stay on the right rows if
                        // the list changes.
                        items(state.forwardTargets, key = { it.id }) { conversation ->
                            val selected = conversation.id in forwardSelection.value
                            // The whole row is the toggle and the checkbox has no handler of its
                            // own, so a tap anywhere on the row flips the selection once.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .toggleable(
                                        value = selected,
                                        enabled = !state.forwarding,
                                        onValueChange = { toggleForwardSelection(selected, conversation, forwardSelection) },
                                    )
                                    .padding(vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Checkbox(checked = selected, onCheckedChange = null)
                                // conversationTitle takes the first participant who is not the
                                // current user and falls back to "Chat".
                                Text(conversationTitle(conversation, currentUserId), Modifier.padding(start = 8.dp))
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = forwardSelection.value.isNotEmpty() && !state.forwarding,
                    onClick = { onForward(state.forwardTargets.filter { it.id in forwardSelection.value }, message) },
                ) { ForwardButtonLabel(state, forwardSelection) }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text("Cancel") } },
        )
    }

    // The picker is open while emojiPickerMessage is set. Picking an emoji or cancelling clears
    // it.
    emojiPickerMessage.value?.let { message ->
        var query by remember(message.id) { mutableStateOf("") }
        // Recomputed only when the query changes. Example: "love" matches ❤️, 😍 and 🥰 through
        // their names, and a blank query shows all of them.
        val matches = remember(query) {
            pickerEmojis.filter { query.isBlank() || it.second.contains(query.trim(), ignoreCase = true) }
        }
        // Remembered per message and per onReact, so grid items get a stable lambda. It closes the
        // picker before sending the reaction.
        val select = remember(message.id, onReact) {
            { emoji: String ->
                emojiPickerMessage.value = null
                onReact(message.id, emoji)
            }
        }
        AlertDialog(
            onDismissRequest = { emojiPickerMessage.value = null },
            title = { Text("Choose a reaction") },
            text = {
                Column {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        placeholder = { Text("Search emoji") },
                        singleLine = true,
                    )
                    // Columns are at least 48 dp wide, and the grid scrolls once it reaches 280 dp
                    // in height.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(48.dp),
                        modifier = Modifier
                            .heightIn(max = 280.dp)
                            .padding(top = 8.dp),
                    ) {
                        // EmojiReactionItem holds the filtered list and the selector, and it draws
                        // the entry at index.
                        items(matches.size) { index ->
                            with(EmojiReactionItem(matches, select)) { invoke(index) }
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { emojiPickerMessage.value = null }) { Text("Cancel") } },
        )
    }

    reactionDetails.value?.let { details ->
        AlertDialog(
            onDismissRequest = { reactionDetails.value = null },
            title = { Text("Reactions") },
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // One row per reacting user. The current user is shown as "You" instead of a
                    // display name.
                    items(details.users) { reaction ->
                        Row(
                            modifier = Modifier.padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(reaction.emoji, style = MaterialTheme.typography.titleLarge)
                            Text(
                                if (reaction.user.id == currentUserId) "You" else reaction.user.displayName,
                                Modifier.padding(start = 12.dp),
                            )
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { reactionDetails.value = null }) { Text("Close") } },
        )
    }
}

/**
 * Example: 1 gives "1 chat", 3 gives "3 chats", and 0 gives "0 chats".
 */
private fun chatCount(count: Int): String = if (count == 1) "1 chat" else "$count chats"

/** The other participant's name. */
private fun conversationTitle(conversation: ConversationDto, currentUserId: String): String =
    conversation.participants.firstOrNull { it.userId != currentUserId }?.user?.displayName ?: "Chat"

/** A picked or captured image read from its content URI, shown before it is sent. */
@Composable
private fun LocalImagePreview(uri: Uri, mirror: Boolean) {
    val context = LocalContext.current
    // Keyed on the URI, so a new pick restarts the decode. The value stays null until decoding
    // ends and after any failure.
    val bitmap by produceState<ImageBitmap?>(null, uri) {
        // Reads off the main thread, and the preview recomposes when the bitmap arrives.
        value = withContext(Dispatchers.IO) {
            runCatching {
                // A null stream or undecodable data also yields null, and use closes the stream
                // either way. The sample size of 4 applies to each side, so 4000 by 3000 becomes
                // 1000 by 750.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    // Decoded at a quarter of the size at most: this is only a preview.
                    BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply { inSampleSize = 4 })?.asImageBitmap()
                }
            }.getOrNull()
        }
    }
    val image = bitmap
    if (image != null) {
        // Fits within the full width and 320 dp. Mirroring is a horizontal scale of -1 in the
        // graphics layer, so the bitmap itself is left unchanged.
        Image(
            image,
            contentDescription = "Selected photo",
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 320.dp)
                .graphicsLayer { scaleX = if (mirror) -1f else 1f },
            contentScale = ContentScale.Fit,
        )
    } else {
        // A text placeholder is shown while decoding, or if the image could not be read.
        Text("Selected photo", style = MaterialTheme.typography.bodyMedium)
    }
}

/** Emoji offered by the picker, with the names its search matches. */
private val pickerEmojis = listOf(
    "👍" to "thumbs up like", "👎" to "thumbs down dislike", "❤️" to "red heart love", "😂" to "tears of joy laugh",
    "🤣" to "rolling laughing", "😊" to "smiling blush", "😍" to "heart eyes love", "😘" to "kiss",
    "😮" to "open mouth surprised wow", "😢" to "crying sad", "😭" to "sobbing loudly crying", "😡" to "angry pouting",
    "🙏" to "folded hands thanks please", "👏" to "clapping applause", "🙌" to "raising hands celebrate", "👌" to "ok hand",
    "🔥" to "fire lit", "🎉" to "party popper celebrate", "💯" to "hundred points", "✅" to "check done",
    "🤔" to "thinking", "😅" to "sweat smile", "😉" to "wink", "😎" to "cool sunglasses",
    "🥰" to "smiling hearts love", "🥲" to "smiling tear", "😴" to "sleeping", "🤯" to "mind blown exploding",
    "😬" to "grimacing", "🙄" to "eye roll", "😇" to "angel halo", "🤗" to "hug",
    "💪" to "muscle strong", "👀" to "eyes look", "💔" to "broken heart", "✨" to "sparkles",
    "🌹" to "rose flower", "☕" to "coffee", "🍕" to "pizza", "🎂" to "birthday cake",
    "⭐" to "star", "🚀" to "rocket", "😱" to "screaming fear", "🤝" to "handshake deal",
)
