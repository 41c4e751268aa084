/*
 * Exercises setting a row's audio as ringtone, notification or alarm sound on both screens. A long
 * press opens the row's context menu, and a pick goes through the storage permission and the
 * write-settings grant before SetRingtoneService runs. The service copies the audio into the
 * type's public folder, inserts a MediaStore row, sets the default and broadcasts RINGTONE_SET or
 * ERROR. MediaProvider records the inserted rows and the receiver from setUp collects each
 * broadcast. Each check therefore runs services first and then inspects the broadcasts, the rows
 * and the copied file. setUp grants both permissions and mounts external storage; each test
 * withdraws what its case needs.
 */
package com.dorvezo.sia;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Set as ringtone / notification / alarm sound through the rows' context menu, and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private AppDriver driver;
    /**
     * Holds the MediaStore rows the service inserts, read directly by the checks.
     */
    private MediaProvider media;
    /**
     * Every RINGTONE_SET or ERROR broadcast in arrival order; checks take them from the front so
     * each case starts empty.
     */
    private final List<Intent> results = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        AppDriver.host();
        driver = new AppDriver();
        // Registered under the media authority, so the service's MediaStore inserts and deletes
        // reach this provider.
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(driver.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
        // Both grants by default, so the job tests need no setup of their own.
        grant(true, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    // Jobs: with both grants each of the three items copies the row's audio and makes it the default.

    @Test
    public void fixedListSetsRingtoneNotificationAndAlarmFromAnAssetRow() throws Exception {
        setsAllThree(open(Audio589373.class));
    }

    @Test
    public void feedListSetsRingtoneNotificationAndAlarmFromAnEpisodeRow() throws Exception {
        setsAllThree(open(Audio589416.class));
    }

    /**
     * Each pick is checked before the next, because assertSet expects exactly one broadcast each
     * time.
     */
    private void setsAllThree(Activity screen) throws Exception {
        choose(screen, 0, R.string.audio_context_menu_ringtone);
        assertSet(screen, 0, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
        choose(screen, 0, R.string.audio_context_menu_notification_sound);
        assertSet(screen, 0, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertSet(screen, 0, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
    }

    // Jobs: without the write-settings grant, the confirm dialog; Cancel drops the request, OK opens the
    // system screen (request 50) and the return with the grant sets the sound.

    @Test
    public void fixedListAsksForWriteSettings() throws Exception {
        asksForWriteSettings(open(Audio589373.class));
    }

    @Test
    public void feedListAsksForWriteSettings() throws Exception {
        asksForWriteSettings(open(Audio589416.class));
    }

    private void asksForWriteSettings(Activity screen) throws Exception {
        // Storage granted but write settings refused, so the pick leads to the screen's confirm
        // dialog.
        grant(true, false);
        ShadowActivity shadow = shadowOf(screen);
        choose(screen, 0, R.string.audio_context_menu_notification_sound);
        assertEquals(driver.app.getString(R.string.write_settings_permission_request), dialogMessage());
        // Cancel drops the request: a later result for request 50, even with the grant now given,
        // sets nothing.
        press(DialogInterface.BUTTON_NEGATIVE);
        grant(true, true);
        shadow.callOnActivityResult(50, Activity.RESULT_OK, null);
        assertNothingSet();

        // Second round: OK sends the user to the system's write-settings screen for this package.
        grant(true, false);
        choose(screen, 0, R.string.audio_context_menu_notification_sound);
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.dorvezo.sia", settings.intent.getDataString());
        assertEquals(50, settings.requestCode);
        grant(true, true);
        // The grant is given before the return, which arrives as RESULT_CANCELED; the sound is
        // still set, so the screen goes by the grant and not by the result code.
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertSet(screen, 0, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
    }

    // Jobs: without the storage permission, the system request at once (refused: nothing set), or the
    // rationale dialog first; a granted request sets the sound.

    @Test
    public void fixedListAsksForStorage() throws Exception {
        asksForStorage(open(Audio589373.class));
    }

    @Test
    public void feedListAsksForStorage() throws Exception {
        asksForStorage(open(Audio589416.class));
    }

    private void asksForStorage(Activity screen) throws Exception {
        // Storage refused, write settings allowed.
        grant(false, true);
        ShadowActivity shadow = shadowOf(screen);
        // No rationale flag is set yet, so the system permission request comes at once, with no
        // dialog first.
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        // Refused: no copy, no row and no broadcast.
        answer(screen, request, PackageManager.PERMISSION_DENIED);
        assertNothingSet();

        // With the rationale flag set, the screen first shows its own dialog, and only OK leads to
        // the system request.
        shadowOf(driver.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(screen, 1, R.string.audio_context_menu_alarm_sound);
        assertEquals(driver.app.getString(R.string.file_save_permission_request), dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        request = shadow.getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        // The permission is granted as the system would on acceptance, and then the answer is
        // delivered.
        grant(true, true);
        answer(screen, request, PackageManager.PERMISSION_GRANTED);
        assertSet(screen, 1, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
    }

    // Refusals: a live stream, Ringtone without phone service (not offered; the toast when asked from a
    // menu built earlier), no external storage.

    @Test
    public void fixedListRefusesLiveStreamNoPhoneAndNoStorage() throws Exception {
        Activity screen = open(Audio589373.class);
        // Row 3 of the fixed list is its live stream, which is refused with a toast before any
        // service runs.
        choose(screen, 3, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        assertNothingSet();
        refusesNoPhoneAndNoStorage(screen);
    }

    @Test
    public void feedListRefusesNoPhoneAndNoStorage() throws Exception {
        refusesNoPhoneAndNoStorage(open(Audio589416.class));
    }

    private void refusesNoPhoneAndNoStorage(Activity screen) throws Exception {
        // The menu is built while the phone type is still the default, so Ringtone is offered; the
        // phone type then changes before the pick.
        menu(screen, 0);
        shadowOf(driver.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(R.string.audio_context_menu_ringtone);
        assertEquals(driver.app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNothingSet();
        // A menu built now leaves Ringtone out but still offers the alarm item.
        List<String> items = menu(screen, 0);
        assertFalse(items.contains(driver.app.getString(R.string.audio_context_menu_ringtone)));
        assertTrue(items.contains(driver.app.getString(R.string.audio_context_menu_alarm_sound)));

        // With storage unmounted, the alarm pick is refused with a toast that names the sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNothingSet();
    }

    // SetRingtoneService's own failures end in ERROR with a message and change no setting.

    @Test
    public void serviceReportsErrorForMissingRemoteFileAndLiveStream() throws Exception {
        // Each case gives the service an item directly, without the menu, and expects one ERROR
        // whose message names the cause: HTTP 404 for the missing file, and a refusal for the live
        // stream.
        String[][] cases = {
                { "http://localhost:8089/missing.mp3", "Unable to set the ringtone: HTTP 404 for http://localhost:8089/missing.mp3" },
                { "http://localhost:8089/stream", "Unable to set the ringtone: A live stream cannot be copied" } };
        for (String[] c : cases) {
            // A location ending in stream is typed LIVE_STREAM; the other is REMOTE.
            AudioItem item = new AudioItem(c[0].endsWith("stream") ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.REMOTE, c[0], "Item", "");
            driver.app.startService(new Intent(driver.app, SetRingtoneService.class)
                    .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                    .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
            driver.runServices();
            // Taking this case's broadcast off the list leaves it empty for the next case.
            Intent error = results.remove(0);
            assertEquals(SetRingtoneService.BROADCAST_ERROR, error.getAction());
            assertEquals(c[1], error.getStringExtra(SetRingtoneService.EXTRA_MESSAGE));
        }
        // Neither failure changed the ringtone default or left a copy in the ringtones folder.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_RINGTONE));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "missing.mp3").exists());
    }

    private <T extends Activity> T open(Class<T> type) throws Exception {
        T screen = Robolectric.buildActivity(type).setup().get();
        final RecyclerView list = screen.findViewById(R.id.recycler);
        // Runs services until the list has more than one row and row 1 has a view holder, since
        // the tests long-press rows 0 and 1 through their views.
        AppDriver.waitFor(() -> {
            driver.runServices();
            return list.getAdapter().getItemCount() > 1 && list.findViewHolderForAdapterPosition(1) != null;
        });
        return screen;
    }

    /**
     * Sets the two grants independently: storage through the application's permissions, and write
     * settings through the WRITE_SETTINGS app op, as ALLOWED or ERRORED.
     */
    private void grant(boolean storage, boolean writeSettings) {
        if (storage) {
            shadowOf(driver.app).grantPermissions(STORAGE);
        } else {
            shadowOf(driver.app).denyPermissions(STORAGE);
        }
        shadowOf(driver.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                driver.app.getPackageName(), writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Long-presses the row and returns the labels of the context menu it shows. */
    private List<String> menu(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The long click must be handled; once AppDriver.idle() has run, the context menu is the
        // latest AlertDialog.
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        AppDriver.idle();
        // Each adapter entry is a MenuItem, and its title is the label shown.
        Adapter adapter = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            labels.add(((MenuItem) adapter.getItem(i)).getTitle().toString());
        }
        return labels;
    }

    /** Picks the item from the context menu shown last (the Dialog of the row's long press). */
    private void pick(int label) {
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Labels are matched against the resource's text, so an item that is absent fails with
            // that text instead of clicking something else.
            if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString().equals(driver.app.getString(label))) {
                menu.clickOnItem(i);
                AppDriver.idle();
                return;
            }
        }
        throw new AssertionError("not in the menu: " + driver.app.getString(label));
    }

    private void choose(Activity screen, int row, int label) {
        menu(screen, row);
        pick(label);
    }

    /** The system's return from a permission request, as Activity.dispatchActivityResult takes it. */
    private static void answer(Activity screen, ShadowActivity.PermissionsRequest request, int result) {
        // Builds the result the system would send, with names and results under the framework's
        // extra keys. Dispatching it under the requestPermissions prefix makes Activity route it
        // to onRequestPermissionsResult.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result });
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
        AppDriver.idle();
    }

    private static String dialogMessage() {
        // The dialog must still be showing; its text is read from the android.R.id.message view.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Clicks a button of the latest dialog, then idles so that what the click posts has run.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppDriver.idle();
    }

    /** RINGTONE_SET, the default of the type is the MediaStore row of the row's audio, copied to the folder. */
    private void assertSet(Activity screen, int row, int type, String folder) throws Exception {
        // The row's source file: track<row+1>.wav among the fixed list's assets, or the host's
        // episode<row+1>.mp3, so row 0 maps to track1 or episode1.
        File source = screen instanceof Audio589373 ? new File("src/main/assets/Audio589373/playlist_0/track" + (row + 1) + ".wav")
                : new File("stubs/host/episode" + (row + 1) + ".mp3");
        // Runs the service the pick started; exactly one broadcast must result.
        driver.runServices();
        assertEquals(1, results.size());
        Intent done = results.remove(0);
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, done.getAction());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(driver.app, type);
        // The URI in the broadcast is the one now set as the default for the type.
        assertEquals(done.getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI), uri.toString());
        // Its id selects the row MediaProvider recorded, which must carry the flag matching the
        // type.
        ContentValues values = media.rows.get(ContentUris.parseId(uri));
        assertTrue(values.getAsBoolean(type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.Media.IS_RINGTONE
                : type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.Media.IS_ALARM : MediaStore.Audio.Media.IS_NOTIFICATION));
        // The copy keeps the source's file name in the type's public folder, and its length must
        // equal the source's.
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), source.getName());
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.Audio.Media.DATA));
        assertEquals(source.length(), copy.length());
    }

    private void assertNothingSet() throws Exception {
        // Runs any pending service first, so a job started by the case would show up as a
        // broadcast or a row.
        driver.runServices();
        assertTrue(results.isEmpty());
        assertTrue(media.rows.isEmpty());
    }

    /** Test stand-in for the MediaStore audio table (Robolectric's fake refuses a delete that matches nothing). */
    public static class MediaProvider extends ContentProvider {
        /**
         * Rows by id; insert stores a copy of the values passed in.
         */
        final Map<Long, ContentValues> rows = new HashMap<Long, ContentValues>();
        /**
         * Ids start at 1 and only grow, so a deleted row's id is not given out again.
         */
        private long nextId = 1;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The first insert is stored as 1 and returns the given URI with 1 appended; the next
            // id is then 2.
            rows.put(nextId, new ContentValues(values));
            return ContentUris.withAppendedId(uri, nextId++);
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            // Removes every row whose DATA equals args[0], ignoring where, and returns 0 when
            // nothing matches.
            int count = 0;
            for (Iterator<ContentValues> i = rows.values().iterator(); i.hasNext(); ) {
                if (i.next().getAsString(MediaStore.Audio.Media.DATA).equals(args[0])) {
                    i.remove();
                    count++;
                }
            }
            return count;
        }

        @Override
        public String getType(Uri uri) {
            // MIME type of the row whose id ends the URI, or null when there is no such row.
            ContentValues row = rows.get(ContentUris.parseId(uri));
            return row != null ? row.getAsString(MediaStore.Audio.Media.MIME_TYPE) : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            // Gives no cursor; the checks read the recorded rows straight from the map instead.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }
}
