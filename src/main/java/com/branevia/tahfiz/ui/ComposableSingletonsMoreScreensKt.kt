package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

/**
 * Held at top level so every recomposition reuses one lambda instance; tr runs each time the
 * lambda is invoked, not once when the file loads.
 */
private val lambda98966529: @Composable () -> Unit = { Text(tr("إنشاء"), fontFamily = cairo) }

private val lambda115205686: @Composable () -> Unit = { Text(tr("كل الاقتباسات"), fontFamily = cairo) }

internal val lambda236745037: @Composable () -> Unit = { Text(tr("تعديل"), fontFamily = cairo) }

/**
 * The RowScope receiver lets this fit only row-scoped slots such as a Material3 Button's content.
 * The plain () -> Unit values fit other slot types.
 */
private val lambda365612608: @Composable RowScope.() -> Unit = { Text(tr("إلغاء"), fontFamily = cairo) }

private val lambda369080747: @Composable () -> Unit = { Text(tr("المختارة"), fontFamily = cairo) }

private val lambda409994152: @Composable () -> Unit = { Text(tr("مشاركة"), fontFamily = cairo) }

private val lambda435260482: @Composable RowScope.() -> Unit = { Text(tr("إلغاء"), fontFamily = cairo) }

private val lambda729441447: @Composable RowScope.() -> Unit = { Text(tr("إغلاق"), fontFamily = cairo) }

private val lambda735811334: @Composable RowScope.() -> Unit = { Text(tr("إلغاء"), fontFamily = cairo) }

/**
 * Identical labels are kept as separate values, so editing one leaves the others unchanged.
 */
private val lambda1045688601: @Composable RowScope.() -> Unit = { Text(tr("إلغاء"), fontFamily = cairo) }

private val lambda1046565162: @Composable () -> Unit = { Text(tr("إنشاء"), fontFamily = cairo) }

private val lambda1052058488: @Composable RowScope.() -> Unit = { Text(tr("إلغاء"), fontFamily = cairo) }

private val lambda1150639224: @Composable RowScope.() -> Unit = { Text(tr("حفظ"), fontFamily = cairo) }

private val lambda1154602420: @Composable () -> Unit = { Text(tr("تعديل المستوى"), fontFamily = cairo) }

private val lambda1189358899: @Composable () -> Unit = { Text(tr("جديدة"), fontFamily = cairo) }

private val lambda1461408873: @Composable RowScope.() -> Unit = { Text(tr("إلغاء"), fontFamily = cairo) }

private val lambda1682533406: @Composable () -> Unit = { Text(tr("عيّن المستوى"), fontFamily = cairo) }

private val lambda1777656027: @Composable RowScope.() -> Unit = { Text(tr("إلغاء"), fontFamily = cairo) }

private val lambda1792942854: @Composable RowScope.() -> Unit = { Text(tr("إلغاء"), fontFamily = cairo) }

private val lambda1896705621: @Composable () -> Unit = { Text(tr("إيقاف مؤقت"), fontFamily = cairo) }

private val lambda2094662061: @Composable () -> Unit = { Text(tr("حفظ التعديل"), fontFamily = cairo) }
