package com.ralrovio.tradeins.imei

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.core.screen.uniqueScreenKey
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.adcentral.client.model.device.DeviceTypes
import com.ralrovio.checkin.base.TradeInsDashboard
import com.ralrovio.checkin.base.localOrganizationRepository
import com.ralrovio.checkin.base.localStore
import com.ralrovio.checkin.base.localUser
import com.ralrovio.checkin.base.uiControls.NotificationHostState
import com.ralrovio.checkin.keyvalue.compositionLocalValue
import com.ralrovio.tradeins.LocalTradeInsRepository
import com.ralrovio.tradeins.purchase.BuyBackPurchaseScreen
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

/**
 * Buyback IMEI screen
 * @param buybackUuid The buyback UUID
 */
class BuyBackImeiScreen(
    private val buybackUuid: String,
) : Screen {
    /**
     * A fresh key per instance keeps two screens for the same buyback from sharing an entry or a
     * screen model.
     */
    override val key: ScreenKey = uniqueScreenKey

    @Composable
    override fun Content() {
        val user = localUser.currentOrThrow
        val store = localStore.currentOrThrow
        val organizationRepository = localOrganizationRepository.current
        val tradeInsRepository = LocalTradeInsRepository.current
        val navigator = LocalNavigator.currentOrThrow
        val notificationHostState = compositionLocalValue<NotificationHostState>(key = TradeInsDashboard.Notification)

        val viewModel =
            rememberScreenModel {
                BuyBackImeiScreenModel(
                    user = user,
                    store = store,
                    buybackUuid = buybackUuid,
                    tradeInsRepository = tradeInsRepository,
                    organizationRepository = organizationRepository,
                )
            }

        // Keyed on Unit, collection starts once when the screen enters composition and is not
        // restarted on recomposition.
        LaunchedEffect(Unit) {
            viewModel.eventsFlow.onEach { event ->
                when (event) {
                    BuyBackImeiScreenModel.Events.OnContinue -> {
                        // The purchase step is always opened for a smartphone here.
                        navigator.push(BuyBackPurchaseScreen(buybackUuid = buybackUuid, deviceType = DeviceTypes.SMARTPHONE))
                    }
                    is BuyBackImeiScreenModel.Events.Notification -> {
                        // Without a notification host, the event is dropped.
                        notificationHostState?.let { notificationHostState ->
                            notificationHostState.showNotification(
                                title = event.title,
                                message = event.message,
                                type = event.type
                            )
                        }
                    }
                    BuyBackImeiScreenModel.Events.OnGotIt -> {
                        // Returns to the root, removing this screen and every earlier one.
                        navigator.popUntilRoot()
                    }
                }
            }.collect()
        }

        viewModel.BuyBackImeiComposable()
    }
}

