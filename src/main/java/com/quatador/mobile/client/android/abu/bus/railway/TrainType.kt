/*
 * Train kinds, each with a numeric code and a query day count; fromCode returns null for unknown
 * codes.
 */
package com.quatador.mobile.client.android.abu.bus.railway

enum class TrainType(val code: Int, val queryDays: Int) {

    RAILWAY(1, 60),

    HIGHSPEED(2, 29);

    companion object {
        private val codeMap: Map<Int, TrainType> = values().associateBy(TrainType::code)

        fun fromCode(code: Int): TrainType? = codeMap[code]
    }
}
