// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.device

enum class DeviceTypes { SMARTPHONE, TABLET }
