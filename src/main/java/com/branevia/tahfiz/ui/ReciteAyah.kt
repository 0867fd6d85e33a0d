package com.branevia.tahfiz.ui

import androidx.compose.runtime.Composable

// Ayat inside the session range are recited interactively; the rest are shown statically.
@Composable
internal fun ReciteAyah(session: ReciteSession, surah: Int, ayah: Int, hidden: Boolean, child: Boolean) {
        val active = ayah in session.from..session.to

        if (active) {
            // Position is 0-based within the session range.
            AyahBlock(
                    session,
                    ayah - session.from,
                    hidden,
                    child
            )
        } else {
            // Last argument is true only for ayat past the session's end.
            StaticAyah(surah, ayah, ayah > session.to)
        }
    }
