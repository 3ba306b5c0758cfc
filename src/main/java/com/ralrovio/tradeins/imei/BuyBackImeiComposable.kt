/*
 * Draws the buy-back IMEI screen from the state flow of BuyBackImeiScreenModel. The layout has a
 * header with credits, the trade-in id, an optional QR code and the user menu, and a body with the
 * IMEI form on the left and a result panel on the right. Two popups are chosen by state.modal.
 * User actions go back as calls on the screen model, such as onChangeImei, onRunImei, onContinue,
 * onGotIt, onCreditsChange and onCancel; the model then emits a new state that is collected here,
 * so each view is redrawn from the latest snapshot. The device-info card, the yes/no answer rows
 * and the grading row are private helpers that take plain values and nullable callbacks, which
 * lets BuyBackImeiDeviceInfo also run in a readOnly mode.
 */
package com.ralrovio.tradeins.imei

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.navigator.currentOrThrow
import com.adcentral.client.model.device.IMEIStatus
import com.adcentral.localization.MR
import com.ralrovio.checkin.base.LocalAppVersion
import com.ralrovio.checkin.base.LocalEnableTerminalSettings
import com.ralrovio.checkin.base.LocalGoToSettings
import com.ralrovio.checkin.base.LocalLogOut
import com.ralrovio.checkin.base.LocalOrganization
import com.ralrovio.checkin.base.LocalReportBug
import com.ralrovio.checkin.base.LocalShowStatusAutomation
import com.ralrovio.checkin.base.LocalStore
import com.ralrovio.checkin.base.LocalTotalStores
import com.ralrovio.checkin.base.LocalUser
import com.ralrovio.checkin.base.compose.PopupUI
import com.ralrovio.checkin.base.compose.svgResource
import com.ralrovio.checkin.base.format2Decimals
import com.ralrovio.checkin.base.uiControls.CustomTextField
import com.ralrovio.checkin.base.uiControls.LoadingComposableUI
import com.ralrovio.checkin.base.uiControls.ThemeButton
import com.ralrovio.checkin.base.uiControls.VerticalDividerUI
import com.ralrovio.checkin.base.user.uiControls.UserMenu
import com.ralrovio.checkin.base.util.Roboto
import com.ralrovio.checkin.diagnostic.table.diagnosticCreditComposable
import com.ralrovio.checkin.diagnostic.table.diagnosticCreditRequester
import com.ralrovio.checkin.diagnostic.testing.verticalDivider
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticCreditsCurrency
import com.ralrovio.tradeins.test.TestThisDeviceScreenModel
import dev.icerock.moko.resources.compose.stringResource

/**
 * Runs with the screen model as receiver, so callbacks call its methods directly. The outer Column
 * splits the height between header and body by weights 1.5 and 9, so the header gets 1.5/10.5 of
 * the height, about 14 percent. The two PopupUI calls come after the Column and are not inside it.
 * Each popup is visible only when state.modal equals its dialog value. Because modal is a single
 * value compared for equality, at most one of the two popups can be visible at a time.
 */
