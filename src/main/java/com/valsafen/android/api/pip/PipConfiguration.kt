package com.valsafen.android.api.pip

/**
 * The picture-in-picture settings of a player, given through its configuration.
 */
class PipConfiguration
