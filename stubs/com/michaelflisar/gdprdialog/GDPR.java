/*
 * A small working replacement of the GDPR consent dialog library, which is not served: it keeps the
 * player's choice in SharedPreferences, answers a check with the kept choice or asks for one, and
 * shows the dialog that asks. It makes no location check: every player is asked.
 */
package com.michaelflisar.gdprdialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;

public class GDPR {
    public interface IGDPRCallback {
        void onConsentNeedsToBeRequested(GDPRPreperationData data);
        void onConsentInfoUpdate(GDPRConsentState consentState, boolean isNewState);
    }

    private static final GDPR s_instance = new GDPR();
    private static final String PREFERENCES_FILENAME = "gdpr";
    private static final String CONSENT_KEY = "consent";

    public static GDPR getInstance() {
        return s_instance;
    }

    /** Answers the kept choice as not new, or asks for a choice where none is kept. */
    public void checkIfNeedsToBeShown(Activity activity, IGDPRCallback callback) {
        String consent = getPreferences(activity).getString(CONSENT_KEY, null);
        if (consent != null) {
            callback.onConsentInfoUpdate(GDPRConsentState.valueOf(consent), false);
        } else {
            callback.onConsentNeedsToBeRequested(new GDPRPreperationData());
        }
    }

    /** Asks for personalised or non-personalised ads, keeps the answer and reports it as new. */
    public void showDialog(final Activity activity, final IGDPRCallback callback, String privacyPolicyUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Your privacy");
        builder.setMessage("We and our ad partners use data from this device to show ads. "
                + "Read our privacy policy: " + privacyPolicyUrl);
        builder.setPositiveButton("Personalised ads", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                keepChoice(activity, callback, GDPRConsentState.PERSONAL_CONSENT);
            }
        });
        builder.setNegativeButton("Non-personalised ads", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                keepChoice(activity, callback, GDPRConsentState.NON_PERSONAL_CONSENT_ONLY);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void keepChoice(Activity activity, IGDPRCallback callback, GDPRConsentState state) {
        getPreferences(activity).edit().putString(CONSENT_KEY, state.name()).apply();
        callback.onConsentInfoUpdate(state, true);
    }

    private SharedPreferences getPreferences(Activity activity) {
        return activity.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
    }
}
