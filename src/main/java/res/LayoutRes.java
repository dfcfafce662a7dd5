package res;

import com.syvovo.madcallerinfo.R;

/** The layouts of ColorOptions and its photo-shape dialog. */
public final class LayoutRes {
    public static final int colorOptions = R.layout.color_options;
    public static final int photoStyleDialog = R.layout.photo_style_dialog;
}
