/*
 * Static helpers shared across the app. They hold no state of their own beyond the name of the
 * settings file they read.
 */
package cn.daltetor.light.comm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

/**
 * Small helpers shared by the screens and the sockets.
 */
public class Utils {
    /**
     * Name of the preferences file. A read here only sees values that were written under this same
     * name.
     */
    static final String CONFIG = "config";

    /**
     * A non-null arg travels as the "arg1" extra.
     */
    public static void startActivity(Context context, Class<?> cls, String arg) {
        Intent intent = new Intent(context, cls);
        if (arg != null)
            intent.putExtra("arg1", arg);
        context.startActivity(intent);
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * A stored setting of the app's "config" preferences, def when it is not set.
     */
    public static String getStringConfig(Context context, String key, String def) {
        return context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE).getString(key, def);
    }

    /**
     * Logs the first len bytes in hex, e.g. "send fd 00 01 f1 ...".
     */
    public static void showPacket(String tag, byte[] data, int len) {
        StringBuilder text = new StringBuilder(tag);
        // Only the first len bytes are logged, so len must not exceed data.length. The & 0xff
        // turns a negative byte such as -3 into fd rather than fffffffd.
        for (int i = 0; i < len; i++) {
            text.append(String.format(" %02x", data[i] & 0xff));
        }
        Log.d("packet", text.toString());
    }

    public static void stopThread(Thread thread) {
        // A null thread is ignored. interrupt only asks the thread to stop and does not wait for
        // it to end.
        if (thread != null)
            thread.interrupt();
    }
}
