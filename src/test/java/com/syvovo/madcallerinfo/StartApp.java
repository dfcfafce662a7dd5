/*
 * Runs the launch path the way a user starts the app and prints, one per line, the texts of the
 * first screen that does not finish at once.
 */
package com.syvovo.madcallerinfo;

import android.app.Activity;

import org.junit.Test;

/**
 * The app's start (see README): opens the launcher activity as Android would, follows it to the
 * screen it opens when it finishes at once, and prints the texts that screen shows.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        Activity activity = launch();
        while (activity.isFinishing()) {
            activity = next();
        }
        System.out.println("Opened " + activity.getClass().getSimpleName() + ":");
        for (String text : texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
