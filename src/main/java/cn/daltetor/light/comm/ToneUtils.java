/*
 * Plays short audio feedback: DTMF tones for keypad characters through a ToneGenerator on the
 * system stream, the default notification sound, and the default ringtone on a loop. The tone
 * methods block the calling thread with Thread.sleep for 100 ms per tone; each creates its own
 * generator and releases it before returning. The ringtone methods hand the playing object back so
 * the caller can stop it.
 */
package cn.daltetor.light.comm;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;

import java.util.HashMap;

public class ToneUtils {
	/**
	 * Maps keypad characters to DTMF tones.
	 */
	private static final HashMap<Character, Integer> mToneMap = new HashMap<Character, Integer>();

	static {
	    
	    mToneMap.put('1', ToneGenerator.TONE_DTMF_1);
	    mToneMap.put('2', ToneGenerator.TONE_DTMF_2);
	    mToneMap.put('3', ToneGenerator.TONE_DTMF_3);
	    mToneMap.put('4', ToneGenerator.TONE_DTMF_4);
	    mToneMap.put('5', ToneGenerator.TONE_DTMF_5);
	    mToneMap.put('6', ToneGenerator.TONE_DTMF_6);
	    mToneMap.put('7', ToneGenerator.TONE_DTMF_7);
	    mToneMap.put('8', ToneGenerator.TONE_DTMF_8);
	    mToneMap.put('9', ToneGenerator.TONE_DTMF_9);
	    mToneMap.put('0', ToneGenerator.TONE_DTMF_0);
	    mToneMap.put('#', ToneGenerator.TONE_DTMF_P);
	    mToneMap.put('*', ToneGenerator.TONE_DTMF_S);
	}
	
	/**
	 * Characters other than 0-9, # and * fall back to the '*' tone, e.g. 'A' plays TONE_DTMF_S.
	 */
	public static int getDtmfId(char key) {
        Integer i = mToneMap.get(key);
        if (i==null) {
            i = mToneMap.get('*');
        }
        return i;
	}
	
	public static void playKeyTone(CharSequence key) {
	    // Only the first character is played; an empty sequence throws
	    // StringIndexOutOfBoundsException.
	    final int toneId = getDtmfId(key.charAt(0));
        // ToneGenerator takes volume on a 0-100 scale, so 100 is full volume.
        int inCallVolume = 100;
        ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_SYSTEM, inCallVolume);
        // The tone lasts 100 ms; the equal sleep keeps the generator alive until it ends, before
        // release.
        tg.startTone(toneId, 100);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        tg.release();
	}
	
	public static void playNumberTone(Context context,String sequence) {
        int volume = 100;
        ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_SYSTEM, volume);
        // Each character plays for 100 ms with no gap, so "123" takes about 300 ms.
        for( int i = 0; i < sequence.length(); i++ ) {
        	char key = sequence.charAt(i);
            tg.startTone(ToneUtils.getDtmfId(key), 100);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        tg.release();
	}
	
	public static Ringtone playRingtone(Context context) {
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone r = RingtoneManager.getRingtone(context, notification);
		r.play();
		return r;
	}
	
	/**
	 * Returns null on any failure, the player released. When the ring volume is 0, the player is
	 * created but not started.
	 */
	public static MediaPlayer playRingtoneLoop(Context context) {
        MediaPlayer player = null;
        try {
            Uri alert =  RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            player=new MediaPlayer();
            player.setDataSource(context, alert);
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                player.setAudioStreamType(AudioManager.STREAM_RING);
                player.setLooping(true);
                player.prepare();
                player.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (player != null)
                player.release();
            player = null;
        }
        
        return player;
    }
}
