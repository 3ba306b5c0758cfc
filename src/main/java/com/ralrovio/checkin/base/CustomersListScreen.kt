/*
 * Searches the organization's customers as the user types and lets the user pick one or create
 * one. Either result is emitted into the CustomerListener flow taken from composition. The screen
 * never navigates forward itself; only Back pops it. The query, the result list, the draft
 * customer and the error text are all remembered locally, so they are lost when the screen leaves
 * composition. Search and create both go through the customer repository from
 * LocalCustomerRepository.
 */
package com.ralrovio.checkin.base

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Divider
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
import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.core.Customer
import com.ralrovio.checkin.base.uiControls.ThemeButton
import com.ralrovio.checkin.customer.LocalCustomerRepository
import com.ralrovio.checkin.keyvalue.compositionLocalValue
import com.ralrovio.checkin.server.model.customer.CustomerResult
import com.ralrovio.checkin.server.model.customer.CustomersResult
import kotlinx.coroutines.launch

/**
 * Picks the customer of a [type] flow from the organization's customers, or adds a new one. The
 * customer goes to the [CustomersList.CustomerListener] flow that the enclosing dashboard gives; the dashboard
 * decides where to go next.
 */
class CustomersListScreen(private val type: CheckinFeatureTypes) : Screen, CustomersList.CustomerModule {
    /**
     * uniqueScreenKey gives every instance its own key, so two of these screens in one stack do
     * not share saved state.
     */
    override val key: ScreenKey = uniqueScreenKey

    @Composable
    override fun Content() {
        val customerRepository = LocalCustomerRepository.current
        // currentOrThrow throws if no organization has been provided.
        val organization = LocalOrganization.currentOrThrow
        // The listener can be null; with no listener, picks are dropped without notice.
        val listener = compositionLocalValue(CustomersList.CustomerListener)
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        var query by remember { mutableStateOf("") }
        var customers by remember { mutableStateOf(emptyList<Customer>()) }
        var newCustomer by remember { mutableStateOf(Customer()) }
        var error by remember { mutableStateOf<String?>(null) }

        // A change to query cancels the running search and starts a new one, and the empty query
        // runs on first composition. An error leaves the previous list in place, and a later
        // success does not clear the error.
        LaunchedEffect(query) {
            when (val result = customerRepository.search(organization.id, query)) {
                is CustomersResult.Success -> customers = result.customers
                is CustomersResult.Error -> error = result.message
            }
        }
        // The emit is launched because emit on a MutableSharedFlow can suspend. The scope belongs
        // to this composable, so a pending emit is cancelled if the screen leaves.
        fun pick(customer: Customer) {
            scope.launch { listener?.emit(customer) }
        }

        Column(Modifier.fillMaxSize().padding(top = 140.dp, start = 32.dp, end = 32.dp, bottom = 32.dp)) {
            Text(
                if (type == CheckinFeatureTypes.BUYBACK_MANAGER) "Customer of the trade-in (manager)" else "Customer of the trade-in",
                fontSize = 22.sp, fontWeight = FontWeight.Bold,
            )
            Row(Modifier.fillMaxWidth().weight(1f).padding(vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Column(Modifier.weight(1f)) {
                    OutlinedTextField(query, { query = it }, label = { Text("Search by name, email or phone") }, modifier = Modifier.fillMaxWidth())
                    LazyColumn(Modifier.weight(1f)) {
                        // Keys are customer ids, and LazyColumn rejects duplicate keys, so ids in
                        // one result list must be unique.
                        items(customers, key = { it.id }) { customer ->
                            Column(Modifier.fillMaxWidth().clickable { pick(customer) }.padding(12.dp)) {
                                Text(customer.name, fontWeight = FontWeight.Bold)
                                // A null email and a blank phone are both dropped before joining.
                                // A customer with only a phone shows just the phone, and one with
                                // neither shows an empty line.
                                Text(listOfNotNull(customer.email, customer.phoneNumber.ifBlank { null }).joinToString(" · "), color = Color(0xFF757575))
                            }
                            Divider()
                        }
                    }
                }
                Column(Modifier.width(320.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("New customer", fontWeight = FontWeight.Bold)
                    // Each edit copies the immutable draft, so each keystroke replaces the
                    // remembered customer.
                    OutlinedTextField(newCustomer.firstName, { newCustomer = newCustomer.copy(firstName = it) }, label = { Text("First name") })
                    OutlinedTextField(newCustomer.lastName, { newCustomer = newCustomer.copy(lastName = it) }, label = { Text("Last name") })
                    // A null email is shown as empty; typing stores a string, so a field cleared
                    // after typing holds "" rather than null.
                    OutlinedTextField(newCustomer.email ?: "", { newCustomer = newCustomer.copy(email = it) }, label = { Text("Email") })
                    OutlinedTextField(newCustomer.phoneNumber, { newCustomer = newCustomer.copy(phoneNumber = it) }, label = { Text("Phone") })
                    ThemeButton(
                        text = "Add customer",
                        enabled = newCustomer.firstName.isNotBlank() || newCustomer.lastName.isNotBlank(),
                        onClick = {
                            scope.launch {
                                // The organization id is stamped on at creation. On success the
                                // customer returned by the repository is picked, not the draft,
                                // and the draft is not reset.
                                when (val result = customerRepository.create(newCustomer.copy(organizationId = organization.id))) {
                                    is CustomerResult.Success -> pick(result.customer)
                                    is CustomerResult.Error -> error = result.message
                                }
                            }
                        },
                    )
                    // Shows the last failure from either search or create; nothing clears it.
                    error?.let { Text(it, color = Color(0xFFC62828)) }
                }
            }
            // Pops only this screen's own navigator.
            ThemeButton(text = "Back", isBlue = false, filled = false, onClick = { navigator.pop() })
        }
    }
}