// Marketing name -> known model numbers, per brand
val oppoMarketingNames: Map<String, List<String>> = mapOf(
    "Oppo Find X5 Pro 5G" to listOf("PFEM10", "CPH2305", "PFFM20"),
    "Oppo Find X5" to listOf("PFFM10", "CPH2307"),
    "Oppo Find X3 Pro 5G" to listOf("CPH2173", "PEEM00", "OPG03"),
    "Oppo Find X3 5G" to listOf("PEDM00"),
    "Oppo Reno8 Pro" to listOf("CPH2357"),
    "Oppo Find X2 Pro 5G" to listOf("CPH2025", "PDEM30", "OPG01"),
    "Oppo Reno7 Pro 5G" to listOf("PFDM00), CPH2293"),
    "Oppo Find X3 Neo 5G" to listOf("CPH2207"),
    "Oppo Find X5 Lite" to listOf("CPH2371"),
    "Oppo Reno8" to listOf("CPH2359"),
    "Oppo Reno6 Pro 5G (Snapdragon)" to listOf("CPH2247"),
    "Oppo Reno6 Pro 5G" to listOf("CPH2249"),
    "Oppo Reno6 Pro Plus 5G" to listOf("PENM00"),
    "Oppo Find X2 5G" to listOf("CPH2023"),
    "Oppo Reno7" to listOf("CPH2363"),
    "Oppo Reno7 5G" to listOf("CPH2371"),
    "Oppo Reno6 5G" to listOf("CPH2251"),
    "Oppo Reno3 Pro" to listOf("CPH2035", "CPH2037", "CPH2036"),
    "Oppo Reno3 Pro 5G" to listOf("PCRM00", "PCRT00", "CPH2009"),
    "Oppo Reno5 5G" to listOf("PEGM00", "PEGT00", "CPH2145"),
    "Oppo Reno5 Pro 5G" to listOf("PDSM00", "PDST00", "CPH2201"),
    "Oppo Reno5 Pro Plus 5G" to listOf("PDRM00", "PDRT00"),
    "Oppo Find X2 Neo 5G" to listOf("CPH2009"),
    "Oppo Find X3 Lite 5G" to listOf("CPH2145"),
    "Oppo Reno4 Pro" to listOf("CPH2109"),
    "Oppo Reno4 Pro 5G" to listOf("PDNM00", "PDNT00", "CPH2089"),
    "Oppo Reno7 SE 5G" to listOf("PFCM00"),
    "Oppo Reno3 5G" to listOf("PCHM30", "PDCM00", "A001OP"),
    "Oppo Reno6" to listOf("CPH2235"),
    "Oppo Reno6 5G" to listOf("PEQM00", "CPH2251"),
    "Oppo Reno6 Z" to listOf("CPH2237"),
    "Oppo Reno4 5G" to listOf("PDPM00", "PDPT00", "CPH2091"),
    "Oppo Reno4 Pro" to listOf("CPH2109"),
    "Oppo Reno4 Pro 5G" to listOf("PDNM00", "PDNT00", "CPH2089"),
    "Oppo Reno4 SE 5G" to listOf("PEAT00", "PEAM00"),
    "Oppo Reno5 4G" to listOf("CPH2159"),
    "Oppo Reno5 5G" to listOf("PEGM00", "PEGT00", "CPH2145"),
    "Oppo Find X2 Lite 5G" to listOf("CPH2005"),
    "Oppo Reno4 SE 5G" to listOf("PEAT00), PEAM00"),
    "Oppo Reno5 Lite" to listOf("CPH2205"),
    "Oppo Reno6 Z" to listOf("CPH2237"),
    "Oppo F15" to listOf("CPH2001"),
    "Oppo K5" to listOf("PCNM00"),
    "Oppo Reno4" to listOf("CPH2113"),
    "Oppo Reno4 5G" to listOf("PDPM00", "PDPT00", "CPH2091"),
    "Oppo Reno4 Z 5G" to listOf("CPH2065"),
    "Oppo K3" to listOf("CPH1955", "PCGM00"),
    "Oppo Reno2" to listOf("PCKM70", "PCKT00", "PCKM00", "CPH1907"),
    "Oppo Reno 10x zoom" to listOf("CPH1919", "PCCM00"),
    "Oppo A53" to listOf("CPH2127", "CPH2131"),
    "Oppo A72" to listOf("CPH2067"),
    "Oppo A72 5G" to listOf("PDYM20", "PDYT20"),
    "Oppo R15 Pro" to listOf("CPH1831", "PAAM00"),
    "Oppo Reno 10x zoom" to listOf("CPH1919", "PCCM00"),
    "Oppo Reno2 Z" to listOf("PCKM70", "PCKT00", "PCKM00", "CPH1945", "CPH1951", "PCKM80"),
    "Oppo Reno3 Youth" to listOf("PCLM50"),
    "Oppo Reno 5G" to listOf("CPH1921"),
    "Oppo Reno6 Lite" to listOf("CPH2365"),
    "Oppo Reno Z" to listOf("PCDM10", "CPH1979"),
    "Oppo A9x" to listOf("PCEM00"),
    "Oppo A7" to listOf("CPH1901", "CPH1903", "CPH1905", "PBFM00", "PBFT00"),
    "Oppo R15" to listOf("PACM00", "CPH1835", "PACT00", "PAAT00"),
    "Oppo A11" to listOf("PCHM10", "PCHT10"),
    "Oppo A91" to listOf("PCPM00", "CPH2001", "CPH2021"),
    "Oppo Reno2 F" to listOf("CPH1989"),
    "Oppo Reno Z" to listOf("PCDM10", "CPH1979"),
    "Oppo A31" to listOf("CPH2015", "CPH2073", "CPH2081", "CPH2029", "CPH2031"),
    "Oppo Reno4 F" to listOf("SPH2209"),
    "Oppo Reno4 Lite" to listOf("CPH2125"),
    "Oppo A16" to listOf("CPH2269"),
    "Oppo R15x" to listOf("PBCM10"),
    "Oppo Reno Ace" to listOf("PCLM10"),
    "Oppo A5 (2020)" to listOf("CPH1931", "CPH1959", "CPH1933", "CPH1935", "CPH1943"),
    "Oppo A53s Dual SIM" to listOf("CPH2139", "CPH2135"),
    "Oppo A5s (AX5s)" to listOf("CPH1909", "CPH1920", "CPH1912"),
    "Oppo A9 (2020)" to listOf("CPH1937", "CPH1939", "CPH1941"),
    "Oppo A54" to listOf("CPH2239"),
    "Oppo A54 5G" to listOf("CPH2195", "OPG02"),
    "Oppo A54s" to listOf("CPH2273"),
    "Oppo A57" to listOf("CPH2387"),
    "Oppo A8" to listOf("CPH1729", "CPH1827"),
    "Oppo Reno A" to listOf("CPH1983"),
    "Oppo A17" to listOf("CPH2477"),
    "Oppo F5 Youth" to listOf("CPH1725"),
    "Oppo A16S" to listOf("CPH2271"),
    "Oppo A94" to listOf("CPH2203"),
    "Oppo A77 5G" to listOf("CPH2339"),
    "Oppo A83" to listOf("CPH1729", "CPH1827"),
    "Oppo A96" to listOf("CPH2333"),
    "Oppo A3" to listOf("PADM00", "CPH1837", "PADT00"),
    "Oppo F9" to listOf("CPH1823", "CPH1881", "CPH1825", "PBBT00")
)

/**
 * "Moto G8 Plus" is written twice with different lists, and mapOf keeps the later one. So
 * get("Moto G8 Plus") returns listOf("XT2087-1"), and the earlier "XT2019" codes can't be reached
 * through that key. "Moto G50" and "Moto G51 5G" repeat with equal lists and end up as one entry
 * each. Keys start with either "Motorola " or "Moto ", and lookup is by exact string, so the
 * prefix must match as written. Codes are also compared whole: "XT2125" and "XT2125-4" are both
 * listed for "Moto G100", because one does not match the other. "XT2075" appears under "Moto G 5G
 * Plus", "Moto G 5G" and "Moto G200 5G", and "XT2053" under both "Moto E6S (2020)" and "Moto G
 * Pro". A code alone can therefore map to more than one name.
 */