@Composable
fun BuyBackImeiScreenModel.BuyBackImeiComposable() {
    // Kept as a State object as well as unwrapped below. BuyBackImeiSurfaceContent and
    // CreditsPopupContent take this State and read .value themselves, while the rest of this
    // function uses the delegated variable.
    val screenState = this.state.collectAsState()
    // Delegated read: each access to state returns the latest collected value, and a new emission
    // from the model recomposes the readers of that value.
    val state by screenState
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header: title, credits, trade-in id, QR code and user menu
        Row(
            modifier = Modifier
                .weight(1.5f)
                .fillMaxWidth()
                .padding(start = 40.dp, top = 26.dp, end = 36.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Left side of the header. Both texts are limited to one line and end in an ellipsis,
            // so a long translation stays on one line instead of growing the header.
            Column {
                // Main title in bold Roboto at 32 sp.
                Text(
                    text = stringResource(MR.strings.fill_out_form_information),
                    color = Color(0xFF434343),
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Roboto.bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Spacer(Modifier.height(5.dp))
                // Subtitle under the title, in the light Roboto face with a 25 sp line height.
                Text(
                    text = stringResource(MR.strings.follow_instructions_shown_below_begin_process),
                    color = Color(0xFF777777),
                    fontSize = 20.sp,
                    fontWeight = FontWeight(400),
                    fontFamily = Roboto.light,
                    lineHeight = 25.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // Right side of the header, with its items centred vertically. The order is the
            // credits widget with a divider, the trade-in id, the QR code, a divider and the user
            // menu, separated by fixed spacers of 18, 10, 18 and 18 dp.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Fixed 360 dp column aligned to its end, so the credits widget and its divider
                // sit at the right edge of that slot, next to the trade-in id.
                Column(
                    modifier = Modifier.width(360.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    Row {
                        Column {
                            // Shows state.actualDiagnosticCredits, and the trailing lambda is the
                            // click handler. The argument modal != Credits makes each click flip
                            // the dialog: when modal is already Credits it passes false, and in
                            // any other case it passes true.
                            diagnosticCreditComposable(
                                credits = state.actualDiagnosticCredits,
                            ) {
                                // Toggles the credits dialog
                                onCreditsClick(state.modal != TestThisDeviceScreenModel.Dialog.Credits)
                            }
                        }
                        Spacer(Modifier.width(21.dp))
                        // Fixed height of 56 dp minus 9 dp of padding at top and bottom leaves 38
                        // dp for the divider line.
                        Column(
                            modifier = Modifier
                                .height(56.dp)
                                .padding(top = 9.dp, bottom = 9.dp),
                        ) {
                            verticalDivider()
                        }
                    }
                }
                Spacer(Modifier.width(18.dp))
                Column(horizontalAlignment = Alignment.End) {
                    // Label over the trade-in id, both right-aligned by the column's End
                    // alignment.
                    Text(
                        text = stringResource(MR.strings.trade_in_id),
                        color = Color(0xFF434343),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.W500,
                        fontFamily = Roboto.regular,
                        lineHeight = 15.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Spacer(Modifier.height(6.dp))
                    // The id shown is BB- plus the upper-cased buybackUuid, so a uuid of ab12
                    // displays as BB-AB12. Kotlin's uppercase() without arguments uses the
                    // invariant locale, so the result does not depend on the device language.
                    Text(
                        text = "BB-" + state.buybackUuid.uppercase(),
                        color = Color(0xFF434343),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.W500,
                        fontFamily = Roboto.regular,
                        lineHeight = 20.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Spacer(Modifier.width(10.dp))
                // The QR image is drawn only when state.qrCode is not null. When it is null, the
                // 10 dp spacer before it and the 18 dp spacer after it still render, which leaves
                // a 28 dp gap.
                state.qrCode?.let {
                    Image(
                        bitmap = it,
                        contentDescription = null,
                        modifier = Modifier.size(50.dp),
                    )
                }
                Spacer(Modifier.width(18.dp))
                // Thin divider of 30 dp height between the QR code and the user menu.
                VerticalDividerUI(30.dp)
                Spacer(Modifier.width(18.dp))
                // Voyager's currentOrThrow throws when no provider has set the local. This screen
                // must therefore run under providers for LocalGoToSettings and for every other
                // local read below with currentOrThrow. LocalEnableTerminalSettings and
                // LocalShowStatusAutomation are read with .current, so their defaults are used
                // when nothing provides them.
                val goToSettings = LocalGoToSettings.currentOrThrow
                // UserMenu gets its navigation actions from goToSettings and the user, store,
                // organization, store count, app version and bug-report action from composition
                // locals. Width and height are Dp.Unspecified, so no size is imposed from here.
                UserMenu(
                    pushChangeStore = goToSettings.pushChangeStore,
                    pushAccountSettings = goToSettings.pushAccountSettings,
                    pushStatusSettings = goToSettings.pushStatusSettings,
                    pushPrintingSettings = goToSettings.pushPrintingSettings,
                    user = LocalUser.currentOrThrow,
                    store = LocalStore.currentOrThrow,
                    organization = LocalOrganization.currentOrThrow,
                    logOut = LocalLogOut.currentOrThrow,
                    width = Dp.Unspecified,
                    height = Dp.Unspecified,
                    // Terminal settings are only offered when enabled for this build
                    pushTerminalSettings = if (LocalEnableTerminalSettings.current) {
                        // Only this action depends on a flag; every other goToSettings action is
                        // always passed.
                        goToSettings.pushTerminalSettings
                    } else {
                        null
                    },
                    totalStores = LocalTotalStores.currentOrThrow,
                    appVersion = LocalAppVersion.currentOrThrow,
                    showStatusAutomation = LocalShowStatusAutomation.current,
                    reportBug = LocalReportBug.currentOrThrow,
                )
            }
        }
        // Body: IMEI form on the left, testing panel on the right
        Column(
            modifier = Modifier
                .weight(9f)
                .fillMaxWidth()
                .padding(start = 40.dp, end = 12.dp, top = 16.dp, bottom = 0.dp),
        ) {
            // Body row. The form column takes the 726 dp width set inside BuyBackImeiContent, and
            // the result panel follows it with a 10 dp gap, inside a Surface with a rounded,
            // bordered outline.
            Row(modifier = Modifier.fillMaxSize()) {
                // Each callback is a new lambda that forwards to the matching screen model method.
                // imeiStatus and imeiVerified both go down, because both the field row and the
                // overlay test them together.
                Column {
                    // enabled is always the negation of imeiVerified, so the two flags can never
                    // disagree.
                    BuyBackImeiContent(
                        imei = state.imei,
                        color = state.color,
                        imeiStatus = state.imeiStatus,
                        memory = state.memory,
                        brand = state.brand,
                        model = state.model,
                        modelNumber = state.modelNumber,
                        imeiVerified = state.imeiVerified,
                        devicePowerOn = state.devicePowerOn,
                        deviceBroken = state.deviceBroken,
                        enabled = !state.imeiVerified,
                        loading = state.loading,
                        msgError = state.msgError,
                        onChangeImei = { onChangeImei(it) },
                        onChangeDevicePowerOn = { onChangeDevicePowerOn(it) },
                        onChangeDeviceBroken = { onChangeDeviceBroken(it) },
                        onRunImei = { onRunImei() },
                    )
                }
                Column(modifier = Modifier.padding(start = 10.dp)) {
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(1.dp, Color(0xFFE0E0E0)),
                    ) {
                        // Receives the State object and the model itself. The panel reads
                        // state.value at each access and calls onGotIt or onContinue on the model
                        // from its buttons.
                        BuyBackImeiSurfaceContent(screenState, this@BuyBackImeiComposable)
                    }
                }
            }
        }
    }
    // Dismissing closes the popup and puts the credit fields back to their defaults.
    PopupUI(
        state.modal == TestThisDeviceScreenModel.Dialog.Credits,
        onDismiss = { onCloseCreditsModal() },
        width = 470.dp,
        height = 488.dp,
    ) {
        // CreditsPopupContent is an extension on ColumnScope and is called without a receiver
        // here, so the popup content lambda provides that scope. The model and the State are
        // passed explicitly.
        CreditsPopupContent(this@BuyBackImeiComposable, screenState)
    }
    // Shown while modal is NotEnoughAdCoins. Dismissing the popup and pressing its close button
    // both call onCancel.
    PopupUI(
        state.modal == TestThisDeviceScreenModel.Dialog.NotEnoughAdCoins,
        onDismiss = { onCancel() },
        width = 292.dp,
        height = 421.dp,
    ) {
        // Called with the screen model as implicit receiver, so its button can call onCancel
        // directly.
        NotEnoughAdCoinsPopupContent()
    }
}

/**
 * Left column of the body: the add-IMEI label, the IMEI field row, an optional error banner, and
 * the device-info questions under a half-transparent white overlay. The overlay is drawn until
 * imeiVerified is true and imeiStatus is CLEAN. Every callback is nullable with a null default, so
 * a caller can render the form without handlers, and a null handler makes the matching tap do
 * nothing.
 */
@Composable
fun BuyBackImeiContent(
    imei: String?,
    color: String?,
    memory: String?,
    brand: String?,
    model: String?,
    modelNumber: String?,
    devicePowerOn: Boolean?,
    deviceBroken: Boolean?,
    imeiVerified: Boolean,
    enabled: Boolean,
    loading: Boolean,
    msgError: String?,
    imeiStatus: IMEIStatus?,
    onChangeImei: ((String) -> Unit)? = null,
    onChangeDevicePowerOn: ((Boolean) -> Unit)? = null,
    onChangeDeviceBroken: ((Boolean) -> Unit)? = null,
    onRunImei: (() -> Unit)? = null
) {
    // Focus flag owned here and written by the text field in BuyBackImeiFields through
    // onFocusChanged. It only selects the border color of the field's Surface. remember keeps it
    // across recompositions, and it starts as false each time this composable enters the
    // composition.
    val imeiIsFocused = remember { mutableStateOf(false) }


    Row {
        // Fixed 726 dp width with 31 dp start padding. The field row, the error banner and the
        // overlay all use the same 726 dp width, so they line up.
        Column(
            modifier = Modifier.width(width = 726.dp).padding(start = 31.dp)
        ) {

            Row {
                // Section label, one line, with softWrap off so it never wraps.
                Text(
                    text = stringResource(MR.strings.add_imei),
                    color = Color(0xFF434343),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.W400,
                    fontFamily = Roboto.regular,
                    lineHeight = 22.sp,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            }
            Row(modifier = Modifier.padding(top = 8.dp)) {
                // The border color depends on imeiIsFocused, so focusing the text field restyles
                // the border of the whole field row and not only the input.
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(
                        1.dp, if (
                            imeiIsFocused.value
                        ) Color(0xFF626FF5) else Color(0xFFE0E0E0)
                    )
                ) {
                    // The loading, verified and status flags all go to the field row, which uses
                    // them to choose between the loading indicator, the found label and the check
                    // button.
                    BuyBackImeiFields(
                        loading = loading,
                        imei = imei,
                        enabled = enabled,
                        onChangeImei = onChangeImei,
                        imeiIsFocused = imeiIsFocused,
                        imeiVerified = imeiVerified,
                        imeiStatus = imeiStatus,
                        onRunImei = onRunImei
                    )
                }
            }

            // The banner appears only when msgError is not null, and it sits 8 dp below the field
            // row.
            msgError?.let {
                Row(modifier = Modifier.padding(top = 8.dp)) {
                    // Rounded 4 dp Surface with a tinted fill and a border that uses the same
                    // color as the error text in MsgErrorText.
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = Color(0xFFF9E9E9),
                        contentColor = Color(0xFFF9E9E9),
                        border = BorderStroke(1.dp, Color(0xFFC32323))
                    ) {
                        MsgErrorText(it)
                    }
                }
            }

            // Box stacks its children in order: the device-info Row first, then the overlay Row.
            // The overlay is drawn on top of the questions, and both are aligned to the top start.
            Box(contentAlignment = Alignment.TopStart) {
                Row {
                    // remember is keyed on the incoming handler, so the same wrapper lambda is
                    // reused across recompositions until a different handler instance arrives. The
                    // wrapper forwards through onDevicePowerOnChanged, which ignores a null
                    // handler.
                    val devicePowerOnChanged =
                        remember(onChangeDevicePowerOn) { { value: Boolean ->
                            onDevicePowerOnChanged(onChangeDevicePowerOn, value)
                        }
                        }

                    // Same pattern for the broken answer: a new wrapper is built only when
                    // onChangeDeviceBroken changes, and the call goes through
                    // onDeviceBrokenChanged.
                    val deviceBrokenChanged =
                        remember(onChangeDeviceBroken) { { value: Boolean ->
                            onDeviceBrokenChanged(onChangeDeviceBroken, value)
                        }
                        }

                    // The device info stays editable here; the overlay below is what reacts to
                    // verification.
                    BuyBackImeiDeviceInfo(
                        imei = imei,
                        color = color,
                        memory = memory,
                        brand = brand,
                        model = model,
                        modelNumber = modelNumber,
                        devicePowerOn = devicePowerOn,
                        deviceBroken = deviceBroken,
                        imeiStatus = imeiStatus,
                        onChangeDevicePowerOn = devicePowerOnChanged,
                        onChangeDeviceBroken = deviceBrokenChanged
                    )
                }
                // The overlay is left out only when the IMEI is verified and its status is CLEAN.
                // In every other case the else branch draws it, including an unverified IMEI or a
                // GRAYLISTED, BLACKLISTED or null status. For example, imeiVerified true with
                // GRAYLISTED still shows the overlay over the questions.
                if (imeiVerified && imeiStatus == IMEIStatus.CLEAN) {

                } else {
                    // Semi-transparent overlay that blocks the device info until the IMEI is verified clean
                    Row {
                        // Fixed size of 726 by 900 dp, so its height does not follow the content
                        // below. alpha 0.5 on a white Surface washes out the questions it covers.
                        Surface(
                            modifier = Modifier.width(width = 726.dp).height(900.dp).alpha(0.5f),
                            color = Color.White,
                            contentColor = Color.White,
                        ) {

                        }
                    }
                }

            }
        }
    }
}

/**
 * Device-info card, the two yes/no questions and the grading row. With readOnly false all four
 * answer rows are drawn, and the chosen one is marked by devicePowerOn or deviceBroken. With
 * readOnly true, each question shows only the row that matches its answer, so a null answer hides
 * both rows of that question. The width goes to every row so the cards line up, with 726 dp as the
 * default.
 */
@Composable
fun BuyBackImeiDeviceInfo(
    imei: String?,

    color: String?,
    memory: String?,
    brand: String?,
    model: String?,
    modelNumber: String?,

    devicePowerOn: Boolean?,

    deviceBroken: Boolean?,
    imeiStatus: IMEIStatus?,
    width: Dp = 726.dp,
    readOnly: Boolean = false,
    onChangeDevicePowerOn: ((Boolean) -> Unit)? = null,
    onChangeDeviceBroken: ((Boolean) -> Unit)? = null,
) {
    // Plain vertical stack. Each section is a Row with top padding: 8 dp before the answer cards
    // and 16 dp before each question title and the grading row.
    Column(
        modifier = Modifier
    ) {

        /**
         * Device Info from IMEI
         */

        Row(
            modifier = Modifier.padding(top = 8.dp),
        ) {
            Surface(
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(1.dp, Color(0xFFE0E0E0))
            ) {
                // The arguments follow deviceInfoContent's own parameter order, with imeiStatus
                // before memory and modelNumber before model, which differs from this function's
                // parameter order.
                deviceInfoContent(width, imei, color, imeiStatus, memory, brand, modelNumber, model)
            }
        }

        /**
         * Is Device Power On?
         */

        Row(
            modifier = Modifier.padding(top = 16.dp),
        ) {
            // Power-on question title, one line with an ellipsis.
            Text(
                text = stringResource(MR.strings.does_device_turn_on),
                color = Color(0xFF434343),
                fontSize = 16.sp,
                fontWeight = FontWeight.W400,
                fontFamily = Roboto.regular,
                lineHeight = 22.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        // Reads as follows: in readOnly mode, show the yes row only when devicePowerOn is true;
        // otherwise always show it. With readOnly true and devicePowerOn null, neither power row
        // is shown.
        if(if (readOnly) (devicePowerOn == true) else true) {
            Row(
                modifier = Modifier.padding(top = 8.dp),
            ) {
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, Color(0xFFE0E0E0))
                ) {
                    // readOnly only decides which rows appear. The handler still reaches the row,
                    // so a read-only caller that passes a handler gets a tappable row.
                    powerOnYesContent(width,
                        onChangeDevicePowerOn, devicePowerOn)
                }
            }
        }

        // Mirror of the yes check: in readOnly mode the no row appears only when devicePowerOn is
        // exactly false, and null does not count as false.
        if(if (readOnly) (devicePowerOn == false) else true) {
            Row(
                modifier = Modifier.padding(top = 8.dp),
            ) {
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, Color(0xFFE0E0E0))
                ) {
                    powerOnNoContent(width,
                        onChangeDevicePowerOn, devicePowerOn)
                }
            }
        }

        /**
         * Is Device Broken?
         */

        Row(
            modifier = Modifier.padding(top = 16.dp),
        ) {
            // Broken-device question title, styled like the power-on title above.
            Text(
                text = stringResource(MR.strings.is_the_device_broken),
                color = Color(0xFF434343),
                fontSize = 16.sp,
                fontWeight = FontWeight.W400,
                fontFamily = Roboto.regular,
                lineHeight = 22.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        // In readOnly mode the cracked row appears only when deviceBroken is true. In editable
        // mode it always appears.
        if(if (readOnly) (deviceBroken == true) else true) {
            Row(
                modifier = Modifier.padding(top = 8.dp),
            ) {
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, Color(0xFFE0E0E0))
                ) {
                    brokenYesContent(width, onChangeDeviceBroken, deviceBroken)
                }
            }
        }

        // In readOnly mode the not-cracked row appears only when deviceBroken is false. A null
        // answer hides both broken rows.
        if(if (readOnly) (deviceBroken == false) else true) {
            Row(
                modifier = Modifier.padding(top = 8.dp),
            ) {
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, Color(0xFFE0E0E0))
                ) {
                    brokenNoContent(width, onChangeDeviceBroken, deviceBroken)
                }
            }
        }

        /**
         * Status
         */

        Row(
            modifier = Modifier.padding(top = 16.dp),
        ) {
            Surface(
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(1.dp, Color(0xFFE0E0E0))
            ) {
                // The grading is worked out inside statusContent from the two answers alone;
                // imeiStatus plays no part in it.
                statusContent(width, devicePowerOn, deviceBroken)
            }
        }
    }
}

