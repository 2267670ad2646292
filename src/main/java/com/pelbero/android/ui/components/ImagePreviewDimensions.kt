/*
 * Holds a preview image's width and height as floating-point values.
 */
package com.pelbero.android.ui.components

data class ImagePreviewDimensions(
    val width: Float,
    val height: Float
)
