package com.branevia.tahfiz.data

/** أقصى عدد مربعات في المزرعة. */
const val MAX_PLOTS = 36
