/*
 * Defines integration ordering: a shared comparator and a fixed priority number for each
 * integration type, where lower numbers sort first, so CAST (1) comes before GOOGLE_IMA (4).
 */
package com.valsafen.android.internal.integration

import com.valsafen.android.api.Integration
import com.valsafen.android.api.IntegrationType
import kotlin.LazyThreadSafetyMode

val compareIntegrationByPriority: Comparator<Integration> by lazy(mode = LazyThreadSafetyMode.NONE) {
    createPriorityComparator()
}

private fun createPriorityComparator(): Comparator<Integration> = IntegrationPriorityComparator()

val IntegrationType.priority: Int
    get() = when (this) {
        IntegrationType.THEO_LIVE -> 0
        IntegrationType.CAST -> 1
        IntegrationType.THEO_ADS -> 2
        IntegrationType.GOOGLE_DAI -> 3
        IntegrationType.GOOGLE_IMA -> 4
        IntegrationType.AWS_MEDIATAILOR -> 5
        IntegrationType.ANALYTICS -> 6
        IntegrationType.MEDIA3 -> 7
        IntegrationType.MILLICAST -> 8
        IntegrationType.DVR -> 9
    }
