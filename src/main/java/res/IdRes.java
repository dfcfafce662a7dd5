package res;

import com.syvovo.madcallerinfo.R;

/** The view ids of ColorOptions' layouts, each the R.id of the same name. */
public final class IdRes {
    public static final int bodyBgndPanelF = R.id.bodyBgndPanelF;
    public static final int bodyBgndPanelG = R.id.bodyBgndPanelG;
    public static final int bodyBgndPanelH = R.id.bodyBgndPanelH;
    public static final int bodyBgndPanelR = R.id.bodyBgndPanelR;
    public static final int bodyBgndPanelS = R.id.bodyBgndPanelS;
    public static final int bodyBgndPanelT = R.id.bodyBgndPanelT;
    public static final int bodyBgndPanelU = R.id.bodyBgndPanelU;
    public static final int bodyBgndSwatch = R.id.bodyBgndSwatch;
    public static final int bodyDivider = R.id.bodyDivider;
    public static final int bodyTextSampleB = R.id.bodyTextSampleB;
    public static final int bodyTextSampleL = R.id.bodyTextSampleL;
    public static final int bodyTextSampleM = R.id.bodyTextSampleM;
    public static final int bodyTextSampleO = R.id.bodyTextSampleO;
    public static final int bodyTextSampleX = R.id.bodyTextSampleX;
    public static final int bodyTextSampleY = R.id.bodyTextSampleY;
    public static final int bodyTextSampleZ = R.id.bodyTextSampleZ;
    public static final int bodyTextSwatch = R.id.bodyTextSwatch;
    public static final int bodyTransSeekBar = R.id.bodyTransSeekBar;
    public static final int bodyTransText = R.id.bodyTransText;
    public static final int dialogCloseButton = R.id.dialogCloseButton;
    public static final int dialogTitle = R.id.dialogTitle;
    public static final int photoStyleGroup = R.id.photoStyleGroup;
    public static final int photoStyleRadio0 = R.id.photoStyleRadio0;
    public static final int photoStyleRadio1 = R.id.photoStyleRadio1;
    public static final int photoStyleRadio2 = R.id.photoStyleRadio2;
    public static final int titleBgnd = R.id.titleBgnd;
    public static final int titleBgndSwatch = R.id.titleBgndSwatch;
    public static final int titleIcon = R.id.titleIcon;
    public static final int titleTextSample = R.id.titleTextSample;
    public static final int titleTextSwatch = R.id.titleTextSwatch;
    public static final int titleTransSeekBar = R.id.titleTransSeekBar;
    public static final int titleTransText = R.id.titleTransText;
}
