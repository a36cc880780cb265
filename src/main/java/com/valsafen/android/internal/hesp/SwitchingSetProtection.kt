package com.valsafen.android.internal.hesp

import kotlinx.serialization.Serializable

/**
 * Represents content protection settings for a HESP switching set.
 *
 * This data class holds the list of available DRM protection systems to be used for decryption.
 *
 * Example JSON structure:
 * ```json
 * {
 *   "systems": [
 *     {
 *       "pssh": "pssh-data",
 *       "schemeId": "edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"
 *     },
 *     {
 *       "pssh": "other-pssh-data",
 *       "schemeId": "9a27dd82-fde2-4725-8cbc-4234aa06ec09"
 *     }
 *   ]
 * }
 * ```
 *
 * @property type The protection scheme, "cbcs" when absent.
 * @property systems List of DRM systems that can be used to decrypt the content of this switching set.
 */
@Serializable
data class SwitchingSetProtection(
    val type: String = "cbcs",
    val systems: List<SwitchingSetProtectionSystem>
) {
    /**
     * Empty, but gives extension functions a companion to attach to. Decoding fails without
     * "systems", while a missing "type" falls back to "cbcs".
     */
    companion object
}
