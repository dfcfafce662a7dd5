/*
 * Checks what the launcher shows: with introDone set, it is Preferences with the version label; on
 * first start, it finishes itself and opens Intro.
 */
package com.syvovo.madcallerinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;

public class LaunchTest extends AppTestBase {

    @Test
    public void launcherShowsVersionOnceIntroIsDone() {
        Activity activity = settings();
        assertTrue(activity instanceof Preferences);
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.settingVersion)).getText().toString());
    }

    @Test
    public void firstStartOpensIntro() {
        Activity activity = launch();
        // The launcher must finish at once on first start, so Intro is looked for only among the
        // started activities.
        assertTrue(activity.isFinishing());
        assertTrue(next() instanceof Intro);
    }
}
