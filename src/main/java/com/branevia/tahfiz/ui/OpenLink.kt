package com.branevia.tahfiz.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens [url] in whatever app handles it; does nothing when none does. */
fun openLink(ctx: Context, url: String) {
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
