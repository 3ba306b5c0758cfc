/*
 * Hosts the buyback manager screen: it reads the repositories, store, user and organization from
 * composition locals and builds one TradeInsScreenModel for the buyback manager feature. Once the
 * screen enters composition, it may refresh buybacks based on the model's saved state, then
 * collects the model's events and turns each one into a navigator push or a notification. The
 * model is the only state shared between the effect and the rendered composable, so UI actions
 * travel model → eventsFlow → this screen → navigator.
 */
package com.ralrovio.tradeins.buybacks

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.uniqueScreenKey
import cafe.adriel.voyager.core.stack.StackEvent
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.ralrovio.checkin.base.CustomersList
import com.ralrovio.checkin.base.LocalOrganization
import com.ralrovio.checkin.base.LocalOrganizationRepository
import com.ralrovio.checkin.base.LocalStore
import com.ralrovio.checkin.base.LocalUser
import com.ralrovio.checkin.base.LocalUtilRepository
import com.ralrovio.checkin.base.TradeInsDashboard
import com.ralrovio.checkin.base.push
import com.ralrovio.checkin.base.uiControls.NotificationHostState
import com.ralrovio.checkin.checkIn.LocalCheckInRepository
import com.ralrovio.checkin.customer.LocalCustomerRepository
import com.ralrovio.checkin.device.LocalDeviceRepository
import com.ralrovio.checkin.keyvalue.compositionLocalValue
import com.ralrovio.tradeins.LocalTradeInsRepository
import com.ralrovio.tradeins.TradeInsDashboardScreen
import com.ralrovio.tradeins.quotes.BuyBackQuoteScreen
import com.ralrovio.tradeins.summary.SummaryDashboardScreen
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

class TradeInsManagerScreen : Screen {
	override val key = uniqueScreenKey

	@Composable
	override fun Content() {
		val navigator = LocalNavigator.currentOrThrow
		val tradeInsRepository = LocalTradeInsRepository.current
		val organizationRepository = LocalOrganizationRepository.current
		val utilRepository = LocalUtilRepository.current
		val customerRepository = LocalCustomerRepository.current
		val checkInRepository = LocalCheckInRepository.current
		val deviceRepository = LocalDeviceRepository.current
		val store = LocalStore.currentOrThrow
		val user = LocalUser.currentOrThrow
		val organization = LocalOrganization.currentOrThrow
		// Nullable because the notification host may not be provided; when it is absent,
		// Notification events are silently dropped.
		val notificationHostState: NotificationHostState? =
			compositionLocalValue(TradeInsDashboard.Notification)
		val selectedBuyBack = compositionLocalValue(TradeInsDashboardScreen.SelectedBuyBack)

		// rememberScreenModel builds the model once and reuses it across recompositions, so the
		// values captured here are the ones from the first composition.
		val defaultViewModel = rememberScreenModel {
			TradeInsScreenModel(
				user = user,
				store = store,
				organization = organization,
				featureType = CheckinFeatureTypes.BUYBACK_MANAGER,
				tradeInsRepository = tradeInsRepository,
				organizationRepository = organizationRepository,
				utilRepository = utilRepository,
				customerRepository = customerRepository,
				checkInRepository = checkInRepository,
				deviceRepository = deviceRepository
			)
		}

		// Keyed on Unit, so the effect starts once each time this screen enters composition rather
		// than on every recomposition.
		LaunchedEffect(Unit) {

			// The refreshes run only when the navigator's last stack event is Idle, not after a
			// push, pop or replace.
			if (navigator.lastEvent == StackEvent.Idle) {
				if (defaultViewModel.state.value.lastEventWasAddBuyback) {
					defaultViewModel.getAdCentralCredits()
					defaultViewModel.onReFetchBuybacks()
				}
				if (defaultViewModel.state.value.lastBuybackOpen != null) {
					defaultViewModel.onFetchOpenedBuyBack()
				}
			}

			// These refresh checks come before collect because collect suspends for as long as the
			// flow stays open, so anything placed after it would not run.
			defaultViewModel.eventsFlow.onEach { events ->
				when (events) {
					is TradeInsScreenModel.Events.OnNewBuyBack -> {
						// The id goes into the shared SelectedBuyBack value before the customer
						// list is pushed, so it is already set when that screen appears.
						selectedBuyBack?.value = events.id
						navigator.push(
							item = CustomersList(type = CheckinFeatureTypes.BUYBACK)
						)
					}

					is TradeInsScreenModel.Events.OnOpenBuyBack -> {
						// Opening a buyback keeps the BUYBACK_MANAGER feature type, while a new
						// buyback lists customers under BUYBACK.
						navigator.push(
							SummaryDashboardScreen(
								buybackId = events.id,
								featureType = CheckinFeatureTypes.BUYBACK_MANAGER
							)
						)
					}

					is TradeInsScreenModel.Events.Notification -> {
						notificationHostState?.also {
							it.showNotification(
								title = events.title,
								message = events.message,
								type = events.type
							)
						}
					}

					is TradeInsScreenModel.Events.OnCreateQuote -> {
						navigator.push(BuyBackQuoteScreen())
					}
				}
			}
				.collect()
		}
		TradeinsManagerComposable(
			viewModel = defaultViewModel
		)
	}
}
