/*
 * Declares a six-value enum with no behaviour attached to its constants.
 */
package com.branevia.tahfiz.ui

enum class WS { PENDING, LIVE, CORRECT, SELF, REVEALED, ERROR }
