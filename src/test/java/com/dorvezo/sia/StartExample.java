package com.dorvezo.sia;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start example, not a test of the suite: it starts the stand-in host, opens both
 * screens under Robolectric and prints what each shows, then presses play. Run it with
 * mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        // The host starts first so that the feed screen can expand.
        AppDriver.host();
        AppDriver driver = new AppDriver();
        show(driver, Robolectric.buildActivity(Audio589373.class).setup().get());
        show(driver, Robolectric.buildActivity(Audio589416.class).setup().get());
    }

    private static void show(AppDriver driver, Activity screen) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        driver.runServices();
        // The feed screen fills its list off the main thread, so this waits for at least one row.
        AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        System.out.println("Screen: " + screen.getActionBar().getTitle());
        AudioListAdapter rows = (AudioListAdapter) list.getAdapter();
        for (int i = 0; i < rows.getItemCount(); i++) {
            System.out.println("  row " + (i + 1) + ": " + rows.getItem(i).title);
        }
        screen.findViewById(R.id.play).performClick();
        driver.runServices();
        // Idle the main looper so the title view is updated before it is printed.
        AppDriver.idle();
        System.out.println("  now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
    }
}
