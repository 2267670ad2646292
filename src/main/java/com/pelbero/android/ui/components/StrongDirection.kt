/*
 * Names the two text directions, left-to-right and right-to-left.
 */
package com.pelbero.android.ui.components

internal enum class StrongDirection {
    LTR,
    RTL
}
