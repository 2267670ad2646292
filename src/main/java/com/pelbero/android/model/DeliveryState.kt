/*
 * Delivery progress of a message, declared in order from Sending to Read.
 */
package com.pelbero.android.model

enum class DeliveryState {
  Sending,
  Sent,
  Delivered,
  Read,
}
