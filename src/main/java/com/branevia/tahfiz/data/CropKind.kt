/*
 * Crop categories; TREE crops regrow after harvest and never rot when ripe.
 */
package com.branevia.tahfiz.data

enum class CropKind { VEG, TREE, FLOWER }
