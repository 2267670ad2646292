package com.pelbero.android.accounts

import androidx.compose.ui.test.onNodeWithText
import com.pelbero.android.support.AppTest
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun noSessionShowsWelcome() {
        launch()
        waitForText("Welcome to Charlo")
        compose.onNodeWithText("Create account").assertExists()
    }
}
