/*
 * Runs the same scenarios against two playlist manager intent services that share one protocol but
 * expose their prefix and busy check under different method names. A request is an intent whose
 * action is the manager's prefix plus action.NAME, with the file name carried in an extra.
 * handle() runs one request through Host.run. The test then reads the local broadcasts the
 * receiver collected, the static current playlist and the status each manager keeps in shared
 * preferences. The helpers at the end dispatch on the class, so each scenario is written once.
 */
package com.sp.anashedsami;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Compared by identity in the helpers; any other manager class is treated as
     * Audioplayer_1611869317_8e2fb457dc_PlaylistManager.
     */
    private static final Class<Audioplayer_1611869418_8d439c862b_PlaylistManager> FIRST =
            Audioplayer_1611869418_8d439c862b_PlaylistManager.class;
    private static final List<Class<? extends IntentService>> MANAGERS =
            Arrays.asList(FIRST, Audioplayer_1611869317_8e2fb457dc_PlaylistManager.class);
    /**
     * Extra keys on both requests and broadcasts are this prefix plus a name, the same for both
     * managers.
     */
    private static final String EXTRA = "com.sp.anashedsami.PlaylistManager.extra.";
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Class<?> manager : MANAGERS) {
            for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
                // Actions are the prefix plus broadcast. plus a name, so one receiver hears both
                // managers and can still tell them apart.
                filter.addAction(prefix(manager) + "broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void firstManagerExpandsSavesAndLoadsThePlaylist() throws Exception {
        // The current playlist is static; setting it first gives the expand a playlist whose id
        // and title are checked after the reload.
        Audioplayer_1611869418_8d439c862b_PlaylistManager.setCurrentPlaylist(new Playlist("first", "First list"));
        expandSaveAndLoad(FIRST);
    }

    @Test
    public void secondManagerExpandsSavesAndLoadsThePlaylist() throws Exception {
        Audioplayer_1611869317_8e2fb457dc_PlaylistManager.setCurrentPlaylist(new Playlist("second", "Second list"));
        expandSaveAndLoad(Audioplayer_1611869317_8e2fb457dc_PlaylistManager.class);
    }

    @Test
    public void failedLoadsAndSavesBroadcastWhy() throws Exception {
        for (Class<? extends IntentService> manager : MANAGERS) {
            String file = "failing-" + manager.getSimpleName();
            // With no current playlist, SAVE fails with ERROR_SAVING, and the LOAD that follows
            // finds no file, which gives NOT_FOUND.
            setCurrent(manager, null);
            handle(intent(manager, "SAVE", file));
            assertFailure(manager, "ERROR", PlaylistStatus.ERROR_SAVING);
            handle(intent(manager, "LOAD", file));
            assertFailure(manager, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
            // An empty file name counts as a loading error rather than a missing file.
            handle(intent(manager, "LOAD", ""));
            assertFailure(manager, "ERROR", PlaylistStatus.ERROR_LOADING);

            setCurrent(manager, new Playlist("old", "Old list"));
            handle(intent(manager, "SAVE", file));
            // After the sleep the saved file is at least 20 ms old, older than the 10 ms
            // MAX_AGE_MILLISECS below, so that load reports STALE.
            Thread.sleep(20);
            handle(intent(manager, "LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
            assertFailure(manager, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

            // The file is fresh enough for the default age, so only the cancel stops this load.
            IntentServiceController<?> service =
                    Robolectric.buildIntentService(manager, intent(manager, "LOAD", file)).create();
            // The cancel reaches the instance through onStartCommand before its LOAD intent is
            // handled, so handleIntent finds the instance already cancelled.
            service.get().onStartCommand(intent(manager, "CANCEL", null), 0, 1);
            broadcasts.clear();
            service.handleIntent();
            Host.idle();
            assertFailure(manager, "ERROR", PlaylistStatus.CANCELLED_LOADING);
            // An expand that the cancelled instance handles later is reported cancelled, once.
            broadcasts.clear();
            // Reuses the same intent object, with its action changed to EXPAND, on the same
            // cancelled instance.
            service.getIntent().setAction(prefix(manager) + "action.EXPAND");
            service.handleIntent().destroy();
            Host.idle();
            assertFailure(manager, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        }
    }

    @Test
    public void statusChecksReadTheStoredStatus() {
        for (Class<?> manager : MANAGERS) {
            // Before anything is stored the status reads UNKNOWN; nothing here clears preferences,
            // so this relies on each test starting with fresh application data.
            assertEquals(PlaylistStatus.UNKNOWN, status(manager));
            String prefix = prefix(manager);
            for (PlaylistStatus status : PlaylistStatus.values()) {
                // The preferences file is named by the prefix without its last character; writing
                // STATUS there directly shows that the getter reads that key.
                app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit()
                        .putString("STATUS", status.name()).commit();
                assertEquals(status, status(manager));
                // Only LOADING and EXPANDING count as busy, for both the first manager's
                // isLoadingOrExpanding and the second's isLoading.
                assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING,
                        manager == FIRST ? Audioplayer_1611869418_8d439c862b_PlaylistManager.isLoadingOrExpanding(app)
                                : Audioplayer_1611869317_8e2fb457dc_PlaylistManager.isLoading(app));
            }
        }
    }

    private void expandSaveAndLoad(Class<? extends IntentService> manager) throws Exception {
        String file = "saved-" + manager.getSimpleName();
        Playlist playlist = current(manager);
        // Both managers are given the first manager's resource arrays; SAVE_AFTER_EXPANDING makes
        // one request both fill and store the playlist, so the status ends as SAVED.
        handle(intent(manager, "EXPAND", file)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1611869418_8d439c862b_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1611869418_8d439c862b_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1611869418_8d439c862b_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1611869418_8d439c862b_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // Only index 0 is checked, so the expanded broadcast must be the first one sent.
        assertEquals(prefix(manager) + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(playlist.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, status(manager));
        String[] paths = app.getResources().getStringArray(R.array.Audioplayer_1611869418_8d439c862b_files);
        String[] titles = app.getResources().getStringArray(R.array.Audioplayer_1611869418_8d439c862b_titles);
        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < paths.length; i++) {
            // One line per track, the path, a space, the title and a newline, in the same layout
            // that tracks() produces.
            expected.append(paths[i]).append(' ').append(titles[i]).append('\n');
        }
        assertEquals(expected.toString(), tracks(current(manager)));
        // The expand also hands the playlist to AudioService.playlist.
        assertEquals(expected.toString(), tracks(AudioService.playlist));

        setCurrent(manager, null);
        // With the current playlist cleared, any match afterwards must come from the saved file.
        handle(intent(manager, "LOAD", file));
        assertEquals(prefix(manager) + "broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());
        assertEquals(playlist.id, current(manager).id);
        assertEquals(playlist.title, current(manager).title);
        assertEquals(expected.toString(), tracks(current(manager)));
    }

    private void assertFailure(Class<?> manager, String broadcast, PlaylistStatus status) {
        // Exactly one broadcast is allowed, so a failure must not also send a success action.
        assertEquals(1, broadcasts.size());
        assertEquals(prefix(manager) + "broadcast." + broadcast, broadcasts.get(0).getAction());
        // The status is both carried on the broadcast and stored, and the two must agree.
        assertEquals(status.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, status(manager));
    }

    private Intent intent(Class<?> manager, String action, String file) {
        // The data uri is null and the component is the manager class, which Host.run loads by
        // name; a null file name still sets the extra, with a null value.
        return new Intent(prefix(manager) + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", file);
    }

    private void handle(Intent intent) throws ClassNotFoundException {
        // Cleared before each run so that assertions see only this request's broadcasts.
        broadcasts.clear();
        Host.run(intent);
    }

    private static String tracks(Playlist playlist) {
        StringBuilder text = new StringBuilder();
        for (AudioItem track : playlist.tracks) {
            text.append(track.path).append(' ').append(track.title).append('\n');
        }
        return text.toString();
    }

    private static String prefix(Class<?> manager) {
        // The two managers expose their prefix under different method names.
        return manager == FIRST ? Audioplayer_1611869418_8d439c862b_PlaylistManager.getPackagePrefix()
                : Audioplayer_1611869317_8e2fb457dc_PlaylistManager.getPrefix();
    }

    private static Playlist current(Class<?> manager) {
        return manager == FIRST ? Audioplayer_1611869418_8d439c862b_PlaylistManager.getCurrentPlaylist()
                : Audioplayer_1611869317_8e2fb457dc_PlaylistManager.getCurrentPlaylist();
    }

    private static void setCurrent(Class<?> manager, Playlist playlist) {
        if (manager == FIRST) {
            Audioplayer_1611869418_8d439c862b_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audioplayer_1611869317_8e2fb457dc_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private PlaylistStatus status(Class<?> manager) {
        return manager == FIRST ? Audioplayer_1611869418_8d439c862b_PlaylistManager.getStatus(app)
                : Audioplayer_1611869317_8e2fb457dc_PlaylistManager.getStatus(app);
    }
}
