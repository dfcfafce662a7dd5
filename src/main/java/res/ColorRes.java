package res;

import com.syvovo.madcallerinfo.R;

/** Colour resources that ColorOptions uses as defaults; the same ones CallListenerService uses. */
public final class ColorRes {
    public static final int defaultTitleBgnd = R.color.title_bgnd;
    public static final int defaultBodyBgnd = R.color.body_bgnd;
}
