/*
 * An Android activity lets the user choose title and body background colors, text colors,
 * background transparency and a photo style, saving each choice in a private SharedPreferences
 * file and repainting a preview. Every color picker or seek bar handler writes through the shared
 * editor, commits, then calls applyColors, which reads all values back and paints the views. Each
 * background color is stored twice: as picked, and as a copy whose alpha byte comes from the
 * stored transparency percentage. A darkness flag taken from the picked color decides the close
 * icon and the divider shade. onCreate must open the preferences and bind views before applyColors
 * runs.
 */
package com.syvovo.madcallerinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ColorOptions extends AppCompatActivity {
    /**
     * Preview views and controls, all looked up by id in bindViews; applyColors dereferences them,
     * so bindViews must run first.
     */
    private View titleBgndView;
    private View bodyBgndPanelR;
    private View bodyBgndPanelF;
    private View bodyBgndPanelG;
    private View bodyBgndPanelH;
    private View bodyBgndPanelS;
    private View bodyBgndPanelT;
    private View bodyBgndPanelU;
    private TextView titleTextSample;
    private TextView bodyTextSampleX;
    private TextView bodyTextSampleL;
    private TextView bodyTextSampleM;
    private TextView titleTransText;
    private TextView bodyTextSampleO;
    private TextView bodyTextSampleB;
    private TextView bodyTextSampleY;
    private TextView bodyTextSampleZ;
    private TextView bodyTransText;
    private View titleBgndSwatch;
    private View titleTextSwatch;
    private View bodyBgndSwatch;
    private View bodyTextSwatch;
    private SeekBar titleTransSeekBar;
    private SeekBar bodyTransSeekBar;

    /**
     * Opened in onCreate and shared by every handler; the color and seek bar handlers all write
     * through the single prefsEditor and commit it.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Created lazily on the first applyColors call and reused afterwards, so repeated repaints do
     * not build new listeners.
     */
    private SeekBar.OnSeekBarChangeListener titleTransListener;
    private SeekBar.OnSeekBarChangeListener bodyTransListener;



    /**
     * The single View parameter matches the android:onClick handler signature. Opens the picker
     * seeded with the stored title background color, or the title_bgnd resource color if none is
     * stored; onCancel writes nothing.
     */
    public void onClickTitleBgndColor(View v) {
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, prefs.getInt("titleBgndColor", ResourcesCompat.getColor(getResources(), R.color.title_bgnd, null)), new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                // The darkness flag is computed from the picked color before the alpha byte is
                // replaced below.
                prefsEditor.putBoolean("titleBgndIsDark", isDarkColor(color));
                prefsEditor.putInt("titleBgndColor", color);

                // Store the title background opacity with the color value.
                int transInt = 100-prefs.getInt("titleBgndTrans", 0);
                // Converts the percentage to an alpha byte, for example a stored transparency of
                // 30 gives 70, then 178.5, which rounds to 179 (0xB3); 0 gives 255 (opaque) and
                // 100 gives 0.
                double transFloat = transInt * 2.55;
                // Clears the picker's own alpha so the OR below sets the top byte to exactly the
                // computed value.
                color &= 0x00FFFFFF;
                color |= (int)Math.round(transFloat) << 24;
                prefsEditor.putInt("titleBgndColorWithTrans", color);

                // commit writes synchronously, so applyColors reads the new values straight away.
                prefsEditor.commit();
                applyColors();
            }
        });
        dialog.show();
    }

    /**
     * Same flow as the title background, using the body keys, the body_bgnd resource default and
     * the stored body transparency.
     */
    public void onClickBodyBgndColor(View v) {
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, prefs.getInt("bodyBgndColor", ResourcesCompat.getColor(getResources(), R.color.body_bgnd, null)), new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                prefsEditor.putBoolean("bodyBgndIsDark", isDarkColor(color));
                prefsEditor.putInt("bodyBgndColor", color);

                // Store the body background opacity with the color value.
                int transInt = 100-prefs.getInt("bodyBgndTrans", 0);
                double transFloat = transInt * 2.55;
                color &= 0x00FFFFFF;
                color |= (int)Math.round(transFloat) << 24;
                prefsEditor.putInt("bodyBgndColorWithTrans", color);

                prefsEditor.commit();
                applyColors();
            }
        });
        dialog.show();
    }

    /**
     * Text colors are stored exactly as picked, with no transparency byte.
     */
    public void onClickTitleTextColor(View v) {
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, prefs.getInt("titleTextColor", Color.WHITE), new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                prefsEditor.putInt("titleTextColor", color);
                prefsEditor.commit();
                applyColors();
            }
        });
        dialog.show();
    }

    /**
     * 0xFF252525 is the same default applyColors uses, so the picker opens on the color being
     * shown.
     */
    public void onClickBodyTextColor(View v) {
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, prefs.getInt("bodyTextColor", 0xFF252525), new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                prefsEditor.putInt("bodyTextColor", color);
                prefsEditor.commit();
                applyColors();
            }
        });
        dialog.show();
    }

    /**
     * Perceived brightness as a weighted root of squared channels, ignoring alpha. White gives
     * sqrt(65025 × 1.0) = 255, which is not dark; pure red gives sqrt(65025 × 0.241) ≈ 125.2,
     * which truncates to 125 and counts as dark.
     */
    private boolean isDarkColor(int color) {
        int colors[] = new int[]{Color.red(color), Color.green(color), Color.blue(color)};
        int brightness = (int) Math.sqrt(colors[0] * colors[0] * 0.241 + colors[1]
                * colors[1] * 0.691 + colors[2] * colors[2] * 0.068);
        if (brightness <= 125) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads every stored value and repaints the whole preview. Each picker and seek bar handler
     * calls it after committing, so it must tolerate being called many times.
     */
    private void applyColors() {
        // Dims whatever lies behind this window to 0.7.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        //Set the dim level
        lp.dimAmount = 0.7f;
        getWindow().setAttributes(lp);

        // Falls back to the resource color at full resource alpha when no transparency-adjusted
        // value has been saved yet.
        int titleBgndColorWithTrans = prefs.getInt("titleBgndColorWithTrans", ResourcesCompat.getColor(getResources(), R.color.title_bgnd, null));
        titleBgndView.setBackgroundColor(titleBgndColorWithTrans);
        // If no flag is stored, the default of true shows the light icon; a light background gets
        // the dark icon.
        if (!prefs.getBoolean("titleBgndIsDark", true))
            ((ImageView) findViewById(R.id.titleIcon)).setImageResource(R.drawable.x_mark_dark);
        else
            ((ImageView) findViewById(R.id.titleIcon)).setImageResource(R.drawable.x_mark_light);

        int bodyBgndColorWithTrans = prefs.getInt("bodyBgndColorWithTrans", ResourcesCompat.getColor(getResources(), R.color.body_bgnd, null));
        bodyBgndPanelR.setBackgroundColor(bodyBgndColorWithTrans);
        bodyBgndPanelF.setBackgroundColor(bodyBgndColorWithTrans);
        bodyBgndPanelG.setBackgroundColor(bodyBgndColorWithTrans);
        bodyBgndPanelH.setBackgroundColor(bodyBgndColorWithTrans);
        bodyBgndPanelS.setBackgroundColor(bodyBgndColorWithTrans);
        bodyBgndPanelT.setBackgroundColor(bodyBgndColorWithTrans);
        bodyBgndPanelU.setBackgroundColor(bodyBgndColorWithTrans);
        // The divider keeps the body background's alpha, so both fade together.
        int opacity = Color.alpha(bodyBgndColorWithTrans);
        float[] hsv = new float[3];
        Color.colorToHSV(bodyBgndColorWithTrans, hsv);
        int lineColorWithTrans;
        // A dark background brightens the HSV value by 0.1, and a light one darkens it, for
        // example 0.5 becomes 0.6 or 0.4. The default here is false, unlike the title flag's
        // default of true.
        if (prefs.getBoolean("bodyBgndIsDark", false)) {
            hsv[2] = (float) (hsv[2] + 0.1);//value
            lineColorWithTrans = Color.HSVToColor(opacity, hsv);
        } else {
            hsv[2] = (float) (hsv[2] - 0.1);
            lineColorWithTrans = Color.HSVToColor(opacity, hsv);
        }
        findViewById(R.id.bodyDivider).setBackgroundColor(lineColorWithTrans);

        titleTextSample.setTextColor(prefs.getInt("titleTextColor", Color.WHITE));

        int bodyTextColor = prefs.getInt("bodyTextColor", 0xFF252525);
        bodyTextSampleX.setTextColor(bodyTextColor);
        bodyTextSampleL.setTextColor(bodyTextColor);
        bodyTextSampleM.setTextColor(bodyTextColor);
        // The title transparency label takes the body text color, not the title text color.
        titleTransText.setTextColor(bodyTextColor);
        bodyTextSampleO.setTextColor(bodyTextColor);
        bodyTextSampleB.setTextColor(bodyTextColor);
        bodyTextSampleY.setTextColor(bodyTextColor);
        bodyTextSampleZ.setTextColor(bodyTextColor);
        bodyTransText.setTextColor(bodyTextColor);

        // Swatches show the colors as picked, without the transparency byte.
        titleBgndSwatch.setBackgroundColor(prefs.getInt("titleBgndColor", ResourcesCompat.getColor(getResources(), R.color.title_bgnd, null)));
        titleTextSwatch.setBackgroundColor(prefs.getInt("titleTextColor", Color.WHITE));
        bodyBgndSwatch.setBackgroundColor(prefs.getInt("bodyBgndColor", ResourcesCompat.getColor(getResources(), R.color.body_bgnd, null)));
        bodyTextSwatch.setBackgroundColor(bodyTextColor);

        // On later calls the listener is already attached, so setProgress fires onProgressChanged.
        // That handler only rewrites the label, so no preferences are written.
        final int titleBgndTrans = prefs.getInt("titleBgndTrans", 0);
        titleTransText.setText(titleBgndTrans+"%");
        titleTransSeekBar.setProgress(titleBgndTrans);
        if (titleTransListener == null)
            titleTransListener = new SeekBar.OnSeekBarChangeListener() {
            int progress;
            // Updates the percentage label live while dragging; saving waits until the touch ends.
            public void onProgressChanged(SeekBar seekBar, int progres, boolean fromUser) {
                titleTransText.setText(progres+"%");
                progress = progres;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // On release, it saves the percentage and rebuilds the alpha-adjusted color from the
            // stored color as picked, with the same 2.55 scaling as the picker handler, then
            // repaints.
            public void onStopTrackingTouch(SeekBar seekBar) {
                progress = seekBar.getProgress();
                // Save the titleBgndTrans in the prefs.
                prefsEditor.putInt("titleBgndTrans", progress);

                // Store the trans with the color value.
                int titleColor = prefs.getInt("titleBgndColor", ResourcesCompat.getColor(getResources(), R.color.title_bgnd, null));
                int transInt = 100 - progress;
                double transFloat = transInt * 2.55;
                titleColor &= 0x00FFFFFF;
                titleColor |= (int) Math.round(transFloat) << 24;

                prefsEditor.putInt("titleBgndColorWithTrans", titleColor);
                prefsEditor.commit();

                applyColors();
            }
        };
        // Re-attached on every call; this is the same instance each time after the first.
        titleTransSeekBar.setOnSeekBarChangeListener(titleTransListener);

        // Body counterpart of the title transparency block, with the same deferred save and alpha
        // rebuild using the body keys.
        final int bodyBgndTrans = prefs.getInt("bodyBgndTrans", 0);
        bodyTransText.setText(bodyBgndTrans+"%");
        bodyTransSeekBar.setProgress(bodyBgndTrans);
        if (bodyTransListener == null)
            bodyTransListener = new SeekBar.OnSeekBarChangeListener() {
                int progress;
                public void onProgressChanged(SeekBar seekBar, int progres, boolean fromUser) {
                    bodyTransText.setText(progres+"%");
                    progress = progres;
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // Rebuilds from bodyBgndColor, the stored color without alpha, so repeated drags
                // never compound earlier alpha values.
                public void onStopTrackingTouch(SeekBar seekBar) {
                    progress = seekBar.getProgress();
                    // Save the bodyBgndTrans in the prefs.
                    prefsEditor.putInt("bodyBgndTrans", progress);

                    // Store the trans with the color value.
                    int bodyColor = prefs.getInt("bodyBgndColor", ResourcesCompat.getColor(getResources(), R.color.body_bgnd, null));
                    int transInt = 100-progress;
                    double transFloat = transInt * 2.55;
                    bodyColor &= 0x00FFFFFF;
                    bodyColor |= (int)Math.round(transFloat) << 24;

                    prefsEditor.putInt("bodyBgndColorWithTrans", bodyColor);
                    prefsEditor.commit();

                    applyColors();
                }
            };
        bodyTransSeekBar.setOnSeekBarChangeListener(bodyTransListener);


    }

    /**
     * Closes the activity; all choices were already committed when they were made.
     */
    public void onClickClose(View v) {
        finish();
    }

    /**
     * Passes an empty name, so the dialog title is set to blank text.
     */
    public void onClickPhotoShape(View v) {
        showPhotoStyleDialog("photoStyle", "");
    }

    /**
     * Builds and shows a themed dialog for one style key. The radio buttons save the choice, and
     * the close button dismisses without saving.
     */
    private void showPhotoStyleDialog(String styleKey, String styleName) {
        final AlertDialog.Builder alertBoxBuilder = new AlertDialog.Builder(ColorOptions.this, R.style.DialogTheme);
        LayoutInflater inflater = LayoutInflater.from(ColorOptions.this);
        View dialogView = null;
        // Only the photoStyle key inflates a layout; that is the key onClickPhotoShape passes.
        if(styleKey.equals("photoStyle")){
            dialogView = inflater.inflate(R.layout.photo_style_dialog, null);
        }

        alertBoxBuilder.setView(dialogView);

        final AlertDialog alert = alertBoxBuilder.create();
        alert.show();

        // Applies the same 0.7 dim to the dialog's window after it is shown.
        WindowManager.LayoutParams lp = alert.getWindow().getAttributes();
        //Set the dim level
        lp.dimAmount = 0.7f;
        alert.getWindow().setAttributes(lp);

        TextView alertTitle = (TextView) dialogView.findViewById(R.id.dialogTitle);
        // Null checks let the inflated layout leave out the title or close button.
        if (alertTitle != null) {
            alertTitle.setText(styleName);
        }

        Button closeButton = (Button) dialogView.findViewById(R.id.dialogCloseButton);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                }
            });
        }

        final RadioGroup group = (RadioGroup)dialogView.findViewById(R.id.photoStyleGroup);
        if (group != null) {
            final RadioButton photoStyle1 = (RadioButton)dialogView.findViewById(R.id.photoStyleRadio0);
            final RadioButton photoStyle2 = (RadioButton)dialogView.findViewById(R.id.photoStyleRadio1);
            final RadioButton photoStyle3 = (RadioButton)dialogView.findViewById(R.id.photoStyleRadio2);
            // Stored values 0 to 2 preselect the matching button; any other value leaves none
            // checked.
            int styleNum = prefs.getInt("photoStyle", 0);
            if (styleNum == 0)
                photoStyle1.setChecked(true);
            else if (styleNum == 1)
                photoStyle2.setChecked(true);
            else if (styleNum == 2)
                photoStyle3.setChecked(true);

            // A radio button is checked before its click listener runs, so the group's checked id
            // is the one just clicked. The choice is saved through a new editor and the dialog
            // closes on that click.
            View.OnClickListener radioListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int selectedId = group.getCheckedRadioButtonId();
                    SharedPreferences.Editor ed = prefs.edit();
                    if (selectedId == R.id.photoStyleRadio0) {
                        ed.putInt("photoStyle", 0);
                    }
                    else if (selectedId == R.id.photoStyleRadio1) {
                        ed.putInt("photoStyle", 1);
                    }
                    else if (selectedId == R.id.photoStyleRadio2) {
                        ed.putInt("photoStyle", 2);
                    }
                    ed.commit();
                    alert.dismiss();
                }
            };
            photoStyle1.setOnClickListener(radioListener);
            photoStyle2.setOnClickListener(radioListener);
            photoStyle3.setOnClickListener(radioListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Preferences are opened first because every handler and applyColors use prefs and
        // prefsEditor.
        prefs = getSharedPreferences("com.syvovo.madcallerinfo", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        super.onCreate(savedInstanceState);
        // requesting to turn the title OFF
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.color_options);

        // Fills the view fields that applyColors uses, so it has to run before it.
        bindViews();

        applyColors();
    }

    /**
     * Looks up every preview view and control by id in the color_options layout that onCreate
     * sets.
     */
    private void bindViews() {
        titleBgndView = findViewById(R.id.titleBgnd);
        bodyBgndPanelR = findViewById(R.id.bodyBgndPanelR);
        bodyBgndPanelF = findViewById(R.id.bodyBgndPanelF);
        bodyBgndPanelG = findViewById(R.id.bodyBgndPanelG);
        bodyBgndPanelH = findViewById(R.id.bodyBgndPanelH);

        titleBgndSwatch = findViewById(R.id.titleBgndSwatch);
        titleTextSwatch = findViewById(R.id.titleTextSwatch);
        titleTextSample = (TextView) findViewById(R.id.titleTextSample);
        bodyTextSampleX = (TextView) findViewById(R.id.bodyTextSampleX);
        bodyTextSampleL = (TextView) findViewById(R.id.bodyTextSampleL);
        bodyTextSampleM = (TextView) findViewById(R.id.bodyTextSampleM);
        titleTransText = (TextView) findViewById(R.id.titleTransText);
        bodyTextSampleO = (TextView) findViewById(R.id.bodyTextSampleO);
        titleTransSeekBar = (SeekBar) findViewById(R.id.titleTransSeekBar);

        bodyBgndPanelS = findViewById(R.id.bodyBgndPanelS);
        bodyBgndPanelT = findViewById(R.id.bodyBgndPanelT);
        bodyBgndPanelU = findViewById(R.id.bodyBgndPanelU);
        bodyBgndSwatch = findViewById(R.id.bodyBgndSwatch);
        bodyTextSwatch = findViewById(R.id.bodyTextSwatch);
        bodyTextSampleY = (TextView) findViewById(R.id.bodyTextSampleY);
        bodyTextSampleZ = (TextView) findViewById(R.id.bodyTextSampleZ);
        bodyTransText = (TextView) findViewById(R.id.bodyTransText);
        bodyTextSampleB = (TextView) findViewById(R.id.bodyTextSampleB);
        bodyTransSeekBar = (SeekBar) findViewById(R.id.bodyTransSeekBar);
    }
}
