/*
 * Starts the desktop program: it reads the feature from the first argument, makes one in-memory
 * server, signs in through signInSeedUser, and opens a single window. Inside the window,
 * ProgramLocals supplies every composition local the screens read, then MaterialTheme and a
 * Voyager Navigator rooted at the trade-ins dashboard. Every repository wraps the same server
 * object, so all screens share one data set for the life of the process. The session is fixed at
 * launch, and logging out ends the application instead of returning to a sign-in step. The server
 * and session are created before application starts, so recomposition never rebuilds them.
 */
package com.ralrovio.checkin

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import cafe.adriel.voyager.navigator.Navigator
import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.server.AdCentralServer
import com.adcentral.server.InMemoryAndroidDataRepository
import com.adcentral.server.InMemoryCheckInRepository
import com.adcentral.server.InMemoryCustomerRepository
import com.adcentral.server.InMemoryDeviceDataRepository
import com.adcentral.server.InMemoryDeviceRepository
import com.adcentral.server.InMemoryOrganizationRepository
import com.adcentral.server.InMemoryPusherRepository
import com.adcentral.server.InMemoryTradeInsRepository
import com.adcentral.server.InMemoryUserRepository
import com.adcentral.server.InMemoryUtilRepository
import com.adcentral.server.Session
import com.adcentral.server.signInSeedUser
import com.ralrovio.checkin.android.uiComposables.uiViews.LocalAndroidDataRepository
import com.ralrovio.checkin.base.LocalAppVersion
import com.ralrovio.checkin.base.LocalGoToSettings
import com.ralrovio.checkin.base.LocalLogOut
import com.ralrovio.checkin.base.LocalOrganization
import com.ralrovio.checkin.base.LocalOrganizationRepository
import com.ralrovio.checkin.base.LocalPusherRepository
import com.ralrovio.checkin.base.LocalReportBug
import com.ralrovio.checkin.base.LocalStore
import com.ralrovio.checkin.base.LocalTotalStores
import com.ralrovio.checkin.base.LocalUser
import com.ralrovio.checkin.base.LocalUserRepository
import com.ralrovio.checkin.base.LocalUtilRepository
import com.ralrovio.checkin.base.VoyagerComponent
import com.ralrovio.checkin.checkIn.LocalCheckInRepository
import com.ralrovio.checkin.customer.LocalCustomerRepository
import com.ralrovio.checkin.device.LocalDeviceDataRepository
import com.ralrovio.checkin.device.LocalDeviceRepository
import com.ralrovio.tradeins.LocalTradeInsRepository
import com.ralrovio.tradeins.TradeInsDashboardScreen
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The start: signs in the seed user of the stand-in AdCentral server and opens the trade-ins
 * dashboard for the feature named on the command line (BUYBACK, the default, or BUYBACK_MANAGER).
 */
fun main(args: Array<String>) {
    // The argument is upper-cased and one trailing "S" is removed, so "buyback_managers" becomes
    // "BUYBACK_MANAGER". valueOf throws IllegalArgumentException for any other name, which stops
    // the program before a window opens. With no argument, the feature is BUYBACK.
    val feature = args.firstOrNull()?.let { CheckinFeatureTypes.valueOf(it.uppercase().removeSuffix("S")) }
        ?: CheckinFeatureTypes.BUYBACK
    val server = AdCentralServer()
    val session = signInSeedUser(server)
    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = "Trade-ins",
            state = rememberWindowState(width = 1440.dp, height = 900.dp),
        ) {
            // Logging out and closing the window both call exitApplication, so either one ends the
            // process.
            ProgramLocals(server, session, logOut = ::exitApplication) {
                MaterialTheme {
                    Navigator(TradeInsDashboardScreen(feature))
                }
            }
        }
    }
}

/**
 * Gives [content] every local that the screens read: the signed-in [session] and the repositories of
 * the stand-in [server].
 */
@OptIn(DelicateCoroutinesApi::class)
@Composable
fun ProgramLocals(server: AdCentralServer, session: Session, logOut: () -> Unit, content: @Composable () -> Unit) {
    // Keying remember on server builds each repository once per server and rebuilds it only if a
    // different server is passed. This repository is held in a val because the bug-report lambda
    // also uses it.
    val userRepository = remember(server) { InMemoryUserRepository(server) }
    // The settings screens are not part of the trade-ins module; the menu's entries open nothing here.
    val settings = remember { VoyagerComponent.GoToSettings({}, {}, {}, {}, {}) }
    // The repository locals default to error("Not Provided"), so each one read by a screen must be
    // supplied here or reading it throws. The bug report runs on GlobalScope, so the feedback call
    // is not cancelled when the screen that sent it leaves composition.
    CompositionLocalProvider(
        LocalUser provides session.user,
        LocalStore provides session.store,
        LocalOrganization provides session.organization,
        LocalTotalStores provides session.totalStores,
        LocalAppVersion provides "1.0.0",
        LocalLogOut provides logOut,
        LocalReportBug provides { message ->
            GlobalScope.launch { userRepository.createUserFeedback(session.store.id, message) }
        },
        LocalGoToSettings provides settings,
        LocalUserRepository provides userRepository,
        LocalOrganizationRepository provides remember(server) { InMemoryOrganizationRepository(server) },
        LocalCustomerRepository provides remember(server) { InMemoryCustomerRepository(server) },
        LocalTradeInsRepository provides remember(server) { InMemoryTradeInsRepository(server) },
        LocalUtilRepository provides remember(server) { InMemoryUtilRepository(server) },
        LocalPusherRepository provides remember(server) { InMemoryPusherRepository(server) },
        LocalCheckInRepository provides remember(server) { InMemoryCheckInRepository(server) },
        LocalDeviceRepository provides remember(server) { InMemoryDeviceRepository(server) },
        LocalDeviceDataRepository provides remember(server) { InMemoryDeviceDataRepository(server) },
        LocalAndroidDataRepository provides remember(server) { InMemoryAndroidDataRepository(server) },
        content = content,
    )
}
