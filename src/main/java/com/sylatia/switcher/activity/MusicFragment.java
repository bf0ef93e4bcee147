/*
 * Builds a music player screen. It reads audio rows from the device media store into mMusicList,
 * shows them in a list, and plays one track at a time through mMusicPlayer, which playMusic
 * discards and rebuilds for every track. List clicks, the play, forward and rewind buttons, track
 * completion and phone call state all work through the shared mMusicIndex and mMusicPlayer fields.
 * While a track plays, a handler runnable copies its position to the seekbar each second. An
 * optional Visualizer turns FFT captures into a color posted on the EventBus when auto mode is on.
 * Storage, phone-state and record-audio access are requested through the host activity's
 * requestPermission, and a hint dialog is shown for the refusal case.
 */
package com.sylatia.switcher.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sylatia.switcher.R;
import com.sylatia.switcher.domain.MusicInfo;
import com.sylatia.switcher.domain.event.ColorChangeEvent;
import com.sylatia.switcher.util.SharedPrefsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MusicFragment extends Fragment {

    private static final String TAG = "MusicFragment";
    private static final int INTENT_FLAG_PAUSE = 1;
    private static final int INTENT_FLAG_NEXT = 2;
    private static final int INTENT_FLAG_PREVIOUS = 3;

    private ListView mMusicListView;
    private List<MusicInfo> mMusicList;
    private MusicListAdapter mMusicAdapter;
    private MediaPlayer mMusicPlayer;
    private SeekBar mPlaySeekbar;
    private TextView mTotalTimeTv;
    private TextView mCurrentTimeTv;
    private RemoteControlClient myRemoteControlClient;
    private ImageView mPlayImage;
    private Visualizer mVisualizer;
    private AudioManager mAudioManager;
    /**
     * -1 means no track has been chosen yet; play() turns it into 0, and the play button uses it
     * to choose between starting and toggling pause.
     */
    private int mMusicIndex = -1;
    /**
     * Visualizer capture rates are in millihertz, so this asks for FFT callbacks at a third of the
     * fastest rate the device supports.
     */
    private int VISUALIZER_CATURE_RATE = Visualizer.getMaxCaptureRate()/3;
    /**
     * Created with the fragment, so the progress runnable posted here runs on the looper of the
     * thread that built the fragment.
     */
    private Handler mHandler = new Handler();

    private AudioManager am;
    /**
     * Read from the "is_auto_mode" preference with a default of false; it decides both whether the
     * Visualizer is enabled and whether updateColor does any work.
     */
    private boolean isAutoMode;
    /**
     * Set only inside the phone-state grant runnable, which is why onDestroy checks it for null
     * before unregistering.
     */
    private MyPhoneCallListener mPhoneCallListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_music, container, false);

        am = (AudioManager )getActivity().getSystemService(Context.AUDIO_SERVICE);

        mPlayImage = (ImageView) rootView.findViewById(R.id.music_play);

        // Runs before the adapter exists; loadMusics creates mMusicList right away so the adapter
        // built below has a list to read, and its callback null-checks the adapter.
        loadMusics();

        mMusicListView = (ListView) rootView.findViewById(R.id.fragment_music_listView);
        mMusicAdapter = new MusicListAdapter();
        mMusicListView.setAdapter(mMusicAdapter);

        mMusicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Clicking the row that is already current toggles pause and resume; any other row
                // becomes current and starts from the beginning.
                if(position == mMusicIndex) {
                    pause();
                } else {
                    mMusicIndex = position;
                    play();
                }
            }
        });

        mTotalTimeTv = (TextView)rootView.findViewById(R.id.total_Time);
        mCurrentTimeTv = (TextView)rootView.findViewById(R.id.current_Time);
        mPlaySeekbar = (SeekBar) rootView.findViewById(R.id.play_SeekBar);
        mPlaySeekbar.setThumbOffset(0);
        mPlaySeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the thumb is released, not on every drag step; progress is in
                // milliseconds because the seekbar max is set to the track duration.
                changePlayProgress(seekBar.getProgress());
            }
        });



        // set play button
        rootView.findViewById(R.id.music_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no track chosen this starts the first one; otherwise it toggles pause,
                // which does nothing if no player exists.
                if (mMusicIndex == -1) {
                    play();
                } else {
                    pause();
                }
            }
        });

        // set forward button
        rootView.findViewById(R.id.music_foward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skip();
            }
        });

        // set rewind button
        rootView.findViewById(R.id.music_rewind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                previous();
            }
        });

        ImageView volumeImage = (ImageView) rootView.findViewById(R.id.push_volue_sound_image);
        volumeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new popup and content view are built on every click.
                View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.popwind, null);
                final PopupWindow popupWindow = new PopupWindow(contentView,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setFocusable(true);

                SeekBar seekBar = (SeekBar) contentView.findViewById(R.id.pop_sound_seekbar);

                // The seekbar range is 0 to the stream's maximum volume index, so its progress
                // maps straight onto a volume index.
                int current = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                seekBar.setMax(max);
                seekBar.setProgress(current);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        // A flags value of 0 changes the music stream volume without showing the
                        // system volume panel.
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });


                popupWindow.setBackgroundDrawable(new PaintDrawable(getResources().getColor(R.color.toolbar_text_choose)));
                popupWindow.setOutsideTouchable(false);
                popupWindow.showAsDropDown(view);
            }
        });

        isAutoMode = SharedPrefsUtil.getValue(getActivity(), "is_auto_mode", false);
        // set incoming phone call listener
        registerPhoneCallListener();

        return rootView;
    }

    private void registerPhoneCallListener() {
        // register incoming phone call listener
        ((MainActivity)getActivity()).requestPermission(2, Manifest.permission.READ_PHONE_STATE,
                new Runnable() {
                    @Override
                    public void run() {
                        mPhoneCallListener = new MyPhoneCallListener();
                        TelephonyManager telephonyManager = (TelephonyManager)
                                getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                        // LISTEN_CALL_STATE routes ringing, off-hook and idle changes to
                        // MyPhoneCallListener.onCallStateChanged.
                        telephonyManager.listen(mPhoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.hint_text))
                                .setMessage(getString(R.string.READ_PHONE_STATE_fail))
                                .setCancelable(true)
                                .setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                });
    }

    /**
     * releases the player, the visualizer, the progress updates and the call listener
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The progress runnable is removed before the player is released, since each run reads the
        // player's position.
        if ((mHandler != null) && (mUpdatePlayProgressRunnable!= null)) {
            mHandler.removeCallbacks(mUpdatePlayProgressRunnable);
        }

        if (mMusicPlayer != null) {

            if (mMusicPlayer.isPlaying()) {
                mMusicPlayer.stop();
            }

            mMusicPlayer.release();
            mMusicPlayer = null;
        }

        if (mVisualizer != null) {
            mVisualizer.release();
            mVisualizer = null;
        }

        // LISTEN_NONE unregisters the call listener from the telephony service.
        if (mPhoneCallListener != null) {
            ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE))
                    .listen(mPhoneCallListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     *  restores the selected music information
     */
    @Override
    public void onResume() {
        super.onResume();

        // Re-applies the highlight, total time and seekbar range for the current track; the size
        // check keeps get() from failing on an empty list.
        if (mMusicIndex != -1 && mMusicList.size()>0) {
            mMusicAdapter.setItemSelected(mMusicIndex);
            mMusicAdapter.notifyDataSetInvalidated();

            int time = mMusicList.get(mMusicIndex).getDuration();
            mTotalTimeTv.setText(convertTimeToString(time));
            mPlaySeekbar.setMax(time);

            if (mMusicPlayer != null && mMusicPlayer.isPlaying()) {
                // Across this class play_a is the icon shown while a track is playing and pause_a
                // the one shown while it is paused.
                mPlayImage.setImageResource(R.mipmap.play_a);
            }
        }
    }

    /**
     * metadata set for remote control
     * @param artwork
     * @param album
     * @param artist
     * @param trackNumber
     */
    private void setRemoteControlMetadata(Bitmap artwork, String album, String artist, long trackNumber) {
        // With false, editMetadata keeps the current metadata and only the keys set below are
        // overwritten when apply() commits them.
        RemoteControlClient.MetadataEditor editor = myRemoteControlClient.editMetadata(false);
        editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, artwork);
        editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        editor.putLong(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, trackNumber);
        editor.apply();
    }

    private class NoisyAudioStreamReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            }
        }
    }

    /**
     * Keeps the same list object and empties it rather than replacing it, because the adapter
     * reads mMusicList on every call and a reload must not leave duplicates.
     */
    private void loadMusics() {
        if (mMusicList == null) {
            mMusicList = new ArrayList<>();
        } else {
            mMusicList.clear();
        }

        // load available music and init data
        ((MainActivity)getActivity()).requestPermission(1, Manifest.permission.READ_EXTERNAL_STORAGE,
                new Runnable() {
                    @Override
                    public void run() {
                        initMusicList();
                        if (mMusicAdapter != null) {
                            mMusicAdapter.notifyDataSetInvalidated();
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.hint_text))
                                .setMessage(getString(R.string.READ_EXTERNAL_STORAGE_fail))
                                .setCancelable(true)
                                .setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                });

    }


    private void initMusicList() {
        Cursor cursor = null;
        // Permission is checked again here; without it the cursor stays null and the no-music
        // toast is shown.
        if (((MainActivity)getActivity()).myCheckPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            cursor = getActivity().getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION,
                            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.MIME_TYPE,
                            MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATA},
                    null, null, null);
        }

        // A null cursor shows the toast, while a cursor with no rows shows nothing and leaves the
        // list empty.
        if (cursor == null) {
            Toast.makeText(getActivity(), R.string.no_music, Toast.LENGTH_SHORT).show();
        } else {
            while (cursor.moveToNext()) {
                long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                String data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));

                // Keeps only rows with a non-empty path to an existing file whose size is over 1
                // MiB.
                if (!TextUtils.isEmpty(data) && new File(data).exists() && size > 1024 * 1024) {
                    MusicInfo info = new MusicInfo();
                    info.setId(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                    info.setSinger(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    if (!TextUtils.isEmpty(title)) {
                        // Titles longer than 17 characters become their first 16 plus "..."; a
                        // 20-character title ends up 19 characters long, while one of exactly 17
                        // is kept whole.
                        if (title.length() > 17) {
                            title = title.substring(0, 16) + "...";
                        }
                    }
                    info.setName(title);
                    info.setAlbum(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                    info.setDuration(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                    info.setSize(size);
                    info.setPath(data);
                    mMusicList.add(info);
                }
            }
            cursor.close();
        }
    }
    /**
     * convert time to string format
     * @param currentTime
     */
    private String convertTimeToString(int currentTime) {
        // Converts milliseconds to " mm:ss " with a leading and trailing space. For example,
        // 245000 ms is 245 s, giving " 04:05 ". Hours are dropped by minute % 60, so 3725000 ms
        // (62 min 5 s) shows " 02:05 ".
        int timeInSecond = currentTime / 1000;
        int minute = timeInSecond / 60;
        int second = timeInSecond % 60;
        return String.format(" %02d:%02d ", minute % 60, second);
    }

    /**
     *  playing music
     */
    private void playMusic() {
        // The previous player is stopped and released before a new one is created, so only one
        // player exists at a time.
        if (mMusicPlayer != null) {
            mMusicPlayer.stop();
            mMusicPlayer.release();
            mMusicPlayer = null;
        }

        // create() returns an already prepared player, which is why start() below can follow
        // without a prepare step, or null for a file it cannot prepare, which is then not played.
        mMusicPlayer = MediaPlayer.create(getActivity(), Uri.parse(mMusicList.get(mMusicIndex).getPath()));
        // For a track that cannot be opened, progress updates stop and the paused icon is shown;
        // mMusicIndex still points at that track.
        if (mMusicPlayer == null) {
            mHandler.removeCallbacks(mUpdatePlayProgressRunnable);
            mPlayImage.setImageDrawable(getResources().getDrawable(R.mipmap.pause_a));
            return;
        }

        // set record microphone permission
        ((MainActivity)getActivity()).requestPermission(3, Manifest.permission.RECORD_AUDIO,
                new Runnable() {
                    @Override
                    public void run() {
                        setupVisualizer();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.hint_text))
                                .setMessage(getString(R.string.RECORD_AUDIO_fail))
                                .setCancelable(true)
                                .setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                });

        // The seekbar range and highlight are set before start(), and the progress runnable is
        // posted only after the player is running.
        showMusicInfo();
        mMusicPlayer.start();
        mPlayImage.setImageDrawable(getResources().getDrawable(R.mipmap.play_a));
        MusicInfo music = mMusicList.get(mMusicIndex);
        ((MainActivity) getActivity()).sendNotification(music.getName(), music.getSinger());
        mHandler.post(mUpdatePlayProgressRunnable);

        // When a track ends, skip() moves on to the next one and wraps from the last track to the
        // first.
        mMusicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                skip();
            }
        });

        mMusicPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                mHandler.removeCallbacks(mUpdatePlayProgressRunnable);
                mMusicPlayer.stop();
                mMusicPlayer.release();
                mMusicPlayer = null;
                // Returning false asks MediaPlayer to call the completion listener too, but release()
                // has cleared it, so playback stops here; the next play makes a new player.
                return false;
            }
        });

    }

    /**
     * show music information
     */
    private void showMusicInfo() {
        // Resets the seekbar to 0 with the new track's duration as its max, so the progress
        // runnable's millisecond positions fit the range.
        MusicInfo music = mMusicList.get(mMusicIndex);

        mTotalTimeTv.setText(convertTimeToString(music.getDuration()));
        mPlaySeekbar.setMax(music.getDuration());
        mPlaySeekbar.setProgress(0);
        mMusicAdapter.setItemSelected(mMusicIndex);
        mMusicAdapter.notifyDataSetInvalidated();
    }

    /**
     * Acts only while a track is playing; a paused player is left as it is.
     */
    public void stop(){
        if (mMusicPlayer != null) {
            if(mMusicPlayer.isPlaying()){
                mMusicPlayer.stop();
                mMusicPlayer.reset();
                mMusicPlayer = null;
            }
        }
    }


    /**
     * play music
     */
    public void play() {
        // Does nothing with a null or empty list. Otherwise it restarts the current track from the
        // beginning, because playMusic always builds a new player.
        if(mMusicList!=null && mMusicList.size()!=0) {
            if (mMusicIndex == -1) {
                mMusicIndex = 0;
            }
            playMusic();
        }
    }

    public void skip(){
        if(mMusicList!=null && mMusicList.size()!=0){
            // Wraps around the list. With 5 tracks, index 4 goes to 0 and index 2 goes to 3; from
            // -1 it goes to 0.
            if (mMusicIndex == mMusicList.size()-1)
            {
                mMusicIndex=0;
            }
            else
            {
                mMusicIndex++;
            }
            playMusic();
        }
    }

    /**
     * for visualization effects
     */
    private void setupVisualizer() {
        // Each new player has its own audio session, so the old Visualizer is released before one
        // is attached to the new session.
        if (mVisualizer != null) {
            mVisualizer.release();
            mVisualizer = null;
        }

        mVisualizer = new Visualizer(mMusicPlayer.getAudioSessionId());
        // Index 1 of getCaptureSizeRange() is the largest capture size the device supports.
        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {

            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                updateColor(fft);
            }
        };
        // Waveform capture is off and FFT capture is on, so only onFftDataCapture is called.
        mVisualizer.setDataCaptureListener(captureListener, VISUALIZER_CATURE_RATE, false, true);
        // Stays disabled outside auto mode; enableAuto turns it on or off later without rebuilding
        // it.
        mVisualizer.setEnabled(isAutoMode);
    }

    /**
     * Sets the flag that updateColor checks and toggles an existing Visualizer; if none exists
     * yet, setupVisualizer applies the flag when it is created.
     */
    public void enableAuto(boolean isAuto) {
        isAutoMode = isAuto;
        if(mVisualizer != null) {
            mVisualizer.setEnabled(isAuto);
        }
    }

    private void updateColor(byte[] fft) {
        if (isAutoMode) {
            // Visualizer FFT bytes are real and imaginary pairs, and the loop stores each pair's
            // squared magnitude at i/2. With a capture size of 1024, xAxisMax is 513 and i runs 0,
            // 2, ..., 512, so model[0..256] are filled and the remaining entries stay 0.
            int xAxisMax = fft.length / 2 + 1;
            byte[] model = new byte[xAxisMax];

            int j = 0;
            for (int i = 0; i <= xAxisMax; i += 2) {
                // The cast keeps only the low byte of the square. Values 10 and 5 give 125, but 12
                // and 5 give 169, which is stored as -87; that is why the channel sums can be
                // negative.
                model[j] = (byte) (fft[i] * fft[i] + fft[i + 1] * fft[i + 1]);
                j++;
            }

            int r = 0, g = 0, b = 0;
            // Entries 0, 3, 6, ... add to red, 1, 4, 7, ... to green and 2, 5, 8, ... to blue.
            for (int i = 0; i < xAxisMax; i += 3) {
                r += model[i];
            }
            for (int i = 1; i < xAxisMax; i += 3) {
                g += model[i];
            }
            for (int i = 2; i < xAxisMax; i += 3) {
                b += model[i];
            }
            Log.i(TAG, "(R,G,B) = (" + r + "," + g + "," + b + ")");

            // Each channel sum is reduced modulo 255, into 0-254, before it builds the color. For
            // example, a red sum of 600 gives 90, and -10 gives 245.
            int color = Color.rgb((r % 255 + 255) % 255, (g % 255 + 255) % 255, (b % 255 + 255) % 255);
            // Posts the color on the default EventBus for whichever subscribers are registered for
            // ColorChangeEvent.
            EventBus.getDefault().post(new ColorChangeEvent(color));
        }
    }

    public void previous(){
        if(mMusicList!=null && mMusicList.size()!=0) {
            // Wraps backward. From 0, or from -1 when nothing was chosen, it moves to the last
            // track; with 5 tracks that is index 4.
            if (mMusicIndex <= 0){
                mMusicIndex=mMusicList.size()-1;
            }
            else {
                mMusicIndex--;
            }
            playMusic();
        }
    }

    /**
     * pause musics
     */
    public void pause() {
        // Toggles between pause and resume and switches the icon to match; it does nothing when no
        // player exists, for example after a failed create or an error.
        if (mMusicPlayer != null) {
            if (mMusicPlayer.isPlaying()) {
                mMusicPlayer.pause();
                mPlayImage.setImageDrawable(getResources().getDrawable(R.mipmap.pause_a));
            } else {
                mMusicPlayer.start();
                mPlayImage.setImageDrawable(getResources().getDrawable(R.mipmap.play_a));
            }
        }
    }

    private void changePlayProgress(int progress) {
        if (mMusicPlayer != null) {
            // Seeks in milliseconds. start() is called again only when the track is already
            // playing, so a paused track stays paused at the new position.
            mMusicPlayer.seekTo(progress);
            if(mMusicPlayer.isPlaying()) {
                mMusicPlayer.start();
            }

        }
    }

    /**
     * Copies the player position, in milliseconds, to the seekbar and the time label, then reposts
     * itself every 1000 ms. It stops only when its callbacks are removed, which happens in
     * onDestroy, on a player error and for a track that cannot be played.
     */
    private Runnable mUpdatePlayProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // Requires mMusicPlayer to be non-null whenever this runs.
            mPlaySeekbar.setProgress(mMusicPlayer.getCurrentPosition());
            mCurrentTimeTv.setText(convertTimeToString(mMusicPlayer.getCurrentPosition()));
            mHandler.postDelayed(mUpdatePlayProgressRunnable,1000);
        }
    };

    /**
     * music adapter
     */
    private class MusicListAdapter extends BaseAdapter {

        /**
         * -1 means no row is highlighted; showMusicInfo and onResume set it to the current index.
         */
        private int itemSelected = -1;

        public void setItemSelected(int itemSelected) {
            this.itemSelected = itemSelected;
        }

        @Override
        public int getCount() {
            return mMusicList.size();
        }

        @Override
        public Object getItem(int i) {
            return mMusicList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the row position as the id, so ids follow list order rather than media store
            // ids.
            return i;
        }

        @Override
        public View getView(int pos, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // New row views are inflated only when no recycled view is given; the holder is kept
            // in the tag to avoid repeated findViewById calls.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.music_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.tvName = (TextView) view.findViewById(R.id.music_list_item_name);
                viewHolder.tvAuthor = (TextView) view.findViewById(R.id.music_list_item_author);
                viewHolder.tvTime = (TextView) view.findViewById(R.id.music_list_item_time);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }


            MusicInfo music = (MusicInfo) getItem(pos);
            viewHolder.tvName.setText(music.getName());
            viewHolder.tvAuthor.setText(music.getSinger());
            viewHolder.tvTime.setText(toTime(music.getDuration()));

            // Both branches set the typeface and color of all three fields, because a recycled
            // view still carries the styling of the row it last showed.
            if(pos == itemSelected) {
                //set font for selected music item
                Typeface ft = Typeface.createFromAsset(getActivity().getAssets(),"fonts/DINNextLTPro-BoldCondensed.otf");
                viewHolder.tvName.setTypeface(ft);
                viewHolder.tvAuthor.setTypeface(ft);
                viewHolder.tvTime.setTypeface(ft);
                viewHolder.tvName.setTextColor(Color.RED);
                viewHolder.tvAuthor.setTextColor(Color.RED);
                viewHolder.tvTime.setTextColor(Color.RED);
            } else {
                Typeface ft = Typeface.createFromAsset(getActivity().getAssets(),"fonts/DINNextLTPro-Medium.otf");
                viewHolder.tvName.setTypeface(ft);
                viewHolder.tvAuthor.setTypeface(ft);
                viewHolder.tvTime.setTypeface(ft);
                viewHolder.tvName.setTextColor(Color.WHITE);
                viewHolder.tvAuthor.setTextColor(getResources().getColor(R.color.light_gray));
                viewHolder.tvTime.setTextColor(Color.WHITE);
            }

            return view;
        }

        /**
         * Matches convertTimeToString; for example, 59999 ms becomes 59 s and is shown as " 00:59
         * ".
         */
        private String toTime(int time) {
            time /= 1000;
            int minute = time / 60;
            int second = time % 60;
            minute %= 60;


            return String.format(" %02d:%02d ", minute ,second);
        }

        class ViewHolder {
            TextView tvName;
            TextView tvAuthor;
            TextView tvTime;
        }
    }


    /**
     * isPausedByCall records that this listener paused the music, so playback resumes on idle only
     * in that case.
     */
    public class MyPhoneCallListener extends PhoneStateListener {
        /**
         * Set when ringing or off-hook pauses a playing track, and cleared when idle resumes it.
         */
        boolean isPausedByCall;
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // A track the user paused before the call was not playing at ringing time, so
                    // the flag stays false and the track is not resumed here.
                    if (isPausedByCall && mMusicPlayer != null) {
                        mMusicPlayer.start();
                        mPlayImage.setImageDrawable(getResources().getDrawable(R.mipmap.play_a));
                        isPausedByCall = false;
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    if (mMusicPlayer != null && mMusicPlayer.isPlaying()) {
                        mMusicPlayer.pause();
                        mPlayImage.setImageDrawable(getResources().getDrawable(R.mipmap.pause_a));
                        isPausedByCall = true;
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Off-hook after ringing finds the track already paused, so the flag set at
                    // ringing remains true until idle.
                    if (mMusicPlayer != null && mMusicPlayer.isPlaying()) {
                        mMusicPlayer.pause();
                        mPlayImage.setImageDrawable(getResources().getDrawable(R.mipmap.pause_a));
                        isPausedByCall = true;
                    }
                    break;
                default:
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

}