val motorolaMarketingNames: Map<String, List<String>> = mapOf(
    "Motorola Razr 40 Ultra" to listOf("XT2321-3"),
    "Motorola Razr 5G" to listOf("XT2071-4"),
    "Motorola Razr 2019" to listOf("XT2000-1", "XT2000-2"),
    "Motorola Edge Plus 5G" to listOf("XT2061-3"),
    "Motorola Edge 20 Pro Dual SIM" to listOf("XT2153-1"),
    "Motorola Edge 30 Pro" to listOf("XT2201-1"),
    "Motorola Edge 40 Neo" to listOf("XT2307-1"),
    "Motorola Edge 30 Ultra" to listOf("XT-2201"),
    "Motorola Edge 30 Neo" to listOf("XT2245-1"),
    "Motorola Edge 20 Lite" to listOf("XT2139-1"),
    "Moto G100" to listOf("XT2125", "XT2125-4"),
    "Moto G 5G Plus" to listOf("XT2075", "XT2075-2", "XT2075-3"),
    "Moto G 5G" to listOf("XT2075", "XT2075-2", "XT2075-3"),
    "Moto G200 5G" to listOf("XT2075", "XT2075-2, XT2075-3"),
    "Moto G10" to listOf("XT2127-2"),
    "Moto G31" to listOf("XT2173-3"),
    "Moto G50" to listOf("XT2137-1", "XT2137-2"),
    "Moto G50 5G" to listOf("XT2149-1"),
    "Moto G60S" to listOf("XT2133-2"),
    "Moto G6 Play" to listOf("XT1922-1", "XT1922-2", "XT1922-3", "XT1922-4"),
    "Moto E20" to listOf("XT2155", "XT2155-1", "XT2155-3", "XT2155-6"),
    "Moto E30" to listOf("XT2158-6"),
    "Moto G30" to listOf("XT2129-1", "XT2129-2", "PAML0000IN"),
    "Moto G50" to listOf("XT2137-1", "XT2137-2"),
    "Moto G51 5G" to listOf("XT2171-2"),
    "Moto G51 5G" to listOf("XT2171-2"),
    "Moto G62 5G" to listOf("XT1962", "XT1962-4"),
    "Moto G7 Play" to listOf("XT1952-4", "XT1952-5"),
    "Moto G7 Plus" to listOf("XT1965"),
    "Moto G8 Play" to listOf("XT2015", "XT2015-2"),
    "Moto G8 Plus" to listOf("XT2019", "XT2019-2"),
    "Moto G8 Power" to listOf("XT2041-1", "XT2041-3"),
    "Moto G9 Play" to listOf("XT2083", "XT2083-1"),
    "Moto G8 Plus" to listOf("XT2087-1"),
    "Moto G9 Power" to listOf("XT2091-3", "XT2091-4"),
    "Moto G9 Pro" to listOf("XT2043-7"),
    "Motorola Defy (2021)" to listOf("XT2083-9"),
    "Moto E6S (2020)" to listOf("XT2053", "XT2053-2"),
    "Moto G Pro" to listOf("XT2053", "XT2053-2"),
    "Moto E7 Plus" to listOf("XT2081-1", "XT2081-2"),
    "Moto G22" to listOf("XT2231-1", "XT2231-2"),
    "Moto G53" to listOf("XT2335-2"),
    "Moto G6" to listOf("XT1925")
)

