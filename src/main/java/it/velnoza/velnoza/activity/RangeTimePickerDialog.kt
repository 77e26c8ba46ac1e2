package it.velnoza.velnoza.activity

import android.app.TimePickerDialog
import android.content.Context

/**
 * The delivery time picker of the order screens.
 */
class RangeTimePickerDialog(
    context: Context,
    themeResId: Int,
    listener: OnTimeSetListener?,
    hourOfDay: Int,
    minute: Int,
    is24HourView: Boolean,
) : TimePickerDialog(context, themeResId, listener, hourOfDay, minute, is24HourView)
