/*
 * Drives a bass-boost screen. It starts and binds RaltetixAudioService, then turns the seek bar's
 * percent position into bass-strength and five-band equalizer commands, sent as Bundles through
 * audioService.sendCommand, and can also nudge the media volume. A Visualizer on the output mix,
 * or on a session reported later, feeds either the waveform view or a pulse of the bass image.
 * Setup is split in three: onCreate binds, onStart loads preferences and colours the seek bar, and
 * the first service connection runs initAll for the listener and dialogs. Exit and restart both go
 * through exitApp, which fades the volume, releases the effects, stops the service and ends the
 * process.
 */
package com.raltetix.android.subwooferbassadfree;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.plus.PlusShare;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.util.List;

import org.json.JSONObject;

/**
 * Effect commands need a non-null audioService, so all effect work starts from initAll or from
 * later user events; onPause checks for the service itself.
 */
public class MainActivity extends AppCompatActivity {


    /**
     * Bass picture that pulseImage scales and applyThemeColors loads through Picasso; it is hidden
     * while the visualizer view is shown.
     */
    private ImageView bassImage;

    /**
     * Set from the binder in onServiceConnected and never cleared by this class, so it stays
     * non-null after unbinding; onStart relies on that to decide whether to rebind.
     */
    public RaltetixAudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound;

    private Visualizer visualizer;
    private VisualizerView visualizerView;
    /**
     * Checked in onWaveFormDataCapture: waveform frames reach visualizerView only while this
     * preference is true.
     */
    private boolean visualizerEnabled;

    private AudioManager audioManager;

    private AlertDialog mainDialog;
    private AlertDialog actionDialog;
    private AlertDialog playerDialog;

    private SeekBar bassSeekBar = null;
    private String bassType;
    private String themeName;

    private boolean speakerResponse;

    /**
     * Baseline media volume for auto-volume. It is refreshed in onStart, in setupSeekBar and on
     * volume-key events, but not by the seek bar itself, so each bar move is computed from the
     * same starting point.
     */
    private int savedVolume = 0;
    /**
     * Previous seek-bar progress; comparing the new progress with it decides whether auto-volume
     * raises or lowers the volume.
     */
    private int lastProgress = 0;
    private boolean autoVolume;

    /**
     * Stream maximum, read once in setupSeekBar and used as the scale for auto-volume steps.
     */
    private int maxVolume;
    private int targetVolume;

    private boolean volumeKeyPressed = false;

    private boolean exitRequested = false;

    private FirebaseAnalytics analytics;

    private boolean orangeTheme;

    /**
     * Guards initAll so the seek-bar listener, notifications and dialogs are set up only on the
     * first service connection of this instance, not on rebinds from onStart.
     */
    private boolean firstCreate;

    /**
     * Starts true; it gates the visualizer and the exit buttons' behaviour, and is passed to
     * SettingsActivity as an extra.
     */
    public boolean isPremium = true;

    /**
     * Set before super.onCreate on small or normal screens; onConfigurationChanged re-requests
     * portrait while it is true.
     */
    private boolean orientationLocked = false;

    /**
     * Static, so one receiver instance is shared by every MainActivity; registerMetadataReceiver
     * points it at the current activity before registering it.
     */
    public static final AudioEventReceiver audioEventReceiver = new AudioEventReceiver();

    private String lastNotification;


    /**
     * Completes the startup begun in onCreate: the connect callback casts the binder to the
     * service's LocalBinder, stores the service and runs initAll, the first point where effect
     * commands can be sent.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            RaltetixAudioService.LocalBinder localBinder = (RaltetixAudioService.LocalBinder) binder;
            audioService = localBinder.getService();
            serviceBound = true;
            initAll();
            Crashlytics.log(Log.INFO,"Service_connect","ServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Crashlytics.log(Log.INFO,"Service_disconnect","ServiceDisconnected");
            // Only the flag is cleared here; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    /**
     * Theme and orientation are applied before super.onCreate so the layout inflates with them.
     * The service is both started and bound, so it keeps running after onStop unbinds it, and
     * effect setup waits for the connection callback. setupVisualizer(0) attaches the visualizer
     * to the global output mix. firstCreate is set last, so initAll's one-time work runs when the
     * connection arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        applyThemeFromPrefs();

        if(isSmallScreen()){
            orientationLocked = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);

        Fabric.with(this, new Answers(), new Crashlytics());

        // Volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Audio manager
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        setContentView(R.layout.activity_main);

        initAnalytics();

        // Create a new Visualizer linked to the default output stream
        setupVisualizer(0);

        Intent intent = new Intent(getApplicationContext(), RaltetixAudioService.class);
        // Bind to LocalService
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Besides killing two other apps' background processes, this call registers the broadcast
        // receiver, so it has to stay in onCreate.
        killBackgroundAudioApps();

        // View binding to toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Create slide-up animation on title section
        animateTitleIn();

        // pulseImage only runs once loadPreferences in onStart turns speakerResponse on, which
        // happens after this assignment.
        bassImage = (ImageView) findViewById(R.id.imageView);

        firstCreate = true;
    }

    /**
     * Rebuilds the Visualizer for the given audio session: 0 is the global output mix, and other
     * values come from onAudioSessionChanged. The previous instance is disabled and released
     * before a new one is created. Without both audio permissions the app shuts down through
     * closeWithMessage instead.
     */
    public void setupVisualizer(int audioSession){

        // Drops pending input on the old view before the field is read again from the layout;
        // cancelPendingInputEvents exists only from KitKat on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && visualizerView != null){
            visualizerView.cancelPendingInputEvents();
        }
        visualizerView = (VisualizerView) findViewById(R.id.myvisualizerview);

