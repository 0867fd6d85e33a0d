package com.branevia.tahfiz.audio

/** A reciter choice with a bitrate note and an average data size hint. */
data class Reciter(val id: String, val name: String, val kbpsNote: String, val mbPerAyahAvg: Double)
