/*
 * Tests of the music tab: listing tracks from the MediaStore, playing, skipping, seeking, pausing
 * around phone calls, the volume popup, and driving the bulb colour from the visualizer in auto
 * mode. Other tests cover recovery after player errors, releasing the call listener on destroy,
 * and the playback notification with its broadcast buttons. openMusic seeds five tracks of
 * different sizes, some missing from disk, makes ShadowMediaPlayer report 240000 ms for every
 * source, then starts the activity and opens the music tab. State that no view shows is read from
 * the private fields mMusicFragment, mMusicPlayer and mVisualizer through AppTestBase.field.
 */
package com.sylatia.switcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sylatia.switcher.domain.MusicInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

/** Jobs 13 and 14: the music tab and its notification. */
public class MusicJobsTest extends AppTestBase {

    /** Adds an audio file of the given size to the MediaStore, and to the disk when it exists. */
    private static void addTrack(String title, long size, int durationMs, boolean exists) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, title + ".mp3");
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, title + " singer");
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        values.put(MediaStore.Audio.Media.SIZE, size);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Inserting the track lets the MediaStore assign its file path, which the DATA query then
        // reads back.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            File file = new File(cursor.getString(0));
            // The parent directory is always created. The file itself only exists when requested,
            // and setLength gives it exactly size bytes without writing any content.
            file.getParentFile().mkdirs();
            if (exists) {
                try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                    raf.setLength(size);
                }
            }
        }
    }

    private void openMusic() throws Exception {
        // Every source reports 240000 ms. The totals asserted below still follow each track's
        // MediaStore DURATION, for example 180000 ms for Track A shows as " 03:00 ".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(240000, 0));
        // The sizes are 3 MiB, 5 MiB, 1 MiB, 1.5 MiB (3 << 19) and 4 MiB. The skip order in job13
        // (Track A, Track B, Mid) shows that Small and Gone are left out of the list.
        addTrack("Track A", 3 << 20, 180000, true);
        addTrack("Track B", 5 << 20, 240000, true);
        addTrack("Small", 1 << 20, 60000, true);
        addTrack("Mid", 3 << 19, 120000, true);
        addTrack("Gone", 4 << 20, 60000, false);
        startMain(true);
        tab(R.id.main_tab_music);
    }

    private String total() {
        return ((TextView) main.findViewById(R.id.total_Time)).getText().toString();
    }

    private int playImage() {
        // The resource id the play button's drawable was created from. After playback starts it is
        // play_a, and after a pause it is pause_a.
        return shadowOf(((ImageView) main.findViewById(R.id.music_play)).getDrawable()).getCreatedFromResId();
    }

    private static String notified() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The ticker text of the first notification, which carries the current track's title.
        return shadowOf(nm).getAllNotifications().get(0).tickerText.toString();
    }

    @Test
    public void job13_musicTabListsPlaysSkipsSeeksPausesAndDrivesTheBulb() throws Exception {
        openMusic();
        ListView list = main.findViewById(R.id.fragment_music_listView);
        assertEquals(3, list.getCount());
        main.findViewById(R.id.music_play).performClick();
        assertEquals(" 03:00 ", total());
        assertEquals(R.mipmap.play_a, playImage());
        // Forward goes Track A, Track B, Mid, then wraps back to Track A. Rewind from Track A
        // wraps to Mid.
        main.findViewById(R.id.music_foward).performClick();
        assertEquals(" 04:00 ", total());
        main.findViewById(R.id.music_foward).performClick();
        assertEquals(" 02:00 ", total());
        main.findViewById(R.id.music_foward).performClick();
        assertEquals(" 03:00 ", total());
        main.findViewById(R.id.music_rewind).performClick();
        assertEquals(" 02:00 ", total());

        SeekBar seek = main.findViewById(R.id.play_SeekBar);
        // setProgress alone does not seek. Calling onStopTrackingTouch imitates letting go of the
        // thumb, and that is where the seek happens. At 65 s plus two seconds of play, the clock
        // reads " 01:0".
        seek.setProgress(65000);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idle(2000);
        assertTrue(((TextView) main.findViewById(R.id.current_Time)).getText().toString().startsWith(" 01:0"));

        main.findViewById(R.id.music_play).performClick();
        assertEquals(R.mipmap.pause_a, playImage());
        main.findViewById(R.id.music_play).performClick();
        assertEquals(R.mipmap.play_a, playImage());
        TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses playback, and the call ending resumes it, because music was
        // playing before the call.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(R.mipmap.pause_a, playImage());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(R.mipmap.play_a, playImage());

        main.findViewById(R.id.push_volue_sound_image).performClick();
        // The volume popup's seek bar sets the STREAM_MUSIC volume directly.
        SeekBar volume = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.pop_sound_seekbar);
        volume.setProgress(3);
        assertEquals(3, ((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));

        // auto mode: the visualizer's FFT becomes the connected bulb's colour
        tab(R.id.main_tab_device);
        connect(desk);
        tab(R.id.main_tab_color);
        main.findViewById(R.id.burner_auto_control).performClick();
        tab(R.id.main_tab_music);
        // The visualizer belongs to the music fragment. Giving it a fixed FFT source makes the
        // bulb colour depend only on these three values.
        ShadowVisualizer visualizer = shadowOf((Visualizer) field(field(main, "mMusicFragment"), "mVisualizer"));
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                fft[0] = 10;
                fft[1] = 5;
                fft[2] = 3;
                return Visualizer.SUCCESS;
            }
        });
        visualizer.triggerDataCapture();
        idle(10);
        assertEquals(Color.rgb(125, 9, 0), desk.color);
    }

    @Test
    public void job13_nextPlaysAfterAPlayerError_anUnplayableTrackStopsInACall_andNoPlayerOrCallListenerIsKept() throws Exception {
        // With EMULATE, calls made in an invalid player state report through the error listener
        // instead of being ignored, as on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE));
        openMusic();
        Object music = field(main, "mMusicFragment");
        ListView list = main.findViewById(R.id.fragment_music_listView);
        main.findViewById(R.id.music_play).performClick();
        MediaPlayer trackA = (MediaPlayer) field(music, "mMusicPlayer");
        Field onError = ShadowMediaPlayer.class.getDeclaredField("errorListener");
        onError.setAccessible(true); // called as a phone's player does: its release() drops the completion listener
        ((MediaPlayer.OnErrorListener) onError.get(shadowOf(trackA))).onError(trackA, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // After the error, forward must still move on to Track B.
        main.findViewById(R.id.music_foward).performClick();
        assertEquals(" 04:00 ", total());

        MediaPlayer trackB = (MediaPlayer) field(music, "mMusicPlayer");
        // Mid (list position 2) now fails with an IOException when set as a data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(((MusicInfo) list.getItemAtPosition(2)).getPath()), new IOException());
        TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Picking the unplayable track during a call must end Track B's player and leave playback
        // paused, even after the call ends.
        list.performItemClick(null, 2, 2);
        idle(2000);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(trackB).getState());
        assertEquals(R.mipmap.pause_a, playImage());
        tab(R.id.main_tab_power);
        tab(R.id.main_tab_music);

        // Looked up again after switching tabs, since the music tab's views may have been rebuilt.
        list = main.findViewById(R.id.fragment_music_listView);
        list.performItemClick(null, 0, 0);
        assertEquals(" 03:00 ", total());
        controller.pause().stop().destroy();
        controller = null;
        // Destroying the activity must unregister the phone-state listener.
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
    }

    @Test
    public void job14_notificationShowsTheTrackAndItsButtonsDriveTheMusicTab() throws Exception {
        openMusic();
        main.findViewById(R.id.music_play).performClick();
        assertEquals("Track A", notified());
        // The notification's buttons arrive as broadcasts. Next changes both the ticker text and
        // the total. Previous goes back, and pause sets the paused image.
        main.sendBroadcast(new Intent("com.zhuoqin.music.action.next"));
        idle(10);
        assertEquals("Track B", notified());
        assertEquals(" 04:00 ", total());
        main.sendBroadcast(new Intent("com.zhuoqin.music.action.previous"));
        idle(10);
        assertEquals(" 03:00 ", total());
        main.sendBroadcast(new Intent("com.zhuoqin.music.action.pause"));
        idle(10);
        assertEquals(R.mipmap.pause_a, playImage());
    }
}
