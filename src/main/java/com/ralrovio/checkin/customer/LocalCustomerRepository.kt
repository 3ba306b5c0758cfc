package com.ralrovio.checkin.customer

import androidx.compose.runtime.staticCompositionLocalOf
import com.ralrovio.checkin.repository.customer.CustomerRepository

/** The customer calls of the AdCentral server. */
val LocalCustomerRepository = staticCompositionLocalOf<CustomerRepository> { error("Not Provided") }

/** [LocalCustomerRepository] under the name that some screens read. */
@get:JvmName("localCustomerRepositoryAlias")
val localCustomerRepository get() = LocalCustomerRepository
