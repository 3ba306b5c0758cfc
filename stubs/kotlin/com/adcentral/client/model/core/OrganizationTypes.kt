// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.core

enum class OrganizationTypes { STANDARD, MAINSTREAM, ENTERPRISE }
