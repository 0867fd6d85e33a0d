package com.branevia.tahfiz.ui

// A fresh id keeps two messages with the same text distinct.
data class Msg(

        val text: String,
        val kind: MsgKind,
        val id: Long = System.nanoTime()
)
