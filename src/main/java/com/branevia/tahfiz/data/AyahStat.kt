/*
 * Per-verse statistics whose defaults (ease 2.5, all else zero) describe a fresh verse.
 */
package com.branevia.tahfiz.data

data class AyahStat(val stars:Int=0, val reps:Int=0, val ease:Double=2.5, val interval:Int=0, val due:Long=0, val mistakes:Int=0, val last:Long=0)
