/*
 * Checks the rating prompt, which depends on the start count stored under starts in the admanager
 * preferences; each test seeds it and restarts to step it on. consentIsKept stores consent first,
 * so no consent dialog shows and latestDialog is the prompt.
 */
package com.dg.dorrelio.dragons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.dorrelio.admanager.utils.Globals;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class RatingTest extends AppTestBase {
    @Before
    public void consentIsKept() {
        preferences("gdpr").edit().putString("consent", "PERSONAL_CONSENT").commit();
    }

    static void setStarts(int starts) {
        preferences(Globals.PREFERENCES_FILENAME).edit().putInt("starts", starts).commit();
    }

    @Test
    public void theTenthStartAsksAndAnAcceptanceOpensTheStoreOnce() throws Exception {
        // With 8 stored, this start shows nothing and the next one, after restart(), asks.
        setStarts(8);
        start();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        dragons activity = restart().get();
        assertTrue(latestDialog().isShowing());
        click(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.dg.dorrelio.dragons", store.getDataString());
        assertEquals(Arrays.asList("{accepted=true}"), logged("Answers", "logCustom appRatingRequested "));

        // After an acceptance even 19 stored starts bring no prompt; the one shown dialog is from
        // before, as ShadowDialog keeps its list.
        setStarts(19);
        restart();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aDeclineReachesTheListener() throws Exception {
        setStarts(9);
        start();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("{accepted=false}"), logged("Answers", "logCustom appRatingRequested "));
    }
}
