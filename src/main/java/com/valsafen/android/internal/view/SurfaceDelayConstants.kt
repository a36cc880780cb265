package com.valsafen.android.internal.view

/**
 * Delay in ms to wait for the surface.
 */
private const val DELAY_TO_WAIT_FOR_SURFACE = 50L
