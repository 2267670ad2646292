@file:JvmName("CallAudioRouterKt")

package com.pelbero.android.call

import android.media.AudioDeviceInfo

/**
 * SPEAKER matches only the built-in speaker, not other speaker types.
 */
internal fun AudioDeviceInfo.matches(route: AudioRoute): Boolean = when (route) {
    AudioRoute.EARPIECE -> type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
    AudioRoute.SPEAKER -> type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
    AudioRoute.BLUETOOTH -> isBluetoothCallDevice()
    AudioRoute.WIRED -> isWiredCallDevice()
}

/**
 * BLE headsets, BLE speakers and hearing aids count as Bluetooth call devices alongside SCO.
 */
internal fun AudioDeviceInfo.isBluetoothCallDevice(): Boolean =
    type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
        type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
        type == AudioDeviceInfo.TYPE_BLE_SPEAKER ||
        type == AudioDeviceInfo.TYPE_HEARING_AID

/**
 * Any USB headset, device or accessory is treated as a wired route.
 */
internal fun AudioDeviceInfo.isWiredCallDevice(): Boolean =
    type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
        type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
        type == AudioDeviceInfo.TYPE_USB_HEADSET ||
        type == AudioDeviceInfo.TYPE_USB_DEVICE ||
        type == AudioDeviceInfo.TYPE_USB_ACCESSORY
