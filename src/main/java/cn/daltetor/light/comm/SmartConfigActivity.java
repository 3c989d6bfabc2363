/*
 * Plain Activity subclass with no members of its own.
 */
package cn.daltetor.light.comm;

import android.app.Activity;

public class SmartConfigActivity extends Activity {
}
