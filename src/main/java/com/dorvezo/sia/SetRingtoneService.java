/*
 * Turns a start intent into one default-sound change. onHandleIntent reads the item, its asset
 * folder and the RingtoneManager type. setSound then works in order: it checks the type and the
 * item, copies the audio either through download or from the assets through copy, replaces the
 * MediaStore row for the copied path, and sets and re-reads the default. Any IOException or
 * RuntimeException from that chain becomes the error broadcast, and both outcomes carry the
 * requested type. IntentService runs intents one at a time on its worker thread, so two requests
 * here never write the same file at once.
 */
package com.dorvezo.sia;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Sets a playlist item as the ringtone, notification sound or alarm sound. It copies the item's
 * audio (an asset under the playlist's audio folder, or a remote file) into the shared folder for
 * that kind of sound, adds the copy to the MediaStore and makes it the default for the
 * RingtoneManager type. The result is a local broadcast: RINGTONE_SET, or ERROR with a message.
 * The screens check the storage and write-settings permissions before starting it.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.dorvezo.sia.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.dorvezo.sia.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.dorvezo.sia.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_RINGTONE_URI = "com.dorvezo.sia.SetRingtoneService.RINGTONE_URI";
    public static final String EXTRA_MESSAGE = "com.dorvezo.sia.SetRingtoneService.MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = "com.dorvezo.sia.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.dorvezo.sia.SetRingtoneService.ERROR";

    /**
     * Both are in milliseconds; a connect or read that stalls longer fails with an IOException and
     * so ends in an error broadcast.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String audioFolder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // The value is -1 when the extra is missing; getDirectoryType then throws, so the caller
        // gets an ERROR broadcast whose message uses the default sound name.
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        Intent result;
        try {
            Uri soundUri = setSound(audioItem, audioFolder, ringtoneType);
            result = new Intent(BROADCAST_RINGTONE_SET);
            // setSound never returns null here, because a missing insert result throws instead.
            result.putExtra(EXTRA_RINGTONE_URI, soundUri.toString());
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers the SecurityException thrown without the write-settings
            // grant and the IllegalArgumentException of an unknown type.
            String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_MESSAGE, getString(R.string.set_sound_failed, getSoundTypeName(ringtoneType), reason));
        }
        // Both result intents get the category and the requested type, so a receiver can tell
        // which of the three sounds an answer belongs to.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns the MediaStore uri that became the default sound of the type.
     */
    private Uri setSound(AudioItem audioItem, String audioFolder, int ringtoneType) throws IOException {
        // The type is resolved first, so an unknown type fails before any folder is made or any
        // file is written.
        String directoryType = getDirectoryType(ringtoneType);
        if (audioItem == null || audioItem.location == null || audioItem.location.length() == 0) {
            throw new IOException("No audio item");
        }
        // A null type counts as copyable; only a type whose isLiveStream is true is rejected.
        if (audioItem.type != null && audioItem.type.isLiveStream()) {
            throw new IOException("A live stream cannot be copied");
        }
        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        // isDirectory comes first because mkdirs returns false for a folder that already exists,
        // which would otherwise be read as a failure.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        // A file of the same name in that folder is overwritten, since FileOutputStream truncates
        // it.
        File file = new File(directory, getFileName(audioItem));
        String mimeType;
        if (audioItem.isRemote()) {
            mimeType = download(audioItem.location, file);
        } else {
            // With folder "sounds" and location "bell.mp3" the asset read is "sounds/bell.mp3";
            // with no folder, the location is the asset path itself.
            String assetPath = (audioFolder == null || audioFolder.length() == 0) ? audioItem.location : audioFolder + "/" + audioItem.location;
            // The asset stream is closed even when copy throws; by then copy has already deleted
            // the partial file.
            InputStream in = getAssets().open(assetPath);
            try {
                copy(in, file);
            } finally {
                in.close();
            }
            mimeType = guessMimeType(file.getName());
        }

        String path = file.getAbsolutePath();
        String title = (audioItem.title != null && audioItem.title.length() > 0) ? audioItem.title : file.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
        // For the three accepted types, exactly one of these three flags is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);

        // A row left from an earlier copy to the same path is replaced, not duplicated.
        ContentResolver resolver = getContentResolver();
        // The path decides between the internal and external audio table, and the delete and
        // insert below both use that same table.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(contentUri, MediaStore.Audio.Media.DATA + "=?", new String[] { path });
        Uri soundUri = resolver.insert(contentUri, values);
        if (soundUri == null) {
            throw new IOException("The media store did not accept " + path);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
        // RingtoneManager only logs a uri it will not take (no audio MIME type), so the setting
        // is read back.
        if (!soundUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, ringtoneType))) {
            throw new IOException("The default sound was not changed");
        }
        return soundUri;
    }

    /**
     * Copies a remote file and returns its audio MIME type (from the response, else the name).
     */
    private static String download(String location, File file) throws IOException {
        // The cast assumes an http or https URL. Any other scheme makes it throw
        // ClassCastException, which onHandleIntent reports as an error. A malformed location
        // throws MalformedURLException, which is an IOException.
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            // getResponseCode opens the connection; any answer but 200 throws before the target
            // file is opened.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " for " + location);
            }
            InputStream in = connection.getInputStream();
            try {
                copy(in, file);
            } finally {
                in.close();
            }
            // For example, "audio/mpeg; charset=x" yields "audio/mpeg", with parameters and
            // surrounding spaces dropped.
            String contentType = connection.getContentType();
            if (contentType != null && contentType.startsWith("audio/")) {
                int end = contentType.indexOf(';');
                return (end >= 0 ? contentType.substring(0, end) : contentType).trim();
            }
            // A missing or non-audio type, such as application/octet-stream, falls back to a guess
            // from the file name.
            return guessMimeType(file.getName());
        } finally {
            // This runs on success and on every failure, so the connection is always released.
            connection.disconnect();
        }
    }

    /**
     * A failed copy leaves no partial file behind.
     */
    private static void copy(InputStream in, File file) throws IOException {
        // Close sits inside the try, so a close that fails after a full read also counts as a
        // failed copy and deletes the file.
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.close();
        } catch (IOException e) {
            out.close();
            file.delete();
            throw e;
        }
    }

    private static String guessMimeType(String fileName) {
        String mimeType = null;
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
        }
        if (mimeType == null) {
            mimeType = URLConnection.guessContentTypeFromName(fileName);
        }
        return mimeType != null ? mimeType : "audio/*";
    }

    /**
     * The last segment of the location (an asset name or the URL's path), else the title.
     */
    private static String getFileName(AudioItem audioItem) {
        String name = Uri.parse(audioItem.location).getLastPathSegment();
        if (name == null || name.length() == 0) {
            // Characters other than word characters, space, dot and hyphen become "_", so "A/B?"
            // becomes "A_B_"; with no title, the name is empty.
            name = audioItem.title != null ? audioItem.title.replaceAll("[^\\w .-]", "_") : "";
        }
        // An empty name from both sources falls back to "sound".
        return name.length() > 0 ? name : "sound";
    }

    /**
     * Each accepted type gets its own public folder; any other value throws
     * IllegalArgumentException, which onHandleIntent reports as an error.
     */
    private static String getDirectoryType(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * This only names the sound in the error message, so an unknown type gets a default name
     * instead of an exception.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                return getString(R.string.set_sound_default_name);
        }
    }
}
