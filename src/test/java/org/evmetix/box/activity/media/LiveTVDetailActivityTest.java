/*
 * Tests LiveTVDetailActivity against the local server. Before each test, two channels with ids 1
 * and 2 and tvg ids one.tv and two.tv go into the app's live channel list, the server gets a
 * stream path for each, and four programme rows are written to the EPG table around the current
 * time. Each test launches the screen with a Type, Mode EPG and a ChannelIndex, usually after
 * registering and paying the device. It then waits for the player and asserts on the channel
 * request, the overlay texts, dialogs, started activities, toasts and the viewings posted to
 * livetv/record.
 */
package org.evmetix.box.activity.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;

import org.evmetix.box.API;
import org.evmetix.box.KingdomBoxApp;
import org.evmetix.box.R;
import org.evmetix.box.ServerTest;
import org.evmetix.box.activity.auth.PinCodeVerifyActivity;
import org.evmetix.box.activity.payment.IPTVAccessPaymentActivity;
import org.evmetix.box.db.DatabaseHelper;
import org.evmetix.box.model.LiveTVChannelModel;
import org.evmetix.box.utils.Utils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class LiveTVDetailActivityTest extends ServerTest {

    private static final long MINUTE = 60_000;
    /**
     * Set once per test instance. Every programme time and expected overlay time is an offset from
     * it, so the seconds a test spends don't move them.
     */
    private final long now = System.currentTimeMillis();
    /**
     * Every screen launched is kept here so closeScreens can take each one through pause, stop and
     * destroy.
     */
    private final List<ActivityController<LiveTVDetailActivity>> controllers = new ArrayList<>();

    @Before
    public void fillChannelsAndEPG() {
        Gson gson = new Gson();
        // Cleared first so the list holds exactly these two channels, at indexes 0 and 1, whatever
        // it held before.
        KingdomBoxApp.getArray_live_channel().clear();
        // Gson's lenient reading accepts the unquoted names and single quotes in these literals.
        KingdomBoxApp.getArray_live_channel().add(gson.fromJson("{id:1, tvg_id:'one.tv', name:'One'}", LiveTVChannelModel.class));
        KingdomBoxApp.getArray_live_channel().add(gson.fromJson("{id:2, tvg_id:'two.tv', name:'Two'}", LiveTVChannelModel.class));
        server.addChannel(1, server.getStreamUrl());
        // The query string lets a test tell from the playing URI which channel's path is used,
        // while the server still sends the same WAV for any /stream/ path.
        server.addChannel(2, server.getStreamUrl() + "?channel=2");

        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Morning News runs from 10 minutes ago to 20 minutes ahead, so it is Now on One, and
        // Weather, which starts as it ends, is Next. Cartoons is Now on Two with nothing after it.
        // Late Film ended an hour ago.
        addProgramme(db, "one.tv", "Morning News", now - 10 * MINUTE, now + 20 * MINUTE);
        addProgramme(db, "one.tv", "Weather", now + 20 * MINUTE, now + 50 * MINUTE);
        addProgramme(db, "two.tv", "Cartoons", now - 5 * MINUTE, now + 25 * MINUTE);
        addProgramme(db, "one.tv", "Late Film", now - 120 * MINUTE, now - 60 * MINUTE);
        db.close();
    }

    @After
    public void closeScreens() {
        // JUnit runs this subclass @After before ServerTest.stopServer, so the screens close while
        // the server still answers.
        for (ActivityController<LiveTVDetailActivity> controller : controllers)
            controller.pause().stop().destroy();
    }

    private static SimpleDateFormat epgFormat() {
        // Pinned to UTC so the stored strings don't depend on the machine's zone; the record test
        // parses the posted start with this same format.
        SimpleDateFormat format = new SimpleDateFormat(Utils.EPG_TIME_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static void addProgramme(SQLiteDatabase db, String tvgId, String title, long start, long end) {
        SimpleDateFormat format = epgFormat();
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COLUMN_TVG_ID, tvgId);
        values.put(DatabaseHelper.COLUMN_TITLE, title);
        values.put(DatabaseHelper.COLUMN_START_TIME, format.format(new Date(start)));
        values.put(DatabaseHelper.COLUMN_END_TIME, format.format(new Date(end)));
        db.insert(DatabaseHelper.TABLE_EPG, null, values);
    }

    private static String hhmm(long start, long end) {
        // Uses the default zone, not UTC, since it must equal the overlay's text; a programme from
        // 09:50 to 10:20 local time gives "09:50 - 10:20".
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        return format.format(new Date(start)) + " - " + format.format(new Date(end));
    }

    private LiveTVDetailActivity launch(String type, int channelIndex) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveTVDetailActivity.class)
                .putExtra("Type", type).putExtra("Mode", "EPG").putExtra("ChannelIndex", channelIndex);
        ActivityController<LiveTVDetailActivity> controller = Robolectric.buildActivity(LiveTVDetailActivity.class, intent);
        controllers.add(controller);
        // setup takes the screen through create, start and resume; the channel request it makes is
        // answered on a background thread.
        return controller.setup().get();
    }

    private static Player player(Activity activity) {
        return ((PlayerView) activity.findViewById(R.id.live_tv_player_view)).getPlayer();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean overlayShown(Activity activity) {
        return activity.findViewById(R.id.layout_live_overlay).getVisibility() == View.VISIBLE;
    }

    private LiveTVDetailActivity playing(String type, int channelIndex) throws InterruptedException {
        // Without both, the server refuses the channel path and the screen closes, as the
        // refused-devices test shows.
        server.register(DEVICE);
        server.pay(DEVICE);
        LiveTVDetailActivity activity = launch(type, channelIndex);
        // This waits only for the PlayerView to have a player, not for playback to be ready.
        assertTrue(waitFor(() -> player(activity) != null));
        return activity;
    }

    // the first READY stores the start time
    private static void assertReady(LiveTVDetailActivity activity) throws InterruptedException {
        assertTrue(waitFor(() -> !activity.str_start_time.isEmpty()));
    }

    // Robolectric's AudioTrack plays as fast as it is fed, so the position is set, not waited for
    private LiveTVDetailActivity playedFor(long position) throws InterruptedException {
        LiveTVDetailActivity activity = playing("Live", 0);
        assertReady(activity);
        // Pausing before the seek holds the position where it is set. For example, 5 * MINUTE is
        // 300000 ms, inside the 310 s tone the server streams.
        player(activity).setPlayWhenReady(false);
        player(activity).seekTo(position);
        return activity;
    }

    private static String playingUri(Activity activity) {
        // Throws a NullPointerException if the player has no current media item.
        return player(activity).getCurrentMediaItem().playbackProperties.uri.toString();
    }

    @Test
    public void playsTheChannelsPathForAPaidDevice() throws Exception {
        LiveTVDetailActivity activity = playing("Live", 0);
        assertReady(activity);

        // Index 0 of the list is channel id 1, so the request must name channelid 1.
        Map<String, String> request = server.getLastRequest("livetv/channel");
        assertEquals("1", request.get("channelid"));
        assertEquals(DEVICE, request.get("deviceid"));
        assertEquals(KingdomBoxApp.getmInstance().getMacAddress(), request.get("macaddress"));
        assertEquals(server.getStreamUrl(), playingUri(activity));
        assertTrue(player(activity).getPlayWhenReady());
    }

    @Test
    public void refusedDevicesAreSentOnAndTheScreenCloses() throws Exception {
        // Four launches in one test, each after a change to the server's state for DEVICE. The
        // device is unregistered at first.
        LiveTVDetailActivity activity = launch("Live", 0);
        assertTrue(waitFor(activity::isFinishing));
        Intent started = nextStarted(activity);
        assertEquals(PinCodeVerifyActivity.class.getName(), started.getComponent().getClassName());
        // KeepState is the extra the PIN screen is started with here.
        assertTrue(started.getBooleanExtra("KeepState", false));

        server.register(DEVICE);
        LiveTVDetailActivity unpaid = launch("Live", 0);
        assertTrue(waitFor(unpaid::isFinishing));
        started = nextStarted(unpaid);
        assertEquals(IPTVAccessPaymentActivity.class.getName(), started.getComponent().getClassName());
        // The Type extra carries the server's error text unchanged.
        assertEquals("Client must pay first", started.getStringExtra("Type"));

        server.endTrial(DEVICE);
        LiveTVDetailActivity trialEnded = launch("Live", 0);
        assertTrue(waitFor(trialEnded::isFinishing));
        // With the trial ended, the server answers "trial" in place of the pay-first error.
        assertEquals("trial", nextStarted(trialEnded).getStringExtra("Type"));

        server.pay(DEVICE);
        // Channel id 9 lands at index 2, but the server has no path for id 9, so it answers
        // "Channel not found".
        KingdomBoxApp.getArray_live_channel().add(new Gson().fromJson("{id:9, tvg_id:'', name:'Gone'}", LiveTVChannelModel.class));
        LiveTVDetailActivity unknown = launch("Live", 2);
        assertTrue(toastShown("Channel not found"));
        assertTrue(unknown.isFinishing());
        // This refusal starts no other screen and creates no player.
        assertNull(nextStarted(unknown));
        assertNull(player(unknown));
    }

    @Test
    public void aNetworkErrorClosesTheScreen() throws Exception {
        server.register(DEVICE);
        server.pay(DEVICE);
        // The request then goes to /api/gone/livetv/channel, whose route the server doesn't know,
        // so it answers 404, and the request reports an error.
        API.setBaseUrl(server.getBaseUrl() + "gone/");
        LiveTVDetailActivity activity = launch("Live", 0);
        assertTrue(toastShown("LiveTV Channel details getting network error."));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void overlayShowsNowAndNextThenHides() throws Exception {
        LiveTVDetailActivity activity = playing("Live", 0);

        assertTrue(overlayShown(activity));
        assertEquals("One", text(activity, R.id.txt_channel_title));
        // Late Film has ended, so the programme whose times span now is the one shown as Now.
        assertEquals("Now: Morning News", text(activity, R.id.txt_now_pro));
        assertEquals("Next: Weather", text(activity, R.id.txt_next_pro));
        assertEquals(hhmm(now - 10 * MINUTE, now + 20 * MINUTE), text(activity, R.id.txt_current_pro_time));
        assertEquals(hhmm(now + 20 * MINUTE, now + 50 * MINUTE), text(activity, R.id.txt_next_pro_time));

        // Five seconds of looper time is enough for the overlay to hide itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertFalse(overlayShown(activity));
        activity.onUserInteraction();
        assertTrue(overlayShown(activity));
    }

    @Test
    public void overlayNeverShowsForAdult() throws Exception {
        LiveTVDetailActivity activity = playing("Adult", 0);
        assertFalse(overlayShown(activity));
        activity.onUserInteraction();
        assertFalse(overlayShown(activity));
    }

    @Test
    @Config(qualifiers = "television")
    public void onTVEverySecondInteractionShowsTheOverlay() throws Exception {
        LiveTVDetailActivity activity = playing("Live", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // On TV the first interaction after the overlay hides doesn't bring it back; the second
        // does.
        activity.onUserInteraction();
        assertFalse(overlayShown(activity));
        activity.onUserInteraction();
        assertTrue(overlayShown(activity));
    }

    @Test
    public void prevAndNextBrowseThenTheChannelViewSwitches() throws Exception {
        LiveTVDetailActivity activity = playing("Live", 0);

        // At index 0, prev keeps One, so browsing doesn't wrap round to the last channel.
        click(activity, R.id.imgBtn_prev_arrow);
        assertEquals("One", text(activity, R.id.txt_channel_title));
        click(activity, R.id.imgBtn_next_arrow);
        // Two presses of next from index 0 still end on Two, the last channel, so next stops at
        // the end of the list.
        click(activity, R.id.imgBtn_next_arrow);
        assertEquals("Two", text(activity, R.id.txt_channel_title));
        assertEquals("Now: Cartoons", text(activity, R.id.txt_now_pro));
        // Cartoons has no later row on two.tv, so Next reads Empty.
        assertEquals("Next: Empty", text(activity, R.id.txt_next_pro));
        // Browsing changes only the overlay; the first channel's stream keeps playing.
        assertEquals(server.getStreamUrl(), playingUri(activity));

        click(activity, R.id.view_channel);
        // Only view_channel switches the stream, after a new channel request for id 2.
        assertTrue(waitFor(() -> playingUri(activity).endsWith("?channel=2")));
        assertEquals("2", server.getLastRequest("livetv/channel").get("channelid"));
    }

    @Test
    public void aStreamThatNeverPlaysEndsInTheErrorDialog() throws Exception {
        // This replaces channel 1's path from fillChannelsAndEPG. The server answers /api/missing
        // with a 404, so the stream never plays.
        server.addChannel(1, server.getBaseUrl() + "missing");
        server.register(DEVICE);
        server.pay(DEVICE);
        LiveTVDetailActivity activity = launch("Live", 0);

        // Waiting for btn_ok as well means a different latest dialog without that button doesn't
        // end the wait.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok) != null));
        assertTrue(dialogMessage().startsWith("Sorry, it looks like this isn't working right now."));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(activity.isFinishing());
        // OK closes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aSwitchedChannelTriesEveryMediaTypeAgain() throws Exception {
        server.addChannel(1, server.getBaseUrl() + "missing");
        // Channel 2's URL now ends in .m3u8, but the server still sends the WAV for any /stream/
        // path.
        server.addChannel(2, server.getStreamUrl().replace(".wav", ".m3u8"));
        LiveTVDetailActivity activity = playing("Live", 0);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        // Back dismisses the error dialog and leaves the screen open.
        ShadowDialog.getLatestDialog().onBackPressed();

        // The interaction brings back the overlay before its arrow and channel view are clicked.
        activity.onUserInteraction();
        click(activity, R.id.imgBtn_next_arrow);
        click(activity, R.id.view_channel);
        // Reaching READY on channel 2 after channel 1 failed is what the test name asks for.
        assertReady(activity);
    }

    @Test
    public void theRecordIsOfThePlayingChannelFromItsOwnStart() throws Exception {
        LiveTVDetailActivity activity = playing("Live", 0);
        player(activity).setPlayWhenReady(false);
        assertReady(activity);
        String firstStart = activity.str_start_time;
        // A real pause of just over a second, so a start time taken after the switch differs from
        // firstStart even at one-second resolution.
        Thread.sleep(1100);
        activity.onUserInteraction();
        click(activity, R.id.imgBtn_next_arrow);
        click(activity, R.id.view_channel);
        assertTrue(waitFor(() -> playingUri(activity).endsWith("?channel=2")));
        assertReady(activity);

        activity.onUserInteraction();
        // Browses back to One without switching, so the overlay names One while Two keeps playing.
        click(activity, R.id.imgBtn_prev_arrow);
        player(activity).setPlayWhenReady(false);
        // Five minutes is the least play that gets a record, as the next two tests show.
        player(activity).seekTo(5 * MINUTE);
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(waitFor(activity::isFinishing));
        Map<String, String> record = server.getRecords().get(0);
        assertEquals("2", record.get("channelid"));
        assertEquals("Cartoons", record.get("showname"));
        assertNotEquals(firstStart, record.get("start"));
    }

    @Test
    public void backTwiceAfterFiveMinutesRecordsTheViewing() throws Exception {
        // Registered before launch so the broadcast sent on finishing is caught.
        List<Intent> reloads = broadcasts("ReloadLive");
        LiveTVDetailActivity activity = playedFor(5 * MINUTE);

        activity.onBackPressed();
        // The first back press doesn't close the screen.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // The close is waited for because the screen finishes only after the viewing has been
        // posted.
        assertTrue(waitFor(activity::isFinishing));

        Map<String, String> record = server.getRecords().get(0);
        assertEquals("1", record.get("channelid"));
        assertEquals("Morning News", record.get("showname"));
        assertEquals(DEVICE, record.get("deviceid"));
        // The posted start is parsed as UTC and lies within a minute of when the test began.
        assertTrue(Math.abs(epgFormat().parse(record.get("start")).getTime() - now) < MINUTE);
        // Idling delivers the local broadcast, which is queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Live", reloads.get(0).getStringExtra("Type"));
        // The Channel extra is the channel as JSON with the keys id, tvgid and channel_name, not
        // the keys parsed in fillChannelsAndEPG.
        assertEquals("{\"id\":1,\"tvgid\":\"one.tv\",\"channel_name\":\"One\"}", reloads.get(0).getStringExtra("Channel"));
    }

    @Test
    public void underFiveMinutesNothingIsRecorded() throws Exception {
        // 299000 ms of play is one second short of five minutes.
        LiveTVDetailActivity activity = playedFor(5 * MINUTE - 1000);
        activity.onBackPressed();
        activity.onBackPressed();
        // Here the screen is finishing right after the second press, without a wait.
        assertTrue(activity.isFinishing());
        assertTrue(server.getRecords().isEmpty());
    }
}