val nokiaMarketingNames: Map<String, List<String>> = mapOf(
    "Nokia G60" to listOf("tA-1490", "tA-1481", "tA-1479", "tA-1475"),
    "Nokia G60" to listOf("tA-1490", "tA-1481", "tA-1479", "tA-1475"),
    "Nokia X30" to listOf("tA-1450", "tA-1443"),
    "Nokia 8.3 5G" to listOf("tA-1243", "tA-1251"),
    "Nokia X30" to listOf("tA-1450", "tA-1443"),
    "Nokia XR20 5G" to listOf("tA-1368", "tA-1362"),
    "Nokia XR20 5G" to listOf("tA-1368", "tA-1362"),
    "Nokia 8.3 5G" to listOf("tA-1243", "tA-1251"),
    "Nokia 9 PureView" to listOf("tA-1094", "A-1087", "tA-1082"),
    "Nokia 6.1 Plus" to listOf("tA-1099", "tA-1103", "tA-1083", "tA-1099"),
    "Nokia 8.1" to listOf("tA-1099", "tA-1113", "tA-1115", "tA-1131", "tA-1119", "tA-1121", "tA-1128"),
    "Nokia 8 Sirocco" to listOf("tA-1005"),
    "Nokia X10 5G" to listOf("tA-1350", "tA-1332"),
    "Nokia 8.1" to listOf("tA-1099", "tA-1113", "tA-1115", "tA-1131", "tA-1119", "tA-1121", "tA-1128"),
    "Nokia X10 5G" to listOf("tA-1350", "tA-1332"),
    "Nokia G21" to listOf("tA-1418", "tA-1477", "tA-1415", "tA-1405", "tA-1404", "tA-1412"),
    "Nokia X20 5G" to listOf("tA-1341", "tA-1344"),
    "Nokia G11" to listOf("tA-1401"),
    "Nokia G11" to listOf("tA-1401"),
    "Nokia G21" to listOf("tA-1418", "tA-1477", "tA-1415", "tA-1405", "tA-1404", "tA-1412"),
    "Nokia G50" to listOf("tA-1358", "tA-1390", "tA-1370", "tA-1367", "tA-1361"),
    "Nokia 8" to listOf("tA-1004", "tA-1012", "tA-1052"),
    "Nokia G50" to listOf("tA-1358", "tA-1390", "tA-1370", "tA-1367", "tA-1361"),
    "Nokia G20" to listOf("tA-1336", "tA-1343", "tA-1347", "tA-1372", "tA-1365"),
    "Nokia 5.3" to listOf("tA-1234", "tA-1223", "tA-1227", "tA-1229"),
    "Nokia 5.4" to listOf("tA-1333", "tA-1340", "tA-1337", "tA-1328", "tA-1325"),
    "Nokia 5.4" to listOf("tA-1333", "tA-1340", "tA-1337", "tA-1328", "tA-1325"),
    "Nokia 8" to listOf("\tTA-1004", "tA-1012", "tA-1052"),
    "Nokia G20" to listOf("tA-1336", "tA-1343", "tA-1347", "tA-1372", "tA-1365"),
    "Nokia t20 4G" to listOf("tA-1397", "tA-1394", "tA-1392"),
    "Nokia t20 WiFi" to listOf("TA-1397", "tA-1394", "tA-1392"),
    "Nokia 7.2" to listOf("tA-1193", "tA-1178", "tA-1196", "tA-1181"),
    "Nokia 1.4" to listOf("tA-1322"),
    "Nokia 1.4" to listOf("tA-1322"),
    "Nokia 1.4" to listOf("tA-1322"),
    "Nokia 5.1" to listOf("tA-1075", "tA-1061", "tA-1088", "tA-1081", "tA-1076"),
    "Nokia 5.1" to listOf("tA-1075", "tA-1061", "tA-1088", "tA-1081", "tA-1076"),
    "Nokia 5.1 Plus" to listOf("tA-1120", "tA-1105", "tA-1102"),
    "Nokia 5.1 Plus" to listOf("tA-1120", "tA-1105", "tA-1102"),
    "Nokia 5.1 Plus" to listOf("tA-1120", "tA-1105", "tA-1102"),
    "Nokia 7.1" to listOf("tA-1100", "tA-1097", "tA-1085", "tA-1095", "tA-1096"),
    "Nokia 7.1" to listOf("tA-1100", "tA-1097", "tA-1085", "tA-1095", "tA-1096"),
    "Nokia 7.2" to listOf("tA-1193", "tA-1178", "tA-1196", "tA-1181"),
    "Nokia 7" to listOf("tA-1041"),
    "Nokia G10" to listOf("tA-1334", "tA-1351", "tA-1346", "tA-1338"),
    "Nokia G10" to listOf("tA-1334", "tA-1351", "tA-1346", "tA-1338"),
    "Nokia t20  4G" to listOf("tA-1397", "tA-1394", "tA-1392"),
    "Nokia t20  WiFi" to listOf("tA-1397", "tA-1394", "tA-1392"),
    "Nokia t21  4G" to listOf("tA-1495", "tA-1521", "tA-1505", "tA-1487"),
    "Nokia 7 plus" to listOf("tA-1041", "tA-1062", "tA-1046"),
    "Nokia 1.3" to listOf("tA-1216", "tA-1205"),
    "Nokia 6.1" to listOf("tA-1043", "tA-1045", "tA-1054", "tA-1050", "tA-1068"),
    "Nokia 6.1" to listOf("tA-1043", "tA-1045", "tA-1054", "tA-1050", "tA-1068"),
    "Nokia 6.1 Plus" to listOf("tA-1099", "tA-1103", "tA-1083", "tA-1099"),
    "Nokia 6.2" to listOf("tA-1200", "tA-1198", "tA-1201", "tA-1187"),
    "Nokia 6.2" to listOf("tA-1200", "tA-1198", "tA-1201", "tA-1187"),
    "Nokia 6.2" to listOf("tA-1200", "tA-1198", "tA-1201", "tA-1187"),
    "Nokia 6" to listOf("tA-1021", "tA-1033", "tA-1000", "tA-1003", "tA-1025", "tA-1039"),
    "Nokia 6" to listOf("tA-1021", "tA-1033", "tA-1000", "tA-1003", "tA-1025", "tA-1039"),
    "Nokia t21  4G" to listOf("tA-1495", "tA-1521", "tA-1505", "tA-1487"),
    "Nokia t21  Wi-Fi" to listOf("tA-1495", "tA-1521", "tA-1505", "tA-1487"),
    "Nokia 2.4" to listOf("tA-1277", "tA-1275", "tA-1274", "tA-1270"),
    "Nokia 2.4" to listOf("tA-1277", "tA-1275", "tA-1274", "tA-1270"),
    "Nokia 8110 4G 4GB" to listOf("tA-1071", "tA-1067"),
    "Nokia 8210 4G Dual SIM" to listOf("tA-1507", "tA-1494", "tA-1489", "tA-1485", "tA-1483"),
    "Nokia C21" to listOf("tA-1356", "tA-1352"),
    "Nokia C21 Plus" to listOf("tA-1433", "tA-1431", "tA-1426", "tA-1424"),
    "Nokia t10" to listOf("tA-1503", "tA-1472", "tA-1462", "tA-1457"),
    "Nokia t10" to listOf("tA-1503", "tA-1472", "tA-1462", "tA-1457"),
    "Nokia t21  Wi-Fi" to listOf("tA-1495", "tA-1521", "tA-1505", "tA-1487"),
    "Nokia C21" to listOf("tA-1356", "tA-1352"),
    "Nokia C21 Plus" to listOf("tA-1433", "tA-1431", "tA-1426", "tA-1424"),
    "Nokia 3.1" to listOf("tA-1049", "tA-1057", "tA-1063", "tA-1070", "tA-1074"),
    "Nokia 3.1" to listOf("tA-1049", "tA-1057", "tA-1063", "tA-1070", "tA-1074"),
    "Nokia 3.1 Plus" to listOf("tA-1118", "tA-1125", "tA-1113", "tA-1117", "tA-1124", "tA-1125"),
    "Nokia 3.1 Plus" to listOf("tA-1118", "tA-1125", "tA-1113", "tA-1117", "tA-1124", "tA-1125"),
    "Nokia 3.2" to listOf("tA-1156", "tA-1159", "tA-1164"),
    "Nokia 3.2" to listOf("tA-1156", "tA-1159", "tA-1164"),
    "Nokia 3.2" to listOf("tA-1156", "tA-1159", "tA-1164"),
    "Nokia 3.4" to listOf("tA-1288", "tA-1285", "tA-1283"),
    "Nokia 3.4" to listOf("tA-1288", "tA-1285", "tA-1283"),
    "Nokia 3" to listOf("tA-1032", "tA-1020", "tA-1028", "tA-1038"),
    "Nokia 4.2" to listOf("tA-1184", "tA-1133", "tA-1149", "tA-1150", "tA-1157", "tA-1152"),
    "Nokia 4.2" to listOf("tA-1184", "tA-1133", "tA-1149", "tA-1150", "tA-1157", "tA-1152"),
    "Nokia 8000 4G 4GB" to listOf("tA-1303", "tA-1311", "tA-1305", "tA-1300"),
    "Nokia C2 2nd Edition" to listOf("tA-1468", "tA-1454"),
    "Nokia 2660 Flip" to listOf("tA-1480", "tA-1474", "tA-1469")
)

