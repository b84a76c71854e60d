/*
 * Turns a raw PlantTree list, which can hold several entries of one kind keyed by details?.tag,
 * into the collection screen state published through LiveData. Each kind appears once, ordered by
 * falling degree, with its count of collected entries and a new flag taken from whether the
 * repository has seen it. refresh builds the full state. onTreeCollected records an id and
 * rebuilds only the tree list, so it changes nothing until refresh has run once.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.collection

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.quatador.mobile.client.android.abu.bus.model.loyalty.CollectionTree
import repository.CollectionRepository
import repository.CollectionRepositoryImpl
import plant.PlantTree

class CollectionViewModel(private val trees: List<PlantTree>, private val repo: CollectionRepository = CollectionRepositoryImpl()) : ViewModel() {

    private val mutableState = MutableLiveData<CollectionData>()
    val state: LiveData<CollectionData> = mutableState

    class ReverseTreeComparator : Comparator<PlantTree> {
        override fun compare(tree: PlantTree?, otherTree: PlantTree?): Int {
            // Arguments are swapped so higher degree values come first; a null tree throws.
            return compareValues(otherTree!!.degree, tree!!.degree)
        }
    }

    // Helper functions
    private fun buildCollectionTrees(): List<CollectionTree> {
        val uniqueTrees = distinctSortedTrees()
        val size = uniqueTrees.size

        // The index counts down in the sorted order: with 5 kinds, the highest degree gets
        // treeIndex 5 and the lowest gets 1.
        return uniqueTrees.mapIndexed { index, tree ->
            CollectionTree(
                    countCollectedById(tree.details?.tag, trees),
                    tree,
                    size - index,
                    repo.hasBeenSeen(tree).not())
        }
    }

    /**
     * A null id matches every tree whose details or tag is null.
     */
    private fun countCollectedById(id: Int?, trees: List<PlantTree>): Int = trees
            .filter { it.details?.tag == id }
            .count { it.isCollected }

    private fun distinctSortedTrees(): List<PlantTree> = trees
            .distinctBy { it.details?.tag }
            .sortedWith(ReverseTreeComparator())

    // Returns the number of distinct collected tree kinds
    fun countDistinctCollected(): Int = trees
            .filter { it.isCollected }
            .map { it.details?.tag ?: 0 }
            .distinct()
            .size

    fun refresh() {
        mutableState.value = CollectionData(
                collectionTreeList = buildCollectionTrees(),
                totalTreePlantAmount = getCollectedCount(),
                collectedAmount = countDistinctCollected()
        )
    }

    // Returns the number of collected trees
    fun getCollectedCount(): Int = trees.count { it.isCollected }

    fun onTreeCollected(treeId: Int) {
        repo.trackCollected(treeId.toString())
        // If no state has been set yet, it stays null and the rebuilt list is dropped.
        mutableState.value =
                mutableState.value?.copy(collectionTreeList = buildCollectionTrees())
    }

    class CollectionViewModelFactory(private val trees: List<PlantTree>) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // This builds a CollectionViewModel with the default repository, whatever modelClass
            // is asked for.
            return CollectionViewModel(trees) as T
        }
    }

    data class CollectionData(
            val collectionTreeList: List<CollectionTree>,
            val totalTreePlantAmount: Int,
            val collectedAmount: Int
    )
}
