package com.dg.dorrelio.dragons;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void startsAndSharesThroughTheBridge() {
        dragons activity = start().get();
        jniBridge.shareStory("t", "u");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("t\nu", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
