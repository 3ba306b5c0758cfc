/*
 * Shows a clickable user header and owns two pieces of remembered state. expanded drives the
 * dropdown, and bugReport holds the draft of a dialog that lives outside the menu, with null
 * meaning the dialog is closed. Every entry closes the menu before it runs its callback. Only the
 * bug report is handled here: this composable collects the text and hands the finished report to
 * reportBug.
 */
package com.ralrovio.checkin.base.user.uiControls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.AlertDialog
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.core.User

/**
 * The signed-in user's name and store; a click opens the menu of settings, bug report and log out.
 * The settings entries call back into the program's frame; a store change is offered only with
 * more than one store, the terminal settings only when [pushTerminalSettings] is given.
 */
@Composable
fun UserMenu(
    user: User,
    store: Store,
    organization: Organization,
    totalStores: Int,
    appVersion: String,
    logOut: () -> Unit,
    pushChangeStore: () -> Unit,
    pushAccountSettings: () -> Unit,
    pushStatusSettings: () -> Unit,
    pushPrintingSettings: () -> Unit,
    pushTerminalSettings: (() -> Unit)?,
    reportBug: (String) -> Unit,
    showStatusAutomation: Boolean,
    width: Dp = Dp.Unspecified,
    height: Dp = Dp.Unspecified,
    menuOffsetX: Dp = Dp.Unspecified,
    menuOffsetY: Dp = Dp.Unspecified,
) {
    var expanded by remember { mutableStateOf(false) }
    // Null keeps the dialog closed, and an empty string opens it with a blank draft.
    var bugReport by remember { mutableStateOf<String?>(null) }
    // clickable comes before padding, so the 8 dp padding is part of the click area. Width and
    // height are added after the padding, so they size the content inside it: a width of 200 dp
    // gives a header 216 dp wide. When either is unspecified, that size is left to the content.
    var modifier = Modifier.clickable { expanded = true }.padding(8.dp)
    if (width.isSpecified) modifier = modifier.width(width)
    if (height.isSpecified) modifier = modifier.height(height)
    Column(modifier) {
        // trim removes the spare space when one of the names is empty.
        Text("${user.firstName} ${user.lastName}".trim(), fontWeight = FontWeight.Bold, fontSize = 15.sp, color = Color(0xFF434343))
        Text("${store.name} · ${organization.name}", fontSize = 13.sp, color = Color(0xFF757575))
        // The menu is declared inside the Column so that it opens anchored to the header. An
        // unspecified offset becomes zero on that axis.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            offset = DpOffset(if (menuOffsetX.isSpecified) menuOffsetX else 0.dp, if (menuOffsetY.isSpecified) menuOffsetY else 0.dp),
        ) {
            @Composable
            fun item(text: String, onClick: () -> Unit) = DropdownMenuItem(onClick = { expanded = false; onClick() }) { Text(text) }
            if (totalStores > 1) item("Change store", pushChangeStore)
            item("Account settings", pushAccountSettings)
            if (showStatusAutomation) item("Status automation", pushStatusSettings)
            item("Printing settings", pushPrintingSettings)
            pushTerminalSettings?.let { item("Terminal settings", it) }
            // Instead of calling out, this entry opens the dialog by setting an empty draft.
            item("Report a bug") { bugReport = "" }
            item("Log out", logOut)
            // The version line is plain text rather than an entry, so clicking it neither closes
            // the menu nor calls anything.
            Text("Version $appVersion", fontSize = 12.sp, color = Color(0xFF757575), modifier = Modifier.padding(16.dp, 8.dp))
        }
    }
    // text is the draft as of this composition. Send stays disabled while the draft is blank, so a
    // report of only spaces cannot be sent. A send passes the draft to reportBug and then closes
    // the dialog, as Cancel and an outside dismiss also do.
    bugReport?.let { text ->
        AlertDialog(
            onDismissRequest = { bugReport = null },
            title = { Text("Report a bug") },
            text = { OutlinedTextField(text, { bugReport = it }, label = { Text("What went wrong?") }) },
            confirmButton = {
                TextButton(onClick = { reportBug(text); bugReport = null }, enabled = text.isNotBlank()) { Text("Send") }
            },
            dismissButton = { TextButton(onClick = { bugReport = null }) { Text("Cancel") } },
        )
    }
}
