package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf

/**
 * Held at top level so every recomposition reuses one lambda instance; tr runs each time the
 * lambda is invoked, not once when the file loads.
 */
private val moreScreensCreateLabel: @Composable () -> Unit = { Text(tr("إنشاء"), fontFamily = cairo) }

private val moreScreensAllQuotesLabel: @Composable () -> Unit = { Text(tr("كل الاقتباسات"), fontFamily = cairo) }

internal val moreScreensEditLabel: @Composable () -> Unit = { Text(tr("تعديل"), fontFamily = cairo) }

/**
 * The RowScope receiver lets this fit only row-scoped slots such as a Material3 Button's content.
 * The plain () -> Unit values fit other slot types.
 */
private val moreScreensCancelLabel: @Composable RowScope.() -> Unit = { Text(tr("إلغاء"), fontFamily = cairo) }

private val moreScreensSelectedLabel: @Composable () -> Unit = { Text(tr("المختارة"), fontFamily = cairo) }

private val moreScreensShareLabel: @Composable () -> Unit = { Text(tr("مشاركة"), fontFamily = cairo) }

private val moreScreensCloseLabel: @Composable RowScope.() -> Unit = { Text(tr("إغلاق"), fontFamily = cairo) }

private val moreScreensSaveLabel: @Composable RowScope.() -> Unit = { Text(tr("حفظ"), fontFamily = cairo) }

private val moreScreensEditLevelLabel: @Composable () -> Unit = { Text(tr("تعديل المستوى"), fontFamily = cairo) }

private val moreScreensNewLabel: @Composable () -> Unit = { Text(tr("جديدة"), fontFamily = cairo) }

private val moreScreensSetLevelLabel: @Composable () -> Unit = { Text(tr("عيّن المستوى"), fontFamily = cairo) }

private val moreScreensPauseLabel: @Composable () -> Unit = { Text(tr("إيقاف مؤقت"), fontFamily = cairo) }

private val moreScreensSaveEditLabel: @Composable () -> Unit = { Text(tr("حفظ التعديل"), fontFamily = cairo) }

internal object ComposableSingletonsMoreScreens {
    /** The Arabic required-stars label in the cairo font. */
    val requiredStarsLabel: @Composable () -> Unit = {
        Text(tr("عدد النجوم المطلوب"), fontFamily = cairo)
    }

    /** The Arabic delete label; its RowScope receiver fits a Material3 Button content slot. Coloured C.err. */
    val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text(tr("حذف"), color = C.err, fontFamily = cairo)
    }

    /** The stars gift's cancel-gift label; as a RowScope lambda it can be passed directly as Button content. */
    val cancelGiftButtonText: @Composable RowScope.() -> Unit = {
        Text(tr("إلغاء الهدية"), fontFamily = cairo)
    }

    /** A save label for Button content; being an object val, the lambda is created only once. */
    val saveButtonText: @Composable RowScope.() -> Unit = {
        Text(tr("حفظ"), fontFamily = cairo)
    }

    /** The label asking for the gift, with examples such as a bicycle or trip. */
    val giftLabel: @Composable () -> Unit = {
        Text(tr("الهدية (مثلاً: دراجة، رحلة)"), fontFamily = cairo)
    }

    /** The label for the count of prayers performed on time, shown in cairo. */
    val prayersOnTimeLabel: @Composable () -> Unit = {
        Text(tr("عدد الصلوات بوقتها"), fontFamily = cairo)
    }

    /**
     * Renders the About section: a section title, then one multi-line block about the app, its offline
     * on-device recitation recognition and its credits, in small muted text.
     */
    val aboutSection: @Composable () -> Unit = {
        Column {
            SectionTitle(tr("عن التطبيق"))
            // The template holds a {0} slot, and trf receives the version string as its only extra
            // argument; embedded newlines split the lines, so the whole block stays one Text.
            val s = trf("تحفيظ وتسميع القرآن — الإصدار {0}\nالتعرّف على التلاوة يعمل بالكامل على الجهاز بدون إنترنت.\nنص المصحف: الرسم العثماني برواية حفص عن عاصم.\nصفحات المصحف: مصحف المدينة النبوية.\n\nتطوير: شركة المثال للبرمجيات\nفريق العمل: المهندس فلان الفلاني | فلانة الفلاني\nwebsite.example\n\nشكر ومصادر:\n• نص المصحف وأحكام التجويد وخطوط صفحات مصحف المدينة والتلاوات المتصلة: مؤسسة القرآن (Quran.com) ومجمع الملك فهد لطباعة المصحف الشريف\n• تلاوات الآيات: EveryAyah.com\n• نموذج التعرّف على الصوت: NVIDIA FastConformer (CC BY 4.0)\n• الخطوط: خط مصحف المدينة من مجمع الملك فهد لطباعة المصحف الشريف، وخط Cairo (SIL OFL)", "1.0.3")
            Text(s, color = C.muted, fontSize = 13.sp, fontFamily = cairo)
        }
    }
}
