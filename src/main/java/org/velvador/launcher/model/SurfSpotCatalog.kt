/*
 * Holds a fixed in-memory list of surf spots and offers two lookups over it. One picks the spot
 * nearest to a latitude and longitude. The other resolves free text to a spot, first by a
 * substring or id match and then by counting shared word tokens. Both scan the whole list on each
 * call and keep no other state, so list order decides ties in each lookup.
 */
package org.velvador.launcher.model

/**
 * Built-in catalog of popular surf spots.
 */
object SurfSpotCatalog {
    /**
     * Arguments are positional: id, name, slug, latitude, longitude, then optionally two more
     * strings, or camId passed by name. Order matters because both lookups return the earliest
     * entry among equals, so "manly" resolves to Manly North Steyne.
     */
    val SPOTS: List<SurfSpot> = listOf(
        // Sydney / NSW
        SurfSpot("5d7ac1f48b90df000129e6ca", "Manly North Steyne", "manly-north-steyne", -33.7915, 151.2880, camId = "5d4832cbc4a6ab7cfc18fdcc"),
        SurfSpot("584204204e65fad6a77093e3", "Manly South Steyne", "manly-south-steyne", -33.7995, 151.2890, camId = "5d4832a1c4a6ab111a18fdbd"),
        SurfSpot("584204204e65fad6a77093e1", "Queenscliff", "queenscliff", -33.7870, 151.2882, camId = "5e468875c848a55ea211dd5a"),
        SurfSpot("584204204e65fad6a77093e0", "Freshwater", "freshwater", -33.7812, 151.2915, camId = "5e683a7d3b439b24d802f17f"),
        SurfSpot("5842041f4e65fad6a7708bfb", "Curl Curl", "curl-curl", -33.7681, 151.2942, camId = "5d4830ba6fe847f509ae1daf"),
        SurfSpot("5842041f4e65fad6a7708bfa", "Dee Why", "dee-why", -33.7540, 151.3012, camId = "5d48312fc4a6ab9d9c18fd08"),
        SurfSpot("584204204e65fad6a77093de", "Long Reef", "long-reef", -33.7431, 151.3102),
        SurfSpot("584204204e65fad6a77093da", "Collaroy", "collaroy", -33.7320, 151.3031, camId = "5ea97c5b1cfdb615b6197d4e"),
        SurfSpot("5842041f4e65fad6a7708bfc", "North Narrabeen", "narrabeen", -33.7142, 151.3041, camId = "62e0dd1f4918876d16ff886d"),
        SurfSpot("584204204e65fad6a77093d6", "Mona Vale", "mona-vale-basin", -33.6821, 151.3122),
        SurfSpot("5842041f4e65fad6a7708bfe", "Newport", "newport", -33.6540, 151.3241, camId = "5eec01c69ee6d3a39ab0193c"),
        SurfSpot("5842041f4e65fad6a7708bfd", "Avalon", "avalon", -33.6331, 151.3320, camId = "5d4818e26fe84756abae1177"),
        SurfSpot("584204204e65fad6a77092d6", "Palm Beach", "palm-beach", -28.1200, 153.4770, camId = "642d033f4c69b107d2bbb98f"),
        SurfSpot("5842041f4e65fad6a7708bf8", "Bondi Beach", "bondi-beach", -33.8915, 151.2767, camId = "654b398b0b924996e2392e21"),
        SurfSpot("584204204e65fad6a77093eb", "Tamarama", "tamarama-beach", -33.9002, 151.2691),
        SurfSpot("584204204e65fad6a77093ef", "Bronte", "bronte-beach", -33.9042, 151.2682),
        SurfSpot("5842041f4e65fad6a7708bf6", "Cronulla", "cronulla", -34.0542, 151.1561, camId = "5d483032c4a6aba00718fcb0"),
        SurfSpot("584204204e65fad6a77093bd", "Avoca Beach", "avoca-beach", -33.4682, 151.4385, camId = "67045c458c200ff6ae561c93"),
        SurfSpot("584204204e65fad6a77093b9", "Terrigal", "terrigal", -33.4471, 151.4462, camId = "5d483c5a6fe84707f1ae23f3"),
        SurfSpot("584204204e65fad6a77093a2", "Merewether", "merewether", -32.9465, 151.7589, camId = "6705e6bf937db2dbaf941abc"),

        // Byron / Pacific NSW
        SurfSpot("5842041f4e65fad6a7708eb1", "The Pass (Byron)", "the-pass", -28.6361, 153.6231),
        SurfSpot("5842041f4e65fad6a7708a29", "Tallows Beach", "tallows-beach", -28.6570, 153.6210),

        // Queensland
        SurfSpot("5842041f4e65fad6a7708be5", "Snapper Rocks", "snapper-rocks", -28.1632, 153.5511, "Queensland", "5bc5b69bafc35c57dcb3c31c"),
        SurfSpot("5842041f4e65fad6a7708be9", "Kirra", "kirra", -28.1668, 153.5332, "Queensland", "668c722dc0813e35cff708ad"),
        SurfSpot("5842041f4e65fad6a7708be8", "Burleigh Heads", "burleigh-heads", -28.0871, 153.4560, "Queensland", "5d4abc4aa862414bca2b243d"),
        SurfSpot("5842041f4e65fad6a7708bee", "Noosa Main Beach", "noosa-heads", -26.3862, 153.0881, "Queensland", "5d4abf2999ac2a7c37fd9846"),

        // Victoria
        SurfSpot("584204204e65fad6a77099c7", "Bells Beach", "bells-beach", -38.3692, 144.2821, "Victoria", "60a6f5d9f6e72630c4df5cb2"),
        SurfSpot("5842041f4e65fad6a7708a8b", "Winki Pop", "winki-pop", -38.3711, 144.2852, "Victoria"),
        SurfSpot("5842041f4e65fad6a7708a89", "Torquay", "torquay", -38.3340, 144.3211, "Victoria"),

        // Western Australia
        SurfSpot("584204214e65fad6a770973d", "Surfers Point (Margaret River)", "margaret-river", -33.9771, 114.9812, "Western Australia"),
        SurfSpot("5842041f4e65fad6a7708b40", "Cottesloe", "cottesloe", -31.9961, 115.7511, "Western Australia"),
        SurfSpot("5842041f4e65fad6a7708b41", "Scarborough", "scarborough", -31.8942, 115.7570, "Western Australia"),

        // US
        SurfSpot("5842041f4e65fad6a77088ea", "Huntington Beach", "huntington-beach-pier-southside", 33.6552, -117.9992, "California"),
        SurfSpot("5842041f4e65fad6a770888a", "Lower Trestles", "lower-trestles", 33.3852, -117.5931, "California"),
        SurfSpot("5842041f4e65fad6a7708890", "Pipeline", "pipeline", 21.6651, -158.0532, "Hawaii")
    )

