package com.ralrovio.tradeins.test

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.device.DeviceTestTypes
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.customer.CustomerRepository
import com.ralrovio.checkin.repository.organization.OrganizationRepository
import com.ralrovio.checkin.server.model.customer.CustomerResult
import com.ralrovio.checkin.server.model.organization.DiagnosticCreditsResponse
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.coroutines.launchIO
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.update

class TestThisDeviceScreenModel(
  private val organizationRepository: OrganizationRepository,
  private val customerRepository: CustomerRepository,
  initialState: TestThisDeviceScreenModel.State
) : StateScreenModel<TestThisDeviceScreenModel.State>(initialState) {

  /**
   * With no replay or buffer, an event emitted while nothing collects is lost.
   */
  private val eventsMutableFlow: MutableSharedFlow<Events> = MutableSharedFlow()
  val eventsFlow: SharedFlow<Events> = eventsMutableFlow.asSharedFlow()

  // True when at least one of the hardware tests enabled for this platform succeeded.
  fun DeviceExternalDiagnosticsInfo.anyTestsPassed(): Boolean = when (this) {
    is DeviceExternalDiagnosticsInfo.Android -> {
      val tests = mutableListOf(
        touchscreen,
        fingerprint,
        proximity,
        volumeUp,
        volumeDown,
        powerButton
      )

      // GPS and audio jack count only when their flags are set at call time.
      if (state.value.useGpsForAndroid) tests += gps
      if (state.value.useAudioJackForAndroid) tests += audioJack

      tests.any { it.isSuccess() }
    }
    is DeviceExternalDiagnosticsInfo.IOS -> {
      val tests = mutableListOf(
        touchscreen,
        ringerOn,
        ringerOff,
        actionButton,
        captureButton,
        homeButton,
        audioJack,
        touchId,
        faceId,
        proximity,
        volumeUp,
        volumeDown,
        powerButton
      )

      if (state.value.useGpsForIos) tests += gps

      tests.any { it.isSuccess() }
    }
  }

  internal fun getCurrentAdCoins(showNotEnoughAdCoins: Boolean) {
    screenModelScope.launchDefault {
      when (val response = organizationRepository.findDiagnosticCredits(
        state.value.store.verifiedId(),
        state.value.store.organizationId
      )) {
        is DiagnosticCreditsResponse.Success -> {
          if (showNotEnoughAdCoins) {
            // Reading starts only when credits are at least tradeInCost. Equal credits are enough:
            // 5 credits against a cost of 5 proceeds.
            if ((response.diagnosticCredits) < state.value.tradeInCost) {
              mutableState.update {
                it.copy(
                  dialog = Dialog.NotEnoughAdCoins
                )
              }
            } else {
              when(state.value.type) {
                DeviceTestTypes.IOS -> readIosDevice()
                DeviceTestTypes.ANDROID -> readAndroidDevice()
                // Manual tests never read a connected device.
                DeviceTestTypes.MANUAL -> {}
              }
            }
          }

          // The balance is stored whether or not the check above ran.
          mutableState.update { it.copy(diagnosticCredits = response.diagnosticCredits) }
        }
        is DiagnosticCreditsResponse.Error -> {
          // If the error has no data or message, the notification body is empty.
          eventsMutableFlow.emit(
            Events.Notification(
              title = MR.strings.unexpected_error.localized(),
              message = response.data?.message.orEmpty(),
              type = NotificationType.ERROR
            )
          )
        }
      }
    }
  }

  fun onFetchCustomer() {
    // This flag is cleared before the early return, so it is reset even when no customer exists.
    mutableState.update {
      it.copy(
        isFetchingBuyBackAccessorySettings = false
      )
    }

    // A customerId of -1 means there is no customer to fetch, so nothing is loaded.
    if (state.value.buyBack.customerId == -1) return

    screenModelScope.launchIO {
      when (val result = customerRepository.get(state.value.buyBack.customerId)) {
        is CustomerResult.Error -> eventsMutableFlow.emit(
          Events.Notification(
            title = MR.strings.unexpected_error.localized(),
            message = MR.strings.failed_load_customer.localized(),
            type = NotificationType.ERROR
          )
        )
        is CustomerResult.Success -> {
          // The old customer is captured before the update so that line 129 compares the previous
          // id, not the one just stored.
          val currentCustomer = state.value.customer
          mutableState.update { it.copy(customer = result.customer) }
          // The new customer object is always stored, but onCustomerFetched runs only when the id
          // changed.
          if (currentCustomer.id == result.customer.id) return@launchIO
          screenModelScope.launchDefault {
            onCustomerFetched(result)
          }
        }
      }
    }
  }

  enum class Dialog {
    DeviceDisconnectedWhenReading,
    DeviceNotSupported,
    DeviceMismatch,
    Cancel,
    Credits,
    AdCoinsSucceedSubmit,
    NotEnoughAdCoins,
    AccountLocksUpdater,
    ImeiCheckerIssue
  }
}
