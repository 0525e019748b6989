/*
 * Models shop mode as five states; only AwaitingClaim carries data (a code), and Running holds a
 * version, block count and stale flag.
 */
package com.elrevia.tv.signage

/** What the shop mode is doing. */
internal sealed interface ShopState {
    data object NoServer : ShopState

    data object Searching : ShopState

    data object Choosing : ShopState

    data class AwaitingClaim(
        val code: String,
    ) : ShopState

    data class Running(
        val version: Int,
        val blocks: Int,
        val stale: Boolean,
    ) : ShopState
}
