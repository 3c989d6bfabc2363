/*
 * Checks two utility classes under Robolectric. Tone playback is read back from
 * ShadowToneGenerator's record of played tones. The date checks are tried on each side of the
 * begin and expiry limits.
 */
package cn.daltetor.light.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.ToneGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    @Test
    public void eachKeyPlaysItsDtmfToneAndUnknownKeysTheStar() {
        ToneUtils.playNumberTone(RuntimeEnvironment.getApplication(), "19#*x");
        ToneUtils.playKeyTone("0");
        // Expects six tones in order: 1, 9, # as P, * as S, the unknown x also as S, then 0 from
        // playKeyTone.
        assertEquals(Arrays.asList(ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_9,
                ToneGenerator.TONE_DTMF_P, ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_S,
                ToneGenerator.TONE_DTMF_0), ShadowToneGenerator.getPlayedTones().stream()
                .map(ShadowToneGenerator.Tone::type).collect(Collectors.toList()));
    }

    @Test
    public void expiryCheckCountsItsBoundaryDaysAsValid() throws Exception {
        // isDayAfter(begin, day) is false for this day and true for the day before it, so this day
        // is the first one the app accepts.
        assertFalse(DatetimeUtils.isDayAfter(DatetimeUtils.beginDate, "2015-08-01"));
        assertTrue(DatetimeUtils.isDayAfter(DatetimeUtils.beginDate, "2015-07-31"));
        // The same boundary at the expiry end: the limit day itself is accepted and the next day
        // is not.
        assertFalse(DatetimeUtils.isDayAfter("3015-09-30", DatetimeUtils.expireDate));
        assertTrue(DatetimeUtils.isDayAfter("3015-10-01", DatetimeUtils.expireDate));
        // With the running date between the two limits, the overall check reports DAY_IS_OK.
        assertEquals(DatetimeUtils.DAY_IS_OK, DatetimeUtils.checkAppExpire());
    }
}