// Lays out the status image, the headline, the notes and the buttons for the current IMEI status.
@Composable
private fun BuyBackImeiSurfaceContent(
    state: State<BuyBackImeiScreenModel.State>,
    model: BuyBackImeiScreenModel,
) {
    // Fixed 737 by 737 dp panel with its content centred in both directions, so the sections that
    // a status leaves out shrink the stack evenly around the middle.
    Row(
        Modifier
            .width(737.dp)
            .height(737.dp)
    ) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row {
                // Image chosen by imeiStatus. A null status shows the form prompt art. CLEAN shows
                // the offer art, unless getPricingFailed is set, in which case it shows the same
                // recycle art as GRAYLISTED and BLACKLISTED.
                when (state.value.imeiStatus) {
                    null -> {
                        Image(
                            painter = svgResource("images/complete-see-offer.png"),
                            contentDescription = null,
                            modifier = Modifier.height(201.dp),
                            alignment = Alignment.Center,
                            contentScale = ContentScale.FillHeight
                        )
                    }

                    IMEIStatus.CLEAN -> {
                        // A CLEAN device whose pricing failed is handled like the not-purchased
                        // statuses across this whole panel: recycle image, not-purchasing
                        // headline, tick and thank-you note, and a Got it button.
                        if (state.value.getPricingFailed) {
                            Image(
                                painter = svgResource("images/recycle-device.png"),
                                contentDescription = "",
                                modifier = Modifier.height(206.dp),
                                alignment = Alignment.Center,
                                contentScale = ContentScale.FillHeight,
                            )
                        } else {
                            // Offer art, 190 dp tall, slightly shorter than the 206 dp recycle
                            // art.
                            Image(
                                painter = svgResource("images/offer-device.png"),
                                contentDescription = null,
                                modifier = Modifier.height(190.dp),
                                alignment = Alignment.Center,
                                contentScale = ContentScale.FillHeight
                            )
                        }
                    }


                    IMEIStatus.GRAYLISTED -> {
                        Image(
                            painter = svgResource("images/recycle-device.png"),
                            contentDescription = "",
                            modifier = Modifier.height(206.dp),
                            alignment = Alignment.Center,
                            contentScale = ContentScale.FillHeight,
                        )
                    }

                    IMEIStatus.BLACKLISTED -> {
                        Image(
                            painter = svgResource("images/recycle-device.png"),
                            contentDescription = "",
                            modifier = Modifier.height(206.dp),
                            alignment = Alignment.Center,
                            contentScale = ContentScale.FillHeight
                        )
                    }
                }
            }
            // Headline row with 60 dp side padding. The text can use two lines at 36 sp before an
            // ellipsis.
            Row(
                Modifier
                    .padding(start = 60.dp, top = 20.dp, end = 60.dp)
            ) {
                Text(
                    when (state.value.imeiStatus) {
                        null -> {

                            stringResource(MR.strings.complete_this_form_offer)
                        }


                        IMEIStatus.CLEAN ->
                            if (state.value.getPricingFailed) {
                                stringResource(MR.strings.we_are_currently_not_purchasing_this_device)
                            } else {
                                stringResource(MR.strings.we_got_offer_your_device)

                            }


                        IMEIStatus.GRAYLISTED -> {
                            stringResource(MR.strings.we_are_currently_not_purchasing_this_device)

                        }

                        IMEIStatus.BLACKLISTED -> {
                            stringResource(MR.strings.we_are_currently_not_purchasing_this_device)
                        }
                    },
                    color = Color(0xFF434343),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    fontSize = 36.sp,
                    fontFamily = Roboto.regular,
                    fontWeight = FontWeight.W700,
                    lineHeight = 42.sp,
                    modifier = Modifier
                )
            }
            // Note row. It is empty for null. For CLEAN with a price, it shows the best-price
            // lead-in with a colon. In the other cases it shows a green tick icon next to the
            // thank-you text.
            Row(
                Modifier
                    .padding(top = 10.dp)
            ) {
                when (state.value.imeiStatus) {
                    null -> {}
                    IMEIStatus.CLEAN -> {

                        // The pricing-failed case repeats the GRAYLISTED and BLACKLISTED layout
                        // below exactly: a 23 dp tick, a 10 dp gap and a one-line thank-you.
                        if (state.value.getPricingFailed) {
                            Column {
                                Image(
                                    painter = svgResource("icons/tick-green.svg"),
                                    contentDescription = "",
                                    modifier = Modifier.height(23.dp),
                                    alignment = Alignment.Center,
                                    contentScale = ContentScale.FillWidth
                                )
                            }
                            Column(
                                Modifier
                                    .padding(start = 10.dp)
                            ) {
                                Text(
                                    stringResource(MR.strings.thank_you_for_reporting_this),
                                    color = Color(0xFF434343),
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    fontSize = 20.sp,
                                    fontFamily = Roboto.regular,
                                    fontWeight = FontWeight.W400,
                                    lineHeight = 24.sp,
                                    modifier = Modifier
                                )
                            }
                        } else {
                            // A colon is appended in code after the localized lead-in, so the
                            // translated string itself carries no colon.
                            Text(
                                stringResource(MR.strings.we_found_best_price_offered) + ":",
                                color = Color(0xFF434343),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                fontSize = 20.sp,
                                fontFamily = Roboto.regular,
                                fontWeight = FontWeight.W400,
                                lineHeight = 24.sp,
                                modifier = Modifier
                            )

                        }
                    }

                    IMEIStatus.GRAYLISTED -> {
                        Column {
                            Image(
                                painter = svgResource("icons/tick-green.svg"),
                                contentDescription = "",
                                modifier = Modifier.height(23.dp),
                                alignment = Alignment.Center,
                                contentScale = ContentScale.FillWidth
                            )
                        }
                        Column(
                            Modifier
                                .padding(start = 10.dp)
                        ) {
                            Text(
                                stringResource(MR.strings.thank_you_for_reporting_this),
                                color = Color(0xFF434343),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                fontSize = 20.sp,
                                fontFamily = Roboto.regular,
                                fontWeight = FontWeight.W400,
                                lineHeight = 24.sp,
                                modifier = Modifier
                            )
                        }

                    }

                    IMEIStatus.BLACKLISTED -> {
                        Column {
                            Image(
                                painter = svgResource("icons/tick-green.svg"),
                                contentDescription = "",
                                modifier = Modifier.height(23.dp),
                                alignment = Alignment.Center,
                                contentScale = ContentScale.FillWidth
                            )
                        }
                        Column(
                            Modifier
                                .padding(start = 10.dp)

                        ) {
                            Text(
                                stringResource(MR.strings.thank_you_for_reporting_this),
                                color = Color(0xFF434343),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                fontSize = 20.sp,
                                fontFamily = Roboto.regular,
                                fontWeight = FontWeight.W400,
                                lineHeight = 24.sp,
                                modifier = Modifier
                            )
                        }

                    }
                }
            }
            // The offer block appears for a null or CLEAN status only when getPricingFailed is
            // false. With a null status it still shows, and the amount reads as a dash while offer
            // is null.
            when (state.value.imeiStatus
            ) {
                null, IMEIStatus.CLEAN -> {
                    if (!state.value.getPricingFailed) {
                        Row(
                            Modifier
                                .padding(top = 20.dp)
                        ) {
                            // Rounded 12 dp Surface with a light tinted fill behind the offer
                            // block.
                            Surface(
                                shape = RoundedCornerShape(12.dp),
                                color = Color(0xFFF7F8FC),
                                contentColor = Color(0xFFF7F8FC),

                            ) {
                                BuyBackImeiOfferBlock(state)
                            }

                        }
                    }
                }

                IMEIStatus.BLACKLISTED -> {}
                IMEIStatus.GRAYLISTED -> {}
            }
            Row(
                Modifier
                    .padding(top = 32.dp)
            ) {
                // Button row, 32 dp below. A null status shows no button, and every other branch
                // shows a 200 by 60 dp ThemeButton with 24 dp corners.
                when (state.value.imeiStatus
                ) {
                    null -> {}
                    IMEIStatus.CLEAN -> {
                        if (state.value.getPricingFailed) {
                            // Got it leads to model.onGotIt, the same action used for GRAYLISTED
                            // and BLACKLISTED.
                            ThemeButton(
                                onClick = { model.onGotIt() },
                                text = stringResource(MR.strings.got_it),
                                enabled = true,
                                width = 200.dp,
                                height = 60.dp,
                                radius = 24.dp
                            )
                        } else {
                            // Continue is enabled only when both questions are answered and the
                            // offer is above zero, with a null offer counted as 0f. For example,
                            // powerOn true, broken false and offer 0f leave it disabled, while
                            // offer 120.5f enables it.
                            ThemeButton(
                                onClick = { model.onContinue() },
                                text = stringResource(MR.strings.trade_ins_continue),
                                enabled =
                                state.value.deviceBroken != null &&
                                        state.value.devicePowerOn != null &&
                                        (state.value.offer ?: (0f)) > 0,
                                width = 200.dp,
                                height = 60.dp,
                                radius = 24.dp
                            )
                        }

                    }

                    IMEIStatus.GRAYLISTED -> {
                        // Here the text is passed by position as ThemeButton's second argument,
                        // unlike the named text in the CLEAN branch, so it relies on that
                        // parameter order.
                        ThemeButton(
                            onClick = { model.onGotIt() },
                            stringResource(MR.strings.got_it),
                            enabled = true,
                            width = 200.dp,
                            height = 60.dp,
                            radius = 24.dp
                        )
                    }

                    IMEIStatus.BLACKLISTED -> {
                        ThemeButton(
                            onClick = { model.onGotIt() },
                            stringResource(MR.strings.got_it),
                            enabled = true,
                            width = 200.dp,
                            height = 60.dp,
                            radius = 24.dp
                        )
                    }
                }
            }
        }
    }
}

