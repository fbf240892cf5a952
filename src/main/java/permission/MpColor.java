package permission;

import jp.gartenia.android.lib_mypermission.R;

/**
 * The permission screen's colours, under the names its code uses.
 */
public final class MpColor {

    public static final int mp_textColor = R.color.mp_textColor;
    public static final int mp_textColor16 = R.color.mp_textColor16;
}
