// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.core

data class User(
    val id: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val email: String = "",
)
