/*
 * Holds every profile, the chosen profile id and app settings.
 */
package com.branevia.tahfiz.data

/** الحالة العامة للتطبيق. */
data class AppState(
    val profiles: List<Profile> = emptyList(),
    val currentId: String? = null,
    val settings: Settings = Settings(),
) {
    /**
     * Null when no profile has currentId; the first match wins.
     */
    val current: Profile?
        get() = profiles.firstOrNull { it.id == currentId }
}
