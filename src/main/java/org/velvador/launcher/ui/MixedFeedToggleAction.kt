/*
 * A no-argument function that passes its bound feed's url to the toggle callback.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.model.NewsFeed

internal class MixedFeedToggleAction(
    private val onToggleMixedFeed: (String) -> Unit,
    private val feed: NewsFeed
) : () -> Unit {
    override fun invoke() {
        onToggleMixedFeed(feed.url)
    }
}
