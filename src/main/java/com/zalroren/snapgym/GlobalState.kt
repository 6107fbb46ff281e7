package com.zalroren.snapgym

/**
 * Shared for the process lifetime only; nothing here persists these values.
 */
object GlobalState {
    // Stores postIds that were recently updated/edited
    val updatedPostIds = hashSetOf<String>()

    // Signals that the feed should be fully refreshed
    var shouldRefreshFeed = false
}
