/*
 * Builds a date picker validator that accepts only dates from today up to this calendar's time.
 */
package app.extensions

import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.CompositeDateValidator
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.datepicker.DateValidatorPointForward
import java.util.Calendar

fun Calendar.buildDateValidator(): CalendarConstraints.DateValidator {
  val startValidator = DateValidatorPointForward.now()
  // allOf requires both validators to pass, so if this calendar is before today no date can be
  // selected.
  val endValidator = DateValidatorPointBackward.before(this.timeInMillis)

  return CompositeDateValidator.allOf(
    listOf(
      startValidator,
      endValidator
    )
  )
}
