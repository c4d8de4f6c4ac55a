/*
 * Robolectric tests that run MainActivity against a real MainService, whose own binder is handed
 * to the activity's bind, so both ends of the connection are app code. Each test launches the
 * screen through launch and then reads it only through its view tree: display joins the blue time
 * fields, and find picks controls by label prefix. The stored and presetTo helpers use the same
 * SharedPreferences file the app reads and writes. The service ticks on real time, so await and
 * countsDownFrom sleep and idle the main looper rather than move a fake clock. A fresh service is
 * built before each test and destroyed after it.
 */
package jp.eldeza.apli.immediatetimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Drives MainActivity with a real MainService bound to it, as Android would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Labels of the twelve time-adjust buttons. find matches them by prefix, and the lock and
     * time-up tests loop over all of them to check that they are enabled or disabled together.
     */
    private static final String[] ADJUST = {"＋１０時", "＋１０分", "＋１０秒", "＋　１時", "＋　１分", "＋　１秒",
            "－　１時", "－　１分", "－　１秒", "－１０時", "－１０分", "－１０秒"};
    /**
     * The start/stop button's text while counting; the stopped text follows. Since find matches by
     * current text, a test that toggles the button keeps a reference to it instead of looking it
     * up again.
     */
    private static final String START_STOP_RUNNING = " 停　止 ";
    private static final String START_STOP_STOPPED = " 開　始 ";

    private Application app;
    private SharedPreferences prefs;
    /**
     * Rebuilt for every test by bindRealService; its onBind result is what the activity's bind
     * receives.
     */
    private ServiceController<MainService> service;
    /**
     * Replaced on every launch; views, find and player all read the activity it holds.
     */
    private ActivityController<MainActivity> screen;
    private long started; // when the countdown last began, for the ticks a slow start lets through

    @Before
    public void bindRealService() {
        app = RuntimeEnvironment.getApplication();
        // The file the app keeps its time, preset, sound and volume in; presetTo writes it before
        // a launch and stored reads it afterwards.
        prefs = app.getSharedPreferences("immediatetimer", Context.MODE_PRIVATE);
        // create runs only onCreate; onStartCommand runs only when job1 delivers the recorded
        // start intent itself.
        service = Robolectric.buildService(MainService.class).create();
        Intent bind = new Intent(app, MainService.class).setPackage(app.getPackageName());
        // Any bind with an intent like this one connects to this service instance through the
        // binder from its own onBind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(app, MainService.class), service.get().onBind(bind));
        // Android does not call onServiceDisconnected on an unbind.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // What the system's decoder would know of the raw sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @After
    public void stopService() {
        service.destroy();
    }

    private MainActivity launch(Intent intent) {
        // Taken before setup, so the tick allowance in countsDownFrom also covers the time the
        // launch itself takes.
        started = System.nanoTime();
        screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs what setup posted to the main looper, such as the service connection callbacks,
        // before the screen is checked.
        idle();
        return screen.get();
    }

    private MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class));
    }

    private void leave() {
        // The activity must finish itself when it is paused; stop and destroy then complete the
        // teardown, and idle delivers whatever they post.
        screen.pause();
        assertTrue(screen.get().isFinishing());
        screen.stop().destroy();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the service's one-second ticks run until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 40 rounds of 100 ms, roughly four seconds, which is enough for a few one-second
        // ticks. The assertion after the loop fails the test if the condition never held.
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private int seconds() {
        return seconds(display());
    }

    private static int seconds(String shown) {
        String[] time = shown.split(":");
        // Expects exactly three numeric fields: "01:02:03" gives 3600 + 120 + 3 = 3723. An empty
        // or partial display throws rather than returning a number.
        return Integer.parseInt(time[0]) * 3600 + Integer.parseInt(time[1]) * 60 + Integer.parseInt(time[2]);
    }

    /**
     * Checks that the countdown began at the preset and goes on: the screen may show a tick a second
     * since it began, and one more, as Robolectric connects both of the launch's binds.
     */
    private void countsDownFrom(String preset) throws InterruptedException {
        int from = seconds(preset);
        int shown = seconds();
        // Whole seconds since start plus two. After 1.4 s, for example, ticks is 3, so a 00:03:00
        // preset (180 s) may show anything from 177 to 180.
        long ticks = (System.nanoTime() - started) / 1_000_000_000L + 2;
        assertTrue(display(), shown <= from && shown >= from - ticks);
        // Waiting for a smaller value proves that the countdown is still moving and not just
        // correct at one instant.
        await(() -> seconds() < shown);
    }

    /**
     * Depth-first with the parent before its children, so find returns the first match in layout
     * order.
     */
    private static void views(View view, List<View> found) {
        found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private List<View> views() {
        List<View> found = new ArrayList<>();
        // Starts at the content root, so only the activity's own layout is searched, not the
        // action bar or menus.
        views(screen.get().findViewById(android.R.id.content), found);
        return found;
    }

    /** The first view of the type whose text starts with the label (any, for a null label). */
    private <T extends View> T find(Class<T> type, String label) {
        for (View v : views()) {
            // startsWith lets a prefix such as the sound button's label match whatever number
            // follows it.
            if (type.isInstance(v) && (label == null || ((TextView) v).getText().toString().startsWith(label))) {
                return type.cast(v);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + label);
    }

    private Button button(String label) {
        return find(Button.class, label);
    }

    private Button soundButton() {
        return find(Button.class, "音切替：");
    }

    private SeekBar seekBar() {
        return find(SeekBar.class, null);
    }

    /** Moves the volume bar as a finger would, ending the drag at the given position. */
    private void drag(int progress) {
        seekBar().setProgress(progress);
        // setProgress alone does not end a drag, so the listener's onStopTrackingTouch is called
        // as a finished touch would call it.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar());
    }

    /** The hour, minute and second fields, shown in blue. */
    private String display() {
        StringBuilder time = new StringBuilder();
        for (View v : views()) {
            // Buttons are TextViews too, so they are excluded; the blue colour is what marks the
            // three time fields. These are appended in layout order, giving hour:minute:second.
            if (v instanceof TextView && !(v instanceof Button)
                    && ((TextView) v).getCurrentTextColor() == Color.BLUE) {
                time.append(time.length() > 0 ? ":" : "").append(((TextView) v).getText());
            }
        }
        return time.toString();
    }

    private String stored() {
        // A missing key formats as -1, so an unsaved field shows up plainly in a failed
        // comparison.
        return String.format("%02d:%02d:%02d", prefs.getInt("hour", -1), prefs.getInt("minute", -1),
                prefs.getInt("second", -1));
    }

    private void press(String label, int times) {
        for (int i = 0; i < times; i++) {
            button(label).performClick();
        }
    }

    /**
     * Checks both the screen and the stored hour, minute and second, so every adjustment must be
     * saved at the moment it is made.
     */
    private void tap(String label, String shown) {
        button(label).performClick();
        assertEquals(label, shown, display());
        assertEquals(label, shown, stored());
    }

    /** A fresh screen, stopped and reset to its first-run preset 00:03:00. */
    private void stoppedAtPreset() throws InterruptedException {
        launch();
        // A launch starts counting at once, so the screen is stopped first; resetting then brings
        // back 00:03:00, the preset when none is stored.
        button(START_STOP_RUNNING).performClick();
        Thread.sleep(1100); // lets a tick that was already under way finish
        idle();
        button("リセット").performClick();
        assertEquals("00:03:00", display());
    }

    private void presetTo(int hour, int minute, int second) {
        // commit finishes the write before it returns, so the next launch reads these values.
        prefs.edit().putInt("sethour", hour).putInt("setminute", minute).putInt("setsecond", second).commit();
    }

    private MediaPlayer player() throws Exception {
        // Reads the activity's private player field; the test keeps the returned object so it can
        // check the player's state after it is released.
        java.lang.reflect.Field mp = MainActivity.class.getDeclaredField("mp");
        mp.setAccessible(true);
        return (MediaPlayer) mp.get(screen.get());
    }

    private int musicVolume() {
        return ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void job1_launchShowsPresetAndCountsDownInForegroundService() throws Exception {
        launch();
        countsDownFrom("00:03:00");
        assertEquals(START_STOP_RUNNING, button(START_STOP_RUNNING).getText().toString());

        // The launch started MainService through the application. Robolectric only records that
        // start, so the test runs onStartCommand with flags 0 and start id 1, then reads the
        // foreground notification.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        service.withIntent(started).startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("即タイマー", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("アプリを開始しました", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_launcher_background, notification.getSmallIcon().getResId());
    }

    @Test
    public void job2_eachAdjustButtonMovesDisplayAndStoredTime() throws Exception {
        stoppedAtPreset();
        // Each tap builds on the last, so the adjust buttons take the time up to 10:13:10 and then
        // back to exactly 00:03:00.
        tap("＋１０時", "10:03:00");
        tap("＋１０分", "10:13:00");
        tap("＋１０秒", "10:13:10");
        tap("＋　１時", "11:13:10");
        tap("＋　１分", "11:14:10");
        tap("＋　１秒", "11:14:11");
        tap("－　１時", "10:14:11");
        tap("－　１分", "10:13:11");
        tap("－　１秒", "10:13:10");
        tap("－１０時", "00:13:10");
        tap("－１０分", "00:03:10");
        tap("－１０秒", "00:03:00");
    }

    @Test
    public void adjustCarriesIntoHigherFields() throws Exception {
        stoppedAtPreset();
        // Five presses take minutes from 03 to 53; the sixth passes 60 and carries into the hour.
        press("＋１０分", 5);
        tap("＋１０分", "01:03:00"); // 53 + 10 min
        tap("＋１０分", "01:13:00");
        // 46 presses take 13 minutes to 59, so one more carries into the hour.
        press("＋　１分", 46);
        tap("＋　１分", "02:00:00"); // 59 + 1 min
        press("＋１０秒", 5);
        tap("＋１０秒", "02:01:00"); // 50 + 10 s
        tap("－　１分", "02:00:00");
        tap("－　１秒", "01:59:59");
        tap("＋１０秒", "02:00:09"); // 01:59:59 + 10 s carries twice
        tap("－１０秒", "01:59:59");
        tap("＋　１秒", "02:00:00");
    }

    @Test
    public void adjustBorrowsFromHigherFields() throws Exception {
        stoppedAtPreset();
        tap("＋　１時", "01:03:00");
        tap("－１０分", "00:53:00"); // 1 h 03 min borrows an hour
        tap("＋　１時", "01:53:00");
        // Taking ten hours from 01:53:00 floors the hour field at zero and keeps the minutes and
        // seconds, unlike minute or second subtraction past zero.
        tap("－１０時", "00:53:00");
        tap("＋　１時", "01:53:00");
        press("－１０分", 5);
        tap("－　１分", "01:02:00");
        tap("－１０秒", "01:01:50"); // borrows a minute
        tap("－　１分", "01:00:50");
        tap("－　１分", "00:59:50"); // borrows an hour
        // The hour is already zero, so subtracting hours leaves 00:59:50 unchanged.
        tap("－１０時", "00:59:50");
        tap("＋１０秒", "01:00:00");
        tap("－１０秒", "00:59:50"); // 01:00:00 borrows through minute and hour
        tap("＋１０秒", "01:00:00");
        tap("－　１秒", "00:59:59");
    }

    @Test
    public void adjustClampsAtBothEnds() throws Exception {
        stoppedAtPreset();
        tap("－１０分", "00:00:00"); // hour 0: drops to zero, not a partial decrement
        for (String minus : new String[] {"－　１時", "－　１分", "－　１秒", "－１０時", "－１０分", "－１０秒"}) {
            tap(minus, "00:00:00");
        }
        tap("＋　１秒", "00:00:01");
        tap("－１０秒", "00:00:00");
        tap("＋　１分", "00:01:00");
        tap("－　１時", "00:01:00");
        press("＋１０時", 9);
        // Nine presses give 90 hours; the tenth would give 100 and stops at 99.
        tap("＋１０時", "99:01:00");
        tap("＋　１時", "99:01:00");
        tap("＋１０秒", "99:01:10");
        press("＋１０分", 5);
        tap("＋１０分", "99:59:10"); // saturates to 99:59, second kept
        press("＋１０秒", 4);
        tap("＋１０秒", "99:59:59");
        for (String plus : new String[] {"＋１０時", "＋１０分", "＋１０秒", "＋　１時", "＋　１分", "＋　１秒"}) {
            tap(plus, "99:59:59");
        }
        tap("－１０時", "89:59:59");
        // 89:59:59 plus one minute carries through the minutes into the hour.
        tap("＋　１分", "90:00:59");
    }

    @Test
    public void job3_stopPausesAndStartResumes() throws Exception {
        launch();
        countsDownFrom("00:03:00");
        // Held here because the button's text changes when pressed, and find matches by text.
        Button startStop = button(START_STOP_RUNNING);
        assertFalse(button("リセット").isEnabled());
        assertFalse(button("　設定　").isEnabled());

        startStop.performClick();
        assertEquals(START_STOP_STOPPED, startStop.getText().toString());
        assertTrue(button("リセット").isEnabled());
        assertTrue(button("　設定　").isEnabled());
        // Two waits of over a second each with an unchanged display show that no tick lands while
        // the countdown is stopped.
        Thread.sleep(1100);
        idle();
        String held = display();
        Thread.sleep(1100);
        idle();
        assertEquals(held, display());

        // Restarts the tick allowance, because the countdown resumes here and not at launch.
        started = System.nanoTime();
        startStop.performClick();
        assertEquals(START_STOP_RUNNING, startStop.getText().toString());
        assertFalse(button("リセット").isEnabled());
        countsDownFrom(held);
    }

    @Test
    public void job4_setStoresShownTimeAsPresetForNextLaunch() throws Exception {
        stoppedAtPreset();
        button("＋　１時").performClick();
        button("＋　１秒").performClick();
        // Saves the shown 01:03:01 as the preset under sethour, setminute and setsecond; the next
        // launch must count down from it.
        button("　設定　").performClick();
        assertEquals("初期値を設定しました", ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs.getInt("sethour", -1));
        assertEquals(3, prefs.getInt("setminute", -1));
        assertEquals(1, prefs.getInt("setsecond", -1));
        leave();

        launch();
        countsDownFrom("01:03:01");
    }

    @Test
    public void job5_resetPutsPresetBack() throws Exception {
        presetTo(1, 2, 3);
        launch();
        countsDownFrom("01:02:03");
        // The countdown is stopped and moved off the preset, so the reset must bring back 01:02:03
        // and not the paused time.
        button(START_STOP_RUNNING).performClick();
        button("＋１０分").performClick();
        tap("リセット", "01:02:03");
    }

    @Test
    public void job6_lockDisablesAdjustButtonsAndVolumeBar() throws Exception {
        launch();
        Button lock = button("　ロック　");
        lock.performClick();
        assertEquals("ロック解除", lock.getText().toString());
        assertEquals(Color.RED, lock.getCurrentTextColor());
        for (String label : ADJUST) {
            assertFalse(label, button(label).isEnabled());
        }
        assertFalse(seekBar().isEnabled());
        // Locking leaves start/stop usable, so a locked timer can still be paused.
        assertTrue(button(START_STOP_RUNNING).isEnabled());

        lock.performClick();
        assertEquals("　ロック　", lock.getText().toString());
        assertEquals(Color.BLACK, lock.getCurrentTextColor());
        for (String label : ADJUST) {
            assertTrue(label, button(label).isEnabled());
        }
        assertTrue(seekBar().isEnabled());
    }

    @Test
    public void job7_soundButtonCyclesStoresAndIsShownAgain() throws Exception {
        launch();
        assertEquals("音切替：1", soundButton().getText().toString());
        press("音切替：", 4);
        assertEquals("音切替：5", soundButton().getText().toString());
        // The stored kind is zero-based: the label shows 5 and the preference holds 4.
        assertEquals(4, prefs.getInt("sound_kind", -1));
        leave();

        launch();
        assertEquals("音切替：5", soundButton().getText().toString());
        // 5 plus 45 presses reaches 50, the last kind; one more press wraps to 1, stored as 0.
        press("音切替：", 45);
        assertEquals("音切替：50", soundButton().getText().toString());
        soundButton().performClick();
        assertEquals("音切替：1", soundButton().getText().toString());
        assertEquals(0, prefs.getInt("sound_kind", -1));
    }

    @Test
    public void job8_volumeBarStoresShareOfMusicMaximum() throws Exception {
        launch();
        int max = ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(50, seekBar().getProgress());
        // The default half-way bar stores half the music maximum in stream volume units, not as a
        // percentage.
        assertEquals(max / 2f, prefs.getFloat("vol", -1), 0.001);

        drag(80);
        assertEquals(max * 0.8f, prefs.getFloat("vol", -1), 0.001);
        leave();

        launch();
        assertEquals(80, seekBar().getProgress());
    }

    @Test
    public void job9_timeUpRingsChosenSoundAtStoredVolumeUntilTapped() throws Exception {
        // A two-second preset makes time-up arrive well within await's four seconds.
        presetTo(0, 0, 2);
        launch();
        press("音切替：", 4);
        drag(80);
        leave(); // the countdown goes on in the service

        // At zero the service starts MainActivity with the TIMEUP extra and takes a wake lock; the
        // stored time must also read zero.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent timeUp = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), timeUp.getComponent().getClassName());
        assertTrue(timeUp.getBooleanExtra(MainService.TIMEUP, false));
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        assertEquals("00:00:00", stored());

        int before = musicVolume();
        // Relaunching with the service's own intent puts the screen into its ringing state.
        launch(timeUp);
        MediaPlayer player = player();
        // Sound kind 5, picked above, must play looping at the stored volume while every control
        // except start/stop is disabled.
        assertEquals(R.raw.sound5, shadowOf(player).getSourceResId());
        assertTrue(player.isLooping());
        assertTrue(player.isPlaying());
        assertEquals(12, musicVolume()); // 80 % of the music maximum, 15
        for (String label : ADJUST) {
            assertFalse(label, button(label).isEnabled());
        }
        assertFalse(button("　ロック　").isEnabled());
        assertFalse(button("リセット").isEnabled());
        assertFalse(button("　設定　").isEnabled());
        assertFalse(seekBar().isEnabled());

        Button startStop = button(START_STOP_RUNNING);
        assertTrue(startStop.isEnabled());
        // Tapping start/stop silences the ringing, restores the music volume saved before it and
        // finishes the screen.
        startStop.performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState()); // stopped and released
        assertEquals(before, musicVolume());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void job10_privacyPolicyMenuLoadsPolicyPage() {
        MainActivity activity = launch();
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        // The menu item is found by its title; the page must load into the layout's WebView.
        activity.onOptionsItemSelected(menu.findMenuItem("プライバシーポリシー"));
        WebView page = activity.findViewById(R.id.webview);
        assertEquals("https://apps.vendor.example/android_appli/ex/privacy_policy.html",
                shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void job11_homePageMenuLoadsHomePageWithJavaScript() {
        MainActivity activity = launch();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findMenuItem("Example Apps Home Page"));
        WebView page = activity.findViewById(R.id.webview);
        assertEquals("https://apps.vendor.example/home/", shadowOf(page).getLastLoadedUrl());
        // Only this page is checked for JavaScript being enabled.
        assertTrue(page.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void job12_leavingKeepsRunningCountdownInService() throws Exception {
        launch();
        leave();
        // After the screen is destroyed the service must still be counting and must not have
        // stopped itself.
        assertTrue(service.get().getTimerCountingFlg());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        String left = stored();
        // The stored time keeps changing, which shows that the service saves each tick itself.
        await(() -> !stored().equals(left));
    }

    @Test
    public void leavingRingingScreenSilencesItAndStopsIdleService() throws Exception {
        int before = musicVolume();
        // Opens the ringing screen directly, without any countdown running in the service.
        launch(new Intent(app, MainActivity.class).putExtra(MainService.TIMEUP, true));
        MediaPlayer player = player();
        assertTrue(player.isPlaying());
        leave();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(before, musicVolume());
        // Leaving must release the player, restore the volume and, with nothing counting, let the
        // service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
