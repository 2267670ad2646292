package com.pelbero.android.call

/**
 * Audio device listener: forwards device changes to the call manager.
 */
internal class AudioDevicesCallback(private val manager: CallManager) : () -> Unit {
    /**
     * Takes no device details; it only signals that the set of devices changed.
     */
    override fun invoke() = manager.audioDevicesChanged()
}
