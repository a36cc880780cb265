package com.valsafen.android.internal.util

/**
 * Key of one discovered distribution: its id within an organization.
 */
data class DiscoveryIds(val distributionId: String, val organizationId: String?)
