/*
 * Renders an ISO-8601 instant as 12-hour local time, so 14:05 shows as 2:05 with an AM/PM marker;
 * unparseable input comes back unchanged.
 */
package com.pelbero.android.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val shortTimeFormatter = DateTimeFormatter.ofPattern("h:mm a")

fun formatLocalShortTime(
    value: String,
    zoneId: ZoneId = ZoneId.systemDefault(),
): String = runCatching {
    shortTimeFormatter.format(Instant.parse(value).atZone(zoneId))
}.getOrDefault(value)
