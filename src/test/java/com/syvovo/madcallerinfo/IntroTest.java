/*
 * Tests the first-run intro, reached by launching with introDone unset. The launcher forwards to
 * Intro, whose next button steps through the titles and shows the how-to and permission slides. On
 * the last step it finishes, sets introDone and opens Preferences. The tests also check the
 * shortcut to settings, the buttons that remove each slide, and that the permission slide can be
 * dragged but stays within the screen.
 */
package com.syvovo.madcallerinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;

public class IntroTest extends AppTestBase {

    private Activity intro;

    private Activity openIntro() {
        // The launcher is expected to forward to Intro, so the intro is taken from the next
        // started activity.
        launch();
        intro = next();
        assertTrue(intro instanceof Intro);
        return intro;
    }

    private void click(int id) {
        intro.findViewById(id).performClick();
        // Idles after each click so that view changes and started activities are visible to the
        // next check.
        idle();
    }

    private String text(int id) {
        return ((TextView) intro.findViewById(id)).getText().toString();
    }

    @Test
    public void nextWalksTheStepsAndDismissOpensSettings() {
        openIntro();
        assertEquals("Complete the following steps to set up your caller ID", text(R.id.inputTitle));
        click(R.id.next_button);
        assertEquals("Turn on your caller ID", text(R.id.inputTitle));
        assertEquals(View.VISIBLE, intro.findViewById(R.id.howtoSlide).getVisibility());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.permissionSlide).getVisibility());
        click(R.id.next_button);
        assertEquals("Press Dismiss to finish", text(R.id.inputTitle));
        assertEquals("Dismiss", ((Button) intro.findViewById(R.id.next_button)).getText().toString());
        click(R.id.next_button);
        // After finishing, the how-to slide must be gone from the view tree, not just hidden.
        assertNull(intro.findViewById(R.id.howtoSlide));
        assertTrue(intro.isFinishing());
        assertTrue(prefs().getBoolean("introDone", false));
        assertTrue(next() instanceof Preferences);
    }

    @Test
    public void takeToSettingsSkipsStraightToSettings() {
        openIntro();
        click(R.id.take_to_ccp);
        assertTrue(prefs().getBoolean("introDone", false));
        assertTrue(intro.isFinishing());
        assertTrue(next() instanceof Preferences);
    }

    @Test
    public void slideButtonsHideTheSlides() {
        openIntro();
        click(R.id.next_button);
        click(R.id.go_permission_dialog);
        // Each slide's button removes only its own slide; the how-to slide remains until its own
        // dismiss button is used.
        assertNull(intro.findViewById(R.id.permissionSlide));
        assertTrue(intro.findViewById(R.id.howtoSlide) != null);
        click(R.id.dismiss_how_to_enable);
        assertNull(intro.findViewById(R.id.howtoSlide));
    }

    /**
     * Drags from (5,5) to the given point in one move and returns the view's top-left position on
     * screen after the drop.
     */
    private int[] dragTo(View view, int x, int y) {
        // Grips the slide by its text, not by a button.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        int[] end = new int[2];
        view.getLocationOnScreen(end);
        return end;
    }

    @Test
    public void permissionSlideDragStopsAtTheScreenEdges() {
        openIntro();
        click(R.id.next_button);
        View slide = intro.findViewById(R.id.permissionSlide);
        int width = intro.getResources().getDisplayMetrics().widthPixels;
        int height = intro.getResources().getDisplayMetrics().heightPixels;
        // A far drag up and left must pin the left edge at 0 and keep the top non-negative.
        int[] topLeft = dragTo(slide, -5000, -5000);
        assertEquals(0, topLeft[0]);
        assertFalse(topLeft[1] < 0);
        int[] bottomRight = dragTo(slide, 5000, 5000);
        // A far drag down and right must put the right and bottom edges exactly on the screen
        // size, e.g. a 200-pixel slide ends at x = 120 on a 320-pixel-wide screen.
        assertEquals(width, bottomRight[0] + slide.getWidth());
        assertEquals(height, bottomRight[1] + slide.getHeight());
    }
}
