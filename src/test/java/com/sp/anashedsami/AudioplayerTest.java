package com.sp.anashedsami;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    @Test
    public void launchListsTheSampleTracks() throws Exception {
        ActivityController<Audioplayer_1611869418_8d439c862b> controller =
                Robolectric.buildActivity(Audioplayer_1611869418_8d439c862b.class).setup();
        Host.runStartedServices();
        RecyclerView list = controller.get().findViewById(R.id.track_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Track 1", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
    }
}
