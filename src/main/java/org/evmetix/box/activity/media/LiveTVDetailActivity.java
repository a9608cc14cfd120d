/*
 * Plays one live TV channel full screen and lets the user browse other channels in an overlay that
 * shows the current and next EPG programme before switching. onCreate reads the type, mode and
 * start index from the intent, fills the browsed channel fields from the app-wide channel or
 * content list, copies them into the play_* fields, and asks the server for the stream path; the
 * first successful reply builds the ExoPlayer. The browsed fields (channelID, tvgID, channelName)
 * change with the arrow buttons, while the play_* fields change only when the user commits a
 * channel. Playback errors retry the same URL with each remaining media type. Leaving takes two
 * back presses within exit_delay_time; the second press records the viewing to the server when
 * enough was watched, and the activity finishes once that step ends.
 */
package org.evmetix.box.activity.media;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.evmetix.box.API;
import org.evmetix.box.KingdomBoxApp;
import org.evmetix.box.R;
import org.evmetix.box.activity.auth.PinCodeVerifyActivity;
import org.evmetix.box.activity.payment.IPTVAccessPaymentActivity;
import org.evmetix.box.db.DatabaseHelper;
import org.evmetix.box.enums.Menu;
import org.evmetix.box.model.ChannelModel;
import org.evmetix.box.model.ContentModel;
import org.evmetix.box.model.LiveTVChannelDetailModel;
import org.evmetix.box.model.LiveTVChannelModel;
import org.evmetix.box.model.ProgramModel;
import org.evmetix.box.utils.Utils;

public class LiveTVDetailActivity extends AppCompatActivity implements Player.EventListener, View.OnClickListener {

    private PlayerView live_player_view;
    /**
     * Created in initPlayerWith; buildMediaSourceWithType reads it, so no media source can be
     * built before the player has been initialised once.
     */
    private DataSource.Factory dataSourceFactory;
    /**
     * Stays null until the first channel path request succeeds, which is why the lifecycle and
     * back-press code check it before use.
     */
    private ExoPlayer player;
    private DatabaseHelper databaseHelper;
    ImageButton imgBtn_prev, imgBtn_next;

    /**
     * current_index is the position of the airing programme in the last EPG list read by
     * showDetailsWith; current_channel_index is the position in the list chosen by mode; temp_type
     * is the media type of the most recently built source, which onPlayerError removes from the
     * retry list.
     */
    int  current_index = 0, current_channel_index = 0, temp_type = C.TYPE_OTHER;
    /**
     * Milliseconds: 1000 * 60 * 5 = 300000, so at least five minutes of playback position is
     * needed before a viewing is recorded; the overlay hides after 5 s; a second back press must
     * come within 3 s.
     */
    long limit_watch_time = 1000 * 60 * 5, dark_overlay_time = 5000, exit_delay_time = 3000;

    /**
     * is_pressed_back is set by the first back press and cleared by r_stop; isUserInteracted flips
     * on every interaction on TV devices.
     */
    boolean is_pressed_back = false, isUserInteracted = false;

    /**
     * live_path is the stream URL from the latest successful path request; the other three
     * describe the channel currently shown in the overlay, which may differ from the one playing.
     */
    String live_path = "", channelID = "", tvgID = "", channelName = "";
    /**
     * mode selects the source list ("EPG" for live channels, "Content" for live content), type is
     * compared against the Adult menu to suppress the overlay, and str_start_time stays empty
     * until the stream first reaches the ready state.
     */
    String type = "", mode = "", str_start_time = "";
    /**
     * Set only by refreshPlayingChannelData, so they keep describing the stream actually playing
     * while the user browses other channels.
     */
    String play_channelID = "", play_tvgID = "", play_channelName = "";

