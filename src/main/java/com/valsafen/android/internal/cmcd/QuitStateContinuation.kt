/*
 * Suspending wrapper that moves the provider to its quit state and flushes.
 */
package com.valsafen.android.internal.cmcd

internal class QuitStateContinuation(val provider: CmcdProvider) {
    suspend operator fun invoke() {
        provider.updateToQuitStateAndFlush()
    }
}
