package com.ralrovio.tradeins.summary

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.tradein.TradeinGradingTypes
import com.ralrovio.coroutines.launchDefault
import kotlinx.coroutines.flow.update

class SummaryScreenModel :
    StateScreenModel<SummaryScreenModel.State>() {

    // Shows the grade override popup
    fun openGradeOverride() =
        mutableState.update { data ->
            data.copy(
                isGradeOverridePopupOpen = true,
            )
        }

    // Hides the grade override popup
    fun closeGradeOverride() =
        mutableState.update { data ->
            data.copy(
                isGradeOverridePopupOpen = false,
            )
        }

    // Applies the chosen grade override with the given ruling
    fun onGradeOverride(
        grade: TradeinGradingTypes,
        ruling: String,
    ) {
        // State is read before launching, so the override uses the snapshot taken at call time,
        // not later changes.
        val data = state.value
        // Runs in screenModelScope, so the work is cancelled when the screen model is disposed;
        // this call returns without waiting.
        screenModelScope.launchDefault {
            onGradeOverrideBlock(
                data = data,
                grade = grade,
                ruling = ruling,
            )
        }
    }
}
