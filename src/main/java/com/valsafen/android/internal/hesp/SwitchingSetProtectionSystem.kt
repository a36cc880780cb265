package com.valsafen.android.internal.hesp

import kotlinx.serialization.Serializable

/**
 * Represents a single DRM protection system used for encrypting content in a HESP switching set.
 *
 * This data class contains information about a specific DRM system capable of decrypting the content
 * of a switching set. Multiple protection systems can be available for the same content to support
 * different DRM platforms.
 *
 * Example JSON representation:
 * ```json
 * {
 *   "pssh": "pssh-data",
 *   "schemeId": "edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"
 * }
 * ```
 *
 * @property pssh Protection System Specific Header (PSSH) data, if present.
 * @property schemeId The DRM system identifier.
 */
@Serializable
data class SwitchingSetProtectionSystem(
    val pssh: String? = null,
    val schemeId: String
) {
    /**
     * Empty, but gives extension functions a companion to attach to. Decoding requires "schemeId";
     * a missing "pssh" stays null.
     */
    companion object
}
