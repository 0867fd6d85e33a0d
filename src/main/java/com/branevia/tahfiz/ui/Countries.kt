package com.branevia.tahfiz.ui

import com.branevia.tahfiz.core.I18n
import java.util.Locale

/** Countries offered in the picker (ISO 3166 alpha-2, upper case, as Cloud.country() gives). */
val COUNTRIES = listOf(
    "SY", "SA", "EG", "JO", "PS", "LB", "IQ", "AE", "KW", "QA", "BH", "OM", "YE",
    "LY", "TN", "DZ", "MA", "SD", "MR", "SO", "TR", "DE", "FR", "GB", "NL", "SE", "US", "CA",
)

/** The country's name in the app's language. */
fun countryName(cc: String): String = Locale("", cc).getDisplayCountry(Locale(I18n.lang))

/** The flag emoji: the two regional-indicator letters of [cc]; "SY" gives FLAG_SY. */
fun flag(cc: String): String =
    if (cc.length != 2) "" else cc.uppercase(Locale.ROOT).map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
