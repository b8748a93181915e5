package app.passenger.support;

import com.google.android.gms.tasks.OnSuccessListener;

import accounts.UnverifiedAccount;

import auth.AuthUser;

import functions.OneArgFunction;

import pe.dorravex.app.DorravexNativePlugin;

/**
 * A single success listener for many tasks. The mode chooses both the handler and the class the
 * listener is cast to, so the mode and the listener must be created as a matched pair.
 */
public final class SuccessDispatcher implements OnSuccessListener {
    public final int mode;
    public final OneArgFunction listener;

    public SuccessDispatcher(OneArgFunction listener, int mode) {
        this.mode = mode;
        this.listener = listener;
    }

    /**
     * The result is passed on uncast, and each handler decides its type.
     */
    @Override
    public final void onSuccess(Object result) {
        // Listener types by mode are: PluginInvoker for 0 and 9, VoidResultFunction for 4,
        // PluginResultFunction for 5 and 10, PluginRequestInvoker for 13, StorageUploader for 17,
        // UnverifiedAccount for 18 and AuthUser for 24. All other numbered modes take a
        // PluginDispatcher. A mismatch throws ClassCastException inside onSuccess.
        switch (this.mode) {
            case 0:
                DorravexNativePlugin.changePassengerDestinationSuccess((PluginInvoker) this.listener, result);
                return;
            case 1:
                DorravexNativePlugin.getPushRegistrationSuccess((PluginDispatcher) this.listener, result);
                return;
            case 2:
                DorravexNativePlugin.getPassengerTrustedContacts2((PluginDispatcher) this.listener, result);
                return;
            case 3:
                DorravexNativePlugin.reportOnboardingHelpRequestSuccess((PluginDispatcher) this.listener, result);
                return;
            case 4:
                DorravexNativePlugin.sendEmailVerificationResult((VoidResultFunction) this.listener, result);
                return;
            case 5:
                DorravexNativePlugin.forwardDeleteMyAccount((PluginResultFunction) this.listener, result);
                return;
            case 6:
                DorravexNativePlugin.onOperationalDeviceInvoked((PluginDispatcher) this.listener, result);
                return;
            case 7:
                DorravexNativePlugin.submitRideSafetyReportSuccess((PluginDispatcher) this.listener, result);
                return;
            case 8:
                DorravexNativePlugin.forwardSubmitRideRating((PluginDispatcher) this.listener, result);
                return;
            case 9:
                DorravexNativePlugin.quotePassengerPickupChangeSuccess((PluginInvoker) this.listener, result);
                return;
            case 10:
                DorravexNativePlugin.getPassengerRideHistory3((PluginResultFunction) this.listener, result);
                return;
            case 11:
                DorravexNativePlugin.acceptRecordContactConsentResult((PluginDispatcher) this.listener, result);
                return;
            case 12:
                DorravexNativePlugin.geocodePassengerDestinationSuccess((PluginDispatcher) this.listener, result);
                return;
            case 13:
                DorravexNativePlugin.linkPhoneCredentialSuccess((PluginRequestInvoker) this.listener, result);
                return;
            case 14:
                DorravexNativePlugin.acceptDeletePassengerTrustedContactResult((PluginDispatcher) this.listener, result);
                return;
            case 15:
                DorravexNativePlugin.sendPasswordResetSuccess((PluginDispatcher) this.listener, result);
                return;
            case 16:
                DorravexNativePlugin.forwardSendPasswordReset((PluginDispatcher) this.listener, result);
                return;
            case 17:
                DorravexNativePlugin.onPassengerPhotoUploaded((StorageUploader) this.listener, result);
                return;
            case 18:
                DorravexNativePlugin.discardUnverifiedAccountFailure((UnverifiedAccount) this.listener, result);
                return;
            case 19:
                DorravexNativePlugin.getNearbyUnitsPreviewSuccess((PluginDispatcher) this.listener, result);
                return;
            case 20:
                DorravexNativePlugin.updatePassengerProfileSuccess((PluginDispatcher) this.listener, result);
                return;
            case 21:
                DorravexNativePlugin.onRequestPassengerRideSuccess((PluginDispatcher) this.listener, result);
                return;
            case 22:
                DorravexNativePlugin.requestPassengerHomeSuccess((PluginDispatcher) this.listener, result);
                return;
            case 23:
                DorravexNativePlugin.onCreateSupportTicketSuccess((PluginDispatcher) this.listener, result);
                return;
            case 24:
                DorravexNativePlugin.refreshFirebaseUserSuccess((AuthUser) this.listener, result);
                return;
            case 25:
                DorravexNativePlugin.forwardAutocompleteDestination((PluginDispatcher) this.listener, result);
                return;
            case 26:
                DorravexNativePlugin.getPassengerAccountState2((PluginDispatcher) this.listener, result);
                return;
            case 27:
                DorravexNativePlugin.reportOnboardingEventSuccess((PluginDispatcher) this.listener, result);
                return;
            case 28:
                DorravexNativePlugin.checkPhoneRegistrationAvailability2((PluginDispatcher) this.listener, result);
                return;
            // Every mode above 28 lands here, so for those modes the listener must be a
            // CallbackDispatcher.
            default:
                DorravexNativePlugin.requestPassengerRideSuccess((CallbackDispatcher) this.listener, result);
                return;
        }
    }
}
