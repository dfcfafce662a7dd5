/*
 * Gives Robolectric tests one way to drive the app through its real entry points. Each test takes
 * the application, registers ContactsProviderStandIn under the contacts authority, and starts
 * activities by resolving intents through the package manager. open, next and start chain
 * together, so that a click's startActivity request becomes a created, resumed activity. The main
 * looper is drained after each step, so posted work has run before any assertion. texts flattens
 * the visible text of a view tree for screen checks.
 */
package com.syvovo.madcallerinfo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import contacts.ContactsProviderStandIn;

/** Starts the app as Android does, from its launcher intent, with the contacts stand-in in place. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // Registered before every test, so contacts written by the tests and contacts queried by
        // the app's code reach the same provider instance.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
    }

    protected SharedPreferences prefs() {
        // Uses the same file name and mode the app's code reads, so values written here are what
        // the screens and the receiver see.
        return app.getSharedPreferences("com.syvovo.madcallerinfo", Context.MODE_PRIVATE);
    }

    /** Opens the activity that the manifest's MAIN/LAUNCHER intent names. */
    protected Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Opens the main settings, the launcher's screen once the intro is done. */
    protected Activity settings() {
        // commit is used rather than apply, so the flag is written before the launcher activity
        // reads it.
        prefs().edit().putBoolean("introDone", true).commit();
        return launch();
    }

    /** Clicks a view of the screen and opens the screen that the click asks for. */
    protected Activity open(Activity from, int id) {
        from.findViewById(id).performClick();
        // Drains the looper so that click handlers which post work have started their activity
        // before next() looks for it.
        idle();
        return next();
    }

    /** Opens the activity that the app asked for last, or returns null when it asked for none. */
    protected Activity next() {
        // getNextStartedActivity consumes the request, so each call returns a different one, and a
        // second call for the same click finds nothing.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    protected Activity start(Intent intent) {
        // Resolving through the package manager picks the class the manifest declares for the
        // intent, so explicit and implicit intents are both followed.
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        try {
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // setup runs create, start, post-create, resume and visible, so the activity ends up
            // on screen as it would after a real launch.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            // A manifest entry whose class can't be loaded becomes a test failure instead of a
            // checked exception for callers.
            throw new AssertionError(e);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown text views under this view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is invisible or gone contributes nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty text views are skipped, so a blank label doesn't add an empty string.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
