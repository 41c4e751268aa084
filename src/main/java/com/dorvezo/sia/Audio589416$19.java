package com.dorvezo.sia;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a toast saying the track info could not be fetched.
 */
final class Audio589416$19 implements Runnable
{
    final Audio589416 owner;

    Audio589416$19(Audio589416 owner) { this.owner = owner; }

    public final void run()
    {
        // 3: progress dialog
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
