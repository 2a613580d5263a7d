/*
 * Robolectric tests that drive MainActivity through its buttons, its options menu, fake
 * accelerometer events and its lifecycle, then read back its views, dialogs, toasts, media players
 * and saved preferences. Before each test, setUpHost makes every MediaPlayer playable, records
 * each one in the players list, and gives the sensor manager an accelerometer, so the activity
 * built by start() finds both. Timing is real: tick sleeps, then runs whatever the app's timer
 * posted to the main looper, so most checks on the shown time accept a range rather than one exact
 * value.
 */
package com.belbevik.app.third;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Every MediaPlayer the app creates, in order: the ticking sound, then the start sound. */
    private final List<MediaPlayer> players = new ArrayList<>();

    /**
     * Runs before every test on a new test instance, so the players list starts empty and refills
     * in creation order, two players per activity built.
     */
    @Before
    public void setUpHost() {
        // The host's part: Robolectric's MediaPlayer plays only data sources it has been told of.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Index 0 is the ticking sound and index 1 the start sound; a second activity in the same
        // test adds its players at 2 and 3.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Robolectric's SensorManager has no accelerometer until one is added.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // With this sensor present, the activity registers one listener on create, which
        // startShowsTheStopwatch and leavingSavesAndComingBackRestores count.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    private static MainActivity start() {
        // setup() runs create, start and resume, so by return the players exist and the sensor
        // listener is registered.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lets the app's 10 ms timer post for a while, then runs what it posted. */
    private static void tick(MainActivity a, long millis) throws InterruptedException {
        // The sleep lets real time pass so the app's timer thread can post updates; idle() then
        // runs them on the main looper, where the views change.
        Thread.sleep(millis);
        shadowOf(a.getMainLooper()).idle();
    }

    private static String text(MainActivity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
    }

    private static String font(MainActivity a, int id) {
        Typeface typeface = ((TextView) a.findViewById(id)).getTypeface();
        // The shadow gives back the asset path the typeface was built from, so the tests compare
        // against file names under fonts/.
        return shadowOf(typeface).getFontDescription().getFamilyName();
    }

    private static int backgroundRes(MainActivity a) {
        // Returns the drawable resource id the audio button's background came from, which tells
        // the music_on and music_off icons apart.
        return shadowOf(a.findViewById(R.id.btn_audio).getBackground()).getCreatedFromResId();
    }

    /** "H:MM:SS.CC" in centiseconds. */
    private static int centiseconds(String shown) {
        // Splitting on ':' and '.' gives four fields; "1:02:03.45" becomes ((1*60+2)*60+3)*100+45
        // = 372345.
        String[] p = shown.split("[:.]");
        return ((Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1])) * 60
                + Integer.parseInt(p[2])) * 100 + Integer.parseInt(p[3]);
    }

    private static String clock() {
        Calendar now = Calendar.getInstance();
        // Minute precision only, to match the clock view.
        return String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
    }

    @Test
    public void startShowsTheStopwatch() throws Exception {
        String before = clock();
        MainActivity a = start();
        tick(a, 50);
        String clock = text(a, R.id.text3);
        // Reading the clock both before start and now allows for the minute changing partway
        // through the test.
        assertTrue(clock, clock.equals(before) || clock.equals(clock()));
        assertEquals("0:00:00.00", text(a, R.id.text1));
        assertEquals("花有重开日，人无再少年!", text(a, R.id.text2));
        assertEquals("开始", text(a, R.id.btn_start));
        assertFalse(a.findViewById(R.id.btn_stop).isEnabled());
        assertFalse(a.findViewById(R.id.btn_meter).isEnabled());
        assertEquals(0, ((ListView) a.findViewById(R.id.list)).getCount());
        assertEquals("fonts/long.otf", font(a, R.id.text1));
        assertEquals("fonts/long1.ttf", font(a, R.id.text2));
        assertEquals("fonts/long1.ttf", font(a, R.id.btn_meter));
        assertEquals(2, players.size());
        assertTrue(players.get(0).isLooping());
        assertFalse(players.get(0).isPlaying());
        // The start sound is prepared but not played until a start.
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(players.get(1)).getState());
        SensorManager sensors = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        assertEquals(1, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void startPausesAndResumes() throws Exception {
        MainActivity a = start();
        MediaPlayer ticking = players.get(0);
        click(a, R.id.btn_start);
        assertEquals("暂停", text(a, R.id.btn_start));
        assertTrue(ticking.isPlaying());
        assertTrue(a.findViewById(R.id.btn_meter).isEnabled());
        tick(a, 100);
        String running = text(a, R.id.text1);
        // After 100 ms of running the time has moved off zero but is still under one second.
        assertTrue(running, running.matches("0:00:00\\.\\d\\d") && !running.equals("0:00:00.00"));

        click(a, R.id.btn_start);
        assertEquals("开始", text(a, R.id.btn_start));
        assertFalse(ticking.isPlaying());
        assertTrue(a.findViewById(R.id.btn_stop).isEnabled());
        assertFalse(a.findViewById(R.id.btn_meter).isEnabled());
        // Runs any update posted before the pause, so the reading taken next is final and the
        // later 100 ms must leave it unchanged.
        tick(a, 0);
        String paused = text(a, R.id.text1);
        tick(a, 100);
        assertEquals(paused, text(a, R.id.text1));

        click(a, R.id.btn_start);
        assertEquals("暂停", text(a, R.id.btn_start));
        assertTrue(ticking.isPlaying());
        assertFalse(a.findViewById(R.id.btn_stop).isEnabled());
        tick(a, 100);
        // Resuming counts on from the paused value rather than restarting at zero.
        assertTrue(centiseconds(text(a, R.id.text1)) > centiseconds(paused));
    }

    @Test
    public void lapsGoOnTopOfTheList() throws Exception {
        MainActivity a = start();
        click(a, R.id.btn_start);
        tick(a, 60);
        click(a, R.id.btn_meter);
        String first = text(a, R.id.text1);
        tick(a, 60);
        click(a, R.id.btn_meter);
        String second = text(a, R.id.text1);

        ListView list = a.findViewById(R.id.list);
        assertEquals(2, list.getCount());
        View top = list.getAdapter().getView(0, null, list);
        // Lap numbers are two digits followed by two spaces, and the newest lap is row 0.
        assertEquals("02  ", text(top, R.id.listtx1));
        assertEquals(second, text(top, R.id.listtx));
        int lap = centiseconds(second) - centiseconds(first);
        // The lap's gap is the difference of the two readings, formatted assuming it is under a
        // minute; for readings of 0:00:00.07 and 0:00:00.14 the gap is 7 and the row shows
        // "+00:00.07".
        assertEquals(String.format("+00:%02d.%02d", lap / 100, lap % 100), text(top, R.id.listtx2));
        View bottom = list.getAdapter().getView(1, null, list);
        assertEquals("01  ", text(bottom, R.id.listtx1));
        assertEquals(first, text(bottom, R.id.listtx));
        // The first lap has nothing before it, so its difference column is empty.
        assertEquals("", text(bottom, R.id.listtx2));
        // The text2 line is hidden once the list holds laps; stopResetsTheStopwatch shows it
        // coming back after stop.
        assertEquals(View.GONE, a.findViewById(R.id.text2).getVisibility());
    }

    @Test
    public void timesPastAnHourShowHoursAndLapDifferencesDropThem() throws Exception {
        MainActivity a = start();
        click(a, R.id.btn_start);
        tick(a, 30);
        click(a, R.id.btn_meter);
        click(a, R.id.btn_start);
        // markTime and elapsedTime are read and written directly here. Setting the total 372345
        // centiseconds past the first lap's mark makes both the total and the next lap gap 1 h 2
        // min 3.45 s.
        a.elapsedTime = a.markTime + 372345;
        tick(a, 30);
        String shown = text(a, R.id.text1);
        assertTrue(shown, shown.startsWith("1:02:03."));
        assertEquals(a.elapsedTime, centiseconds(shown));
        click(a, R.id.btn_start);
        click(a, R.id.btn_meter);
        ListView list = a.findViewById(R.id.list);
        // The gap is 372345, yet the row drops the hour and shows only minutes, seconds and
        // centiseconds.
        assertEquals("+02:03.45", text(list.getAdapter().getView(0, null, list), R.id.listtx2));
    }

    @Test
    public void stopResetsTheStopwatch() throws Exception {
        MainActivity a = start();
        click(a, R.id.btn_start);
        tick(a, 50);
        click(a, R.id.btn_meter);
        // The stopwatch is paused first because stop is disabled while it runs.
        click(a, R.id.btn_start);
        click(a, R.id.btn_stop);
        // Runs anything the timer still posted after stop, and the display must stay at zero.
        tick(a, 50);
        assertEquals("0:00:00.00", text(a, R.id.text1));
        assertEquals(0, ((ListView) a.findViewById(R.id.list)).getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.text2).getVisibility());
        assertFalse(a.findViewById(R.id.btn_stop).isEnabled());
    }

    @Test
    public void soundButtonMutesAndUnmutes() {
        MainActivity a = start();
        ShadowMediaPlayer ticking = shadowOf(players.get(0));
        assertEquals(R.drawable.music_on, backgroundRes(a));
        click(a, R.id.btn_audio);
        // Muting sets the ticking player's volume to 0 rather than stopping it, and unmuting sets
        // it back to 1.
        assertEquals(0f, ticking.getLeftVolume(), 0f);
        assertEquals(R.drawable.music_off, backgroundRes(a));
        assertEquals("禁用秒表声音", ShadowToast.getTextOfLatestToast());
        click(a, R.id.btn_audio);
        assertEquals(1f, ticking.getLeftVolume(), 0f);
        assertEquals(R.drawable.music_on, backgroundRes(a));
        assertEquals("启用秒表声音", ShadowToast.getTextOfLatestToast());
    }

    private void shake(MainActivity a) throws InterruptedException {
        SensorManager sensors = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Two readings, all axes at 0 and then all at 1000, give the activity a large jump between
        // consecutive samples.
        for (float v : new float[] {0, 1000}) {
            Thread.sleep(60); // the app looks at most every 50 ms
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {v, v, v}).build());
        }
    }

    @Test
    public void shakeStartsOnceUntilStop() throws Exception {
        // Committed before start() so the activity has shake-to-start switched on when it is
        // created; shakeDoesNothingWhenOff leaves the key unset.
        RuntimeEnvironment.getApplication().getSharedPreferences("temp", Context.MODE_PRIVATE)
                .edit().putInt("KEY1", 1).commit();
        MainActivity a = start();
        shake(a);
        assertEquals("暂停", text(a, R.id.btn_start));
        assertTrue(a.findViewById(R.id.btn_meter).isEnabled());
        assertTrue(players.get(0).isPlaying());
        // A shake start also plays the start sound, not only the ticking one.
        assertTrue(players.get(1).isPlaying());

        click(a, R.id.btn_start);
        // Once a shake has started the stopwatch, a further shake neither restarts it after a
        // pause nor pauses it.
        shake(a);
        assertEquals("开始", text(a, R.id.btn_start));
        assertFalse(players.get(0).isPlaying());

        click(a, R.id.btn_stop);
        // Stop re-arms the shake, so the next shake starts the stopwatch again.
        shake(a);
        assertEquals("暂停", text(a, R.id.btn_start));
        assertTrue(players.get(0).isPlaying());

        // Started and paused by button, then shaken: running again, so stop is disabled.
        click(a, R.id.btn_start);
        click(a, R.id.btn_stop);
        click(a, R.id.btn_start);
        click(a, R.id.btn_start);
        shake(a);
        assertEquals("暂停", text(a, R.id.btn_start));
        assertFalse(a.findViewById(R.id.btn_stop).isEnabled());
    }

    @Test
    public void shakeDoesNothingWhenOff() throws Exception {
        MainActivity a = start();
        shake(a);
        assertEquals("开始", text(a, R.id.btn_start));
        assertFalse(players.get(0).isPlaying());
        assertFalse(players.get(1).isPlaying());
    }

    private static AlertDialog menu(MainActivity a, int item) {
        // clickMenuItem returns true only if the activity handled the item; idling the looper then
        // lets the dialog show, so the latest dialog is the one just opened.
        assertTrue(shadowOf(a).clickMenuItem(item));
        shadowOf(a.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void settingsToggleShakeToStart() {
        MainActivity a = start();
        AlertDialog d = menu(a, R.id.menu_set);
        assertEquals("提示", shadowOf(d).getTitle().toString());
        assertEquals("开启甩动手机计时功能？", shadowOf(d).getMessage().toString());
        assertEquals("开启", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button leaves the setting off, which the next dialog still offering to turn
        // it on confirms.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(a.getMainLooper()).idle();

        d = menu(a, R.id.menu_set);
        assertEquals("开启", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The positive button turns it on, so the third dialog offers to turn it off and
        // shakeEnabled reads 1.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(a.getMainLooper()).idle();

        d = menu(a, R.id.menu_set);
        assertEquals("关闭甩动手机计时功能？", shadowOf(d).getMessage().toString());
        assertEquals("关闭", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(1, a.shakeEnabled);
    }

    @Test
    public void aboutShowsTheVersion() {
        MainActivity a = start();
        Menu options = new RoboMenu(a);
        // The menu is inflated into a RoboMenu only to read the item titles; the clicks below go
        // through the activity's own menu.
        assertTrue(a.onCreateOptionsMenu(options));
        assertEquals("设置", options.findItem(R.id.menu_set).getTitle().toString());
        assertEquals("关于", options.findItem(R.id.menu_gy).getTitle().toString());
        AlertDialog d = menu(a, R.id.menu_gy);
        assertEquals("关于", shadowOf(d).getTitle().toString());
        assertTrue(shadowOf(d).getMessage().toString().startsWith("版本号：1.5"));
        assertEquals("确定", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void leavingSavesAndComingBackRestores() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        MediaPlayer ticking = players.get(0);
        click(a, R.id.btn_start);
        click(a, R.id.btn_audio);
        c.pause();
        // Pausing the activity silences a running stopwatch's ticking and unregisters the sensor
        // listener.
        assertFalse(ticking.isPlaying());
        SensorManager sensors = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        assertEquals(0, shadowOf(sensors).getListeners().size());
        // After muting, KEY is saved as 1; KEY1 is saved as 0 because shake-to-start was never
        // switched on.
        assertEquals(1, a.getSharedPreferences("temp", Context.MODE_PRIVATE).getInt("KEY", 0));
        assertEquals(0, a.getSharedPreferences("temp", Context.MODE_PRIVATE).getInt("KEY1", 1));
        c.resume();
        // Resuming plays the ticking again because the stopwatch was left running.
        assertTrue(ticking.isPlaying());
        assertEquals(1, shadowOf(sensors).getListeners().size());

        MainActivity again = start();
        // Index 2 is the new activity's ticking player; it starts muted and the button shows
        // music_off, read back from what the first activity saved.
        assertEquals(0f, shadowOf(players.get(2)).getLeftVolume(), 0f);
        assertEquals(R.drawable.music_off, backgroundRes(again));
    }
}