        if(!hasAudioPermissions()){
            closeWithMessage();
        }
        else{
            //Release everithing visualizer related
            if (visualizer != null) {
                visualizer.setEnabled(false);
                visualizer.release();
            }
            visualizer = null;

            visualizer = new Visualizer(audioSession); //Create Visualizer again after release

            visualizer.setEnabled(false);
            // Index 1 of getCaptureSizeRange is the largest capture size allowed; setCaptureSize
            // is accepted only while the Visualizer is disabled, hence the setEnabled(false)
            // above.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);


            // Captures are requested at half the maximum rate, with both waveform and FFT data
            // turned on.
            int rate = Visualizer.getMaxCaptureRate();

            visualizer.setDataCaptureListener(new

                    Visualizer.OnDataCaptureListener() {
                        @Override
                        public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                                                          int samplingRate) {

                            // Frames are dropped, not buffered, while the preference is off.
                            if(visualizerEnabled)
                                visualizerView.updateVisualizer(bytes);
                        }

                        @Override
                        public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                            // With speaker response on, any of FFT bytes 1 to 3 above 10 triggers
                            // a pulse that starts the image at 99.5% of its size.
                            if (speakerResponse) {
                                if (bytes[3] > 10 || bytes[2] > 10 || bytes[1] > 10) {
                                    pulseImage(0.995f);
                                }
                            }
                        }
                    }

