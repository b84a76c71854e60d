package com.quatador.mobile.client.android.abu.bus.model.loyalty

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import plant.PlantTree

/**
 * One kind of tree in the collection: how many of it were planted, its number in the collection
 * and whether it is new to the user.
 */
@Parcelize
data class CollectionTree(
    val treeCount: Int,
    val tree: PlantTree,
    val treeIndex: Int,
    val shouldDisplayNewBadge: Boolean
) : Parcelable
