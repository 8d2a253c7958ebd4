/*
 * Maps numeric result codes to Android string resources and turns a code into its localized text
 * through a Context. A static table, filled once when the class loads, is read by getMsg, which
 * falls back to the server error text for any code not in the table.
 */
package com.talvirio.sdk.export;

import android.content.Context;
import android.util.SparseArray;

import com.talvirio.sdk.R;

public class AiadMessage {
    public static final int SERVER_ERROR = R.string.msg_server_error;
    public static final int SERVER_OK = R.string.msg_ok;

    /**
     * Keys are result codes and values are string resource ids; the initializer adds them in no
     * particular order, and SparseArray keeps the keys sorted for lookup.
     */
    private static SparseArray<Integer> messageMap = new SparseArray<>();

    static {
        messageMap.put(0, SERVER_OK);
        messageMap.put(1, R.string.msg_data_error);
        messageMap.put(-1, SERVER_ERROR);
        messageMap.put(1001, R.string.msg_network_error);
        messageMap.put(1003, R.string.msg_not_init);
        messageMap.put(1005, R.string.msg_init_failed);
        messageMap.put(1004, R.string.msg_initing);
        messageMap.put(2004, R.string.msg_max_redirect_exceed);
        messageMap.put(2003, R.string.msg_tracker_link_illegal);

        messageMap.put(2031, R.string.msg_ad_open_success);
        messageMap.put(2032, R.string.msg_ad_open_fail);
        messageMap.put(2011, R.string.msg_ad_already_installed_and_open_success);
        messageMap.put(2012, R.string.msg_ad_already_installed_and_open_fail);

        messageMap.put(2021, R.string.msg_ad_link_open_success);
        messageMap.put(2022, R.string.msg_ad_link_open_fail);

        messageMap.put(2041, R.string.msg_ad_install_success);

        messageMap.put(2001, R.string.msg_ad_placement_id_illegal);
        messageMap.put(2002, R.string.msg_ad_not_exist);

        messageMap.put(3001, R.string.msg_permission_deny);
        messageMap.put(3002, R.string.msg_permission_deny_forever);
        messageMap.put(2051, R.string.msg_google_play_not_available);
        messageMap.put(1010, R.string.msg_sdk_inner_error);

        messageMap.put(2005, R.string.msg_ad_get_error);
        messageMap.put(2006, R.string.msg_ad_play_error);
        messageMap.put(2007, R.string.msg_ad_no_adpater);
        messageMap.put(2008, R.string.msg_ad_placement_not_available);
        messageMap.put(2009, R.string.msg_ad_placement_capping_over);
    }

    public static String getMsg(Context context, int code) {
        StringBuilder sb;
        // indexOfKey is checked first because get returns null for a missing key, and unboxing
        // that null into resId would throw. For example, code 9999 is absent and gets the
        // SERVER_ERROR text, the same text as code -1.
        if (messageMap.indexOfKey(code) >= 0) {
            int resId = messageMap.get(code);
            sb = new StringBuilder("").append(context.getString(resId));
        } else {
            sb = new StringBuilder("").append(context.getString(SERVER_ERROR));
        }
        return sb.toString();
    }
}