/**
 * No key repeats in this map, so its size equals the 38 pairs written. Codes still repeat across
 * names, so a code does not pin down one name. "GM1925" is under both "OnePlus 7 Pro" and "OnePlus
 * 7 Pro 5G", "IV2201" under both "Nord CE 2 5G" names, and "A3003" under "OnePlus 3" and "OnePlus
 * 3T". Codes are matched as whole strings, so the space inside "ONE A2003" is part of what must
 * match.
 */
val onePlusMarketingNames: Map<String, List<String>> = mapOf(
    "OnePlus Open" to listOf("CPH2551"),
    "OnePlus 10 Pro 5G" to listOf("NE2210", "NE2211", "NE2213", "NE2215", "NE2217"),
    "OnePlus 11" to listOf("PHB110", "CPH2449", "CPH2447", "CPH2451"),
    "OnePlus 9 Pro 5G" to listOf("LE2121", "LE2125", "LE2123", "LE2120", "LE2127"),
    "OnePlus 9 5G" to listOf("LE2113", "LE2111", "LE2110", "LE2117", "LE2115"),
    "OnePlus 10T" to listOf("CPH2415", "CPH2413", "CPH2417"),
    "OnePlus 8 Pro" to listOf("IN2023", "IN2020", "IN2021", "IN2025"),
    "OnePlus 9RT" to listOf("MT2110", "MT2111"),
    "OnePlus 8" to listOf("IN2013", "IN2017", "IN2010", "IN2019"),
    "OnePlus 9R 5G" to listOf("LE2101", "LE2100"),
    "OnePlus 7T Pro McLaren" to listOf("HD1925"),
    "OnePlus Nord 3" to listOf("CPH2491", "CPH2493"),
    "OnePlus 8T" to listOf("KB2001", "KB2000", "KB2003", "KB2005"),
    "OnePlus 7T Pro" to listOf("HD1911", "HD1913", "HD1910"),
    "OnePlus 7 Pro" to listOf("GM1925"),
    "OnePlus 7 Pro 5G" to listOf("GM1925"),
    "OnePlus 7T" to listOf("HD1901", "HD1903", "HD1900", "HD1907", "HD1905"),
    "OnePlus 7" to listOf("GM1901", "GM1900", "GM1905", "GM1903"),
    "OnePlus Nord 2 5G" to listOf("DN2101", "DN2103"),
    "OnePlus Nord 2T" to listOf("CPH2399", "CPH2401"),
    "OnePlus 6T" to listOf("A6010", "A6013"),
    "OnePlus Nord CE 2 5G" to listOf("IV2201"),
    "OnePlus Nord CE 2 5G Dual SIM" to listOf("IV2201"),
    "OnePlus Nord CE 3 Lite" to listOf("CPH2467", "CPH2465"),
    "OnePlus 6" to listOf("A6000", "A6003"),
    "OnePlus Nord CE 2 Lite 5G" to listOf("CPH2381", "CPH2409"),
    "OnePlus Nord CE 2 Lite 5G Dual SIM" to listOf("CPH2381", "CPH2409"),
    "OnePlus 5" to listOf("A5000"),
    "OnePlus Nord CE 5G" to listOf("EB2101", "EB2103"),
    "OnePlus 5T" to listOf("A5010"),
    "OnePlus Nord" to listOf("AC2001", "AC2003"),
    "OnePlus Nord N10 5G" to listOf("BE2029", "BE2025", "BE2026", "BE2028"),
    "OnePlus Nord N200 5G" to listOf("DE2118", "DE2117"),
    "OnePlus Nord N100" to listOf("BE2013", "BE2015", "BE2011", "BE2012"),
    "OnePlus 3" to listOf("A3003", "A3000", "SM-A3000"),
    "OnePlus 3T" to listOf("A3010", "A3003"),
    "OnePlus 2" to listOf("ONE A2003", "ONE A2005", "ONE A2001"),
    "OnePlus One" to listOf("A0001")
)

