package com.sylatia.switcher.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Keeps the app's process alive for the music player; MainActivity binds and starts it.
 */
public class MusicService extends Service {

    private final MusicServiceBinder mBinder = new MusicServiceBinder();

    public class MusicServiceBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
