/*
 * Gives a user id that stays the same across calls by keeping a random UUID in session storage,
 * creating and saving it on first use.
 */
package com.valsafen.android.internal.cmcd

import com.valsafen.android.internal.env.Environment2
import java.util.UUID

object UserIdStore {
    private const val USER_ID_TAG = "THEOliveUserId"
    fun getUserId(): String {
        val st = Environment2.singleTon.sessionStorage
        var uid = st.getProperty(USER_ID_TAG)

        if (uid == null) {
            uid = UUID.randomUUID().toString()
            st.setProperty(USER_ID_TAG, uid)
        }

        return uid
    }
}
