/*
 * Builds the test-this-device screen, which creates its screen model from composition-local
 * repositories and the session user, store and organization. A launched effect first fetches the
 * customer and then turns the model's events into navigation pushes, notifications or a pop to
 * root. A disposable effect brackets the screen's lifetime with onOpenScreen and onCloseScreen.
 */
package com.ralrovio.tradeins.test

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.uniqueScreenKey
import cafe.adriel.voyager.core.stack.StackEvent
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.adcentral.client.model.device.DeviceTestTypes
import com.adcentral.client.model.device.DeviceTypes
import com.ralrovio.checkin.base.LocalOrganization
import com.ralrovio.checkin.base.LocalOrganizationRepository
import com.ralrovio.checkin.base.LocalStore
import com.ralrovio.checkin.base.LocalUser
import com.ralrovio.checkin.base.LocalUtilRepository
import com.ralrovio.checkin.base.TradeInsDashboard
import com.ralrovio.checkin.base.uiControls.NotificationHostState
import com.ralrovio.checkin.customer.CustomerScreen
import com.ralrovio.checkin.customer.LocalCustomerRepository
import com.ralrovio.checkin.device.LocalDeviceDataRepository
import com.ralrovio.checkin.keyvalue.compositionLocalValue
import com.ralrovio.checkin.android.uiComposables.uiViews.LocalAndroidDataRepository
import com.ralrovio.checkin.checkIn.LocalCheckInRepository
import com.ralrovio.tradeins.LocalTradeInsRepository
import com.ralrovio.tradeins.offer.BuyBackOfferScreen
import com.ralrovio.tradeins.purchase.BuyBackPurchaseScreen

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

const val CHIMAERA_CARRIER = "CHIMAERA DEVICE POLICY"

internal class TestThisDeviceScreen(
    private val type: DeviceTestTypes,
    val deviceType: DeviceTypes,
    val buybackUuid: String,
    private val quoteId: Int?,
) : Screen {

    /**
     * uniqueScreenKey gives each instance its own key, so two pushes of this screen do not share a
     * remembered screen model.
     */
    override val key = uniqueScreenKey

    enum class Type {
        IOS,
        ANDROID,
    }

    @Composable
    override fun Content() {
        // Throws if no navigator is provided above this screen, and so do the currentOrThrow reads
        // for user, store and organization.
        val navigator = LocalNavigator.currentOrThrow
        val customerRepository = LocalCustomerRepository.current
        val tradeInsRepository = LocalTradeInsRepository.current
        val organizationRepository = LocalOrganizationRepository.current
        val deviceDataRepository = LocalDeviceDataRepository.current
        val androidDataRepository = LocalAndroidDataRepository.current
        val checkInRepository = LocalCheckInRepository.current
        val utilRepository = LocalUtilRepository.current
        val user = LocalUser.currentOrThrow
        val store = LocalStore.currentOrThrow
        val organization = LocalOrganization.currentOrThrow
        // May be null, which is why the notification branch below uses a safe call.
        val notificationHostState =
            compositionLocalValue<NotificationHostState>(TradeInsDashboard.Notification)

        // Built once per screen key and reused across recompositions, so the lambda sees only the
        // values read during the first composition.
        val screenModel = rememberScreenModel {
            TestThisDeviceScreenModel(
                type,
                user,
                store,
                deviceType,
                organization,
                buybackUuid,
                quoteId,
                tradeInsRepository,
                organizationRepository,
                customerRepository,
                deviceDataRepository,
                androidDataRepository,
                checkInRepository,
                utilRepository,
            )
        }

        // The Unit key runs this block once per entry into composition and cancels it on leaving.
        LaunchedEffect(Unit) {
            // Fetch the customer only when the navigation stack is idle
            if (navigator.lastEvent == StackEvent.Idle)
                // If the last stack event is Push, Pop or Replace rather than Idle, this fetch is
                // skipped.
                screenModel.onFetchCustomer()
            // collect never returns while the flow stays open, so this coroutine keeps handling
            // events until the effect is cancelled.
            screenModel.eventsFlow.onEach {
                when (it) {
                    is TestThisDeviceScreenModel.Events.OnEditCustomer -> {
                        navigator.push(CustomerScreen(it.customerId))
                    }

                    // OnContinue is matched by equality rather than by an is check, since it
                    // carries no data.
                    TestThisDeviceScreenModel.Events.OnContinue -> navigator.push(
                        BuyBackPurchaseScreen(
                            buybackUuid,
                            deviceType
                        )
                    )

                    is TestThisDeviceScreenModel.Events.OnReviewOffer -> navigator.push(
                        BuyBackOfferScreen(
                            buybackUuid,
                            it.carrierLockStatusFromApi,
                            it.suggestedPrice,
                        )
                    )

                    is TestThisDeviceScreenModel.Events.Notification -> {
                        // When no host is provided, the notification is dropped with no other
                        // feedback.
                        notificationHostState?.showNotification(it.title, it.message, it.type)
                    }

                    TestThisDeviceScreenModel.Events.OnCancel -> {
                        // popUntilRoot also empties the parents: the dashboard's own list shows,
                        // with the cancelled trade-in's screens gone.
                        navigator.popUntilRoot()
                    }
                }
            }.collect()
        }

        // onOpenScreen and onCloseScreen are always paired: the second runs when this screen
        // leaves composition.
        DisposableEffect(Unit) {
            screenModel.onOpenScreen()
            onDispose {
                screenModel.onCloseScreen()
            }
        }

        // All visible UI is delegated to this composable, which reads from and sends actions to
        // the same screen model.
        TestThisDeviceComposable(
            screenModel
        )
    }
}