                    , rate / 2, true, true);
            // Capture starts only after the size and listener are in place.
            visualizer.setEnabled(true);
        }

    }

    public boolean isOrangeThemeEnabled(){
        return orangeTheme;
    }

    /**
     * Scales from value to full size around the image centre over 1 ms and does not keep the end
     * state, so each loud FFT frame gives one brief twitch; for example, 0.995 starts the image
     * 0.5% smaller.
     */
    public void pulseImage(float value){
        ScaleAnimation anim = new ScaleAnimation(value, 1f, value, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(1);
        anim.setFillAfter(false);

        bassImage.startAnimation(anim);
    }

    /**
     * Only textView_subwoofer gets the asset font; textView2 only gets a 20sp text size.
     */
    public void setupFonts(){
        // Find font
        Typeface type = Typeface.createFromAsset(getApplicationContext().getAssets(),"fonts/marquee_moon.ttf");
        // Apply font
        TextView t2 = (TextView) findViewById(R.id.textView2);
        t2.setTextSize(20f);

        TextView t3 = (TextView) findViewById(R.id.textView_subwoofer);
        t3.setTypeface(type);
    }

    /**
     * Runs on every service connection but does its work once per instance. setupSeekBar sends
     * effect commands, so it needs the service. createDialogs must come before the three checks
     * because they show playerDialog and mainDialog.
     */
    public void initAll(){ //Method for initializing after service connection
        Crashlytics.log(Log.WARN, "XXinitAll", "Entered");
        if (firstCreate) {
            Crashlytics.log(Log.WARN, "XXinitAll", "FirstCreate");
            setupSeekBar(0);
            setupFonts();
            setupNotifications();
            createDialogs();

            showMusicPlayerPrompt();
            // checkAudioOutput and checkSoundAliveService both reuse mainDialog, so if both fire,
            // the later title and message replace the earlier ones on the same dialog.
            checkAudioOutput();
            checkSoundAliveService();

            firstCreate = false;
        }
    }

    /**
     * Requests portrait again on small screens whenever the configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration config)
    {
        if(orientationLocked)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onConfigurationChanged(config);
    }

    /**
     * Kills the background processes of two fixed package names, then registers the broadcast
     * receiver.
     */
    public void killBackgroundAudioApps() {

        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        activityManager.killBackgroundProcesses("com.sec.android.app.soundalive");
        activityManager.killBackgroundProcesses("com.sec.hearingadjust");

        registerMetadataReceiver();
    }

    /**
     * Listens for two player broadcast actions, for effect control sessions opening and closing,
     * and for one app-specific action. The receiver is handed this activity before registration so
     * its callbacks can reach it; onDestroy unregisters it.
     */
    public void registerMetadataReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.music.metachanged");
        filter.addAction("com.google.android.music.playstatechanged");
        filter.addAction(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
        filter.addAction(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
        filter.addAction("com.raltetix.android.subwooferbassadfree.unsupportedexp");

        audioEventReceiver.setActivity(this);
        registerReceiver(audioEventReceiver, filter);
    }

    /**
     * Masking screenLayout keeps only the size bits; small, normal and undefined sizes all count
     * as small here.
     */
    public boolean isSmallScreen(){
        return (getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK)
                <= Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    /**
     * OneSignal is started with location prompting off, notifications shown even while the app is
     * in front, and unsubscription when the user turns notifications off; taps go to
     * NotificationClickHandler.
     */
    public void setupNotifications(){
        OneSignal.startInit(this).autoPromptLocation(false).setNotificationOpenedHandler(new NotificationClickHandler())
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
    }

    /**
     * Called before super.onCreate, because setTheme has to come before views are created. onStart
     * later compares the value read here with the stored preference to detect a theme change.
     */
    public void applyThemeFromPrefs(){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        orangeTheme = sharedPrefs.getBoolean("orange_theme_checkbox", false);
        if(orangeTheme)
            setTheme(R.style.AppThemeOrange);
    }

    /**
     * Slides relativeLayout2 from 300 px below its place up to its place over one second.
     */
    private void animateTitleIn(){
        TranslateAnimation animate = new TranslateAnimation(
                0,                 // fromXDelta
                0,                 // toXDelta
                300,  // fromYDelta
                0);
        animate.setDuration(1000);
        RelativeLayout l = (RelativeLayout) findViewById(R.id.relativeLayout2);
        l.startAnimation(animate);
    }

    /**
     * Reloads all display and effect preferences on each onStart. The defaults are Deep Bass,
     * Black, speaker response off, visualizer off, orange off and auto volume on. The seek-bar
     * listener switches on bassType, so a changed preset takes effect on the next drag.
     */
    public void loadPreferences(){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        bassType = sharedPrefs.getString("bass_type_list","Deep Bass");
        themeName = sharedPrefs.getString("theme_list","Black");
        speakerResponse = sharedPrefs.getBoolean("speaker_response_checkbox",false);
        visualizerEnabled = sharedPrefs.getBoolean("visualizer_switch",false);
        orangeTheme = sharedPrefs.getBoolean("orange_theme_checkbox", false);
        autoVolume = sharedPrefs.getBoolean("auto_vol_checkbox", true);
        TextView bassLevelText = (TextView) findViewById(R.id.textView_bass_type);
        bassLevelText.setText("* "+bassType+" *");
    }

    /**
     * The two branches are complements, so exactly one runs: the visualizer view replaces the bass
     * image only when the preference is on and isPremium is true. applyThemeColors runs first and
     * also assigns bassSeekBar, which setupSeekBar later relies on.
     */
    public void updateVisualizerVisibility(){
        //If preferences override the premium features in corner cases
        Crashlytics.log(Log.WARN, "XXinitVisualPref", "First");
        applyThemeColors();
        if (visualizerEnabled && isPremium) {
            Crashlytics.log(Log.WARN, "XXinitVisualPref", "SecondCase");
            bassImage.setVisibility(View.INVISIBLE);
            visualizerView.setVisibility(View.VISIBLE);
        } else if (!visualizerEnabled || !isPremium) {
            Crashlytics.log(Log.WARN, "XXinitVisualPref", "ThirdCase");
            bassImage.setVisibility(View.VISIBLE);
            visualizerView.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the text and passes it to the service; the orange key is added only under the orange
     * theme and carries the same text. It needs audioService set, which onPause checks before
     * calling.
     */
    public void sendNotification(String text){
        lastNotification = text;
        Bundle b = new Bundle();
        b.putString("com.raltetix.android.subwooferbassadfree.notify", text);
        if(orangeTheme)
            b.putString("com.raltetix.android.subwooferbassadfree.orange", text);
        audioService.sendCommand(b);
    }


    /**
     * Scans every running service by class name and shows the warning once per match; it needs
     * mainDialog from createDialogs.
     */
    public void checkSoundAliveService(){
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            Crashlytics.log(Log.INFO, "XXSERVICE", service.service.getClassName());
            if ("com.sec.android.app.soundalive.SAControlPanelService".equals(
                    service.service.getClassName())) {
                showSoundAliveWarning();
            }
        }
    }

    /**
     * Prompts to open a player only when no music is playing at the moment.
     */
    public void showMusicPlayerPrompt(){
        if(!audioManager.isMusicActive()){
            playerDialog.show();
        }
    }

    /**
     * Reuses the shared mainDialog by overwriting its title and message.
     */
    public void showAudioHardwareDialog(){
        mainDialog.setTitle(getString(R.string.dialog_information_title));
        mainDialog.setMessage(getString(R.string.dialog_audio_hardware_message));
        mainDialog.show();
    }

    /**
     * Builds a separate restart-or-exit dialog rather than reusing the one from createDialogs.
     * Cancelling it restarts the app, just as the positive button does. The negative button closes
     * at once only when isPremium is true; otherwise it only sets exitRequested.
     */
    public void showUnsupportedDialog(){

        mainDialog = new AlertDialog.Builder(this).create();
        mainDialog.setTitle(getString(R.string.dialog_information_title));

        mainDialog.setMessage(getString(R.string.dialog_unsupportedexp_warning_message));

        if(orangeTheme)
            mainDialog.setIcon(R.mipmap.ic_launcher_dialog_orange);
        else
            mainDialog.setIcon(R.mipmap.ic_launcher_dialog);

        mainDialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                ((AlertDialog) arg0).getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(11);
                ((AlertDialog) arg0).getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(11);
            }
        });

        mainDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Toast.makeText(getApplicationContext(), getString(R.string.toast_app_restarting_message), Toast.LENGTH_SHORT).show();
                restartApp();
            }
        });
        class RestartClickListener implements DialogInterface.OnClickListener {
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Toast.makeText(getApplicationContext(), getString(R.string.toast_app_restarting_message), Toast.LENGTH_SHORT).show();
                        restartApp();
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE: {
                        if (isPremium)
                            closeWithMessage();
                        else
                            exitRequested = true;
                    }
                    break;
                }
            }
        }

        mainDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_restart_button), new RestartClickListener());
        mainDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_exit_button), new RestartClickListener());

        mainDialog.show();
        mainDialog = null;

    }

    /**
     * Creates three reusable dialogs once, from initAll: mainDialog for information messages with
     * a single dismissing button, actionDialog offered on back press, and playerDialog offering to
     * open a music player. Each takes the orange or base launcher icon from the theme known at
     * creation and shrinks its buttons to 11sp when shown.
     */
    public void createDialogs(){

        mainDialog = new AlertDialog.Builder(this)
                .create();
        mainDialog.setTitle(getString(R.string.dialog_information_title));

        mainDialog.setMessage(getString(R.string.dialog_audio_hardware_message));

        if(orangeTheme)
            mainDialog.setIcon(R.mipmap.ic_launcher_dialog_orange);
        else
            mainDialog.setIcon(R.mipmap.ic_launcher_dialog);

        mainDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                ((AlertDialog) arg0)
                        .getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextSize(11);
            }
        });
        class GotItClickListener implements DialogInterface.OnClickListener {
            public void onClick(DialogInterface dialog, int id) {

            }
        }
        // The negative slot is used and the listener body is empty, so a click only dismisses the
        // dialog.
        mainDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_got_it_button), new GotItClickListener());

        // Action dialog
        actionDialog = new AlertDialog.Builder(this)
                .create();
        actionDialog.setTitle(getString(R.string.dialog_select_action_title));

        actionDialog.setMessage(getString(R.string.dialog_select_action_message));

        if(orangeTheme)
            actionDialog.setIcon(R.mipmap.ic_launcher_dialog_orange);
        else
            actionDialog.setIcon(R.mipmap.ic_launcher_dialog);

        actionDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                ((AlertDialog) arg0).getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(11);
                ((AlertDialog) arg0).getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(11);
            }
        });
        // Positive sends the task to the background while the started service keeps running;
        // negative exits under the same isPremium rule as showUnsupportedDialog.
        class ActionClickListener implements DialogInterface.OnClickListener {
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        moveTaskToBack(true);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE: {
                        if (isPremium)
                            closeWithMessage();
                        else
                            exitRequested = true;
                    }
                    break;
                }
            }
        }
        ActionClickListener actionListener = new ActionClickListener();
        actionDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_run_button), actionListener);
        actionDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_exit_button), actionListener);

        playerDialog = new AlertDialog.Builder(this).create();
        playerDialog.setTitle(getString(R.string.dialog_information_title));
        playerDialog.setMessage(getString(R.string.dialog_start_music_player_message));

        if(orangeTheme)
            playerDialog.setIcon(R.mipmap.ic_launcher_dialog_orange);
        else
            playerDialog.setIcon(R.mipmap.ic_launcher_dialog);

        playerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                ((AlertDialog) arg0).getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(11);
            }
        });
        // Only the negative button is set, and it opens the music-player selector.
        class PlayClickListener implements DialogInterface.OnClickListener {
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        openMusicPlayer();
                    }
                    break;
                }
            }
        }
        PlayClickListener playListener = new PlayClickListener();
        playerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_play_button), playListener);
    }

    /**
     * Overwrites the shared mainDialog's message, so createDialogs must already have run.
     */
    public void showSoundAliveWarning(){
        mainDialog.setTitle(getString(R.string.dialog_information_title));
        mainDialog.setMessage(getString(R.string.dialog_soundalive_warning_message));
        mainDialog.show();
    }

    /**
     * Reached from onBackPressed; actionDialog exists only after initAll has run createDialogs.
     */
    public void showActionDialog(){
        actionDialog.show();
    }

    /**
     * Registered in setupNotifications; as an inner class it holds this activity, so it can start
     * SettingsActivity with the current premium and theme extras.
     */
    private class NotificationClickHandler implements OneSignal.NotificationOpenedHandler {
        /**
         * Opens the settings screen when the opened notification carries
         * a "start_purchase" value of "yes".
         *
         * @param result The opened notification and the action taken.
         */
        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
            OSNotificationAction.ActionType actionBtn = result.action.type;

            JSONObject data = result.notification.payload.additionalData;

            if(data != null){
                // optString with a null fallback gives null when the key is absent, so
                // notifications without it skip the checks below.
                String key = data.optString("start_purchase", null);
                Crashlytics.log(Log.INFO, "OnesignalCustomData", "not null");
                if (key != null){
                    Crashlytics.log(Log.INFO, "OnesignalCustomkeyStartPurch", "not null");
                    if (key.equals("yes")){
                        Crashlytics.log(Log.INFO, "OnesignalCustomkeyStartPurch", "yes");
                        Intent i = new Intent(MainActivity.this, SettingsActivity.class);
                        i.putExtra("isPremium", isPremium);
                        i.putExtra("isOrangeEnabled", orangeTheme);
                        startActivity(i);
                    }
                }
            }

            // Only logs the ID of a pressed action button; it does not affect the settings launch
            // above.
            if (actionBtn == OSNotificationAction.ActionType.ActionTaken)
                Log.i("OneSignalExample", "Button pressed with id: " + result.action.actionID);
        }


    }

    /**
     * Rebinds only when an earlier connection set audioService and onStop has since unbound; on
     * the first start, onCreate's bind is still pending. A changed orange preference or a set
     * restart flag relaunches the app, since the theme can only be applied before super.onCreate.
     * restartApp does not return early here, so the preference reload, colour and visibility
     * update and savedVolume refresh below still run while the delayed exit is pending.
     */
    @Override
    public void onStart(){
        super.onStart();
        Crashlytics.log(Log.INFO,"xxOnStart1","Perfect!");
        if(!serviceBound && audioService != null) {
            // Bind to LocalService
            Intent intent = new Intent(getApplicationContext(), RaltetixAudioService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            Crashlytics.log(Log.INFO, "xxOnStart1", "ServiceBinded");
        }
        if(orangeTheme !=
                PreferenceManager.getDefaultSharedPreferences(this)
                        .getBoolean("orange_theme_checkbox", false)
                ||
                PreferenceManager.getDefaultSharedPreferences(this)
                        .getBoolean("restart_checkbox", false))
            restartApp();
        loadPreferences();
        updateVisualizerVisibility();
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Unbinding does not stop the service, because onCreate also started it.
     */
    @Override
    protected void onStop(){
        super.onStop();
        if(serviceBound){
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Matches the service by the exact string form of its ComponentName; onRestart relaunches the
     * app when no match is found.
     */
    public boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; i < runningServices.size(); i++) {
            if (runningServices.get(i).service.toString().equals("ComponentInfo{com.raltetix.android.subwooferbassadfree/com.raltetix.android.subwooferbassadfree.RaltetixAudioService}")) {
                Crashlytics.log(Log.INFO, "isMyServiceRunning", "YesServiceIsRunning");
                return true;
            }
        }
        return false;
    }

    /**
     * Unregisters the shared receiver and releases the visualizer. If a service was ever
     * connected, it sends the stop command and then stops the service.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        if (audioEventReceiver != null)
            unregisterReceiver(audioEventReceiver);
        if (visualizer != null) {
            visualizer.setEnabled(false);
            visualizer.release();
        }
        if(audioService != null) {
            Bundle b = new Bundle();
            b.putBoolean("com.raltetix.android.subwooferbassadfree.stop", true);
            audioService.sendCommand(b);
            stopService(new Intent(getApplicationContext(), RaltetixAudioService.class));
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Forwards a new audio session to the service, then moves the visualizer to it; the rebuild
     * happens even when audioService is null.
     */
    public void onAudioSessionChanged(int sessionID){
        if(audioService != null) {
            Bundle b = new Bundle();
            b.putInt("com.raltetix.android.subwooferbassadfree.new_session", sessionID);
            audioService.sendCommand(b);
        }

        setupVisualizer(sessionID);
    }


    /**
     * Logs an app-open event with a fixed origin parameter each time onCreate runs.
     */
    public void initAnalytics(){
        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ORIGIN, "onCreate.initAnalytics");

        analytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main,menu);


        // The share item needs Google Play services, so it is hidden when they are unavailable.
        if (!isPlayServicesAvailable()) {
            menu.findItem(R.id.menu_item_plus).setVisible(false);

        }


        return true;
    }

    private boolean isPlayServicesAvailable(){
        int resultCode = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this);

        // Any result but success hides the share item.
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * When the activity comes back from being stopped and the service is no longer running, the
     * whole app is relaunched.
     */
    @Override
    public void onRestart(){
        super.onRestart();
        if(!isServiceRunning())
            restartApp();

    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Settings passes isPremium and the theme as extras. Rating first tries the store app's market
     * URI and falls back to the web store page when no activity handles it. The two share items
     * build intents with a fixed promotional text.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        int id = item.getItemId();

        Intent intent;
        Uri uri ;
        switch (id){
            case R.id.menu_item_settings:
                intent = new Intent(this,SettingsActivity.class);
                intent.putExtra("isPremium", isPremium);
                intent.putExtra("isOrangeEnabled", orangeTheme);
                startActivity(intent);
                break;
            case R.id.menu_item_rate:
                // Open play store at this app.
                uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                }
                break;

            case R.id.menu_item_plus:
                PlusShare.Builder builder = new PlusShare.Builder(this);

                String ID = "INSTALL_APP";
                Uri uriRate = Uri.parse("http://plus.google.com/pages/create");
                String dest = "https://play.google.com/store/apps/details?id=com.raltetix.android.subwooferbassadfree";

                builder.addCallToAction(ID,uriRate,dest);

                Uri uri2 = Uri.parse("http://plus.google.com/pages/create");
                builder.setContentUrl(uri2);

                // Set the target deep-link ID
                String deepLinkId = "https://play.google.com/store/apps/details?id=com.raltetix.android.subwooferbassadfree";
                builder.setContentDeepLinkId(deepLinkId, null, null, null);

                // Set share text.
                String share = "Try Subwoofer Bass PRO!";
                builder.setText(share);

                Intent shareIntent = builder.getIntent();
                startActivityForResult(shareIntent,0);
                break;
            case R.id.menu_item_share:
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Try Subwoofer Bass PRO!");
                intent.putExtra(Intent.EXTRA_TEXT, "Try Subwoofer Bass PRO!" +
                        " https://play.google.com/store/apps/details?id=com.raltetix.android.subwooferbassadfree");
                startActivity(Intent.createChooser(intent, "Share via"));
                break;
            default:  return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Shows the hardware dialog when none of Bluetooth A2DP, speakerphone or wired headset is
     * reported as on.
     */
    public void checkAudioOutput(){
        if(!audioManager.isBluetoothA2dpOn() && !audioManager.isSpeakerphoneOn()
                && !audioManager.isWiredHeadsetOn()){
            showAudioHardwareDialog();
        }
    }

    /**
     * Hides the main layout, clears restart_checkbox so onStart does not loop into another
     * restart, schedules an RTC alarm to relaunch MainActivity, then exits. FLAG_CANCEL_CURRENT
     * with the fixed request code replaces any relaunch scheduled earlier. Example: at media
     * volume 10 the alarm is set 2500 + 1000 = 3500 ms ahead.
     */
    public void restartApp(){

        RelativeLayout r = (RelativeLayout) findViewById(R.id.relativeLayout);
        r.setVisibility(View.GONE);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("restart_checkbox", false);
        // commit writes synchronously, so the cleared flag is stored before exitApp ends the
        // process.
        editor.commit();

        Intent mStartActivity = new Intent(getApplicationContext(), MainActivity.class);
        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // The relaunch fires 1.5 s after exitApp's kill, which comes 1000 ms after a fade of
        // 100 ms per volume step.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2500
                + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100, mPendingIntent);
        exitApp();
    }

    /**
     * Tints the seek bar's track and thumb and two labels, and loads the matching bass drawable,
     * for the orange or base theme; this is also where bassSeekBar is first assigned. The thumb
     * tint is skipped at API 15 and below, where SeekBar.getThumb is not available.
     */
    private void applyThemeColors(){
        bassSeekBar = (SeekBar) findViewById(R.id.seekBar_bass);
        int accentOrangeColor = getResources().getColor(R.color.accent_orange);
        int accentBaseColor = getResources().getColor(R.color.accent_base);
        TextView tvID2 = (TextView) findViewById(R.id.textView2);
        TextView tvID3 = (TextView) findViewById(R.id.textView3);
        if(orangeTheme) {
            Crashlytics.log(Log.INFO, "xxinitOrange","Orange enabled");
            bassSeekBar.getProgressDrawable().setColorFilter(accentOrangeColor, PorterDuff.Mode.SRC_IN);
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                bassSeekBar.getThumb().setColorFilter(accentOrangeColor, PorterDuff.Mode.SRC_IN);
            tvID2.setTextColor(accentOrangeColor);
            tvID3.setTextColor(accentOrangeColor);
            Picasso.with(MainActivity.this)
                    .load(R.drawable.ic_image_bass_orange)
                    .into(bassImage);
        } else { // Set base theme
            Crashlytics.log(Log.INFO,"initOrange","Orange not enabled");
            bassSeekBar.getProgressDrawable().setColorFilter(accentBaseColor, PorterDuff.Mode.SRC_IN);
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                bassSeekBar.getThumb().setColorFilter(accentBaseColor, PorterDuff.Mode.SRC_IN);
            tvID2.setTextColor(accentBaseColor);
            tvID3.setTextColor(accentBaseColor);
            Picasso.with(MainActivity.this)
                    .load(R.drawable.ic_image_bass)
                    .into(bassImage);
        }
    }

    /**
     * Sets bass strength to zero, enables the equalizer and records the volume limits, then
     * installs the listener that drives all effects. bassSeekBar must already be set by
     * applyThemeColors during onStart; any exception here, a null bar included, is logged rather
     * than thrown.
     */
    public void setupSeekBar(int index){
        try {
            // Set start seekbar values
            final TextView percentText = (TextView) findViewById(R.id.textView);
            // Set default value to 0%
            setBassStrength((short) 0);
            percentText.setText("0%");
            setEqualizerEnabled(true);

            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);


            bassSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {

                        // Set bass level on progress change on seekbar
                        setBassStrength((short) (progress * 10));

                        try {
                            int bassSwitchValue;
                            // Maps the preference text to a preset. An unknown name gives -1,
                            // which matches no case below, so only bass strength changes. A null
                            // bassType throws here and is caught by the inner catch.
                            switch (bassType) {
                                case "Sub-Deep Bass":
                                    bassSwitchValue = 0;
                                    break;
                                case "Deep Bass":
                                    bassSwitchValue = 1;
                                    break;
                                case "Mid Bass":
                                    bassSwitchValue = 2;
                                    break;
                                case "Upper Bass":
                                    bassSwitchValue = 3;
                                    break;
                                case "Lower Mid":
                                    bassSwitchValue = 4;
                                    break;
                                case "Mid":
                                    bassSwitchValue = 5;
                                    break;
                                case "Upper Mid":
                                    bassSwitchValue = 6;
                                    break;
                                case "High":
                                    bassSwitchValue = 7;
                                    break;
                                default:
                                    bassSwitchValue = -1;
                            }

                            // Each preset sets five bands as signed percentages of the smaller
                            // band-level bound, with integer division that truncates toward zero.
                            // Example, Deep Bass at 40: band 0 gets 40*17/20 = 34 and band 1 gets
                            // -280/20 = -14. The bass presets boost band 0 and cut band 1; the mid
                            // and high presets move the boost to bands 2 to 4.
                            switch (bassSwitchValue) {

                                case 0:     // Sub-Deep Bass
                                    setEqualizerBand(0, (progress * 20) / 20);
                                    setEqualizerBand(1, -(progress * 8) / 20);
                                    setEqualizerBand(2, 0);
                                    setEqualizerBand(3, 0);
                                    setEqualizerBand(4, 0);
                                    break;
                                case 1:     // Deep Bass
                                    setEqualizerBand(0, (progress * 17) / 20);
                                    setEqualizerBand(1, -(progress * 7) / 20);
                                    setEqualizerBand(2, 0);
                                    setEqualizerBand(3, 0);
                                    setEqualizerBand(4, 0);
                                    break;
                                case 2:
                                    // Mid Bass
                                    setEqualizerBand(0, (progress * 12) / 20);
                                    setEqualizerBand(1, -(progress * 2) / 20);
                                    setEqualizerBand(2, 0);
                                    setEqualizerBand(3, 0);
                                    setEqualizerBand(4, 0);
                                    break;
                                case 3:
                                    // Upper Bass
                                    setEqualizerBand(0, (progress * 7) / 20);
                                    setEqualizerBand(1, -(progress * 1) / 20);
                                    setEqualizerBand(2, 0);
                                    setEqualizerBand(3, 0);
                                    setEqualizerBand(4, 0);
                                    break;
                                case 4:
                                    //Lower Mid
                                    setEqualizerBand(0, (progress * 5) / 20);
                                    setEqualizerBand(1, 0);
                                    setEqualizerBand(2, (progress * 10) / 20);
                                    setEqualizerBand(3, (progress * 5) / 20);
                                    setEqualizerBand(4, 0 - (progress * 2) / 20);
                                    break;
                                case 5:
                                    //Mid
                                    setEqualizerBand(0, (progress * 4) / 20);
                                    setEqualizerBand(1, -(progress * 1) / 20);
                                    setEqualizerBand(2, (progress * 14) / 20);
                                    setEqualizerBand(3, (progress * 10) / 20);
                                    setEqualizerBand(4, -(progress * 1) / 20);
                                    break;
                                case 6:
                                    //Upper Mid
                                    setEqualizerBand(0, (progress * 4) / 20);
                                    setEqualizerBand(1, -(progress * 1) / 20);
                                    setEqualizerBand(2, (progress * 10) / 20);
                                    setEqualizerBand(3, (progress * 14) / 20);
                                    setEqualizerBand(4, (progress * 2) / 20);
                                    break;
                                case 7:
                                    // High
                                    setEqualizerBand(0, (progress * 3) / 20);
                                    setEqualizerBand(1, 0);
                                    setEqualizerBand(2, 0);
                                    setEqualizerBand(3, (progress * 8) / 20);
                                    setEqualizerBand(4, (progress * 12) / 20);
                                    break;
                            }
                        } catch (Exception e) {
                            Crashlytics.log(Log.ERROR, "xonProgressChanged", e.toString());
                        }

                        // Automatic media volume adjustment
                        if (autoVolume) {
                            if (progress > lastProgress) {
                                //Increase the volume by up to a quarter of the maximum
                                if (savedVolume <= maxVolume * 3f / 4f) {
                                    targetVolume = (int) (savedVolume +
                                            ((progress / 100f) * maxVolume) / 4f);
                                    if (targetVolume > maxVolume)
                                        targetVolume = maxVolume;
                                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
                                }
                            } else {
                                //Lower the volume by up to a quarter of the maximum
                                if (savedVolume - 1f > maxVolume / 4f) {
                                    targetVolume = (int) (savedVolume -
                                            (((100f - progress) / 100f) * maxVolume) / 4f);
                                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
                                }
                            }
                        }
                        // Updated after the volume step so the next event compares against this
                        // one.
                        lastProgress = progress;
                        percentText.setText(progress + " %");
                    }catch (Exception e){
                        Crashlytics.log(Log.ERROR, "xonProgressChanged2", e.toString());
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

        } catch (Exception e){
            Crashlytics.log(Log.ERROR, "xonSeekBar", e.toString());
        }
    }

    /**
     * Back does not close the screen directly; the action dialog offers running in the background
     * or exiting.
     */
    @Override
    public void onBackPressed() { showActionDialog(); }

    /**
     * Posts the current preset and level to the service as notification text, e.g. Deep Bass - 40
     * %, only when both the bar and the service exist.
     */
    @Override
    public void onPause(){
        if(bassSeekBar != null && audioService != null)
            sendNotification(bassType + " - " + bassSeekBar.getProgress() + " %");

        super.onPause();
        runGarbageCollection();

    }

    public void runGarbageCollection(){
        Runtime.getRuntime().gc();
    }

    /**
     * Volume keys refresh savedVolume on both press and release, so auto-volume builds on the
     * user's own setting.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volumeKeyPressed = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volumeKeyPressed = true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Posts every step to a Handler on the calling thread's looper, timed from the fade length. At
     * media volume 10, the loop sets volumes 10 down to 1 at 100 to 1000 ms. The effects are
     * released at 1250 ms, the volume is set from the bar position at 1750 ms, and the service is
     * stopped and the process ended at 2000 ms. At volume 0 there is no fade, and the three later
     * steps run at 250, 750 and 1000 ms.
     */
    private void exitApp(){
        int startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int delay = 0;
        //Fade the volume down step by step
        if(startVolume > 0) {
            for (int i = 0; i < startVolume; i++) {
                final int step = i;
                delay = 100 + i * 100;
                Handler volHandler = new Handler();
                volHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // step runs from 0 to startVolume-1, so the fade ends at 1, not 0.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, startVolume - step, 0);
                    }
                }, delay);
            }
        }
        Handler releaseHandler = new Handler();
        releaseHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bundle b = new Bundle();
                // Bass and equalizer release go to the service in one Bundle.
                b.putBoolean("com.raltetix.android.subwooferbassadfree.bassrelease", true);
                b.putBoolean("com.raltetix.android.subwooferbassadfree.eqrelease", true);
                audioService.sendCommand(b);
            }
        }, delay + 250);
        Handler lowerVolumeHandler = new Handler();
        lowerVolumeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Sets the volume to startVolume minus three fifths of startVolume times the
                // progress fraction, floored; for example, start 10 at progress 50 gives 10 - 3 =
                // 7.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) Math.floor(startVolume -
                        (startVolume * (bassSeekBar.getProgress() / 100f) * 3f) / 5f), 0);
            }
        }, delay + 750);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                //Kill associated service
                Bundle b = new Bundle();
                // The service gets the stop command before stopService is called with the
                // foreground action intent.
                b.putBoolean("com.raltetix.android.subwooferbassadfree.stop", true);
                audioService.sendCommand(b);
                Intent intent = new Intent(getApplicationContext(), RaltetixAudioService.class);
                intent.setAction("com.raltetix.android.subwooferbassadfree.actionforeground");
                stopService(intent);
                //Exit app
                finish();
                System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, delay + 1000);
    }

    /**
     * Shows a closing toast, then runs the same delayed exit sequence.
     */
    private void closeWithMessage(){
        Toast.makeText(getApplicationContext(),getString(R.string.toast_app_closing_message), Toast.LENGTH_SHORT).show();

        exitApp();
    }


    /**
     * level is a signed percentage of the smaller absolute bound of the service's band-level
     * range, so boosts and cuts stay inside both limits. Example: a range of -1500 to 1200 gives
     * 1200, and level -14 sends -16800/100 = -168. The product is computed as an int before the
     * short cast.
     */
    public void setEqualizerBand(int band, int level) {
        short bandLevelRange[] = audioService.getBandLevelRange();

        // Use the smaller absolute bound of the band level range
        short smallerBound;
        if(Math.abs(bandLevelRange[0]) == Math.abs(bandLevelRange[1])) {
            smallerBound = (short) Math.abs(bandLevelRange[0]);
        } else if (Math.abs(bandLevelRange[0]) < Math.abs(bandLevelRange[1])){
            smallerBound = (short) Math.abs(bandLevelRange[0]);
        } else {
            smallerBound = (short) Math.abs(bandLevelRange[1]);
        }

        short[] params = new short[2];
        params[0] = (short) band;
        params[1] = (short) (smallerBound * level / 100);

        Bundle b = new Bundle();
        b.putShortArray("com.raltetix.android.subwooferbassadfree.eqsingle", params);
        audioService.sendCommand(b);
    }

    /**
     * The service receives the value as given; the seek bar sends progress times ten.
     */
    private void setBassStrength(short value) {
        Bundle b = new Bundle();
        b.putShort("com.raltetix.android.subwooferbassadfree.bassstrength", value);
        audioService.sendCommand(b);
    }

    /**
     * Sent once, from setupSeekBar, before the listener is installed.
     */
    private void setEqualizerEnabled(boolean enabled){
        Bundle b = new Bundle();
        b.putBoolean("com.raltetix.android.subwooferbassadfree.eqenabled", enabled);
        audioService.sendCommand(b);
    }

    /**
     * Reports whether a service reference was ever obtained, not whether the service is bound now;
     * serviceBound tracks the latter.
     */
    public boolean isServiceBound(){
        if(audioService != null)
            return true;
        else
            return false;
    }

    /**
     * Both RECORD_AUDIO and MODIFY_AUDIO_SETTINGS must be granted; only the record result is
     * logged.
     */
    private boolean hasAudioPermissions(){
        boolean result = false;
        boolean record = false;
        boolean settings = false;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            record = true;
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.MODIFY_AUDIO_SETTINGS)
                == PackageManager.PERMISSION_GRANTED)
            settings = true;
        Log.d("Permisson", "Has RECORD_AUDIO permission? " + record);
        if(settings && record)
            result = true;
        return result;
    }

    /**
     * Opens the main activity of the default music app through a selector intent in a new task,
     * and starts nothing when no app resolves.
     */
    public void openMusicPlayer(){
        Intent selectorIntent = Intent.makeMainSelectorActivity("android.intent.action.MAIN",
                "android.intent.category.APP_MUSIC");
        selectorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (selectorIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(selectorIntent);
        }
    }

}