// Offer block: a fire icon, the offer label and the offer price, laid out in columns and rows.
@Composable
private fun BuyBackImeiOfferBlock(state: State<BuyBackImeiScreenModel.State>) {
  // Offer row inside 16 dp padding and a fixed 579 dp width. SpaceBetween pushes the icon and
  // label to the left and the price to the right.
  Column(
    modifier = Modifier
      .padding(16.dp)
      .width(579.dp)
  ) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically
    ) {
      Column(
      ) {
        Row(
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically
        ) {
          Column() {
            // Fire icon, 40 dp square, placed before the label.
            Image(
              painter = svgResource("icons/fire.svg"),
              modifier = Modifier.size(40.dp),
              contentDescription = null
            )
          }
          Column() {
            // A colon is added in code after the localized label, as in the lead-in note above.
            Text(
              text = stringResource(MR.strings.offer_for_this_device) + ":",
              color = Color(0xFF434343),
              fontSize = 24.sp,
              fontWeight = FontWeight.W700,
              fontFamily = Roboto.regular,
              lineHeight = 26.sp,
              overflow = TextOverflow.Ellipsis,
              maxLines = 1,
            )
          }
        }
      }
      Column() {
        // Falls back to a dollar sign when the store has no country or the country has no
        // currencyPrefix.
        val currencyPrefix = state.value.store.country?.currencyPrefix ?: "$"
        // The offer is formatted by format2Decimals, or shown as a dash when null. The template
        // always puts a space between prefix and amount, so with no prefix and no offer the text
        // is $ - and with offer 99.5 it is the prefix, a space and the formatted amount.
        val offer = state.value.offer?.format2Decimals() ?: "-"
        Text(
          text = "$currencyPrefix $offer",
          color = Color(0xFF434343),
          fontSize = 24.sp,
          fontWeight = FontWeight.W700,
          fontFamily = Roboto.regular,
          lineHeight = 26.sp,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
        )
      }
    }
  }
}

