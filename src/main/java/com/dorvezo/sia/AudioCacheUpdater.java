package com.dorvezo.sia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded (state DOWNLOADED) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the loaded one: in its registered map if there is one, else in the file read
 * afresh (or a new map when there is no file), and writes the file. It broadcasts SAVED, or
 * ERROR when the file cannot be read or written, with every extra of the request (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT ...). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.dorvezo.sia.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this, R.string.saving_audio_cache));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored without a broadcast.
        if ((intent == null) || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.dorvezo.sia.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dorvezo.sia.extra.KEY");
        String result;
        try {
            File file = getFileStreamPath(filename);
            // A registered map is preferred, so the change is seen by every holder of that map.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A map read or made here is not registered; the change reaches only the file.
                cache = file.exists()
                        ? AudioCacheMap.load(file, AudioCacheService.getDefaultCapacity())
                        : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            // Creates KEY's record if missing, with the name made from the key, the same path
            // getFilePath gives a key without a record. A new record in a full map drops the
            // eldest and deletes its downloaded file.
            cache.setDownloaded(key, true);
            cache.setState(key, CacheItem.State.DOWNLOADED);
            // The whole map is written, including any trimming just done.
            cache.save(file);
            result = "SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from an unknown state name in the file.
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.dorvezo.sia.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so the receiver gets KEY, PATH and the autoplay
        // extras back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
