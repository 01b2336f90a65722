/*
 * Drives the Audioplayer_1611869418_8d439c862b screen under Robolectric. Each test launches it
 * through launch(), which also runs the intent services the screen started, so the playlist is in
 * place before the list is measured and laid out. Track metadata and failures are registered on
 * ShadowMediaMetadataRetriever before launch. Tests then click rows and inspect the dialogs,
 * toasts and fields the screen sets. Every launched controller is kept so that closeScreens can
 * tear it down after each test.
 */
package com.sp.anashedsami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    /**
     * Holds every controller that launch() built, including both screens of a test that launches
     * twice; a test that destroys a screen itself removes it here first.
     */
    private final List<ActivityController<Audioplayer_1611869418_8d439c862b>> launched = new ArrayList<>();
    /**
     * The most recent launch, which assertions read through controller.get().
     */
    private ActivityController<Audioplayer_1611869418_8d439c862b> controller;

    /** LocalBroadcastManager outlives the test, so the screens' receivers go with it. */
    @After
    public void closeScreens() {
        for (ActivityController<Audioplayer_1611869418_8d439c862b> screen : launched) {
            // Runs the remaining lifecycle in the order Android calls it, so each screen's destroy
            // path runs before the next test.
            screen.pause().stop().destroy();
        }
    }

    private RecyclerView launch() throws Exception {
        // setup() takes the activity through create, start and resume, and makes its window
        // visible.
        controller = Robolectric.buildActivity(Audioplayer_1611869418_8d439c862b.class).setup();
        launched.add(controller);
        // Runs the intent services the screen started during setup, and any they start, so their
        // broadcasts reach the screen before the list is read.
        Host.runStartedServices();
        RecyclerView list = controller.get().findViewById(R.id.track_list);
        // Robolectric does no layout pass by itself; measuring with zero specs (UNSPECIFIED) and
        // laying out in a 1000 by 1000 box makes the RecyclerView create its child rows, so
        // getChildAt has something to return.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    private static String title(RecyclerView list, int position) {
        // The position indexes laid-out children, not adapter positions, so this holds only while
        // every row fits in the 1000-pixel layout.
        return ((TextView) list.getChildAt(position).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void launchListsTheSampleTracks() throws Exception {
        RecyclerView list = launch();
        // Two rows come from the sample playlist, and the SAVED status shows the first launch
        // stored that playlist.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Track 1", title(list, 0));
        assertEquals("Track 2", title(list, 1));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1611869418_8d439c862b_PlaylistManager.getStatus(controller.get()));

        // A second start lists the tracks from the saved file.
        Audioplayer_1611869418_8d439c862b_PlaylistManager.setCurrentPlaylist(null);
        // FRESH here, compared with SAVED above, is how the test tells a reload from the file
        // apart from a new expand.
        list = launch();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1611869418_8d439c862b_PlaylistManager.getStatus(controller.get()));
        assertEquals("Track 2", title(list, 1));
    }

    @Test
    public void choosingATrackShowsItsInfo() throws Exception {
        String path = "http://www.example.com/audio/track1.mp3";
        // Built from the same path that the first row points at, so the tags below are what the
        // screen reads for Track 1.
        DataSource source = DataSource.toDataSource(path, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sami");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Anashed");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Nasheed");
        RecyclerView list = launch();

        list.getChildAt(0).performClick();
        // Right after the click, dialog 3 is showing while the info is fetched away from the main
        // thread.
        assertTrue(shadowOf(controller.get()).getDialogById(3).isShowing());
        // waitFor pumps the main looper between sleeps, so the result posted back from the
        // background work is delivered and dialog 2 is created.
        Host.waitFor(() -> shadowOf(controller.get()).getDialogById(2) != null);
        assertNull(shadowOf(controller.get()).getDialogById(3));
        Dialog info = shadowOf(controller.get()).getDialogById(2);
        assertTrue(info.isShowing());
        String text = shadowOf((AlertDialog) info).getMessage().toString();
        // The comment tag has no metadata and comes out as an empty string rather than null. The
        // title is not registered on the retriever, so it comes from the list item.
        assertEquals("Title: Track 1\nArtist: Sami\nAlbum: Anashed\nGenre: Nasheed\nComment: \nPath: " + path, text);

        // A track with only an artist tag shows the missing tags blank.
        String other = "http://www.example.com/audio/track2.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(other, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sami");
        // The second click reuses dialog id 2, so the test waits for dialog 3 to be removed as the
        // sign that the new message is in place.
        list.getChildAt(1).performClick();
        Host.waitFor(() -> shadowOf(controller.get()).getDialogById(3) == null);
        text = shadowOf((AlertDialog) shadowOf(controller.get()).getDialogById(2)).getMessage().toString();
        assertEquals("Title: Track 2\nArtist: Sami\nAlbum: \nGenre: \nComment: \nPath: " + other, text);
    }

    @Test
    public void aTrackThatCannotBeOpenedGivesTheToast() throws Exception {
        String path = "http://www.example.com/audio/track2.mp3";
        // Makes the shadow retriever throw for the second track's path, so the screen takes its
        // failure branch.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path, new HashMap<String, String>()),
                new IllegalArgumentException("no such track"));
        RecyclerView list = launch();

        list.getChildAt(1).performClick();
        assertTrue(shadowOf(controller.get()).getDialogById(3).isShowing());
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(controller.get().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(controller.get()).getDialogById(3));
        // The thrown message is kept in trackInfoError, and infoLoaded stays false after a
        // failure.
        assertTrue(controller.get().trackInfoError.contains("no such track"));
        assertFalse(controller.get().infoLoaded);
    }

    @Test
    public void spanCountFollowsTheListWidthInPortrait() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView view = new RecyclerView(context);
        // Starts with one span; the manager recomputes the count from the list width once layout
        // has happened.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 1);
        view.setLayoutManager(manager);
        // Called by hand because the view is never attached to a window here; the manager then
        // sees later layouts of this view.
        manager.onAttachedToWindow(view);
        // Without a width the count is kept until the view is laid out.
        assertEquals(1, manager.getSpanCount());
        // A list twice as wide as the screen must give 2 spans.
        view.layout(0, 0, 2 * ScreenUtils.getScreenWidth(context), 100);
        // The manager reacts to the global layout callback rather than to layout itself, so the
        // test fires the callback.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(2, manager.getSpanCount());
    }

    @Test
    public void destroyingTheScreenDropsTheListAdapter() throws Exception {
        RecyclerView list = launch();
        assertNotNull(list.getAdapter());
        // Removed so that closeScreens does not destroy this controller a second time.
        launched.remove(controller);
        controller.pause().stop().destroy();
        // Destroying the screen detaches its adapter, so the list no longer holds it.
        assertNull(list.getAdapter());
    }
}
