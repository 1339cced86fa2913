/*
 * A no-argument function that selects its bound feed, then calls the dismiss callback.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.model.NewsFeed

internal class FeedSelectAndDismiss(
    private val onFeedSelected: (NewsFeed) -> Unit,
    private val feed: NewsFeed,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onFeedSelected(feed)
        onDismiss()
    }
}
