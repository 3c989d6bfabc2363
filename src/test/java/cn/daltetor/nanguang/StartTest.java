/*
 * Checks that SplashActivity opens MenuActivity exactly once. This happens either after two
 * seconds of main-looper time or at once when the next button is tapped.
 */
package cn.daltetor.nanguang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import cn.daltetor.led.cn.nanguang.R;
import cn.daltetor.led.cn.nanguang.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashOpensMenuAfterTwoSecondsOrOnNext() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Running 1900 ms and then 100 more pins the delay at 2000 ms: nothing has started at
        // 1900, and the menu starts at 2000 with the splash finishing.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent menu = shadowOf(splash).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals(true, splash.isFinishing());

        // A second splash is tapped before its timer fires.
        SplashActivity tapped = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((Button) tapped.findViewById(R.id.next)).performClick();
        assertEquals(MenuActivity.class.getName(),
                shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());
        // Running the clock 3 s further starts nothing more, so the pending timer does not open a
        // second MenuActivity after the tap.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(null, shadowOf(tapped).getNextStartedActivity());
    }
}
