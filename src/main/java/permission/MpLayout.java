package permission;

import jp.gartenia.android.lib_mypermission.R;

/**
 * The permission screen's layouts, under the names its code uses.
 */
public final class MpLayout {

    public static final int mp_access_dialog = R.layout.mp_access_dialog;
    public static final int mp_activity_permission = R.layout.mp_activity_permission;
}