    ConstraintLayout layout_live_overlay;
    TextView txt_channel_title, txt_now_pro, txt_next_pro, txt_now_pro_time, txt_next_pro_time;
    /**
     * handler with r hides the overlay; handler_stop with r_stop clears the back-press flag. Both
     * are created in initPlayerWith, and handler only for non-Adult types, so startHandler and
     * stopHandler do nothing for Adult content.
     */
    Handler handler, handler_stop;
    Runnable r, r_stop;
    KProgressHUD progressHUD;
    View view_channel;
    /**
     * Used to send the "ReloadLive" broadcast after a viewing has been recorded successfully.
     */
    LocalBroadcastManager localBroadcastManager;
    // media types tried in this order when the player fails
    ArrayList<Integer> array_media_types = new ArrayList<>(Arrays.asList(C.TYPE_OTHER,
            C.TYPE_HLS,
            C.TYPE_SS,
            C.TYPE_DASH));
    /**
     * Parses the first channel detail entry from the path response and serialises the recorded
     * ChannelModel into the broadcast.
     */
    Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STEP-1 hide status bar.
        Utils.hideStatusBar(LiveTVDetailActivity.this);
        setContentView(R.layout.activity_live_tvdetail);

        progressHUD = KProgressHUD.create(LiveTVDetailActivity.this);
        progressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        progressHUD.setCancellable(false);
        localBroadcastManager = LocalBroadcastManager.getInstance(LiveTVDetailActivity.this);

        // STEP-2 init all views
        layout_live_overlay = findViewById(R.id.layout_live_overlay);
        txt_channel_title   = findViewById(R.id.txt_channel_title);
        txt_now_pro         = findViewById(R.id.txt_now_pro);
        txt_next_pro        = findViewById(R.id.txt_next_pro);
        txt_now_pro_time    = findViewById(R.id.txt_current_pro_time);
        txt_next_pro_time   = findViewById(R.id.txt_next_pro_time);
        imgBtn_prev         = findViewById(R.id.imgBtn_prev_arrow);
        imgBtn_next         = findViewById(R.id.imgBtn_next_arrow);
        view_channel        = findViewById(R.id.view_channel);

        // STEP-3 init database helper class.
        databaseHelper = new DatabaseHelper(LiveTVDetailActivity.this);

        // STEP-4 set click listener to imagebuttons except TV.
        if (!KingdomBoxApp.isIsTV()) {
            // Arrow and channel clicks are wired only on non-TV devices, so on TV the overlay
            // never changes channel; onClick repeats the same check.
            imgBtn_prev.setOnClickListener(this);
            imgBtn_next.setOnClickListener(this);
            view_channel.setOnClickListener(this);
        }

        // STEP-5 get extras from intent.
        Intent mIntent  = getIntent();
        type            = mIntent.getStringExtra("Type");
        mode            = mIntent.getStringExtra("Mode");
        // Defaults to 0 when the extra is missing; it indexes whichever list mode selects, so the
        // channel fields below must be filled before refreshPlayingChannelData and GetChannelPath
        // read channelID.
        current_channel_index = mIntent.getIntExtra("ChannelIndex", 0);

        // STEP-6 set channel data with current_channel_index.
        refreshChannelData(current_channel_index);
        // STEP-7 set playing channel data.
        refreshPlayingChannelData();

        // STEP-8 hide live overlay layout.
        layout_live_overlay.setVisibility(View.GONE);

        // STEP-9 init PlayerView.
        live_player_view = findViewById(R.id.live_tv_player_view);
        // With the built-in controller disabled, the overlay started by startHandler is the only
        // on-screen UI over the video.
        live_player_view.setControllerAutoShow(false);
        live_player_view.hideController();
        live_player_view.setUseController(false);

