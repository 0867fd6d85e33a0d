package com.branevia.tahfiz.asr

/** The recognizer engine lifecycle. */
enum class EngineState { LOADING, READY, ERROR }
