/*
 * Holds the ids attached to CMCD data for one session: explicit configuration values come first,
 * then the fallback session's external and user ids, and otherwise a random session id or the
 * stored user id.
 */
package com.valsafen.android.internal.cmcd

import com.valsafen.android.api.cmcd.CMCDConfiguration
import com.valsafen.android.api.cmcd.CMCDSourceConfiguration
import java.util.UUID

class CmcdSession {
    val externalSessionId: String?
    val sessionId: String
    val userId: String

    constructor(cmcdConfiguration: CMCDConfiguration) {
        externalSessionId = cmcdConfiguration.externalSessionId
        sessionId = UUID.randomUUID().toString()
        userId = cmcdConfiguration.userId ?: UserIdStore.getUserId()
    }

    constructor(source: CMCDSourceConfiguration, fallback: CmcdSession?) {
        externalSessionId = source.externalSessionId ?: fallback?.externalSessionId
        sessionId = source.sessionId ?: UUID.randomUUID().toString()
        userId = source.userId ?: fallback?.userId ?: UserIdStore.getUserId()
    }
}