        // STEP-10 get channel path with channelID.
        GetChannelPath(channelID, true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop only pauses the player, so a player that is still ready resumes here and the
        // overlay is hidden on return.
        if (player != null && player.getPlaybackState() == Player.STATE_READY) {
            player.setPlayWhenReady(true);
            layout_live_overlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // overwrite onBackButton Process.
        if (is_pressed_back) {
            // STEP-1 if user will press backbutton twice quickly, then
            // STEP-2 check if player exists? then stop.
            if (player != null) {
                // Blocks further touches while the record request runs; onDestroy clears the flag
                // again.
                setUnClickableMode();
                player.setPlayWhenReady(false);
                // The result is set before recording because every path out of
                // recordLiveTVToServer and recordTV ends in finish().
                setResult(RESULT_OK);
                recordLiveTVToServer();
            }
        } else {
            is_pressed_back = true;
        }

        // Each press restarts the 3 s timer that clears is_pressed_back. Example: a press at 0 s
        // sets the flag and a press at 2 s records and exits, but a press at 4 s finds the flag
        // already cleared at 3 s and only sets it again. Before initPlayerWith runs, handler_stop
        // is null and the flag is never cleared.
        if (handler_stop != null) {
            handler_stop.removeCallbacks(r_stop);
            handler_stop.postDelayed(r_stop, exit_delay_time);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // STEP-1 in case of Adult menu, don't need to show layout_live_overlay.
        if (type.equalsIgnoreCase(Menu.Adult.toString()))
            return;

        // On TV the overlay is restarted only when isUserInteracted was already true, i.e. on the
        // 2nd, 4th, 6th interaction, and so on.
        if (KingdomBoxApp.isIsTV()) {
            // STEP-2 on TV only every second interaction restarts the overlay.
            if (isUserInteracted) {
                // STEP-3 stop handler first and start for dark overlay time.
                if (!type.equalsIgnoreCase(Menu.Adult.toString())) {
                    stopHandler();
                    startHandler();
                }
            }
            // Flips the flag on every TV interaction, including the ones that do not restart the
            // overlay.
            isUserInteracted = isUserInteracted ? false : true;
        } else {
            // STEP-4 for mobile
            // case 1: if type is in case of Adult, then don't show layout_live_overlay.
            if (!type.equalsIgnoreCase(Menu.Adult.toString())) {
                // case 2: stop handler first and start again.
                stopHandler();
                // On touch devices every interaction shows the overlay again and restarts its 5 s
                // hide timer.
                startHandler();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        // Prev and next only move the browsed channel and refresh the overlay text; playback
        // changes only through the view_channel click.
        if (!KingdomBoxApp.isIsTV()) {
            switch (v.getId()) {
                case R.id.imgBtn_prev_arrow:
                    // Acts only while the overlay is visible; prev stops at index 0.
                    if (layout_live_overlay.getVisibility() == View.VISIBLE) {
                        if (current_channel_index > 0) {
                            current_channel_index--;
                            refreshChannelData(current_channel_index);
                            showDetailsWith(tvgID);
                            txt_channel_title.setText(channelName);
                        }
                    }
                    break;
                case R.id.imgBtn_next_arrow:
                    if (layout_live_overlay.getVisibility() == View.VISIBLE) {
                        if (mode.equalsIgnoreCase("EPG")) {
                            // The upper bound uses the size of the list that mode selects,
                            // matching the list refreshChannelData reads.
                            if (current_channel_index < KingdomBoxApp.getArray_live_channel().size() - 1) {
                                current_channel_index++;
                                refreshChannelData(current_channel_index);
                                showDetailsWith(tvgID);
                                txt_channel_title.setText(channelName);
                            }
                        } else if (mode.equalsIgnoreCase("Content")) {
                            if (current_channel_index < KingdomBoxApp.getArray_live_content().size() - 1) {
                                current_channel_index++;
                                refreshChannelData(current_channel_index);
                                showDetailsWith(tvgID);
                                txt_channel_title.setText(channelName);
                            }
                        }
                    }
                    break;

                case R.id.view_channel:
                    if (layout_live_overlay.getVisibility() == View.VISIBLE) {
                        // Clicking the channel area switches playback only when the browsed
                        // channel differs from the playing one: the play_* fields are committed
                        // first, then the path is requested with isInit false so the existing
                        // player is reused.
                        if (!play_channelID.equals(channelID)) {
                            refreshPlayingChannelData();
                            GetChannelPath(channelID, false);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a pending hide so the runnable does not fire while the activity is paused; the
        // overlay keeps its current visibility.
        if (!type.equalsIgnoreCase(Menu.Adult.toString())) {
            stopHandler();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pauses without releasing, so onStart can resume the same player.
        if (player != null)
            player.setPlayWhenReady(false);
    }

    @Override
    protected void onDestroy() {
        // Clears the window flags set while exiting, removes pending runnables so neither touches
        // views after destruction, then releases the player if one was built.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        stopHandler();
        handler = null;

        if (handler_stop != null) {
            handler_stop.removeCallbacks(r_stop);
            handler_stop = null;
        }

        if (player != null)
            releasePlayer();
        super.onDestroy();
    }

    // On player error, retry with the next untried media type.
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Boxing the value makes this call remove(Object) rather than remove(int index). Example:
        // an inferred HLS URL fails, so HLS is removed and OTHER is tried next, then SS, then
        // DASH; after the fourth failure the list is empty and the alert is shown.
        array_media_types.remove(new Integer(temp_type));
        if (array_media_types.size() > 0) {
            MediaSource mediaSource = buildMediaSourceWithType(live_path, array_media_types.get(0));
            player.prepare(mediaSource);
        } else {
            playerErrorAlert("Sorry, it looks like this isn't working right now. Try again later or contact your media provider.");
        }
    }

    // Remember the time playback first became ready.
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The start time is set only on the first READY state of each channel's stream. It stays
        // empty if playback never became ready, and recordLiveTVToServer then exits without
        // recording.
        if (playbackState == Player.STATE_READY && str_start_time.isEmpty()) {
            str_start_time = Utils.getUTCTime();
        }
    }

    /**
     * Skips showing the dialog when the activity is already finishing.
     */
    private void startProgress() {
        if (!isFinishing()) {
            progressHUD.setLabel("Loading...");
            progressHUD.show();
        }
    }

    private void stopProgress() {
        if (progressHUD != null && progressHUD.isShowing()) {
            progressHUD.dismiss();
        }
    }

    /**
     * Posts the channel id with the device id and MAC address as a form request. On success the
     * first element of "data" gives the stream path, which either builds the player (isInit true)
     * or replaces the source on the existing player. Every error result and every network or
     * parsing failure finishes this activity.
     */
    private void GetChannelPath(String channelId, boolean isInit) {
        startProgress();
        AndroidNetworking.post(API.GET_LIVE_TV_CHANNEL_DATA_URL)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "YOUR_API_TOKEN")
                .addBodyParameter("channelid", channelId)
                .addBodyParameter("deviceid", KingdomBoxApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", KingdomBoxApp.getmInstance().getMacAddress())
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        stopProgress();
                        if (response != null) {
                            try {
                                String result = response.getString("result");
                                if (result.equalsIgnoreCase("success")) {
                                    // JSONArray.get(0) throws JSONException when "data" is empty,
                                    // which lands in the catch below and finishes the activity.
                                    LiveTVChannelDetailModel mModel = gson.fromJson(response.getJSONArray("data").get(0).toString(), LiveTVChannelDetailModel.class);
                                    live_path = mModel.getPath();
                                    if (isInit)
                                        initPlayerWith(live_path);
                                    else {
                                        // This reuses the player built at init. The new stream
                                        // tries every media type again and sets its own start time.
                                        array_media_types = new ArrayList<>(Arrays.asList(C.TYPE_OTHER, C.TYPE_HLS, C.TYPE_SS, C.TYPE_DASH));
                                        str_start_time = "";
                                        // The type is inferred from the URL, e.g. a path ending in
                                        // ".m3u8" gives TYPE_HLS and ".mpd" gives TYPE_DASH;
                                        // unrecognised paths give TYPE_OTHER and play as
                                        // progressive media.
                                        int mediaType = Util.inferContentType(Uri.parse(live_path));
                                        MediaSource mediaSource = buildMediaSourceWithType(live_path, mediaType);
                                        player.prepare(mediaSource);
                                        player.setPlayWhenReady(true);
                                    }
                                } else {
                                    String error = response.getString("error");
                                    // Known error strings open the PIN screen or the payment
                                    // screen with a Type extra; any other error goes to
                                    // Utils.handleError.
                                    if (error.equalsIgnoreCase("Your snapp code is invalid")) {
                                        Intent mIntent = new Intent(LiveTVDetailActivity.this, PinCodeVerifyActivity.class);
                                        mIntent.putExtra("KeepState", true);
                                        startActivity(mIntent);
                                    } else if (error.equalsIgnoreCase("trial")) {
                                        Intent mIntent = new Intent(LiveTVDetailActivity.this, IPTVAccessPaymentActivity.class);
                                        mIntent.putExtra("Type", "trial");
                                        startActivity(mIntent);
                                    } else if (error.equalsIgnoreCase("Client must pay first")) {
                                        Intent mIntent = new Intent(LiveTVDetailActivity.this, IPTVAccessPaymentActivity.class);
                                        mIntent.putExtra("Type", "Client must pay first");
                                        startActivity(mIntent);
                                    } else {
                                        Utils.handleError(LiveTVDetailActivity.this, error);
                                    }
                                    // Finishing after starting the other screen means returning
                                    // from it does not come back to this player.
                                    finish();
                                }

                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                Utils.handleError(LiveTVDetailActivity.this, "LiveTV Channel details parsing error.");
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // The progress dialog is dismissed on every reply so it never stays over
                        // an error message.
                        stopProgress();
                        Utils.handleError(LiveTVDetailActivity.this, "LiveTV Channel details getting network error.");
                        finish();
                    }
                });
    }

    /**
     * Besides building the source, this sets temp_type so onPlayerError knows which type just
     * failed. Any value other than DASH, SS or HLS falls to the progressive source and is recorded
     * as TYPE_OTHER.
     */
    private MediaSource buildMediaSourceWithType(String streamUrl, int mediaType) {
        Uri mUri = Uri.parse(streamUrl);
        switch (mediaType) {
            case C.TYPE_DASH:
                temp_type = C.TYPE_DASH;
                return new DashMediaSource.Factory(dataSourceFactory).createMediaSource(mUri);
            case C.TYPE_SS:
                temp_type = C.TYPE_SS;
                return new SsMediaSource.Factory(dataSourceFactory).createMediaSource(mUri);
            case C.TYPE_HLS:
                temp_type = C.TYPE_HLS;
                return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mUri);
            default:
                temp_type = C.TYPE_OTHER;
                return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mUri);
        }
    }

    /**
     * Order matters: the player and dataSourceFactory must exist before the media source is built,
     * and the view is attached before prepare. For non-Adult types the hide handler is created and
     * the overlay is shown immediately for 5 s; the back-press reset handler is created for every
     * type.
     */
    private void initPlayerWith(String live_path) {
        // STEP-1 create trackSelector and apply it to player.
        AdaptiveTrackSelection.Factory trackFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(LiveTVDetailActivity.this, trackFactory);
        player = new SimpleExoPlayer.Builder(LiveTVDetailActivity.this).setTrackSelector(trackSelector).build();
        player.addListener(LiveTVDetailActivity.this);

        // STEP-2 apply data source factory to player source.
        dataSourceFactory   = new DefaultDataSourceFactory(LiveTVDetailActivity.this, Util.getUserAgent(LiveTVDetailActivity.this, "LiveTV_ExoPlayer"));
        // The first attempt uses the inferred type; onPlayerError then falls back through the
        // remaining types in array_media_types.
        int mediaType       = Util.inferContentType(Uri.parse(live_path));
        MediaSource mediaSource = buildMediaSourceWithType(live_path, mediaType);

        // STEP-3 apply media source, dataSourceFactory to player.
        live_player_view.setPlayer(player);
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);

        if (!type.equalsIgnoreCase(Menu.Adult.toString())) {
            handler = new Handler();
            r = new Runnable() {
                @Override
                public void run() {
                    layout_live_overlay.setVisibility(View.GONE);
                }
            };
            startHandler();
        }

        handler_stop = new Handler();
        r_stop = new Runnable() {
            @Override
            public void run() {
                is_pressed_back = false;
            }
        };
    }

    /**
     * This records the playing channel (play_channelID), not the one browsed in the overlay.
     * play_channelID must be numeric for parseInt, which holds when it comes from
     * String.valueOf(getId()).
     */
    private void recordLiveTVToServer() {
        // STEP-1 handle if start_time was never saved correctly, then exit.
        if (!str_start_time.isEmpty()) {
            // getCurrentPosition is in milliseconds. Example: 240000 (four minutes) is below
            // 300000, so the activity just finishes without recording.
            if (player.getCurrentPosition() >= limit_watch_time) {
                String showname = databaseHelper.getCurrentProTitle(play_tvgID);
                ChannelModel mModel = new ChannelModel();
                // The model sent in the broadcast is rebuilt from the play_* fields and carries
                // the same id that is posted to the server.
                mModel.setId(Integer.parseInt(play_channelID));
                mModel.setTvgid(play_tvgID);
                mModel.setChannel_name(play_channelName);
                recordTV(play_channelID, showname, str_start_time, mModel);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Finds the first programme in the EPG list for tvg_id that Utils.checkIsCurrentPro reports as
     * airing, and takes the next list entry as the next programme. Example: with three programmes
     * and index 1 airing, ++i gives 2, 3 > 2 holds, and entry 2 becomes "Next". If index 2 is
     * airing, ++i gives 3, 3 > 3 fails, and "Next" stays "Empty".
     */
    private void showDetailsWith(String tvg_id) {
        // STEP-1 get current epg arraylist with tvg id.
        ArrayList<ProgramModel> array_list  = databaseHelper.getEPGDataWith(tvg_id);
        String now_title = "Empty", next_title = "Empty", now_time = "Empty", next_time = "Empty";

        // An empty list leaves all four text views as they were, so they keep the previous
        // channel's text; a non-empty list with nothing airing shows "Empty" in all four.
        if (array_list.size() > 0) {
            for (int i = 0; i < array_list.size(); i++) {
                String start_time   = array_list.get(i).getStart_time();
                String end_time     = array_list.get(i).getEnd_time();
                boolean isCurrent   = Utils.checkIsCurrentPro(start_time, end_time);

                if (!isCurrent)
                    continue;
                current_index = i;
                now_title = array_list.get(i).getTitle();
                now_time = Utils.convertTimeFormatToHHMM(start_time, end_time);
                if (array_list.size() > ++i) {
                    next_title = array_list.get(i).getTitle();
                    next_time = Utils.convertTimeFormatToHHMM(array_list.get(i).getStart_time(), array_list.get(i).getEnd_time());
                }
                break;
            }

            txt_now_pro.setText("Now: " + now_title);
            txt_next_pro.setText("Next: " + next_title);
            txt_now_pro_time.setText(now_time);
            txt_next_pro_time.setText(next_time);
        }
    }

    private void playerErrorAlert(String errorMessage) {
        // The dialog uses a custom single-button layout inflated without a parent.
        View view = LayoutInflater.from(LiveTVDetailActivity.this).inflate(R.layout.custom_dialog_singlebutton, null);
        AlertDialog dialog = new AlertDialog.Builder(LiveTVDetailActivity.this).create();
        dialog.setView(view);

        TextView titleTV    = view.findViewById(R.id.txt_title);
        TextView messageTV  = view.findViewById(R.id.txt_message);
        titleTV.setText("Error");
        messageTV.setText(errorMessage);

        Button btnOK    = view.findViewById(R.id.btn_ok);
        // OK dismisses the dialog, detaches and releases the player, and finishes with RESULT_OK;
        // this runs only after every media type has failed.
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                player.removeListener(LiveTVDetailActivity.this);
                player.release();
                setResult(RESULT_OK);
                finish();
            }
        });
        dialog.show();
    }

    private void startHandler() {
        if (handler != null) {
            // Channels without a tvg id never show the overlay at all, because nothing is made
            // visible or scheduled for them.
            if (tvgID != null && !tvgID.isEmpty()) {
                // The overlay text is rebuilt from the browsed fields each time it is shown, and
                // the hide runnable is posted once; callers run stopHandler first so only one hide
                // is pending.
                showDetailsWith(tvgID);
                txt_channel_title.setText(channelName);
                layout_live_overlay.setVisibility(View.VISIBLE);
                handler.postDelayed(r, dark_overlay_time);
            }
        }
    }

    private void stopHandler() {
        // Removes only the pending hide; the overlay's visibility is left unchanged.
        if (handler != null)
            handler.removeCallbacks(r);
    }

    private void recordTV(String id, String showname, String timestamp, ChannelModel mModel) {
        // If any value is empty, the network call is skipped and the activity just finishes.
        // showname is whatever getCurrentProTitle returned for play_tvgID.
        if (id.isEmpty() || showname.isEmpty() || timestamp.isEmpty()) {
            finish();
            return;
        }

        // Posts the start time, channel id and current show name with the device id and MAC
        // address.
        AndroidNetworking.post(API.LIVETV_RECORD)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "YOUR_API_TOKEN")
                .addBodyParameter("start", timestamp)
                .addBodyParameter("channelid", id)
                .addBodyParameter("showname", showname)
                .addBodyParameter("deviceid", KingdomBoxApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", KingdomBoxApp.getmInstance().getMacAddress())
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                String result = response.getString("result");
                                // On success, the "ReloadLive" local broadcast carries the menu
                                // type and the channel as JSON for whichever receivers are
                                // registered.
                                if (result.equalsIgnoreCase("success")) {
                                    Intent mIntent = new Intent("ReloadLive");
                                    mIntent.putExtra("Type", type);
                                    mIntent.putExtra("Channel", gson.toJson(mModel));
                                    localBroadcastManager.sendBroadcast(mIntent);
                                } else {
                                    String error = response.getString("error");
                                    if (error.equalsIgnoreCase("Your snapp code is invalid")) {
                                        Intent mIntent = new Intent(LiveTVDetailActivity.this, PinCodeVerifyActivity.class);
                                        mIntent.putExtra("KeepState", true);
                                        startActivity(mIntent);
                                    } else {
                                        Utils.handleError(LiveTVDetailActivity.this, error);
                                    }
                                }
                            } catch(JSONException ex) {
                                ex.printStackTrace();
                                Utils.handleError(LiveTVDetailActivity.this, "LiveTV record result parsing error.");
                            }
                        }
                        // Runs after every reply, including a null one, so the activity closes
                        // whatever the result.
                        finish();
                    }

                    @Override
                    public void onError(ANError anError) {
                        Utils.handleError(LiveTVDetailActivity.this, "Record LiveTV getting network error.");
                        finish();
                    }
                });
    }

    private void releasePlayer() {
        // The listener is removed before release so no further player callbacks reach this
        // activity.
        player.removeListener(LiveTVDetailActivity.this);
        player.release();
    }

    private void setUnClickableMode() {
        // FLAG_NOT_TOUCHABLE makes the window ignore touch input until onDestroy clears it.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Method
     * @param current_index
     * set channel data with user-selected data.
     */
    private void refreshChannelData(int current_index) {
        // current_index must lie within the list that mode selects. Entries are cast to
        // LiveTVChannelModel for "EPG" and to ContentModel for "Content"; an empty list or any
        // other mode leaves the three fields unchanged.
        if (mode.equalsIgnoreCase("EPG")) {
            if (KingdomBoxApp.getArray_live_channel().size() > 0) {
                channelID = String.valueOf(((LiveTVChannelModel) KingdomBoxApp.getArray_live_channel().get(current_index)).getId());
                tvgID = ((LiveTVChannelModel) KingdomBoxApp.getArray_live_channel().get(current_index)).getTvg_id();
                channelName = ((LiveTVChannelModel) KingdomBoxApp.getArray_live_channel().get(current_index)).getName();
            }
        } else if (mode.equalsIgnoreCase("Content")) {
            if (KingdomBoxApp.getArray_live_content().size() > 0) {
                channelID = String.valueOf(((ContentModel) KingdomBoxApp.getArray_live_content().get(current_index)).getId());
                tvgID = ((ContentModel) KingdomBoxApp.getArray_live_content().get(current_index)).getTvg_id();
                channelName = ((ContentModel) KingdomBoxApp.getArray_live_content().get(current_index)).getChannelName();
            }
        }
    }

    /**
     * Method
     * set current playing channel data with same data of channel data.
     */
    private void refreshPlayingChannelData() {
        // Called in onCreate and on the view_channel click, in both cases before GetChannelPath,
        // so the recorded channel matches the stream being played while the overlay may show
        // another.
        play_channelID      = channelID;
        play_tvgID          = tvgID;
        play_channelName    = channelName;
    }
}
