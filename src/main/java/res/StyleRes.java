package res;

import com.syvovo.madcallerinfo.R;

/** The theme of ColorOptions' dialogs. */
public final class StyleRes {
    public static final int dialogTheme = R.style.DialogTheme;
}
