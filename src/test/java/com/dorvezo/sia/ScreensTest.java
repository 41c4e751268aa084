package com.dorvezo.sia;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void fixedPlaylistScreenShowsItsRows() throws Exception {
        AppDriver driver = new AppDriver();
        Audio589373 screen = Robolectric.buildActivity(Audio589373.class).setup().get();
        driver.runServices();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Audio Player", screen.getActionBar().getTitle().toString());
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
