/*
 * Renders a screen for downloading reciters' audio, with two tabs switched by a local boolean:
 * verse-by-verse audio handled through Downloads, and whole-surah audio handled through Tilawa.
 * Each tab keeps its own reciter choice, search query and confirm-all flag in remembered state.
 * Each tab shows a control header and then a lazy list of surahs filtered by the query, with each
 * row drawn by SurahDownloadItem for the current reciter id. A bulk download takes two steps: the
 * pill only raises the flag, and the dialog's confirm button starts the download and lowers the
 * flag.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branevia.tahfiz.audio.Downloads
import com.branevia.tahfiz.audio.Tilawa
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Quran
import com.branevia.tahfiz.data.Store

// شاشة «تحميل أصوات الشيوخ»: تبويبان، للتحفيظ (آية آية) وللتلاوة (سورة كاملة)،
// مع بحث بالسورة وتأكيد قبل تحميل الكل.

@Composable
fun DownloadsScreen() {
    // False selects the verse tab. Only one tab is in composition at a time, so switching tabs
    // drops the other tab's remembered query, reciter and dialog flag.
    val tilawa = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Header(tr("تحميل أصوات الشيوخ ⬇️"), { Nav.back() })
        val acc = LocalAccent.current
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The selected pill gets the accent background with white text, and the other gets a
            // white background with C.ink text. Equal weights split the row in half.
            Pill(
                tr("🎯 للتحفيظ (آية آية)"), if (!tilawa.value) acc else Color.White,
                if (!tilawa.value) Color.White else C.ink, Modifier.weight(1f).clickable { tilawa.value = false }
            )
            Pill(
                tr("🎧 للتلاوة (سورة كاملة)"), if (tilawa.value) acc else Color.White,
                if (tilawa.value) Color.White else C.ink, Modifier.weight(1f).clickable { tilawa.value = true }
            )
        }
        // Weight 1f bounds the tab content to the height left under the header and pills, so its
        // LazyColumn has a finite height to scroll within.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            if (tilawa.value) TilawaDownloads() else AyahDownloads()
        }
    }
}

// --------------------------------------------------------- التحفيظ (آية بآية)

@Composable
private fun AyahDownloads() {
    // This is computed once when the tab enters composition. It uses the settings reciter if
    // Downloads.reciters contains that id, and otherwise falls back to HUSARY_MUALLIM. A later
    // settings change does not update it, and picking a reciter here does not write back to
    // settings.
    val reciter = remember {
        // يبدأ بالقارئ المختار في الإعدادات
        mutableStateOf(Downloads.reciters.firstOrNull { it.id == Store.state.settings.reciter }?.id
            ?: Downloads.HUSARY_MUALLIM)
    }
    val query = remember { mutableStateOf("") }
    val confirmAll = remember { mutableStateOf(false) }
    val acc = LocalAccent.current

    val recId = reciter.value
    val r = Downloads.reciter(recId)
    // This checks each of the 114 surah numbers on every recomposition. For example, if only
    // surahs 1 and 112 are available, the header reads 2 of 114.
    val totalDownloaded = (1..114).count { Downloads.available(recId, it) }
    val list = Quran.surahs.filter { it.matches(query.value) }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        LazyColumn(Modifier.weight(1f)) {
            item {
            // شريط التحكّم
            Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("القارئ:"), fontFamily = Cairo, fontWeight = FontWeight.Bold, fontSize = 12.sp, color = C.ink2)
                    Column(Modifier.weight(1f).padding(horizontal = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Each reciter is a full-width button, highlighted when its id equals
                        // recId. Clicking it only changes the local state, which recomposes the
                        // list and counts for that reciter.
                        Downloads.reciters.forEach { rr ->
                            val on = rr.id == recId
                            Box(
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                                    .background(if (on) acc else Color.White)
                                    .clickable { reciter.value = rr.id }.padding(vertical = 6.dp)
                            ) {
                                Text(
                                    tr(rr.name),
                                    Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
                                    fontFamily = Cairo, fontWeight = FontWeight.Bold, fontSize = 11.sp,
                                    color = if (on) Color.White else C.ink
                                )
                            }
                        }
                    }
                }
                Text(trf(
                    "تُحفظ أصوات الآيات مع فروقها للتحفظ بلا انترنت. \"حذف الكل\" يمسح كل أصوات القارئ. تم تنزيل {0} من 114 سورة.",
                    ar(totalDownloaded)
                ), fontFamily = Cairo, fontSize = 11.sp, color = C.ink2)
                // This label sums the estimate over all 114 surahs, whether or not they are
                // already downloaded, and then truncates it. The dialog below sums only the
                // missing ones, so its figure can be smaller. With 100 surahs on disk, the dialog
                // covers just the remaining 14.
                Pill(
                    trf("⬇ تحميل كل القرآن لهذا القارئ (حوالي {0} ميغابايت)", ar((1..114).sumOf { Downloads.estimateMb(recId, it) }.toInt())),
                    acc, Color.White, Modifier.fillMaxWidth().clickable { confirmAll.value = true }
                )
                // Each keystroke updates query, which recomposes this tab and refilters list from
                // Quran.surahs.
                Field(query.value, { query.value = it }, tr("ابحث عن سورة…"))
                Text(trf("تجد في الأسفل جميع السور ({0}) — الحجم الصحيح يظهر بجانب كل سورة. اضغط على السورة لتوسيعها ودراسة آياتها.", ar(114)),
                    fontFamily = Cairo, fontSize = 11.sp, color = C.ink2)
            }
            }
            // Keying by surah id keeps each row's state attached to its surah when filtering
            // shifts positions.
            items(list.size, key = { list[it].id }) { i -> SurahDownloadItem(list[i], acc, recId) }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }

    if (confirmAll.value) {
        // The missing set and its size are computed only while the dialog is shown, and they are
        // refreshed on each recomposition.
        val missing = (1..114).filter { !Downloads.available(recId, it) }
        val sz = missing.sumOf { Downloads.estimateMb(recId, it) }
        // Dismissing or cancelling only clears the flag. Confirm passes the reciter id, not the
        // missing list, to downloadAll, then closes the dialog.
        AlertDialog(
            onDismissRequest = { confirmAll.value = false },
            confirmButton = {
                TextButton({ Downloads.downloadAll(recId); confirmAll.value = false }) { Text(tr("تحميل")) }
            },
            dismissButton = { TextButton({ confirmAll.value = false }) { Text(tr("إلغاء")) } },
            title = { Text(tr("تحميل القرآن كاملاً؟"), fontWeight = FontWeight.ExtraBold) },
            text = {
                Text(
                    trf("بصوت {0}، الحجم حوالي {1} ميغابايت. يُفضّل على الواي فاي، وتأكد من وجود مساحة كافية في الهاتف.", r.name, ar(sz.toInt())),
                    fontFamily = Cairo
                )
            }
        )
    }
}

// ---------------------------------------------------------- التلاوة (سورة كاملة)

@Composable
private fun TilawaDownloads() {
    // The initial value is read from Tilawa.reciter once. The click handler below writes both this
    // state, which recomposes the tab, and Tilawa.reciter, which holds the shared selection.
    var reciterId by remember { mutableStateOf(Tilawa.reciter) }
    val query = remember { mutableStateOf("") }
    val confirmAll = remember { mutableStateOf(false) }
    val acc = LocalAccent.current
    // This falls back to an empty string if the current id is not among Tilawa.reciters, so the
    // labels below then show no name.
    val rname = Tilawa.reciters.firstOrNull { it.id == reciterId }?.name.orEmpty()
    // This feeds the status label, which changes wording when the count is zero.
    val dlCount = Tilawa.savedCount(reciterId)
    val list = Quran.surahs.filter { it.matches(query.value) }

    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(tr("تحفظ السورة الكاملة صوتياً ويُشغَّل بلا انترنت. يشارك اختيار القارئ نفسه في تطبيق المصحف."),
                    fontFamily = Cairo, fontSize = 11.sp, color = C.ink2)
                // منتقي القارئ
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("القارئ:"), fontFamily = Cairo, fontWeight = FontWeight.Bold, fontSize = 12.sp, color = C.ink2)
                    Column(Modifier.weight(1f).padding(horizontal = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The same button pattern as the verse tab is used, but here a click also
                        // updates Tilawa.reciter alongside the local reciterId.
                        Tilawa.reciters.forEach { r ->
                            val on = r.id == reciterId
                            Box(
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                                    .background(if (on) acc else Color.White)
                                    .clickable { reciterId = r.id; Tilawa.reciter = r.id }.padding(vertical = 6.dp)
                            ) {
                                Text(tr(r.name), Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
                                    fontFamily = Cairo, fontWeight = FontWeight.Bold, fontSize = 11.sp,
                                    color = if (on) Color.White else C.ink)
                            }
                        }
                    }
                }
                // A zero count shows a separate message. Otherwise the label shows the count and
                // the reciter name, for example 5 of 114 with the current rname.
                val dlLabel = if (dlCount == 0) tr("لم تنزّل أي سورة بعد.")
                    else trf("تم تنزيل {0} من 114 سورة بصوت {1}. «حذف الكل» يمسح كل سور هذا القارئ.", ar(dlCount), rname)
                Text(dlLabel, fontFamily = Cairo, fontSize = 11.sp, color = C.ink2)
                Pill(
                    tr("⬇ تحميل المصحف كاملاً بصوت هذا القارئ"),
                    acc, Color.White, Modifier.fillMaxWidth().clickable { confirmAll.value = true }
                )
                // This filters the same way as the verse tab, with its own query state that resets
                // when the tab is left.
                Field(query.value, { query.value = it }, tr("ابحث عن سورة…"))
                Text(trf("تجد في الأسفل جميع السور ({0}) — الحجم الصحيح يظهر بجانب كل سورة. اضغط على السورة لقراءتها وحفظها صوتياً.", ar(114)),
                    fontFamily = Cairo, fontSize = 11.sp, color = C.ink2)
            }
        }
        // Rows use the same SurahDownloadItem as the verse tab, but they receive the Tilawa
        // reciter id instead of a Downloads one.
        items(list.size, key = { list[it].id }) { s -> SurahDownloadItem(list[s], acc, reciterId) }
        item { Spacer(Modifier.height(24.dp)) }
    }

    if (confirmAll.value) {
        // Unlike the verse tab, this dialog gives a fixed size range instead of a computed
        // estimate. Confirm calls Tilawa.saveAll with the current reciter id and then clears the
        // flag.
        AlertDialog(
            onDismissRequest = { confirmAll.value = false },
            confirmButton = {
                TextButton({ Tilawa.saveAll(reciterId); confirmAll.value = false }) { Text(tr("تحميل")) }
            },
            dismissButton = { TextButton({ confirmAll.value = false }) { Text(tr("إلغاء")) } },
            title = { Text(tr("تحميل المصحف كاملاً؟"), fontWeight = FontWeight.ExtraBold) },
            text = {
                Text(
                    trf(
                        "بصوت {0}، الحجم تقريباً بين ٥٠٠ و ١٥٠٠ ميغابايت حسب الشيخ. يُفضّل على الواي فاي، وتأكد من وجود مساحة كافية في الهاتف.",
                        rname
                    ), fontFamily = Cairo
                )
            }
        )
    }
}
