/*
 * Holds one news item with its source, date text, like and dislike flags and an integer score.
 * Unless an id is passed in, each new instance gets its own random UUID string.
 */
package org.velvador.launcher.model

import java.util.UUID

data class NewsArticle(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val link: String,
    val description: String,
    val imageUrl: String? = null,
    val sourceName: String = "",
    val pubDate: String = "",
    val timeAgo: String = "",
    val isLiked: Boolean = false,
    val isDisliked: Boolean = false,
    val score: Int = 0,
)