// Popup contents of the BuyBackImeiComposable screen: the diagnostic credits requester.

@Composable
private fun ColumnScope.CreditsPopupContent(
    model: BuyBackImeiScreenModel,
    state: State<BuyBackImeiScreenModel.State>,
) {

    // Builds the conversion line: the localized lead text in the default style, then
    // adCoinsToTradeIns appended inside a bold span of weight 700 in bold Roboto. The builder is
    // created anew on every recomposition.
    val txt = AnnotatedString.Builder()
    txt.append(stringResource(MR.strings.trade_ins_adcoins_conversion))
    txt.withStyle(SpanStyle(fontWeight = FontWeight.W700, fontFamily = Roboto.bold)) {
        append(state.value.adCoinsToTradeIns)
    }

    // creditValue is turned into a string here, and the currency name comes from
    // DiagnosticCreditsCurrency.getCurrencyName applied to the state's currency. Closing the
    // requester calls onCloseCreditsModal, the same action as dismissing the popup.
    diagnosticCreditRequester(
        diagnosticCredits = state.value.diagnosticCredits,
        creditValue = state.value.creditValue.toString(),
        totalCreditsValue = state.value.totalCreditsValue,
        validCredits = state.value.validCredits,
        actualDiagnosticCredits = state.value.actualDiagnosticCredits,
        currency = DiagnosticCreditsCurrency.getCurrencyName(state.value.diagnosticCreditsCurrency),
        onDismiss = model::onCloseCreditsModal,
        topMessage =
            if (state.value.actualDiagnosticCredits > state.value.tradeInCost) {
                // The message pair depends on a strict comparison. Credits above tradeInCost
                // choose the purchase texts, and equal credits count as not enough. With a cost of
                // 10, credits of 10 show the not-enough texts while credits of 11 show the
                // purchase texts.
                stringResource(MR.strings.diagnostic_credit_purchase_amount)
            } else {
                stringResource(MR.strings.trade_ins_not_enough_adcoins)
            },
        warningMessage =
            if (state.value.actualDiagnosticCredits > state.value.tradeInCost) {
                // The warning text uses the same comparison as the top message, so the two always
                // come from the same pair.
                stringResource(MR.strings.diagnostic_credit_purchase_multiples)
            } else {
                stringResource(MR.strings.trade_ins_adcoins_legend)
            },
        sliderCallback = { model.onRequestCredits() },
        conversionExplanationMessage = txt.toAnnotatedString(),
    ) {
        // The trailing lambda receives the changed credit amount and forwards it to
        // onCreditsChange. sliderCallback is separate and calls onRequestCredits.
        model.onCreditsChange(it)
    }
}

