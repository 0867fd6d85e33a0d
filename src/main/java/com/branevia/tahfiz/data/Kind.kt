/*
 * Enum with exactly two constants, CHILD and ADULT, and no attached data.
 */
package com.branevia.tahfiz.data

enum class Kind { CHILD, ADULT }
