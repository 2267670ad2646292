/*
 * Names the four outputs that CallAudioRouter can offer and switch a call to.
 */
package com.pelbero.android.call

enum class AudioRoute {
    EARPIECE,
    SPEAKER,
    BLUETOOTH,
    WIRED
}
