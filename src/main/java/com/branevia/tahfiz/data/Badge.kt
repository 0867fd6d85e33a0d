/*
 * A badge carrying display text plus a Boolean predicate evaluated against a Profile.
 */
package com.branevia.tahfiz.data

data class Badge(val id:String, val emoji:String, val name:String, val desc:String, val test:(Profile)->Boolean)
