/*
 * Enumerates four message kinds: praise, warning, reveal and plain info.
 */
package com.branevia.tahfiz.ui

enum class MsgKind {

    PRAISE, WARN, REVEAL, INFO
}
