/*
 * Reads and writes timetable screen arguments in a Bundle under fixed string keys. Each getter
 * asserts non-null, so a missing key or a null stored by a setter throws NullPointerException;
 * stationName has only a setter.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import android.os.Bundle

object TimetableArgs {
    /**
     * JvmStatic lets Java callers write TimetableArgs.getStationId(bundle) without going through
     * INSTANCE.
     */
    @JvmStatic
    fun getStationId(bundle: Bundle): String = bundle.getString("stationId")!!

    @JvmStatic
    fun getDate(bundle: Bundle): String = bundle.getString("date")!!

    @JvmStatic
    fun getDir0(bundle: Bundle): String = bundle.getString("dir0")!!

    @JvmStatic
    fun getDir1(bundle: Bundle): String = bundle.getString("dir1")!!

    @JvmStatic
    fun setStationName(bundle: Bundle, value: String?) {
        bundle.putString("stationName", value)
    }

    @JvmStatic
    fun setStationId(bundle: Bundle, value: String?) {
        bundle.putString("stationId", value)
    }

    @JvmStatic
    fun setDir1(bundle: Bundle, value: String?) {
        bundle.putString("dir1", value)
    }

    @JvmStatic
    fun setDir0(bundle: Bundle, value: String?) {
        bundle.putString("dir0", value)
    }

    @JvmStatic
    fun setDate(bundle: Bundle, value: String?) {
        bundle.putString("date", value)
    }
}
