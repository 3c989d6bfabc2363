/*
 * Builds and shows a one-button alert from string resource ids. The OK button has a null listener,
 * so tapping it only closes the dialog and runs no other code.
 */
package cn.daltetor.light.comm;

import android.app.Activity;
import android.app.AlertDialog;

public class DialogUtils {
    /**
     * An alert with the given title, message and an OK button that closes it.
     */
    public static void showMessage(Activity activity, int title, int message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
