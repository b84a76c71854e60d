/*
 * Defines three weighted criteria for matching trains, each with a label string; the weights add
 * up to 1.0.
 */
package railway

import androidx.annotation.StringRes

enum class TrainMatchCriterion(val weight: Float, @StringRes val labelRes: Int) {
    TRAIN_NUMBER_AND_TYPE(0.4f, app.res.ResourceIds.label_train_number_and_type),
    TERMINAL_STATION(0.3f, app.res.ResourceIds.label_terminal_station),
    DEPARTURE_TIME(0.3f, app.res.ResourceIds.label_departure_time),
}
