package repository

import app.activity.AppPreferences
import plant.PlantTree

/**
 * Remembers which tree kinds of the collection the user has already seen, by badge id.
 */
interface CollectionRepository {
    fun hasBeenSeen(tree: PlantTree): Boolean
    fun trackCollected(treeId: String)
}

class CollectionRepositoryImpl : CollectionRepository {
    override fun hasBeenSeen(tree: PlantTree): Boolean =
        AppPreferences.plantTreeCollectionTreeSet.contains(tree.details?.tag.toString())

    override fun trackCollected(treeId: String) {
        AppPreferences.plantTreeCollectionTreeSet = AppPreferences.plantTreeCollectionTreeSet.apply { add(treeId) }
    }
}
