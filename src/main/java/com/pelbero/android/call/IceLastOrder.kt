package com.pelbero.android.call

import com.pelbero.android.network.CallSignalDto

/** Orders all non-ICE signals first and all ICE signals after them. */
internal class IceLastOrder : Comparator<CallSignalDto> {
    /**
     * Two ranks only; a stable sort turns [ICE, OFFER, ANSWER] into [OFFER, ANSWER, ICE].
     */
    override fun compare(a: CallSignalDto, b: CallSignalDto): Int {
        val aRank = if (a.kind == "ICE" || a.kind == "ICE_RESTART") 1 else 0
        val bRank = if (b.kind == "ICE" || b.kind == "ICE_RESTART") 1 else 0
        return aRank.compareTo(bRank)
    }
}