/**
 * Body of the not-enough popup: an 87 dp image, then the centred error text and a filled 171 by 44
 * dp close button, with 15 dp spacers between them.
 */
@Composable
private fun BuyBackImeiScreenModel.NotEnoughAdCoinsPopupContent() {
    // Error content: image, message and a button that cancels the trade-in
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = svgResource("images/tradein_error.svg"),
            contentDescription = null,
            modifier = Modifier.height(87.dp)
        )
        Spacer(modifier = Modifier.height(15.dp))
        // Centred text with a 21 sp line height. No maxLines is set, so a long message wraps
        // inside the popup.
        Text(
            text = stringResource(MR.strings.trade_in_error),
            style = TextStyle(
                color = Color(0xFF434343),
                fontSize = 19.sp,
                fontFamily = Roboto.regular,
                fontWeight = FontWeight.W500,
                textAlign = TextAlign.Center,
                lineHeight = 21.sp
            )
        )
        Spacer(modifier = Modifier.height(15.dp))
        // Close uses onCancel, the same action as dismissing the popup.
        ThemeButton(
            width = 171.dp,
            text = stringResource(MR.strings.trade_in_close),
            height = 44.dp,
            enabled = true,
            filled = true,
            onClick = { onCancel() },
        )
    }
}

// Lays out the IMEI entry field, the loading indicator, and the
// verify or check buttons of the buy-back IMEI content.
@Composable
private fun BuyBackImeiFields(
    loading: Boolean,
    imei: String?,
    enabled: Boolean,
    onChangeImei: ((String) -> Unit)?,
    imeiIsFocused: MutableState<Boolean>,
    imeiVerified: Boolean,
    imeiStatus: IMEIStatus?,
    onRunImei: (() -> Unit)?
) {




    // Fixed 726 by 62 dp, matching the bordered Surface around it. The Row inside has 10 dp
    // padding and spreads the text field and the status area to the two ends.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start ,
        modifier = Modifier.width(726.dp).height(62.dp)) {


        Row(
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxSize().padding(10.dp)) {

            // Input slot of 376 dp with a 16 dp start inset, which leaves the rest of the row for
            // the loader, the found label or the button.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.width(376.dp).padding(start = 16.dp)
            ) {

                // A null imei shows an empty field. readOnly is the inverse of enabled, and the
                // caller sets enabled to !imeiVerified, so the number is locked once imeiVerified
                // is true. Each edit goes to onChangeImei when it is set. Focus changes update the
                // shared imeiIsFocused flag that colors the border.
                CustomTextField(
                    text = imei ?: "",
                    onChanged = { onChangeImei?.invoke(it) },
                    heightDp = 7.0f,
                    readOnly = !enabled,
                    hintText = stringResource(MR.strings.write_imei_number_here),
                    onFocusChanged = {
                        imeiIsFocused.value = it.isFocused
                    },
                )}

            // While loading, a 70 dp column with the loading indicator replaces the buttons and
            // the found label, whatever the verified state is.
            if (loading) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier.width(70.dp)
                ) {
                    LoadingComposableUI()
                }
            } else {

                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Three outcomes. Verified and CLEAN shows a check icon with the found label.
                    // Verified but not CLEAN shows a disabled check button with no click handler.
                    // Not verified shows an active check button.
                    if (imeiVerified) {
                        if (imeiStatus == IMEIStatus.CLEAN) {
                            Row(verticalAlignment = Alignment.CenterVertically , horizontalArrangement = Arrangement.Start) {

                                Column(
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    // Check icon, 24 dp tall, shown beside the found label.
                                    Image(
                                        painter = svgResource("icons/circle-check.svg"),
                                        contentDescription = "",
                                        modifier = Modifier.height(24.dp),
                                        contentScale = ContentScale.FillHeight,
                                    )}


                                Column(
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start,
                                    modifier = Modifier.padding(start = 8.dp)
                                ) {
                                    // replaceFirstChar upper-cases only a leading lowercase
                                    // character with titlecase. For example, abc becomes Abc,
                                    // while Abc is left as is.
                                    Text(
                                        text = stringResource(MR.strings.checkins_device_manual_model_found).replaceFirstChar { a ->
                                            if (a.isLowerCase()) a.titlecase() else a.toString()
                                        },
                                        color = Color(0xFF777777),
                                        fontFamily = Roboto.regular,
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight(500),
                                        lineHeight = 20.sp, overflow = TextOverflow.Ellipsis,

                                        )
                                }
                            }}
                        else {
                            // IMEI not clean: the check button stays disabled


                            ThemeButton(
                                text = stringResource(MR.strings.check_imei),
                                enabled = false,
                                shape = 10.dp,
                                width = 140.dp,
                                height = 40.dp,
                            )
                        }
                    } else {
                        // Enabled once the entered text has at least 15 characters; null text or
                        // text of 14 characters keeps it disabled. The raw length is counted, so
                        // any character adds to it. A tap calls onRunImei when it is set.
                        ThemeButton(
                            text = stringResource(MR.strings.check_imei),
                            enabled = imei != null && imei.length >= 15,
                            onClick = { onRunImei?.invoke() },shape = 10.dp,
                            width = 140.dp,
                            height = 40.dp,
                        )
                    }
                }
            }
        }
    }}

