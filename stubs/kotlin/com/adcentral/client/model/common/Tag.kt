// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.common

data class Tag(
    val id: Int = 0,
    val name: String = "",
)