/**
 * Unlike the other maps, these keys carry no leading brand word. A key built as the brand name
 * plus "P30" would not match "P30". Some names start with "Honor", "Enjoy" or "nova", and case
 * differs between keys such as "nova 4" and "Nova 10", or "P Smart 2019" and "P smart Pro 2019".
 * Exact lookup has to use the case as written. "P30" and "P30 Lite" each appear three times with
 * equal lists and collapse to one entry each. Codes are shared across names: "JSN-L21" is under
 * "9X Lite", "Honor 9X Lite" and "Honor 8X", and "YAL-L21" is under both "Honor 20" and "nova 5T".
 */
val huaweiMarketingNames: Map<String, List<String>> = mapOf(
    "Mate XS 2" to listOf("PAL-AL00", "PAL-LX9"),
    "P50 Pro Dual SIM" to listOf("JAD-AL50", "JAD-LX9", "JAD-AL00"),
    "P60 Pro" to listOf("MNA-AL00", "MNA-LX9"),
    "Mate 30 Pro" to listOf("LIO-L09", "LIO-L29", "LIO-AL00", "LIO-TL00"),
    "Mate 50 Pro" to listOf("DCO-AL00", "DCO-LX9"),
    "P30 Pro" to listOf("VOG-L29", "VOG-L09", "VOG-AL00", "VOG-TL00", "VOG-L04", "VOG-AL10", "HW-02L"),
    "P30" to listOf("ELE-L29", "ELE-L09", "ELE-AL00", "ELE-TL00", "ELE-L04"),
    "Mate 20 X" to listOf("EVR-L29", "EVR-AL00", "EVR-TL00"),
    "Mate 20 X 5G" to listOf("EVR-N29", "EVR-AN00"),
    "P40 5G" to listOf("ANA-AN00", "ANA-TN00", "ANA-NX9", "ANA-LX4"),
    "P40 Pro 5G" to listOf("ELS-NX9", "ELS-N04", "ELS-AN00", "ELS-TN00"),
    "Honor X10 Max 5G" to listOf("KKG-AN00"),
    "Mate 20 Pro" to listOf("LYA-L09", "LYA-L29", "LYA-AL00", "LYA-AL10", "LYA-TL00", "LYA-L0C"),
    "P40 Pro 5G" to listOf("ELS-NX9", "ELS-N04", "ELS-AN00", "ELS-TN00"),
    "P30" to listOf("ELE-L29", "ELE-L09", "ELE-AL00", "ELE-TL00", "ELE-L04"),
    "P30" to listOf("ELE-L29", "ELE-L09", "ELE-AL00", "ELE-TL00", "ELE-L04"),
    "Mate 20" to listOf("HMA-L29", "HMA-L09", "HMA-LX9", "HMA-AL00", "HMA-TL00"),
    "Honor 9X Pro" to listOf("HLK-AL10", "HLK-TL10", "HLK-L41", "HLK-L42"),
    "Honor Magic 2" to listOf("TNY-AL00"),
    "Honor 20 Pro" to listOf("YAL-AL10", "YAL-L41"),
    "Honor 30S" to listOf("CDY-AN90", "CDY-AN95"),
    "P30 Lite" to listOf("MAR-LX1M", "MAR-AL00", "MAR-TL00", "MAR-LX2", "Marie-L21A", "Marie-L01A", "Marie-L21MEA", "Marie-L22A", "MAR-LX1A", "MAR-LX3A", "MAR-LX2J", "MAR-LX1B", "MAR-LX3Bm", "MAR-LX3Am", "Marie-L21BX", "MAR-LX2B", "HWV33"),
    "9X Lite" to listOf("JSN-L21", "JSN-L22", "JSN-L23"),
    "Honor 9X Pro" to listOf("HLK-AL10", "HLK-TL10", "HLK-L41", "HLK-L42"),
    "Mate 10 Pro" to listOf("BLA-L29", "BLA-L09", "BLA-AL00", "BLA-A09"),
    "P30 Lite" to listOf("MAR-LX1M", "MAR-AL00", "MAR-TL00", "MAR-LX2", "Marie-L21A", "Marie-L01A", "Marie-L21MEA", "Marie-L22A", "MAR-LX1A", "MAR-LX3A", "MAR-LX2J", "MAR-LX1B", "MAR-LX3Bm", "MAR-LX3Am", "Marie-L21BX", "MAR-LX2B", "HWV33"),
    "P20 Pro" to listOf("CLT-L09C", "CLT-L09", "CLT-L04", "HW-01K", "CLT-L0J"),
    "P20 Pro Dual SIM" to listOf("CLT-L29", "CLT-L29C", "CLT-AL00", "CLT-AL01", "CLT-AL00L", "CLT-TL01"),
    "Honor 20" to listOf("YAL-L21", "YAL-AL00", "YAL-TL00"),
    "Honor View 20" to listOf("PCT-AL10", "PCT-TL10", "PCT-L29"),
    "Honor View 20" to listOf("PCT-AL10", "PCT-TL10", "PCT-L29"),
    "Mate 9 Pro" to listOf("LON-L29", "LON-AL00"),
    "P30 Lite" to listOf("MAR-LX1M", "MAR-AL00", "MAR-TL00", "MAR-LX2", "Marie-L21A", "Marie-L01A", "Marie-L21MEA", "Marie-L22A", "MAR-LX1A", "MAR-LX3A", "MAR-LX2J", "MAR-LX1B", "MAR-LX3Bm", "MAR-LX3Am", "Marie-L21BX", "MAR-LX2B", "HWV33"),
    "P20 Pro" to listOf("CLT-L09C", "CLT-L09", "CLT-L04", "HW-01K", "CLT-L0J"),
    "P20 Pro Dual SIM" to listOf("CLT-L29", "CLT-L29C", "CLT-AL00", "CLT-AL01", "CLT-AL00L", "CLT-TL01"),
    "P Smart 2021 Dual SIM" to listOf("PPA-LX1", "PPA-LX2"),
    "Honor 9X" to listOf("STK-LX1"),
    "Mate 10" to listOf("ALP-L29", "ALP-L09", "ALP-AL00", "ALP-TL00"),
    "Enjoy 20+ 5G" to listOf("FRL-AN00a"),
    "Honor 20s" to listOf("YAL-AL50"),
    "Mate 20 lite" to listOf("SNE-AL00", "SNE-LX1", "SNE-LX2", "SNE-LX3", "INE-LX2"),
    "Mate 8" to listOf("NXT-AL10", "NXT-CL00", "NXT-DL00", "NXT-TL00", "NXT-L09", "NXT-L29"),
    "Mate 9" to listOf("MHA-L29", "MHA-L09", "MHA-AL00", "MHA-TL00"),
    "P10+" to listOf("VKY-L29", "VKY-L09", "VKY-AL00"),
    "P10+" to listOf("VKY-L29", "VKY-L09", "VKY-AL00"),
    "Honor 9" to listOf("STF-AL00", "STF-AL10", "STF-AL10", "STF-TL10", "STF-L09", "STF-L09S"),
    "Honor 9" to listOf("STF-AL00", "STF-AL10", "STF-AL10", "STF-TL10", "STF-L09", "STF-L09S"),
    "Honor 9X" to listOf("STK-LX1"),
    "Honor 9X Lite" to listOf("JSN-L21", "JSN-L22", "JSN-L23"),
    "Mate 10 Lite" to listOf("RNE-L21", "RNE-L22", "RNE-L01", "RNE-L02", "RNE-L11", "RNE-L23", "RNE-L03", "RNE-AL00"),
    "Nova 10 Pro" to listOf("GLA-AL00", "GLA-LX1"),
    "Nova 10 Pro" to listOf("GLA-AL00", "GLA-LX1"),
    "Honor 20 Lite" to listOf("Honor 20 Lite"),
    "Nova 10" to listOf("NCO-AL00", "NCO-LX1"),
    "Nova 10" to listOf("NCO-AL00", "NCO-LX1"),
    "nova 4" to listOf("VCE-AL00", "VCE-TL00", "VCE-L22"),
    "nova 7 5G" to listOf("JEF-AN00", "JEF-NX9", "JEF-AN20"),
    "nova 7 5G" to listOf("JEF-AN00", "JEF-NX9", "JEF-AN20"),
    "nova 7i" to listOf("JNY-L22B", "JNY-L21A", "JNY-L01A", "JNY-L21B", "JNY-L22A", "JNY-L02A", "JNY-LX2"),
    "nova 7 Pro 5G" to listOf("JER-AN10", "JER-AN20"),
    "nova 7 Pro 5G" to listOf("JER-AN10", "JER-AN20"),
    "nova 7 SE" to listOf("CDY-AN00", "CDY-NX9B", "CDY-TN00", "CDY-AN20"),
    "nova 7 SE 5G Youth" to listOf("CND-AN00"),
    "P smart Pro 2019" to listOf("STK-L21"),
    "Honor 8X Max" to listOf("ARE-AL00", "ARE-L22HN", "ARE-AL10"),
    "P Smart 2019" to listOf("POT-LX1", "POT-LX1AF", "POT-LX2J", "POT-LX1RUA", "POT-LX3", "POT-LX1A"),
    "Enjoy 9" to listOf("DUB-AL00", "DUB-TL00", "DUB-AL20", "DUB-AL00a"),
    "Honor 10" to listOf("COL-AL10", "COL-L29", "COL-L19", "COL-TL10"),
    "Honor 10" to listOf("COL-AL10", "COL-L29", "COL-L19", "COL-TL10"),
    "Honor 8X" to listOf("JSN-L22", "JSN-L42", "JSN-L11", "JSN-L21", "JSN-L21", "JSN-L23", "JSN-AL00", "JSN-TL00", "JSN-AL00a"),
    "Honor 8X Max" to listOf("ARE-AL00", "ARE-L22HN", "ARE-AL10"),
    "nova 3" to listOf("PAR-AL00", "PAR-LX1M", "PAR-LX1", "PAR-LX9", "PAR-TL20", "PAR-TL00"),
    "nova 5T" to listOf("YAL-L21", "YAL-L61", "YAL-L71", "YAL-L61D"),
    "Y5 (2019)" to listOf("AMN-LX9", "AMN-LX1", "AMN-LX2", "AMN-LX3"),
    "Y5p" to listOf("DRA-LX9"),
    "Honor 9 Lite" to listOf("LLD-AL00", "LLD-AL10", "LLD-TL10", "LLD-L31", "LLD-L21", "LLD-L11"),
    "P20" to listOf("EML-L29C", "EML-L09C", "EML-AL00 EML-TL00", "EML-L29", "EML-L09", "EML-AL00", "EML-TL00"),
    "P20" to listOf("EML-L29C", "EML-L09C", "EML-AL00 EML-TL00", "EML-L29", "EML-L09", "EML-AL00", "EML-TL00")
)

