/*
 * Describes a surf spot by id, slug and coordinates, and builds its Surfline report URL, adding
 * the table view and camera when camId is set.
 */
package org.velvador.launcher.model

data class SurfSpot(
    val id: String,
    val name: String,
    val slug: String,
    val latitude: Double,
    val longitude: Double,
    val region: String = "Australia",
    val camId: String? = null
) {
    val url: String
        get() = if (camId != null) {
            "https://www.surfline.com/surf-report/$slug/$id?view=table&camId=$camId"
        } else {
            "https://www.surfline.com/surf-report/$slug/$id"
        }
}
