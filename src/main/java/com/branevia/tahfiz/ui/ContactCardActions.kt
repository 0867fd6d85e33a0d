/*
 * Shows the contact card's pills, each passing openLink a target built from the constants declared
 * here: a wa.me link, tel: and mailto: URIs, and the site and privacy pages.
 */
package com.branevia.tahfiz.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.branevia.tahfiz.core.tr

// The support/contact channels.
internal const val SUPPORT_PHONE = "+15555550100"
internal const val SUPPORT_EMAIL = "info@app-site.example"
internal const val SUPPORT_SITE = "https://app-site.example/"
internal const val PRIVACY_URL = "https://app-site.example/privacy/"

/**
 * Actions of the contact card, laid out in a [FlowRow]. Each pill opens its
 * target through `openLink(ctx, …)`.
 */
internal class ContactCardActions(
    private val ctx: Context,
) {
    @Composable
    fun FlowRowScope.Content() {
        Pill(tr("💬 واتساب"), C.cream,
            modifier = Modifier.clickable {
                // wa.me takes the number without its leading '+'.
                openLink(ctx, "https://wa.me/" + SUPPORT_PHONE.removePrefix("+"))
            })
        // Unlike the wa.me link, the tel: URI keeps the leading '+', so the number is dialed in
        // international form.
        Pill(tr("📞 اتصال"), C.cream,
            modifier = Modifier.clickable { openLink(ctx, "tel:$SUPPORT_PHONE") })
        // A mailto: URI holding only the address leaves the subject and body empty for the mail
        // app.
        Pill(tr("✉️ الإيميل"), C.cream,
            modifier = Modifier.clickable { openLink(ctx, "mailto:$SUPPORT_EMAIL") })
        Pill(tr("🌐 الموقع"), C.cream,
            modifier = Modifier.clickable { openLink(ctx, SUPPORT_SITE) })
        Pill(tr("🔒 سياسة الخصوصية"), C.cream,
            modifier = Modifier.clickable { openLink(ctx, PRIVACY_URL) })
    }
}