// Error message block of the buy-back IMEI screen: a red cross icon beside the error text, laid out in a row.
@Composable
private fun MsgErrorText(msgError: String) {
    // Fixed 40 dp height with a centred row, and the text stops at one line with an ellipsis, so a
    // long message is cut rather than wrapped.
    Column(modifier = Modifier.width(726.dp).height(40.dp)) {
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Column {
                // Cross icon, 20 dp square, tinted with the same color as the message text.
                Image(painter = svgResource("icons/circle-cross-red.svg"), contentDescription = "", modifier = Modifier.size(20.dp), contentScale = ContentScale.Fit, colorFilter = ColorFilter.tint(Color(0xFFC32323)))
            }
            Column(modifier = Modifier.padding(start = 10.dp)) {
                Text(msgError, color = Color(0xFFC32323), fontSize = 16.sp, fontWeight = FontWeight.W400, fontFamily = Roboto.regular, lineHeight = 22.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
    }
}

/**
 * Text color shared by every label in deviceInfoContent. It is internal, so other files in the
 * same module can use it too.
 */
internal val PredefinedColor = Color(0xFF434343)

// Forwards a change of the "device powers on" answer, if a handler is set.
private fun onDevicePowerOnChanged(onChangeDevicePowerOn: ((Boolean) -> Unit)?, value: Boolean) {
    // Same effect as the safe call in onDeviceBrokenChanged: a null handler turns the change into
    // a no-op.
    if (onChangeDevicePowerOn != null) {
        onChangeDevicePowerOn(value)
    }
}

// Forwards a change of the "device is broken" answer, if a handler is set.
private fun onDeviceBrokenChanged(onChangeDeviceBroken: ((Boolean) -> Unit)?, value: Boolean) {
    // Used by the remembered wrapper in BuyBackImeiContent, so the broken rows never call a null
    // handler through that path.
    onChangeDeviceBroken?.invoke(value)
}

// Device information block: a title followed by columns of value/label pairs.
@Composable
private fun deviceInfoContent(
    widthDeviceInfo: Dp,
    imei: String?,
    color: String?,
    imeiStatus: IMEIStatus?,
    memory: String?,
    brand: String?,
    modelNumber: String?,
    model: String?
) {
    // Four columns of 160, 160, 130 and 200 dp, 650 dp in total, inside 24 dp padding on each
    // side. With the default 726 dp width the inner space is 678 dp, which leaves 28 dp to spare.
    Column(
        modifier = Modifier
            .width(widthDeviceInfo)
            .padding(24.dp),
    ) {
        // Card title, one line with a 27 sp line height.
        Row {
            Text(
                text = stringResource(MR.strings.device_info),
                color = PredefinedColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.W600,
                fontFamily = Roboto.regular,
                lineHeight = 27.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        // Value and label pairs: each value sits above its label, and the second pair in a column
        // is pushed down by 12 dp.
        Row(
            modifier = Modifier
                .padding(top = 12.dp),
        ) {
            Column(
                modifier = Modifier.width(160.dp),
            ) {
                Row{
                    // A null value shows a dash. IMEI, color, brand, model number and model are
                    // upper-cased, while memory is shown as given.
                    Text(
                        text = (imei?.uppercase()) ?: "-",
                        color = PredefinedColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Row{
                    Text(
                        text = "IMEI",
                        color = PredefinedColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Row(
                    modifier = Modifier
                        .padding(top = 12.dp),
                ) {
                    Text(
                        text = (color?.uppercase()) ?: "-",
                        color = PredefinedColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Row{
                    Text(
                        text = stringResource(MR.strings.color),
                        color = PredefinedColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }

            Column(
                modifier = Modifier.width(160.dp),
            ) {
                Row{
                    // Only CLEAN shows a word, the localized clean text upper-cased. GRAYLISTED,
                    // BLACKLISTED and null all show a dash. As an expression, this when must cover
                    // every status.
                    val status = when (imeiStatus) {
                        IMEIStatus.CLEAN -> stringResource(MR.strings.clean).uppercase()
                        IMEIStatus.GRAYLISTED,
                        IMEIStatus.BLACKLISTED,
                        null -> "-"
                    }
                    Text(
                        text = status,
                        color = PredefinedColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Row{
                    Text(
                        text = stringResource(MR.strings.status),
                        color = PredefinedColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Row(
                    modifier = Modifier
                        .padding(top = 12.dp),
                ) {
                    // Memory is the one value shown without upper-casing.
                    Text(
                        text = memory ?: "-",
                        color = PredefinedColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Row{
                    Text(
                        text = stringResource(MR.strings.total_memory),
                        color = PredefinedColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }

            // The third column is narrower at 130 dp and holds brand and model number.
            Column(
                modifier = Modifier.width(130.dp),
            ) {
                Row{
                    Text(
                        text = (brand?.uppercase()) ?: "-",
                        color = PredefinedColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Row{
                    Text(
                        text = stringResource(MR.strings.brand),
                        color = PredefinedColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Row(
                    modifier = Modifier
                        .padding(top = 12.dp),
                ) {
                    Text(
                        text = (modelNumber?.uppercase()) ?: "-",
                        color = PredefinedColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Row{
                    Text(
                        text = stringResource(MR.strings.model_number),
                        color = PredefinedColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }

            // The last and widest column, 200 dp, holds only the model name and its label.
            Column(
                modifier = Modifier.width(200.dp),
            ) {
                Row{
                    Text(
                        text = (model?.uppercase()) ?: "-",
                        color = PredefinedColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Row{
                    Text(
                        text = stringResource(MR.strings.model),
                        color = PredefinedColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

// Draws the device power-on row of the buy-back IMEI device info: a tappable
// radio icon, the "device turns on" label and the power-on icon.
@Composable
private fun powerOnYesContent(
    width: Dp,
    onChangeDevicePowerOn: ((Boolean) -> Unit)?,
    devicePowerOn: Boolean?,
    ) {
    // Row 58 dp tall. SpaceBetween keeps the radio and label at the left and the power-on icon at
    // the far right.
    Column(
        Modifier
            .width(width)
            .height(58.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column() {
                // Yes, device turns on
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only the padded radio icon area is clickable, not the label. The click
                    // lambda is remembered per handler and sends true, and with a null handler the
                    // tap does nothing.
                    Column(
                        modifier = Modifier
                            .padding(16.dp)
                            .clickable(onClick = remember(onChangeDevicePowerOn) {
                                {
                                    onChangeDevicePowerOn?.let { it(true) }
                                }
                            }),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Image(
                            contentScale = ContentScale.FillHeight,
                            painter = if (devicePowerOn == true) {
                                svgResource("icons/radio_group_selected.svg")
                            } else {
                                svgResource("icons/radio_group_unselected.svg")
                            }, contentDescription = ""
                        )
                    }
                    Column() {
                        Text(
                            text = stringResource(MR.strings.yes_device_turns_on),
                            color = Color(0xFF434343),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.W500,
                            fontFamily = Roboto.regular,
                            maxLines = 1
                        )
                    }
                }
            }
            // Power-on icon, 20 dp, with 18 dp end padding.
            Column(modifier = Modifier.padding(end = 18.dp)) {
                Image(
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.size(20.dp),
                    painter = svgResource("icons/power-on.svg"),
                    contentDescription = ""
                )
            }
        }
    }
}

// Device power option: a selectable "device does not turn on" choice (radio image and label)
// next to a power-off icon. Tapping the choice reports false to onChangeDevicePowerOn.
@Composable
private fun powerOnNoContent(
    width: Dp,
    onChangeDevicePowerOn: ((Boolean) -> Unit)?,
    devicePowerOn: Boolean?,
) {
    // Same 58 dp height and given width as the yes row, so the two answers line up.
    Column(
        modifier =
            Modifier
                .width(width = width)
                .height(58.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxSize(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The clickable area is the padded radio icon, and a tap sends false. Unlike
                    // the yes row, this click lambda is not wrapped in remember.
                    Column(
                        modifier =
                            Modifier
                                .padding(16.dp)
                                .clickable {
                                    onChangeDevicePowerOn?.invoke(false)
                                },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Image(
                            painter =
                                if (devicePowerOn == false) {
                                    svgResource("icons/radio_group_selected.svg")
                                } else {
                                    svgResource("icons/radio_group_unselected.svg")
                                },
                            contentDescription = "",
                            contentScale = ContentScale.FillHeight,
                        )
                    }
                    Column {
                        Text(
                            text = stringResource(MR.strings.no_device_does_not_turn_on),
                            color = Color(0xFF434343),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.W500,
                            fontFamily = Roboto.regular,
                            maxLines = 1,
                        )
                    }
                }
            }
            Column(
                modifier =
                    Modifier
                        .padding(end = 18.dp),
            ) {
                // Power-off icon at the far right, 20 dp with 18 dp end padding.
                Image(
                    modifier = Modifier.size(20.dp),
                    painter = svgResource("icons/power-off.svg"),
                    contentDescription = "",
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

/**
 * Text size used by the description line in brokenYesContent.
 */
private val fontSize15 = 15.sp

/**
 * Text weight used with fontSize15 for that same description line.
 */
private val fontWeight400 = FontWeight.W400

// Device information item: a width-limited column with a radio image that marks the
// device as broken, plus the cracked and warning texts beside it.
@Composable
private fun brokenYesContent(
    width: Dp,
    onChangeDeviceBroken: ((Boolean) -> Unit)?,
    deviceBroken: Boolean?,
) {
    // At 78 dp, this row is taller than the 58 dp power rows, which leaves room for the
    // description line under the label.
    Column(modifier = Modifier.width(width).height(78.dp)) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column() {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Padding of 16 dp on three sides and 4 dp at the bottom is applied before the
                    // click area. A tap sends true.
                    Column(
                        modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp)
                            .clickable { onChangeDeviceBroken?.invoke(true) },
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Selected only when deviceBroken is exactly true.
                        val checkboxIcon = if(deviceBroken == true) {
                            svgResource("icons/radio_group_selected.svg")
                        } else {
                            svgResource("icons/radio_group_unselected.svg")
                        }
                        Image(
                            painter = checkboxIcon,
                            contentDescription = "",
                            contentScale = ContentScale.FillHeight
                        )
                    }
                    Column(modifier = Modifier.padding(top = 16.dp, bottom = 4.dp)) {
                        Text(
                            text = stringResource(MR.strings.cracked), color = Color(0xFF434343),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.W500,
                            fontFamily = Roboto.regular,
                            maxLines = 1
                        )
                    }
                }
                // Description indented 45 dp under the radio row, one line with an ellipsis.
                Row(
                    modifier = Modifier.padding(start = 45.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = stringResource(MR.strings.has_one_more_cracks_may_not_functional), color = Color(0xFF777777),
                        fontSize = fontSize15,
                        fontWeight = fontWeight400,
                        fontFamily = Roboto.regular,
                        lineHeight = 21.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

// "Not cracked" option of the device-info block: a radio icon with its label,
// and a short description below.
@Composable
private fun brokenNoContent(
    width: Dp,
    onChangeDeviceBroken: ((Boolean) -> Unit)? = null,
    deviceBroken: Boolean? = null)
{
    Column(
        modifier = Modifier
            .width(width)
            .height(78.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        )
        {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                )
                {
                    // Same padding and click area as the cracked row, but a tap sends false.
                    Column(
                        modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp).clickable {
                            onChangeDeviceBroken?.invoke(false) },
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // A when on the Boolean?: false picks the selected icon, while true and
                        // null both fall into else and show it unselected.
                        val radioDrawable: Painter =
                            when (deviceBroken) {
                                false -> {
                                    svgResource("icons/radio_group_selected.svg") }
                                else -> {
                                    svgResource("icons/radio_group_unselected.svg") }}
                        Image(
                            painter = radioDrawable,
                            contentDescription = "",
                            contentScale = ContentScale.FillHeight,
                        )
                    }
                    Column(
                        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = stringResource(MR.strings.not_cracked),
                            color = Color(0xFF434343),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.W500,
                            fontFamily = Roboto.regular,
                            maxLines = 1
                        )
                    }
                }
                Row(
                    modifier = Modifier.padding(start = 45.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Description with the same 15 sp size, 400 weight and 45 dp indent as the
                    // cracked row, written as literals here.
                    Text(
                        text = stringResource(MR.strings.few_faint_signs_wear_not_noticeable),
                        color = Color(0xFF777777),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 21.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

// Grading row of the device info block: a "Grading:" label followed by the
// device condition, colored by whether it powers on and whether it is broken.
@Composable
private fun statusContent(
    width: Dp,
    devicePowerOn: Boolean?,
    deviceBroken: Boolean?
) {

        Column(
            Modifier
                .width(width)
                .height(78.dp)
        ) {
            // Label and result are centred in a row 78 dp tall.
            Row(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterVertically) {
                Column {
                    Text(
                        text = stringResource(MR.strings.grading) + ":",
                        color = Color(0xFF434343),
                        fontSize = 24.sp,
                        fontFamily = Roboto.regular,
                        fontWeight = FontWeight.W700,
                        lineHeight = 29.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Column(Modifier.padding(start = 10.dp)) {
                    Text(
                        text = when {
                            // Text rules. A device that powers on reads as cracked when
                            // deviceBroken is true, and as working otherwise, including a null
                            // broken answer. A device that does not power on reads as not working
                            // whatever the broken answer is. An unanswered power question gives
                            // empty text.
                            devicePowerOn == true ->  if (deviceBroken == true) stringResource(MR.strings.cracked) else  stringResource(MR.strings.working)
                            devicePowerOn == false -> stringResource(MR.strings.not_working)
                            else -> ""
                        },
                        color = when {
                            // The color checks run in a different order from the text.
                            // devicePowerOn false wins first, then deviceBroken true, then
                            // devicePowerOn true. For example, power null with broken true shows
                            // empty text in the second color, while power true with broken null
                            // shows working in the third color.
                            devicePowerOn == false -> Color(0xFFFF2727)
                            deviceBroken == true -> Color(0xFFFFAA05)
                            devicePowerOn == true -> Color(0xFF18A900)
                            else -> Color(0xFF434343)
                        },
                        fontSize = 24.sp,
                        fontFamily = Roboto.regular,
                        fontWeight = FontWeight.W700,
                        lineHeight = 29.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }

        }
}
