/*
 * Adapts an IMA UniversalAdId to GoogleImaUniversalAdId, reading value and registry from the
 * wrapped object on every access.
 */
package com.valsafen.android.internal.ads.ima

import com.google.ads.interactivemedia.v3.api.UniversalAdId
import com.valsafen.android.api.ads.ima.GoogleImaUniversalAdId

internal class ImaUniversalAdIdWrapper(override val imaUniversalAdId: UniversalAdId) : GoogleImaUniversalAdId {
    override val universalAdIdValue: String
        get() {
            return imaUniversalAdId.getAdIdValue()
        }

    override val universalAdIdRegistry: String
        get() {
            return imaUniversalAdId.getAdIdRegistry()
        }
}
