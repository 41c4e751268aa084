package com.dorvezo.sia;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCache) into the app's file of
 * that name, and broadcasts SAVED, or ERROR when the map is not registered or cannot be written,
 * with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.dorvezo.sia.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache helper services started in the foreground. */
    static Notification buildNotification(Context context, int textId) {
        // On Android 8 and later the "audio_cache" channel must already exist, or startForeground
        // rejects this notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(textId))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_popup_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, once per service instance and before any intent is handled; a
        // service started as a foreground service must call startForeground soon or the system
        // stops it.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this, R.string.saving_audio_cache));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Stays ERROR when no map is registered under the name.
        String result = "ERROR";
        if (cache != null) {
            try {
                // The file in the app's private files directory with the same name; save goes
                // through a temporary file.
                cache.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        // The result is part of the action, as with the loader; receivers must also list
        // CATEGORY_DEFAULT.
        Intent broadcast = new Intent("com.dorvezo.sia.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
