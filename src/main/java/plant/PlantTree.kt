package plant

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * One tree of the planting program, built from a check-in challenge. Each watering is one
 * execution; the tree is planted once currentExecution reaches maxExecution.
 */
@Parcelize
data class PlantTree(
    val id: String,
    val maxExecution: Int,
    val currentExecution: Int,
    val degree: Int,
    val name: String,
    val groupName: String,
    val images: String?,
    val details: PlantTreeDetails?,
    val quotes: List<String>,
    val completed: Boolean = false
) : Parcelable {

    val isCollected: Boolean
        get() = currentExecution >= maxExecution

    fun watered(): PlantTree = copy(currentExecution = currentExecution + 1)

    /**
     * The reward badge of the tree; tag is the badge id, shared by trees of the same kind.
     */
    @Parcelize
    data class PlantTreeDetails(
        val tag: Int?,
        val description: String?,
        val name: String?,
        val iconUrl: String?,
        val shortDescription1: String?,
        val shortDescription2: String?
    ) : Parcelable
}
