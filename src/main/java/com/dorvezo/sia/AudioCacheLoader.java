package com.dorvezo.sia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's cache file FILENAME into a new map, registers it under that name
 * (AudioCacheService.putCache) and broadcasts LOADED; FILE_NOT_FOUND when there is no such file,
 * ERROR when it cannot be read. Each broadcast carries FILENAME and MERGE_AND_DELETE of the
 * request.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.dorvezo.sia.extra.FILENAME");
        String result;
        File file = (filename != null) ? getFileStreamPath(filename) : null;
        if ((file == null) || !file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // The map gets the default capacity; IllegalArgumentException comes from an
                // unknown state name in the file.
                AudioCacheService.putCache(filename, AudioCacheMap.load(file, AudioCacheService.getDefaultCapacity()));
                result = "LOADED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        // The result is part of the action, so a receiver registers for each result it wants.
        Intent broadcast = new Intent("com.dorvezo.sia.AudioCacheLoader.broadcast." + result);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT, or this broadcast does not match
        // it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dorvezo.sia.extra.FILENAME", filename);
        // Passed back unchanged, default false; this service never merges or deletes.
        broadcast.putExtra("com.dorvezo.sia.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.dorvezo.sia.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