    /**
     * Find the closest known spot to a target lat/lon.
     */
    fun findClosestSpot(lat: Double, lon: Double): SurfSpot {
        // Ranks by squared difference in degrees rather than true distance; skipping the square
        // root keeps the same ordering. For target (-33.79, 151.29), Manly North Steyne scores
        // 0.0015² + 0.002² = 0.00000625.
        return SPOTS.minByOrNull {
            val dLat = it.latitude - lat
            val dLon = it.longitude - lon
            dLat * dLat + dLon * dLon
        } ?: SPOTS.first()
    }

    /**
     * Look up a spot by name, slug or id. Prefer name / slug substring matches
     * or an exact id; fall back to the spot sharing the most query tokens.
     */
    fun findByNameOrSlug(query: String): SurfSpot? {
        val q = query.trim().lowercase()
        // An empty string is contained in every name, so without this check a blank query would
        // return the first spot.
        if (q.isEmpty()) return null
        // The first pass wins outright, in list order; the id must match whole, ignoring case.
        SPOTS.firstOrNull { it.name.lowercase().contains(q) || it.slug.lowercase().contains(q) || it.id.equals(q, ignoreCase = true) }?.let { return it }

        // Runs of separators produce blank pieces, which the filter drops; "--" yields no tokens
        // and returns null below.
        val tokens = q.split(" ", "-", "_").filter { it.isNotBlank() }
        if (tokens.isEmpty()) return null
        // Scores each spot by how many query tokens overlap any of its name or slug tokens by
        // substring in either direction, so a short spot token such as "dee" matches a longer
        // query word containing it. Spot text is split only on space and hyphen. Ties keep the
        // earlier spot: "bells point" scores 1 for both Bells Beach and Surfers Point, and Bells
        // Beach wins.
        val best = SPOTS.maxByOrNull { spot ->
            val spotTokens = "${spot.name.lowercase()} ${spot.slug.lowercase()}".split(" ", "-")
            tokens.count { w -> spotTokens.any { t -> t.contains(w) || w.contains(t) } }
        }
        // maxByOrNull still returns the first spot when every score is zero, so this repeats the
        // overlap test to reject that case; it amounts to requiring a score above zero.
        if (best != null) {
            val bestTokens = "${best.name.lowercase()} ${best.slug.lowercase()}".split(" ", "-")
            if (tokens.any { w -> bestTokens.any { t -> t.contains(w) || w.contains(t) } }) return best
        }
        return null
    }
}
