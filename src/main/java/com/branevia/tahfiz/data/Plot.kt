package com.branevia.tahfiz.data

/**
 * One farm plot. crop is a Crop.id (null = empty), stage 0..3 (3 = ripe), wateredAt the ms start of
 * the current watered stage (0 = not watered), since the ms of planting or the last stage change.
 */
data class Plot(
    val crop: String? = null,
    val stage: Int = 0,
    val wateredAt: Long = 0L,
    val since: Long = 0L,
    val dead: Boolean = false,
)
