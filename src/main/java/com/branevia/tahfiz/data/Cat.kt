/*
 * Four enum constants whose titles come from tr, evaluated once at enum initialization.
 */
package com.branevia.tahfiz.data

import com.branevia.tahfiz.core.tr

enum class Cat(val title:String) { AVATAR(tr("شخصيات")), HAT(tr("إكسسوارات")), GARDEN(tr("زينة المزرعة")), THEME(tr("ألوان التطبيق")) }
