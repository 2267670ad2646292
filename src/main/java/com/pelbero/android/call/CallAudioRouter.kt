/*
 * Switches call audio between earpiece, speaker, Bluetooth and wired outputs. start saves the
 * current mode and routing, enters communication mode, takes transient audio focus and starts
 * listening for device changes. select can then move audio to a chosen route, and stop undoes
 * start and restores the saved state. Android 12 and newer use the communication-device API, while
 * older releases toggle the speakerphone and Bluetooth SCO flags. The started flag makes a
 * repeated start or stop do nothing and makes select fail before start.
 */
package com.pelbero.android.call

import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper

class CallAudioRouter(
    private val audioManager: AudioManager,
    private val onDevicesChanged: () -> Unit,
) {
    /**
     * Ties the focus listener and device callback to the main looper, so onDevicesChanged always
     * runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The focus-change listener is empty, so losing focus to another app changes neither routing
     * nor state here.
     */
    private val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
        )
        .setOnAudioFocusChangeListener({}, handler)
        .build()
    /**
     * Both callbacks ignore the device arrays and only notify the owner, which must call
     * availableRoutes again to see the new set.
     */
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = onDevicesChanged()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = onDevicesChanged()
    }
    /**
     * start fills these and stop writes them back. Only previousCommunicationDevice is saved on S
     * and newer, and only the two flags before that.
     */
    private var previousMode = AudioManager.MODE_NORMAL
    private var previousCommunicationDevice: AudioDeviceInfo? = null
    private var previousSpeakerphoneOn = false
    private var previousBluetoothScoOn = false
    private var started = false

    fun start() {
        // A second start would save the already-changed communication mode as previousMode, so
        // stop could no longer restore the pre-call mode.
        if (started) return
        started = true
        previousMode = audioManager.mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            previousCommunicationDevice = audioManager.communicationDevice
        } else {
            @Suppress("DEPRECATION")
            previousSpeakerphoneOn = audioManager.isSpeakerphoneOn
            @Suppress("DEPRECATION")
            previousBluetoothScoOn = audioManager.isBluetoothScoOn
        }
        // The mode is switched only after the old mode has been saved.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.requestAudioFocus(focusRequest)
        audioManager.registerAudioDeviceCallback(deviceCallback, handler)
    }

    fun availableRoutes(): Set<AudioRoute> {
        // If the query throws, the empty list leaves SPEAKER as the only offered route.
        val devices = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.availableCommunicationDevices
            } else {
                @Suppress("DEPRECATION")
                audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
            }
        }.getOrDefault(emptyList())
        return buildSet {
            if (devices.any { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }) add(AudioRoute.EARPIECE)
            // Speaker is always offered. For example, a phone listing an earpiece and a wired
            // headset gives {EARPIECE, SPEAKER, WIRED}.
            add(AudioRoute.SPEAKER)
            if (devices.any { it.isBluetoothCallDevice() }) add(AudioRoute.BLUETOOTH)
            if (devices.any { it.isWiredCallDevice() }) add(AudioRoute.WIRED)
        }
    }

    /**
     * Returns false before start, when no device matches the route, or on any exception. The
     * returns inside runCatching leave select itself, since runCatching is inline.
     */
    fun select(route: AudioRoute): Boolean = runCatching {
        if (!started) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val device = audioManager.availableCommunicationDevices.firstOrNull { it.matches(route) }
                ?: return false
            // On S and newer, select returns the Boolean that setCommunicationDevice reports.
            audioManager.setCommunicationDevice(device)
        } else {
            // Before S, EARPIECE and WIRED share the else branch: speaker and SCO are turned off,
            // and the system picks the plugged-in or built-in output. This path returns true if
            // nothing throws.
            @Suppress("DEPRECATION")
            when (route) {
                AudioRoute.SPEAKER -> {
                    audioManager.stopBluetoothSco()
                    audioManager.isBluetoothScoOn = false
                    audioManager.isSpeakerphoneOn = true
                }
                AudioRoute.BLUETOOTH -> {
                    audioManager.isSpeakerphoneOn = false
                    audioManager.startBluetoothSco()
                    audioManager.isBluetoothScoOn = true
                }
                else -> {
                    audioManager.stopBluetoothSco()
                    audioManager.isBluetoothScoOn = false
                    audioManager.isSpeakerphoneOn = false
                }
            }
            true
        }
    }.getOrDefault(false)

    fun stop() {
        if (!started) return
        started = false
        // Unregistered first so no device notifications reach the owner after stop.
        audioManager.unregisterAudioDeviceCallback(deviceCallback)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val previous = previousCommunicationDevice
            // The saved device is restored only if it is still listed, for example not a Bluetooth
            // headset that disconnected mid-call. Otherwise the override is cleared.
            if (previous != null && audioManager.availableCommunicationDevices.contains(previous)) {
                audioManager.setCommunicationDevice(previous)
            } else {
                audioManager.clearCommunicationDevice()
            }
            previousCommunicationDevice = null
        } else {
            // Wrapped so that a failure here still lets focus be abandoned and the mode restored
            // below.
            runCatching {
                @Suppress("DEPRECATION")
                audioManager.stopBluetoothSco()
                @Suppress("DEPRECATION")
                audioManager.isBluetoothScoOn = previousBluetoothScoOn
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = previousSpeakerphoneOn
                // SCO is restarted only if it was on before start.
                if (previousBluetoothScoOn) {
                    @Suppress("DEPRECATION")
                    audioManager.startBluetoothSco()
                }
            }
        }
        // Focus and mode are undone last, in reverse of the order start applied them.
        audioManager.abandonAudioFocusRequest(focusRequest)
        audioManager.mode = previousMode
    }
}

/**
 * Earpiece and speaker need the exact built-in type, while Bluetooth and wired accept any type in
 * the helpers below.
 */
internal fun AudioDeviceInfo.matches(route: AudioRoute): Boolean = when (route) {
    AudioRoute.EARPIECE -> type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
    AudioRoute.SPEAKER -> type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
    AudioRoute.BLUETOOTH -> isBluetoothCallDevice()
    AudioRoute.WIRED -> isWiredCallDevice()
}

internal fun AudioDeviceInfo.isBluetoothCallDevice(): Boolean =
    type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
        type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
        type == AudioDeviceInfo.TYPE_BLE_SPEAKER ||
        type == AudioDeviceInfo.TYPE_HEARING_AID

/**
 * USB devices and accessories count as wired, so a USB audio adapter offers the WIRED route.
 */
internal fun AudioDeviceInfo.isWiredCallDevice(): Boolean =
    type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
        type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
        type == AudioDeviceInfo.TYPE_USB_HEADSET ||
        type == AudioDeviceInfo.TYPE_USB_DEVICE ||
        type == AudioDeviceInfo.TYPE_USB_ACCESSORY
