package com.branevia.tahfiz.core

/** Translated UI string; the key is the Arabic source text. */
fun tr(s: String): String = I18n.t(s)

/** Translated string with {0}, {1}, … replaced by [args] in order. */
fun trf(s: String, vararg args: Any?): String = fill(I18n.t(s), args)

/** Extension form of [tr]; the JVM name keeps it apart from tr(String). */
@JvmName("trExt")
fun String.tr(): String = I18n.t(this)

/** Extension form of [trf]. */
@JvmName("trfExt")
fun String.trf(vararg args: Any?): String = fill(I18n.t(this), args)

private val slot = Regex("\\{(\\d+)\\}")

/** One pass, so an argument's own "{n}" text is left as is; a slot without an argument stays. */
private fun fill(s: String, args: Array<out Any?>): String =
    slot.replace(s) { m -> m.groupValues[1].toInt().let { i -> if (i < args.size) args[i].toString() else m.value } }
