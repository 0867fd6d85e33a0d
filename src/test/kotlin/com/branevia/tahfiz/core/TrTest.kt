package com.branevia.tahfiz.core

import org.junit.Assert.assertEquals
import org.junit.Test

class TrTest {
    @Test fun arabicKeyIsReturnedAsIs() {
        assertEquals("اسمع وردّد", tr("اسمع وردّد"))
        assertEquals("اسمع وردّد", "اسمع وردّد".tr())
    }

    @Test fun trfFillsPositionalSlots() {
        assertEquals("ب ٣ و أ null", trf("{1} {2} و {0} {3}", "أ", "ب", "٣", null))
        assertEquals("الصحيح: {0} — ", "الصحيح: {0} — ".trf())     // slot without an argument stays
        assertEquals("{1} x", "{0} x".trf("{1}", "y"))             // an argument is not filled again
    }
}
