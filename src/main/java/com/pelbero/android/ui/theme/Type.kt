package com.pelbero.android.ui.theme

import androidx.compose.material3.Typography

/** Material's type scale. */
val appTypography = Typography()
