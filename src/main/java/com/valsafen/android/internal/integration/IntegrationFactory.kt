/*
 * Covariant in T, so a factory of one integration type also serves as a factory of Integration.
 */
package com.valsafen.android.internal.integration

import com.valsafen.android.api.Integration
import com.valsafen.android.api.ValsaFenView

/**
 * Builds an integration of one kind for a player view (loaded by name in AutomaticIntegrations).
 */
interface IntegrationFactory<out T : Integration> {
    fun createIntegration(valsafenView: ValsaFenView): T
}
