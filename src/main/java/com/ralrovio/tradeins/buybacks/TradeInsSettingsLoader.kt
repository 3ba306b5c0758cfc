/*
 * Fetches trade-in settings for the organization and the store's country, using "US" when the
 * country is missing. It copies the trade-in cost into state only when settings are returned.
 */
package com.ralrovio.tradeins.buybacks

internal class TradeInsSettingsLoader(val model: TradeInsScreenModel) {

    suspend fun load() {
        val countryCode = model.state.value.store.country?.code ?: "US"
        val tradeInSettings =
            model.tradeInsRepository.getTradeInSettings(model.state.value.organization.id, countryCode)
        tradeInSettings?.let { settings ->
            model.updateState {
                it.copy(tradeInCost = settings.tradeInCost)
            }
        }
    }

}