/**
 * Keys use the prefix "RealMe" with a capital M, and some names use "PRO" where others use "Pro",
 * as in "RealMe 5 PRO" against "RealMe 7 Pro". Exact lookup must match both. "RealMe XT" is
 * written twice with equal lists, so it is one entry. Codes repeat across names: a search for
 * "RMX2111" finds "RealMe X7 PRO", "RealMe X7 PRO 5G", "RealMe 7 5G" and "RealMe V5 5G". "RMX2020"
 * sits under three names and "RMX1941" under two.
 */
val realmeMarketingNames: Map<String, List<String>> = mapOf(
    "RealMe GT 2 Pro" to listOf("RMX3301", "RMX3300"),
    "RealMe X3 SuperZoom" to listOf("RMX2086"),
    "RealMe GT 5G" to listOf("RMX2202"),
    "RealMe NARZO 20 PRO" to listOf("RMX2161"),
    "RealMe X2 PRO" to listOf("RMX1931"),
    "RealMe X50 PRO 5G" to listOf("RMX2075", "RMX2071", "RMX2076"),
    "RealMe X7 PRO" to listOf("RMX2121", "RMX2111"),
    "RealMe X7 PRO 5G" to listOf("RMX2121", "RMX2111"),
    "RealMe 6 PRO" to listOf("RMX2061", "RMX2063"),
    "RealMe NARZO 20" to listOf("RMX2193"),
    "RealMe C17" to listOf("RMX2101"),
    "RealMe 8i" to listOf("RMX3151"),
    "RealMe 8" to listOf("RMX3085"),
    "RealMe 8 5G" to listOf("RMX3241"),
    "RealMe 8s 5G" to listOf("RMX3381"),
    "RealMe Q2 PRO 5G" to listOf("RMX2173"),
    "RealMe X50 5G" to listOf("RMX2144"),
    "RealMe X50m 5G" to listOf("RMX2141CN", "RMX2142CN"),
    "RealMe X50 PRO Player" to listOf("RMX2072"),
    "RealMe X7 5G" to listOf("RMX2176"),
    "RealMe X" to listOf("RMX1901", "RMX1903"),
    "RealMe GT Master" to listOf("RMX3363", "RMX3360"),
    "RealMe 7" to listOf("RMX2155"),
    "RealMe 7 5G" to listOf("RMX2111"),
    "RealMe 7 Pro" to listOf("RMX2170"),
    "RealMe Q2 5G" to listOf("RMX2117"),
    "RealMe V15 5G" to listOf("RMX3093"),
    "RealMe X2" to listOf("RMX1992", "RMX1993", "RMX1991"),
    "RealMe 5 PRO" to listOf("RMX1971", "RMX1973"),
    "RealMe 6s" to listOf("RMX2002"),
    "RealMe 5" to listOf("RMX1911", "RMX1919", "RMX1927"),
    "RealMe 9 Pro" to listOf("RMX3471", "RMX3472"),
    "RealMe 9 Pro+" to listOf("RMX3392", "RMX3393"),
    "RealMe C3 (3 cameras)" to listOf("RMX2020"),
    "RealMe GT Neo 3" to listOf("RMX3561", "RMX3560"),
    "RealMe Q2i 5G" to listOf("RMX2200"),
    "RealMe V11 5G" to listOf("RMX3121"),
    "RealMe V5 5G" to listOf("RMX2111", "RMX2112"),
    "RealMe XT" to listOf("RMX1921"),
    "RealMe 2 PRO" to listOf("RMX1801", "RMX1807", "RMX1803"),
    "RealMe 3 PRO" to listOf("RMX1851"),
    "RealMe 5i" to listOf("RMX2030", "RMX2032"),
    "RealMe C12" to listOf("RMX2189"),
    "RealMe NARZO 10" to listOf("RMX2040"),
    "RealMe V3 5G" to listOf("RMX2200", "RMX2201"),
    "RealMe 7i" to listOf("RMX2103"),
    "RealMe XT" to listOf("RMX1921"),
    "RealMe NARZO 20A" to listOf("RMX2020"),
    "RealMe C1 (2019)" to listOf("MX181"),
    "RealMe C2 (2020)" to listOf("RMX1941"),
    "RealMe C2" to listOf("RMX1941"),
    "RealMe GT Neo 3T" to listOf("RMX3372", "RMX3371"),
    "RealMe C21Y" to listOf("RMX3261", "RMX3263"),
    "RealMe C1" to listOf("A1603"),
    "RealMe C3" to listOf("RMX2027", "RMX2020", "RMX2021"),
    "RealMe GT3" to listOf("RMX3709"),
    "RealMe C11" to listOf("RMX2185"),
    "RealMe C2s" to listOf("RMX1945", "RMX1943"),
    "RealMe Narzo 50 5G" to listOf("RMX3572", "RMX3571")
)
