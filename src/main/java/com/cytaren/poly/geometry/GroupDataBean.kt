/*
 * Pairs a group with its pictures and an expand flag. displayCount is 1 when collapsed and
 * pics.size + 1 when expanded, e.g. 4 for three pictures.
 */
package com.cytaren.poly.geometry

import com.cytaren.poly.model.PolyGroup
import com.cytaren.poly.model.PolyPic
import com.cytaren.poly.widget.OptList

data class GroupDataBean(
    val group: PolyGroup,
    val pics: OptList<PolyPic>,
    var expand: Boolean
) {

    val displayCount: Int
        get() = if (expand) pics.size + 1 else 1
}
