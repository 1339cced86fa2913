/*
 * Describes a news source by name and URL; feeds fall in "Top Tech News" and are not custom unless
 * set.
 */
package org.velvador.launcher.model

data class NewsFeed(
    val name: String,
    val url: String,
    val description: String = "",
    val category: String = "Top Tech News",
    val isCustom: Boolean = false,
)
