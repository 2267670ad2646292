/*
 * Call start request whose call type defaults to "AUDIO".
 */
package com.pelbero.android.network

data class StartCallRequest(val callType: String = "AUDIO")
