/*
 * Confirms a shop purchase: when allowed, it charges the item's price, records it as owned, equips
 * cosmetic categories, plays a coin sound and publishes it through bought; confirm is always
 * cleared.
 */
package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.branevia.tahfiz.audio.Sfx
import com.branevia.tahfiz.audio.Sound
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.data.Cat
import com.branevia.tahfiz.data.Item
import com.branevia.tahfiz.data.Store

/** Buys the item when it is affordable, then closes the confirmation. */
@Composable
internal fun ShopItemButton(can: Boolean, item: Item, bought: MutableState<Item?>, confirm: MutableState<Item?>) = TextButton(onClick = {
        if (can) {
            // Points drop by the price with no check here, so affordability rests entirely on can.
            Store.updateCurrent {
                var p = it.copy(points = it.points - item.price, owned = it.owned + item.id)
                // Only the slot matching the item's category changes: avatar takes its emoji, hat
                // and theme take its id.
                if (item.cat == Cat.AVATAR) p = p.copy(avatar = item.emoji)
                if (item.cat == Cat.HAT) p = p.copy(hat = item.id)
                if (item.cat == Cat.THEME) p = p.copy(theme = item.id)
                p
            }
            Sound.sfx(Sfx.COIN); bought.value = item
        }
        confirm.value = null
    }) { Text(tr(if (can) "اشترِ" else "حسناً"), fontFamily = cairo) }
