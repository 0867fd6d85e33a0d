/*
 * Three strictness levels, each pairing an agreement threshold with an Arabic label.
 */
package com.branevia.tahfiz.core

/** مستويات الصرامة (عتبة الموافقة). */
enum class Strictness(val threshold: Double, val label: String) {
    LENIENT(0.55, "متساهل"),
    NORMAL(0.70, "عادي"),
    STRICT(0.85, "دقيق"),
}
