package res;

import com.syvovo.madcallerinfo.R;

/** The title's x mark icons: dark for a light title background, light for a dark one. */
public final class DrawableRes {
    public static final int titleIconDark = R.drawable.x_mark_dark;
    public static final int titleIconLight = R.drawable.x_mark_light;
}
