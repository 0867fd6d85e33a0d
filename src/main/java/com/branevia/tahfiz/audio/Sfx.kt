/*
 * Each constant carries a bare sound name with no extension, including separate hungry variants
 * for the sheep and cat and a gentle form of the alert.
 */
package com.branevia.tahfiz.audio

/** Game sound effects, each with its file name. */
enum class Sfx(val file: String) {
    CORRECT("correct"), STAR("star"), ALERT("alert"), GENTLE("gentle_alert"),
    CELEBRATE("celebrate"), COIN("coin"), SHEEP("sheep"), GOAT("goat"),
    COW("cow"), CAT("cat"), CHICKEN("chicken"), DUCK("duck"), HORSE("horse"), BEE("bee"),
    WATER("water"), POP("pop"), RAIN("rain"), LEVELUP("levelup"),
    SHEEP_HUNGRY("sheep_hungry"), CAT_HUNGRY("cat_hungry"), APPLAUSE("applause")
}
