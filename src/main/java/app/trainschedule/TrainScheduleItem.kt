/*
 * List entry for one train's schedule row, holding display strings, accessibility text and the
 * source stop.
 */
package app.trainschedule

import railway.ScheduleStop

data class TrainScheduleItem(
    val trainName: String,
    val arrivalTime: String,
    val departureTime: String,
    val a11yContentDescription: String,
    val schedule: ScheduleStop
) : TrainInfoListItem
