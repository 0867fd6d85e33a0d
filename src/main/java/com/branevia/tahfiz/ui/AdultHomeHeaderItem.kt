/*
 * Renders the profile header as a lazy list item by drawing ProfileHeader for the held profile.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.data.Profile

private class AdultHomeHeaderItem(private val profile: Profile) {

    @Composable
    operator fun LazyItemScope.invoke() {
        ProfileHeader(profile)
    }
}
