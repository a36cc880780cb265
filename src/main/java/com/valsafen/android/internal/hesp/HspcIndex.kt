/*
 * Holds an index number and an optional offset, copied field for field from HespEmgsInitData.
 */
package com.valsafen.android.internal.hesp

data class HspcIndex(
    val number: Long,
    val offset: Long?
) {
    companion object {
        fun from(emsgInitData: HespEmgsInitData): HspcIndex {
            return HspcIndex(
                number = emsgInitData.index,
                offset = emsgInitData.offset
            )
        }
    }
}
