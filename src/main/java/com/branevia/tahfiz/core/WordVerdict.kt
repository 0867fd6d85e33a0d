package com.branevia.tahfiz.core

/** نتيجة مطابقة لكلمة معروضة. */
enum class WordVerdict { CORRECT, WRONG, MISSING }
