/*
 * Function object that reads the session's finished flag afresh on each call.
 */
package com.branevia.tahfiz.ui

private class ReciteFinished(private val session: ReciteSession) : () -> Boolean {

    override operator fun invoke() = session.finished
}
