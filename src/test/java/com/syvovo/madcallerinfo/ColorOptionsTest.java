/*
 * Tests the colour settings screen, reached from the main settings through the caller-info screen.
 * Each colour is chosen by tapping the row that holds its swatch and confirming the picker with
 * OK. The colours are seeded in preferences first, so OK is expected to store the seeded colour
 * combined with its transparency and to repaint swatches, panels and sample text. Seek bars and
 * the photo-shape dialog are driven through their listener and their radio buttons.
 */
package com.syvovo.madcallerinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ColorOptionsTest extends AppTestBase {

    private Activity colors;

    private void openColors() {
        // Two hops: settings opens the caller-info screen, and its colours row opens ColorOptions.
        colors = open(open(settings(), R.id.settingLayoutCallerInfo), R.id.colorsRow);
        assertTrue(colors instanceof ColorOptions);
    }

    /** Taps the colour row that holds this swatch and confirms the picker's colour with OK. */
    private void pickWithRowOf(int swatchId) {
        ((View) colors.findViewById(swatchId).getParent()).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the looper so that preference writes and repaints posted by the OK handler are
        // done before the assertions.
        idle();
    }

    private int background(int id) {
        // The cast fails unless the view's background is a plain ColorDrawable.
        return ((ColorDrawable) colors.findViewById(id).getBackground()).getColor();
    }

    private int titleIcon() {
        // Reads which drawable resource the icon was created from, to tell the light X mark from
        // the dark one.
        return shadowOf(((ImageView) colors.findViewById(R.id.titleIcon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void colourPickersStoreTheirColoursAndRepaintThePreview() {
        // titleBgndTrans 40 means 40% transparent, which gives alpha 255 * 60 / 100 = 153 = 0x99.
        // OK must therefore store 0x991A237E, while the swatch keeps the opaque colour.
        prefs().edit().putInt("titleBgndColor", 0xFF1A237E).putInt("titleBgndTrans", 40)
                .putInt("bodyBgndColor", 0xFFFFF59D).putInt("titleTextColor", 0xFFFFC107)
                .putInt("bodyTextColor", 0xFF4E342E).commit();
        openColors();
        pickWithRowOf(R.id.titleBgndSwatch);
        assertEquals(0x991A237E, prefs().getInt("titleBgndColorWithTrans", 0));
        assertEquals(0x991A237E, background(R.id.titleBgnd));
        assertEquals(0xFF1A237E, background(R.id.titleBgndSwatch));

        pickWithRowOf(R.id.bodyBgndSwatch);
        // No body transparency is stored, so the body colour keeps full alpha, and light yellow
        // counts as not dark.
        assertEquals(0xFFFFF59D, prefs().getInt("bodyBgndColorWithTrans", 0));
        assertFalse(prefs().getBoolean("bodyBgndIsDark", true));
        assertEquals(0xFFFFF59D, background(R.id.bodyBgndPanelR));

        pickWithRowOf(R.id.titleTextSwatch);
        assertEquals(0xFFFFC107, prefs().getInt("titleTextColor", 0));
        assertEquals(0xFFFFC107, ((TextView) colors.findViewById(R.id.titleTextSample)).getCurrentTextColor());

        pickWithRowOf(R.id.bodyTextSwatch);
        assertEquals(0xFF4E342E, prefs().getInt("bodyTextColor", 0));
        assertEquals(0xFF4E342E, ((TextView) colors.findViewById(R.id.bodyTextSampleX)).getCurrentTextColor());
    }

    @Test
    public void darkTitleGetsTheLightIconAndLightTitleTheDarkOne() {
        // Pure blue must count as dark and get the light X mark; pure green must count as light
        // and get the dark one.
        prefs().edit().putInt("titleBgndColor", 0xFF0000FF).commit();
        openColors();
        pickWithRowOf(R.id.titleBgndSwatch);
        assertTrue(prefs().getBoolean("titleBgndIsDark", false));
        assertEquals(R.drawable.x_mark_light, titleIcon());

        // This is reseeded while the screen is open, so the picker has to take the freshly stored
        // colour rather than one read when the screen opened.
        prefs().edit().putInt("titleBgndColor", 0xFF00FF00).commit();
        pickWithRowOf(R.id.titleBgndSwatch);
        assertFalse(prefs().getBoolean("titleBgndIsDark", true));
        assertEquals(R.drawable.x_mark_dark, titleIcon());
    }

    @Test
    public void transparencyPercentBecomesTheStoredAlphaOnRelease() {
        prefs().edit().putInt("bodyBgndColor", 0xFF654321).commit();
        openColors();
        SeekBar title = colors.findViewById(R.id.titleTransSeekBar);
        // Moving the bar only updates the percent label; nothing is stored until tracking stops.
        title.setProgress(40);
        assertEquals("40%", ((TextView) colors.findViewById(R.id.titleTransText)).getText().toString());
        assertFalse(prefs().contains("titleBgndTrans"));
        // setProgress does not call onStopTrackingTouch, so the release is sent to the listener
        // directly.
        shadowOf(title).getOnSeekBarChangeListener().onStopTrackingTouch(title);
        assertEquals(40, prefs().getInt("titleBgndTrans", 0));
        // No title colour was picked: the default title colour keeps its hue.
        int defaultTitle = colors.getColor(R.color.title_bgnd) & 0x00FFFFFF;
        assertEquals(0x99000000 | defaultTitle, prefs().getInt("titleBgndColorWithTrans", 0));

        SeekBar body = colors.findViewById(R.id.bodyTransSeekBar);
        // 100% transparency gives alpha 0, so 0xFF654321 becomes 0x00654321. The default of -1
        // makes a missing value fail.
        body.setProgress(100);
        shadowOf(body).getOnSeekBarChangeListener().onStopTrackingTouch(body);
        assertEquals(0x00654321, prefs().getInt("bodyBgndColorWithTrans", -1));
        assertEquals(0x00654321, background(R.id.bodyBgndPanelS));
    }

    @Test
    public void photoShapeDialogShowsTheStoredShapeAndStoresTheTappedOne() {
        prefs().edit().putInt("photoStyle", 1).commit();
        openColors();
        ((ViewGroup) colors.findViewById(R.id.bodyBgndPanelU)).getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.photoStyleRadio1)).isChecked());
        // Tapping a radio button must store its number and close the dialog at once, with no OK.
        dialog.findViewById(R.id.photoStyleRadio2).performClick();
        assertEquals(2, prefs().getInt("photoStyle", -1));
        assertFalse(dialog.isShowing());
    }
}
