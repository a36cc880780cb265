/*
 * Two-value load state kept by each DAI ad wrapper.
 */
package pribenex.ads

/**
 * Whether a DAI ad wrapper holds its IMA ad yet.
 */
enum class AdLoadState {
    NONE,
    READY,
}
