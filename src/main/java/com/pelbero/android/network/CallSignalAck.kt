/*
 * Holds only the event id of the signal being acknowledged.
 */
package com.pelbero.android.network

data class CallSignalAck(val eventId: String)
