package com.ralrovio.tradeins.quotes

import androidx.compose.runtime.mutableStateOf

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.adcentral.client.model.core.OrganizationTypes
import com.adcentral.client.model.device.DeviceCarrierModes
import com.adcentral.client.model.device.DeviceModel
import com.adcentral.client.model.device.DeviceModelCapacity
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.coroutines.launchDefault

import kotlinx.coroutines.flow.update

class BuyBackQuotesScreenModel : StateScreenModel<BuyBackQuotesScreenModel.State>(
    State()
) {
    private val tradeInsRepository: TradeInsRepository = TradeInsRepository()

    /**
     * Pulls the device capacities for the given Model ID
     *
     * @param modelId The ID of the device model
     */
    private fun getDeviceModelCapacities(modelId: Int) {
        launchDefault(screenModelScope) {
            // The organization sent is the own ID for enterprise organizations, otherwise the
            // mainstream organization, or 0 when none is set. Sorting by capacity ascending makes
            // the last entry the largest.
            val capacitiesWithPricing = tradeInsRepository.getDeviceModelCapacitiesWithPricing(
                deviceModelId = modelId,
                organizationId = if (state.value.organization.type == OrganizationTypes.ENTERPRISE) state.value.organization.id else state.value.mainStreamOrganization ?: 0
            ).sortedBy { it.capacity }

            // Zero capacities are left out of the choices and duplicates are dropped. For example,
            // [0, 128, 256, 256] becomes [128, 256].
            val capacitiesAvailable = capacitiesWithPricing.filter { it.capacity != 0 }.distinct()
            val capacityAvailable = capacitiesWithPricing.any {it.capacity != 0 }

            // The selection defaults to the largest capacity from the unfiltered list, so it is a
            // zero-capacity entry only when every entry is zero.
            mutableState.update { state ->
                state.copy(
                    deviceModelCapacities = capacitiesAvailable,
                    selectedDeviceCapacity = capacitiesWithPricing.lastOrNull(),
                    isCapacityAvailable = capacityAvailable
                )
            }
        }
    }

    /**
     * Sets the selected device model and clears the selected capacity
     *
     * @param deviceModel DeviceModel representation for the selected device model
     */
    fun onSelectDeviceModel(deviceModel: DeviceModel) {
        mutableState.update { state ->
            state.copy(
                selectedDeviceModel = deviceModel,
                selectedDeviceCapacity = null
            )
        }

        // Capacity loading and the estimate run in separate coroutines. The estimate uses whatever
        // capacity is in state when it runs, which may still be the null set above.
        getDeviceModelCapacities(deviceModel.id)
        handleEstimatedPrice()
        onSearchModels("")
    }

    /**
     * Updates the state for a new capacity selection
     *
     * @param deviceModelCapacity DeviceModelCapacity representation for the selected capacity
     */
    fun onSelectCapacity(deviceModelCapacity: DeviceModelCapacity) {
        mutableState.update { state ->
            state.copy(
                selectedDeviceCapacity = deviceModelCapacity
            )
        }

        handleEstimatedPrice()
    }

    /**
     * Updates the state for a new carrier status selection
     *
     * @param carrierStatus DeviceCarrierModes representation for the selected carrier status
     */
    fun onSelectCarrierStatus(carrierStatus: DeviceCarrierModes) {
        mutableState.update { state ->
            state.copy(
                selectedDeviceCarrierMode = carrierStatus
            )
        }

        handleEstimatedPrice()
    }

    /**
     * Updates the estimated price from the top trade-in pricing
     */
    private fun handleEstimatedPrice() {
        launchDefault(screenModelScope) {
            // The estimate is 0 when no model is selected or no pricing comes back. The public
            // price is truncated to a whole number, so 450.99 becomes 450.
            val estimatedPrice = if (state.value.selectedDeviceModel != null) {
                // When the store has no country, "US" is sent.
                tradeInsRepository.getTradeinTopPricing(
                    countryCode = state.value.store.country?.code ?: "US",
                    organizationId = if (state.value.organization.type == OrganizationTypes.ENTERPRISE) state.value.organization.id else state.value.mainStreamOrganization ?: 0,
                    deviceModelId = state.value.selectedDeviceModel!!.id,
                    deviceCarrierMode = state.value.selectedDeviceCarrierMode,
                    deviceModelCapacityId = state.value.selectedDeviceCapacity?.id
                )?.publicPrice?.toInt() ?: 0
            } else 0

            mutableState.update { state ->
                state.copy(
                    estimatedPrice = estimatedPrice
                )
            }
        }
    }

    /**
     * Updates the initial sms state WITH custom keys replaced
     *
     * @param text String representation for the initial sms content
     */
    fun onInitialSmsChange(text: String) {
        val newTxt = mutableStateOf(text)

        // Keys are replaced in the order of customKeys, each at every occurrence and with a fixed
        // sample value. Keys not listed below stay as typed.
        state.value.customKeys.forEach { key ->
            when(key) {
                "@customer" -> newTxt.value = newTxt.value.replace(key, "Sam")
                "@storename" -> newTxt.value = newTxt.value.replace(key, "Sample Device Shop")
                "@storeaddress" -> newTxt.value = newTxt.value.replace(key, "600 Pennsylvania Avenue, Washington, DC 20500")
                "@storenumber" -> newTxt.value = newTxt.value.replace(key, "555-555-0100")
                "@device" -> newTxt.value = newTxt.value.replace(key, "iPhone 15 Pro Max")
                "@offer" -> newTxt.value = newTxt.value.replace(key, "$450")
            }
        }

        // The unreplaced text is kept so later edits start from what was typed, not from the
        // preview.
        mutableState.update { state ->
            state.copy(
                initialSmsNoReplace = text,
                initialSms = newTxt.value
            )
        }
    }

    /**
     * Updates the retarget sms state WITH custom keys replaced
     *
     * @param text String representation for the retarget sms content
     */
    fun onRetargetSmsChange(text: String) {
        val newTxt = mutableStateOf(text)

        // This follows the same replacement rules as the initial SMS.
        state.value.customKeys.forEach { key ->
            when(key) {
                "@customer" -> newTxt.value = newTxt.value.replace(key, "Sam")
                "@storename" -> newTxt.value = newTxt.value.replace(key, "Sample Device Shop")
                "@storeaddress" -> newTxt.value = newTxt.value.replace(key, "600 Pennsylvania Avenue, Washington, DC 20500")
                "@storenumber" -> newTxt.value = newTxt.value.replace(key, "555-555-0100")
                "@device" -> newTxt.value = newTxt.value.replace(key, "iPhone 15 Pro Max")
                "@offer" -> newTxt.value = newTxt.value.replace(key, "$450")
            }
        }

        mutableState.update { state ->
            state.copy(
                retargetSmsNoReplace = text,
                retargetSms = newTxt.value
            )
        }
    }
}
