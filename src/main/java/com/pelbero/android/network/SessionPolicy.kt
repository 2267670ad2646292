package com.pelbero.android.network

/**
 * Decides whether a failed token refresh may be retried.
 *
 *   - 401 on the refresh call → the refresh token is no longer accepted.
 *     Terminal: any further refresh attempt is a guaranteed failure.
 *   - anything else → transient.
 */
object SessionPolicy {
    /** True when repeating the refresh would never succeed. */
    fun refreshIsTerminal(code: Int): Boolean = code == 401
}
