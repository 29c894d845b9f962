/*
 * Checks the consent dialog: its text carries the privacy policy URL, a refusal reaches AdColony
 * and Chartboost, a kept choice means no dialog on the next start, and showAchievements opens the
 * dialog again. lastRestriction reads the latest Chartboost setting.
 */
package com.dg.dorrelio.dragons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import com.dorrelio.admanager.utils.Globals;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class ConsentTest extends AppTestBase {
    static String lastRestriction() {
        List<String> restrictions = logged("Chartboost", "restrictDataCollection ");
        // Throws when Chartboost has logged no restriction yet, since get(-1) is out of range.
        return restrictions.get(restrictions.size() - 1);
    }

    @Test
    public void consentIsAskedOnceAndReachesTheAdSdks() throws Exception {
        start();
        TextView message = latestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains(Globals.PRIVACY_POLICY_URL));
        click(DialogInterface.BUTTON_NEGATIVE);
        settleSequence();
        assertTrue(logged("AdColony", "configure ").get(0).endsWith("GDPR consent 0, required true"));
        assertEquals("true", lastRestriction());

        // The choice is kept: a second start does not ask.
        restart();
        settleSequence();
        // ShadowDialog keeps its list across restart(), so a count of one is the first start's
        // dialog alone.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(Integer.valueOf(1), jniBridge.areAchievementsSupported());

        jniBridge.showAchievements();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("false", lastRestriction());
    }
}
