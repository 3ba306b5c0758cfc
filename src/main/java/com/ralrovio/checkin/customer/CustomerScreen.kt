/*
 * Loads one customer by id and keeps an editable copy in Compose state. On Save it sends that copy
 * back to the repository and emits the saved customer to a listener flow read from the
 * composition. Customer values are replaced and never changed in place: every keystroke stores a
 * copy, so the fields always show the latest copy. Failures from both the load and the save show
 * as red text, and a successful save does not pop the screen.
 */
package com.ralrovio.checkin.customer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.core.screen.uniqueScreenKey
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.adcentral.client.model.core.Customer
import com.ralrovio.checkin.base.CustomersList
import com.ralrovio.checkin.base.uiControls.ThemeButton
import com.ralrovio.checkin.keyvalue.compositionLocalValue
import com.ralrovio.checkin.server.model.customer.CustomerResult
import kotlinx.coroutines.launch

/**
 * Edits the customer [customerId]. The saved customer goes to the [CustomersList.CustomerListener]
 * flow that the enclosing dashboard gives, as a picked customer does.
 */
class CustomerScreen(private val customerId: Int) : Screen, CustomersList.CustomerModule {
    /**
     * Each instance gets its own key, even for the same customer id.
     */
    override val key: ScreenKey = uniqueScreenKey

    @Composable
    override fun Content() {
        val customerRepository = LocalCustomerRepository.current
        // It may be null when no enclosing screen provides it, and then a successful save emits
        // nothing.
        val listener = compositionLocalValue(CustomersList.CustomerListener)
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        // Stays null until the load succeeds, which both hides the fields and keeps Save disabled.
        var customer by remember { mutableStateOf<Customer?>(null) }
        // Holds the latest failure message. Nothing here sets it back to null, so a later success
        // leaves an older message on screen.
        var error by remember { mutableStateOf<String?>(null) }

        // Keyed on customerId, so a different id triggers a fresh load. Only the two result types
        // shown are handled.
        LaunchedEffect(customerId) {
            when (val result = customerRepository.get(customerId)) {
                is CustomerResult.Success -> customer = result.customer
                is CustomerResult.Error -> error = result.message
            }
        }

        Column(Modifier.fillMaxSize().padding(top = 140.dp, start = 32.dp, end = 32.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Customer", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // edited is the copy from this composition, and each change stores a new copy built
            // from it with one field replaced.
            customer?.let { edited ->
                OutlinedTextField(edited.firstName, { customer = edited.copy(firstName = it) }, label = { Text("First name") })
                OutlinedTextField(edited.lastName, { customer = edited.copy(lastName = it) }, label = { Text("Last name") })
                // A null email shows as an empty field. Any edit stores a string, so once touched
                // the email is never null again, even if it is cleared.
                OutlinedTextField(edited.email ?: "", { customer = edited.copy(email = it) }, label = { Text("Email") })
                OutlinedTextField(edited.phoneNumber, { customer = edited.copy(phoneNumber = it) }, label = { Text("Phone") })
            }
            error?.let { Text(it, color = Color(0xFFC62828)) }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                ThemeButton(text = "Cancel", isBlue = false, filled = false, onClick = { navigator.pop() })
                // Disabled until a customer has loaded.
                ThemeButton(text = "Save", enabled = customer != null, onClick = {
                    scope.launch {
                        // customer is read when the coroutine runs, so the save sends the latest
                        // edits. The null return ends the coroutine without a call.
                        when (val result = customerRepository.update(customer ?: return@launch)) {
                            is CustomerResult.Success -> listener?.emit(result.customer)
                            is CustomerResult.Error -> error = result.message
                        }
                    }
                })
            }
        }
    }
}
