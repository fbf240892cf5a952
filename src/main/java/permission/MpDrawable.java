package permission;

import jp.gartenia.android.lib_mypermission.R;

/**
 * The permission screen's drawables, under the names its code uses.
 */
public final class MpDrawable {

    public static final int mp_rounded_textview = R.drawable.mp_rounded_textview;
    public static final int mp_rounded_textview2 = R.drawable.mp_rounded_textview2;
}
