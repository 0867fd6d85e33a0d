/*
 * Draws a full-width, bold, centred message strip and draws nothing when msg is null. The message
 * kind selects a soft background with a matching text colour and also picks the font. Child mode
 * raises the text size from 17 to 20 sp.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Message bar content shown inside AnimatedVisibility; nothing is drawn without a message.

@Composable
internal fun MsgBanner(msg: Msg?, child: Boolean) {
        if (msg != null) {
            // Background and text colour per message kind.
            val (bg, fg) = when (msg.kind) {
                MsgKind.PRAISE -> C.okSoft to C.ok
                MsgKind.WARN -> C.errSoft to C.err
                MsgKind.REVEAL -> C.helpSoft to C.help
                MsgKind.INFO -> C.goldSoft to C.ink
            }
            // Only REVEAL messages use the Quran font; every other kind uses Cairo.
            val f = if (msg.kind == MsgKind.REVEAL) quranFont else cairo
            Text(
                msg.text, Modifier.fillMaxWidth().background(bg).padding(12.dp),
                color = fg, fontSize = if (child) 20.sp else 17.sp, fontFamily = f,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
            )
        }
    }
