/*
 * Each check has the shared caller start a dialog through a static helper. It then builds the
 * screen from the intent Robolectric recorded as started, so the dialog sees the same extras its
 * real callers pass. The checks cover a message with custom labels answered with cancel, a yes/no
 * question answered each way, a text input capped by its maximum length, and a password input.
 */
package cn.daltetor.light.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.daltetor.led.cn.nanguang.R;

/** The dialog screens, opened the way their callers open them. */
@RunWith(RobolectricTestRunner.class)
public class InputDialogTest {
    /**
     * One fresh caller per test, since JUnit makes a new instance of the class for each test
     * method.
     */
    Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    /** The dialog screen the caller just started. */
    <T extends Activity> T started(Class<T> cls) {
        // getNextStartedActivity takes the oldest intent not yet read, so each call must follow
        // the one start it belongs to.
        return Robolectric.buildActivity(cls, shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    static String text(Activity dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Types value and taps OK: true when the dialog closed with it. */
    static boolean ok(InputDialog dialog, String value) {
        ((EditText) dialog.findViewById(R.id.value)).setText(value);
        dialog.findViewById(R.id.ok).performClick();
        // Needs both the screen finishing and the value extra matching, so a dialog that closes
        // without the typed text fails.
        return dialog.isFinishing() && value.equals(shadowOf(dialog).getResultIntent().getStringExtra("value"));
    }

    @Test
    public void messageShowsItsLabelsYesNoAnswersTextIsCutAtItsMaxLengthOrHidden() {
        InputDialog.showMessage(caller, 8, "Delete it?", "Delete", "Keep");
        InputDialog message = started(InputDialog.class);
        // A message has no input, so the value field is hidden.
        assertEquals(View.GONE, message.findViewById(R.id.value).getVisibility());
        assertEquals("Delete it?|Delete|Keep", text(message, R.id.title) + "|" + text(message, R.id.ok) + "|" + text(message, R.id.cancel));
        message.findViewById(R.id.cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(message).getResultCode());

        // Runs twice, first with OK and then with cancel, each time on a freshly started dialog.
        // OK is expected to give RESULT_OK and cancel RESULT_CANCELED.
        for (int button : new int[] {R.id.ok, R.id.cancel}) {
            AskYesNoDialog.show(caller, 9, "Delete scene?");
            AskYesNoDialog ask = started(AskYesNoDialog.class);
            assertEquals("Delete scene?", text(ask, R.id.title));
            ask.findViewById(button).performClick();
            assertTrue(ask.isFinishing());
            assertEquals(button == R.id.ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(ask).getResultCode());
        }

        InputDialog.show(caller, 8, R.string.pleaseInputSceneName, "", 32);
        InputDialog name = started(InputDialog.class);
        ((EditText) name.findViewById(R.id.value)).setText("0123456789012345678901234567890123456789");
        // The 40 typed characters are cut to the maximum length of 32 that was passed to show.
        assertEquals(32, text(name, R.id.value).length());
        assertTrue(ok(name, "abc")); // no range on text

        InputDialog.inputPassword(caller, 9, "Password", "", 64);
        EditText password = started(InputDialog.class).findViewById(R.id.value);
        // The input type is the text class with the password variation, so the typed characters
        // are masked.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }
}
