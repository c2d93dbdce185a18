/*
 * Drives MainActivity end to end under Robolectric. setUp serves stubs/channels.json from a JDK
 * HttpServer on port 8765, then builds the activity and drains the main looper so that the list
 * arrives. Tests check the rows, the selection colours, the dialog, snackbar and toast, and they
 * read the play button and wave images by the colour at their centre. ShadowMediaPlayer entries
 * registered for a data source decide whether playback prepares, fails at once or breaks later.
 * Playback events are collected by registering this test on EventBus, and reflection reads the
 * private fields of ProgressDialog and SwipeRefreshLayout.
 */
package com.jalnerio.ngthlo.app.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.jalnerio.ngthlo.R;
import com.jalnerio.ngthlo.application.MyApplication;
import com.jalnerio.ngthlo.player.PlayerController;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/* The radio screen as the app starts it, against the stand-in channel list of stubs/ */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * ARGB colours expected at the centre of the play icon, the pause icon, and the wave image
     * while playing and while idle.
     */
    private static final int PLAY = 0xFF212121, PAUSE = 0xFF1565C0, WAVE_PLAYING = 0xFF2E7D32, WAVE_IDLE = 0xFF9E9E9E;
    private static final List<String> CHANNELS = Arrays.asList("Radio One", "Radio Two", "Radio Three");

    private HttpServer server;
    /**
     * volatile because the server's handler thread reads it on each request while tests replace it
     * on the test thread.
     */
    private volatile String listBody;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RecyclerView list;
    private ImageView playPause, wave;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // AsyncTasks run at once, so that a tap's links have all been tried by the next idle()
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        listBody = new String(Files.readAllBytes(Paths.get("stubs/channels.json")), StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/channels.json", exchange -> {
            byte[] body = listBody.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // setup takes the activity through create, start, resume and visible; the list request
        // starts in onCreate and its result is posted to the main looper, which idle then drains.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        list = activity.findViewById(R.id.rc_radio);
        playPause = activity.findViewById(R.id.imv_play_pause);
        wave = activity.findViewById(R.id.imv_radio_wave);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop(0);
    }

    @Test
    public void startShowsTheServedChannels() {
        assertEquals(CHANNELS, rowNames());
        // Index 1 of the shared HTV links comes from the served htvLinks array, which shows that
        // parseChannels refilled the application's list.
        assertEquals("http://127.0.0.1:8765/three.mp3", MyApplication.getInstance().getHtvLinks().get(1).getUrl());
        // The startup loading dialog has to be dismissed once the list has arrived.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        System.out.println("Radio screen rows: " + rowNames());
    }

    @Test
    public void aListThatComesBeforeTheScreensViewsShowsOnceTheyAreMade() {
        // The activity is rebuilt with create only, so the idle below delivers the list before
        // start and resume; the rows must still appear once the activity goes visible.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).create();
        idle();
        activity = controller.start().resume().visible().get();
        list = activity.findViewById(R.id.rc_radio);
        idle();
        assertEquals(CHANNELS, rowNames());
    }

    @Test
    public void pullToRefreshReloadsTheList() throws Exception {
        // The handler reads listBody on every request, so the refresh receives the changed name.
        listBody = listBody.replace("Radio Two", "Radio Two HD");
        assertFalse(pullToRefresh());
        assertEquals(Arrays.asList("Radio One", "Radio Two HD", "Radio Three"), rowNames());
    }

    @Test
    public void refreshWithoutAListKeepsTheRowsAndStopsTheSpinner() throws Exception {
        // An HTML body makes JSON parsing throw, and stopping the server then makes the request
        // fail; both paths must stop the spinner and keep the earlier rows.
        listBody = "<html>Not found</html>";
        assertFalse(pullToRefresh());
        server.stop(0);
        assertFalse(pullToRefresh());
        assertEquals(CHANNELS, rowNames());
    }

    @Test
    public void tappingAChannelSelectsItAndTriesItsLinksInTurn() throws Exception {
        // Row 1 is Radio Two; because AsyncTasks run inline, each of its links has been tried by
        // the time idle returns.
        list.getChildAt(1).performClick();
        idle();
        assertEquals(Arrays.asList(false, true, false), rowsSelected());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // both links fail; the message names the first as failed and the second as tried next
        Field messageView = ProgressDialog.class.getDeclaredField("mMessageView");
        messageView.setAccessible(true);
        TextView message = (TextView) messageView.get(dialog);
        // The format arguments are the strings "1" and "2": the number of the link that failed and
        // the number of the next one tried.
        assertEquals(activity.getString(R.string.text_auto_connect_other_link, "1", "2"), message.getText().toString());

        // Tapping another row must clear the earlier selection, leaving only row 2 coloured.
        list.getChildAt(2).performClick();
        idle();
        assertEquals(Arrays.asList(false, false, true), rowsSelected());
    }

    @Test
    public void playButtonWithNoChannelAsksForOne() {
        // No channel has been tapped yet, so the play button shows a snackbar instead of starting
        // playback.
        playPause.performClick();
        idle();
        TextView snackbar = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.please_choose_channel_radio), snackbar.getText().toString());
    }

    @Test
    public void playButtonPlaysPausesAndResumesTheChosenChannel() throws InterruptedException {
        // Media info registered for the source that chooseRadioOne returns makes ShadowMediaPlayer
        // prepare it successfully, with a duration of 60000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(chooseRadioOne(), new ShadowMediaPlayer.MediaInfo(60000, 0));
        playPause.performClick();
        idle();
        assertEquals(PAUSE, centre(playPause));
        waitForWave(WAVE_PLAYING);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The second tap pauses, so the play icon and the idle wave return; the third tap resumes
        // and brings the pause icon back.
        playPause.performClick();
        idle();
        assertEquals(PLAY, centre(playPause));
        assertEquals(WAVE_IDLE, centre(wave));

        playPause.performClick();
        idle();
        assertEquals(PAUSE, centre(playPause));
    }

    @Test
    public void aLinkThePlayerCantOpenEndsInAToast() {
        // addException makes setDataSource throw for this source, so the player posts ERROR at
        // once and the screen shows the text_alert_change_server toast with the dialog closed.
        ShadowMediaPlayer.addException(chooseRadioOne(), new IOException("unreachable"));
        playPause.performClick();
        idle();
        assertEquals(activity.getString(R.string.text_alert_change_server), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backStopsTheRadio() throws InterruptedException {
        ShadowMediaPlayer.addMediaInfo(chooseRadioOne(), new ShadowMediaPlayer.MediaInfo(60000, 0));
        playPause.performClick();
        idle();
        waitForWave(WAVE_PLAYING);
        // A back press while playing stops the player through MainActivity.onBackPressed, returns
        // both images to idle and finishes the activity.
        activity.onBackPressed();
        idle();
        assertEquals(PLAY, centre(playPause));
        assertEquals(WAVE_IDLE, centre(wave));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playerStartsANewLinkAndOpensAnewOneThatBroke() {
        String one = "http://127.0.0.1:8765/one.mp3", two = "http://127.0.0.1:8765/two.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(one), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.MediaInfo breaking = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // The second source reports MEDIA_ERROR_UNKNOWN 1000 ms into playback, which the
        // two-second idleFor below reaches.
        breaking.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(two), breaking);
        chooseRadioOne(); // the fragment has a channel's links to fall back on when a link breaks
        EventBus.getDefault().register(this);
        PlayerController player = PlayerController.getInstance(activity);
        player.play(one, "one");
        idle();
        player.play(two, "two");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The error cleared currentLink, so this play of the same link prepares it again (LOADING,
        // PLAYING) instead of pausing; together with one's LOADING, PLAYING and two's LOADING,
        // PLAYING, ERROR this gives the seven events expected.
        player.play(two, "two");
        idle();
        EventBus.getDefault().unregister(this);
        assertEquals(Arrays.asList("LOADING", "PLAYING", "LOADING", "PLAYING", "ERROR", "LOADING", "PLAYING"), events);
    }

    @Subscribe
    public void onEvent(String event) {
        // Strips the prefix so that events compare as bare state names.
        events.add(event.replace("PlaybackStatus_", ""));
    }

    // Every link goes through dispatchLink's hidden first branch and fails; the fragment is then left with the
    // second character of the channel's last link ("htv2=one") as the link that the play button plays
    private DataSource chooseRadioOne() {
        list.getChildAt(0).performClick();
        idle();
        // The player is given this same source on the next play, so media info or exceptions
        // registered for it apply to the play button's next tap.
        return DataSource.toDataSource("t");
    }

    // Starts a pull to refresh as the user's gesture does; returns whether the spinner still turns after it
    private boolean pullToRefresh() throws Exception {
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh_radio);
        // SwipeRefreshLayout keeps its listener in the private mListener field;
        // setRefreshing(true) followed by onRefresh reproduces the state and callback that the
        // user's gesture produces.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        idle();
        return refresh.isRefreshing();
    }

    private List<String> rowNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's root view is the TextView itself, as the cast assumes.
            names.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return names;
    }

    private List<Boolean> rowsSelected() {
        List<Boolean> selected = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            Drawable background = list.getChildAt(i).getBackground();
            // Compares the ColorDrawable set in onBindViewHolder: a transparent row gives false
            // and a channel_selected row gives true.
            selected.add(((ColorDrawable) background).getColor() == activity.getColor(R.color.channel_selected));
        }
        return selected;
    }

    // The colour at the centre of the image that an image view shows (Glide shows the playing wave)
    private static int centre(ImageView view) {
        Drawable drawable = view.getDrawable();
        // The static icons are BitmapDrawables, while the wave that Glide loads is a
        // GlideBitmapDrawable.
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : ((GlideBitmapDrawable) drawable).getBitmap();
        // Integer division picks the middle pixel; for example, a 48x48 bitmap is sampled at (24,
        // 24).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    // Glide loads the playing wave on its own threads, and may scale it, which shifts its colour a little
    private void waitForWave(int colour) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about 5 seconds in all, draining the main looper each
        // round so Glide's result can be delivered.
        for (int i = 0; i < 250 && (wave.getDrawable() == null || !near(colour, centre(wave))); i++) {
            Thread.sleep(20);
            idle();
        }
        // The failure message gives the centre colour in hex when the wait runs out.
        assertTrue(Integer.toHexString(centre(wave)), near(colour, centre(wave)));
    }

    private static boolean near(int colour, int other) {
        // Compares the four 8-bit channels (blue, green, red, then alpha as the shift grows from 0
        // to 24), allowing each to differ by at most 8; for example, 0xFF2E7D32 against 0xFF2F7B30
        // differs by 1, 2 and 2, so it counts as near.
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs((colour >> shift & 0xFF) - (other >> shift & 0xFF)) > 8) {
                return false;
            }
        }
        return true;
    }

    private static void idle() {
        // Runs every task that is due on the main looper now, without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
