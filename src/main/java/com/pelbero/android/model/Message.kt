/*
 * One chat message; isMine marks the current user's side, and delivery defaults to Delivered.
 */
package com.pelbero.android.model

data class Message(
  val id: String,
  val text: String,
  val time: String,
  val isMine: Boolean,
  val deliveryState: DeliveryState = DeliveryState.Delivered,
)
