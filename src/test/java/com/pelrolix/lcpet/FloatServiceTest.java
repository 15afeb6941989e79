/*
 * Drives FloatService under Robolectric the way a user would. Each test starts it from the intent
 * captured when MainActivity's start button is clicked, then finds the overlay window that holds
 * the pet. It then feeds in touches, broadcasts, clock advances and alarms, and checks the bubble
 * text, the window's layout params and the values kept in the "lp4" preferences. Local hours are
 * set by swapping the default time zone, and the main looper is advanced by hand, so each timing
 * boundary can be hit to the millisecond. The root, bubble and downAt fields are filled by start()
 * and the gesture helpers, so start() must run before any touch.
 */
package com.pelrolix.lcpet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The floating pet's jobs. FloatService is started from the intent that MainActivity's start button
 * sends, and the overlay's root view gets the touches. The default screen is 320 x 470 px, so the
 * pet is 108 x 119 px at scale 1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pelrolix.lcpet")
public class FloatServiceTest {

    /**
     * Millisecond lengths used by atHour and the alarm checks; DAY is 86,400,000.
     */
    private static final long HOUR = 3_600_000L, DAY = 24 * HOUR;

    /**
     * Captured when the test instance is built, before setUp changes the zone, so tearDown can put
     * it back.
     */
    private final TimeZone savedZone = TimeZone.getDefault();
    private Application app;
    private SharedPreferences sp;
    private ServiceController<FloatService> service;
    /**
     * Overlay root found by start(); every touch is dispatched here and lp() reads its window
     * params.
     */
    private View root;
    private TextView bubble;
    /**
     * Down time shared by every event of one gesture; each gesture helper sets it first, and touch
     * and fingers stamp it on their events.
     */
    private long downAt;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The same preferences file the service is expected to use, so tests can seed last_seen
        // and read back the saved x and scale.
        sp = app.getSharedPreferences("lp4", 0);
        // Every test runs at 14:00 local unless it calls atHour again; at this hour the night
        // alarm is expected to say nothing.
        atHour(14);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
        // PetBus.running is static, so without this reset it would outlive the test.
        PetBus.running = false;
    }

    /** Picks the default zone so that the wall clock's local hour is h for the next hour. */
    private static void atHour(int h) {
        long now = Instant.now().toEpochMilli();
        // The offset puts local time at exactly h:00 now, wrapped into [-12 h, 12 h) so it fits a
        // zone offset in an int. Example: at 10:00 UTC with h = 14, floorMod(14 h - 10 h + 12 h,
        // 24 h) - 12 h = 4 h, giving 14:00; for h = 2 the same sum gives -8 h. Since the hour
        // starts now, it stays h for the next 60 minutes.
        long offset = Math.floorMod(h * HOUR - now % DAY + 12 * HOUR, DAY) - 12 * HOUR;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
    }

    private void start() {
        start(startIntent());
    }

    /** The intent that MainActivity's start button sends. */
    private Intent startIntent() {
        // Permission is granted first so that the click starts the service instead of opening the
        // settings page.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains the label, ignoring case; only the
        // Buttons among them are clicked.
        a.getWindow().getDecorView().findViewsWithText(found, "叫他出来", View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (v instanceof Button) v.performClick();
        // Robolectric only records the start; the service is built from this intent in
        // start(Intent).
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private void start(Intent started) {
        // create() and then onStartCommand with flags 0 and start id 1, as the system would
        // deliver it.
        service = Robolectric.buildService(FloatService.class, started).create().startCommand(0, 1);
        root = null;
        // Of all views added through the WindowManager, the one containing R.id.pet is the pet
        // overlay; if several match, the last one wins.
        for (View v : windows().getViews()) if (v.findViewById(R.id.pet) != null) root = v;
        assertNotNull("the pet's overlay window is shown", root);
        bubble = root.findViewById(R.id.bubble);
    }

    private void restart() {
        // The old instance is destroyed first so its overlay is removed before the new one adds
        // its own; the new one reads what the old one saved.
        service.destroy();
        start();
    }

    private ShadowWindowManagerImpl windows() {
        return Shadow.extract(app.getSystemService(WindowManager.class));
    }

    private WindowManager.LayoutParams lp() {
        return (WindowManager.LayoutParams) root.getLayoutParams();
    }

    private String said() {
        return bubble.getText().toString();
    }

    private static void assertIn(String[] pool, String line) {
        assertTrue(line + " not in " + Arrays.toString(pool), Arrays.asList(pool).contains(line));
    }

    private static void assertNotIn(String[] pool, String line) {
        assertFalse(line + " in " + Arrays.toString(pool), Arrays.asList(pool).contains(line));
    }

    private void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due by then, which is
        // how the service's delayed work gets to fire.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private void touch(int action, float x) {
        // A single pointer at height 300 with no meta state; the event is recycled after dispatch
        // because obtain() takes it from a pool.
        MotionEvent e = MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), action, x, 300, 0);
        root.dispatchTouchEvent(e);
        e.recycle();
    }

    private void tap() {
        // There is no move between down and up, so the service sees a tap and not a drag.
        downAt = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 150);
        touch(MotionEvent.ACTION_UP, 150);
    }

    private void drag(int dx) {
        downAt = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 150);
        // A halfway move comes first, so the finger travels in two steps; for example dx = -70
        // goes 150, 115, 80.
        touch(MotionEvent.ACTION_MOVE, 150 + dx / 2f);
        touch(MotionEvent.ACTION_MOVE, 150 + dx);
        touch(MotionEvent.ACTION_UP, 150 + dx);
    }

    /** Two fingers on a horizontal line, their distance going from one span to the other. */
    private void pinch(float from, float to) {
        downAt = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 1, from));
        // The second finger's index, 1, is encoded in the action's pointer-index bits.
        root.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, from));
        // Ten moves spread the span change evenly; pinch(180, 270) gives spans of 189, 198 and so
        // on up to 270.
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 2, from + (to - from) * i / 10));
        }
        // Pointer 1 lifts first, then the last finger's ACTION_UP ends the gesture.
        root.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, to));
        root.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, 1, to));
    }

    private MotionEvent fingers(int action, int count, float span) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // The fingers sit symmetrically about x = 160, half of the 320 px screen, so a span of
            // 180 puts them at 70 and 250.
            coords[i].x = 160 + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = 300;
        }
        // The arguments after coords are meta state 0, button state 0, x and y precision 1, device
        // id 0, edge flags 0, source 0 and flags 0.
        return MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), action, count, props, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void battery(int level, int plugged) {
        // Scale is fixed at 100, so level reads directly as a percentage; plugged 0 means running
        // on battery.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        // Runs the receivers' work queued by the broadcast.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper task by task until the bubble shows a line of the pool. */
    private void runUntilSaid(String[] pool, long withinMs) {
        long end = SystemClock.uptimeMillis() + withinMs;
        // Stepping one task at a time stops at the first task after which a pool line shows, so
        // the clock then reads the moment it was said. The assert fails once the clock passes the
        // deadline.
        while (!Arrays.asList(pool).contains(said())) {
            assertTrue("no line from the pool in time", SystemClock.uptimeMillis() <= end);
            ShadowLooper.shadowMainLooper().runOneTask();
        }
    }

    // —— 5. appear ——

    @Test
    public void appears_withOngoingNotification_centredPet_andOpeningLine() {
        start();
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Load", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("在。", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("lp4", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(PetBus.running);

        // (320 - 108) / 2 = 106 centres the 108 px pet; (int) (470 * 0.52f) = 244.
        assertEquals((320 - 108) / 2, lp().x);
        assertEquals((int) (470 * 0.52f), lp().y);
        assertEquals(View.VISIBLE, root.findViewById(R.id.bubbleWrap).getVisibility());
        assertIn(Lines.OPEN, said());
    }

    @Test
    public void greeting_isOpenWithin60sAway_andBackAfterIt() {
        idle(120_000);
        Intent intent = startIntent();
        // last_seen is written after the activity has run but before the service is created, so
        // the service reads it. At 59 s away it still gets an OPEN line, and at 61 s a BACK line,
        // which puts the cut at 60 s.
        sp.edit().putLong("last_seen", ShadowSystem.currentTimeMillis() - 59_000).commit();
        start(intent);
        assertIn(Lines.OPEN, said());

        service.destroy();
        intent = startIntent();
        sp.edit().putLong("last_seen", ShadowSystem.currentTimeMillis() - 61_000).commit();
        start(intent);
        assertIn(Lines.BACK, said());
    }

    // —— 6. tap ——

    @Test
    public void tap_saysTapLine_tapsWithin1200msSayMore_andBubbleFades() {
        start();
        idle(5_000);
        long at = SystemClock.uptimeMillis();
        tap();
        assertIn(Lines.TAP, said());
        // The second tap comes exactly 1200 ms after the first and still counts as a quick repeat.
        // The third comes 1201 ms after the second and starts over with a TAP line.
        idle(at + 1_200 - SystemClock.uptimeMillis());
        at = SystemClock.uptimeMillis();
        tap();
        assertIn(Lines.TAP_MORE, said());
        idle(at + 1_201 - SystemClock.uptimeMillis());
        at = SystemClock.uptimeMillis();
        tap();
        assertIn(Lines.TAP, said());

        View wrap = root.findViewById(R.id.bubbleWrap);
        // The bubble must still show 1 ms before durFor(line) has passed since the tap and must be
        // hidden by durFor + 299 ms, so any fade takes under 300 ms.
        idle(at + Lines.durFor(said()) - 1 - SystemClock.uptimeMillis());
        assertEquals(View.VISIBLE, wrap.getVisibility());
        idle(300);
        assertEquals(View.INVISIBLE, wrap.getVisibility());
    }

    // —— 7. drag ——

    @Test
    public void drag_followsFinger_tucksAtLeftEdge_andTapBringsItBack() {
        start();
        downAt = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 150);
        touch(MotionEvent.ACTION_MOVE, 120);
        // A 30 px finger move shifts the window 30 px: 106 - 30 = 76.
        assertEquals(106 - 30, lp().x);
        touch(MotionEvent.ACTION_UP, 120);
        assertIn(Lines.S_DRAG, said());
        // The position is saved on release.
        assertEquals(76, sp.getInt("x", 0));

        drag(-70);
        // A drag ending at x = 6 is expected to tuck the pet to -(108 - 32) = -76, leaving 32 px
        // on screen; the tucked x is saved too.
        assertEquals(-(108 - 32), lp().x);
        assertIn(Lines.S_EDGE, said());
        assertEquals(-76, sp.getInt("x", 0));

        tap();
        // Tapping the tucked pet brings it out to (int) (320 * 0.04f) = 12.
        assertEquals((int) (320 * 0.04f), lp().x);
        assertIn(Lines.S_EDGE_BACK, said());
        assertEquals(12, sp.getInt("x", 0));
    }

    @Test
    public void tuck_onTheRight_isNotReusedAtNextStart_andADragBringsItBack() {
        start();
        drag(100);
        // From 106, a 100 px drag right ends at 206 and tucks to 320 - 32 = 288, again with 32 px
        // showing.
        assertEquals(320 - 32, lp().x);
        assertEquals(320 - 32, sp.getInt("x", 0));
        assertIn(Lines.S_EDGE, said());
        restart();
        // A saved tucked x is not reused: after a restart the pet comes back centred at 106, 244.
        assertEquals((320 - 108) / 2, lp().x);
        assertEquals((int) (470 * 0.52f), lp().y);

        drag(100);
        downAt = SystemClock.uptimeMillis();
        // Once tucked again, a 20 px leftward move from x = 300, with no release, is already
        // enough for the edge-back line.
        touch(MotionEvent.ACTION_DOWN, 300);
        touch(MotionEvent.ACTION_MOVE, 280);
        assertIn(Lines.S_EDGE_BACK, said());
    }

    // —— 8. pinch ——

    @Test
    public void pinch_scalesAroundCentre_saysZoom_andScaleIsKeptForNextStart() {
        start();
        View pet = root.findViewById(R.id.pet);
        // A span of 180 going to 270 is a 1.5x spread. The test asks only for a scale above 1.06
        // and that the pet's centre stays at x = 160, give or take 4 px, which is where it started
        // (106 + 54).
        pinch(180, 270);
        float scale = sp.getFloat("scale", 0);
        assertTrue(scale > 1.06f);
        assertEquals((int) (108 * scale), pet.getLayoutParams().width);
        assertEquals(160, lp().x + pet.getLayoutParams().width / 2, 4);
        assertIn(Lines.S_ZOOM_IN, said());

        pinch(270, 200);
        // Narrowing from 270 to 200 must drop the scale by more than 0.06.
        assertTrue(sp.getFloat("scale", 0) < scale - 0.06f);
        assertIn(Lines.S_ZOOM_OUT, said());

        scale = sp.getFloat("scale", 0);
        restart();
        // The restarted service applies the saved scale to the pet's width.
        assertEquals((int) (108 * scale), root.findViewById(R.id.pet).getLayoutParams().width);
    }

    @Test
    public void pinch_isClampedTo04And20() {
        start();
        // A 10x spread and its reverse reach the bounds 2.0 and 0.4 exactly.
        pinch(180, 1800);
        assertEquals(2.0f, sp.getFloat("scale", 0), 0.0001f);
        pinch(1800, 180);
        assertEquals(0.4f, sp.getFloat("scale", 0), 0.0001f);
    }

    // —— 9. idle ——

    @Test
    public void idle_movesThroughStagesToLongGone_andFirstTouchAfterIt() {
        atHour(2);  // no alone or ask lines at night, so only the idle ticks speak
        start();
        String[][] stages = {Lines.IDLE_1, Lines.IDLE_2, Lines.IDLE_3, Lines.S_LONG_GONE};
        for (String[] stage : stages) {
            // Each 90 s of silence is expected to move one stage on: IDLE_1 at 90 s, IDLE_2 at 180
            // s, IDLE_3 at 270 s, S_LONG_GONE at 360 s.
            idle(90_000);
            assertIn(stage, said());
        }
        tap();
        // The first touch after long-gone gets its own line; a tap right after it counts as a
        // quick repeat.
        assertIn(Lines.S_FIRST_TOUCH, said());
        tap();
        assertIn(Lines.TAP_MORE, said());
    }

    // —— 10. alone ——

    @Test
    public void alone_speaksWithin75sOfSilence() {
        start();
        idle(75_000);
        assertIn(Lines.ALONE, said());
    }

    @Test
    public void alone_waits20sAfterATouch_andAloneAndAskAreSilentAtNight() {
        start();
        // A tap every 10 s for 90 s keeps ALONE from showing, though 75 s of silence brings it in
        // the test above.
        for (int i = 0; i < 9; i++) {
            idle(10_000);
            assertNotIn(Lines.ALONE, said());
            tap();
        }

        service.destroy();
        atHour(23);
        start();
        // Sixty-six 10 s steps make 660 s, longer than the 8 to 10 minutes within which an ask
        // comes by day, and none of the three pools may show at 23:00.
        for (int i = 0; i < 66; i++) {
            idle(10_000);
            assertNotIn(Lines.ALONE, said());
            assertNotIn(Lines.ASK, said());
            assertNotIn(Lines.ASK_AFTER, said());
        }
    }

    // —— 11. ask ——

    @Test
    public void ask_comesEvery8To10Min_aTapAnswersIt_elseItSaysAskAfter() {
        // Uptime is read before start(), so the 480 s lower bound counts from the service's
        // creation.
        long started = SystemClock.uptimeMillis();
        start();
        runUntilSaid(Lines.ASK, 600_000);
        assertTrue(SystemClock.uptimeMillis() - started >= 480_000);
        tap();
        // A tap while an ask is showing gets this fixed reply instead of a tap line, and the reply
        // is still shown 6 s later.
        assertEquals("……我也在乎。", said());
        idle(6_000);
        assertEquals("……我也在乎。", said());

        // The bubble now holds the reply, which is not in ASK, so this waits for the next ask;
        // left unanswered for 6 s, it turns into an ASK_AFTER line.
        runUntilSaid(Lines.ASK, 600_000);
        idle(6_000);
        assertIn(Lines.ASK_AFTER, said());
    }

    // —— 12. battery ——

    @Test
    public void battery_pluggingInSaysCharging_andLowBatterySaysLow() {
        start();
        // POWER_CONNECTED alone gives the charging line; a level of 20 on battery then gives the
        // low line.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        ShadowLooper.idleMainLooper();
        assertIn(Lines.S_CHARGING, said());
        battery(20, 0);
        assertIn(Lines.S_LOW_BATTERY, said());
    }

    @Test
    public void lowBattery_saidOnceUntilAbove25OrCharged() {
        start();
        battery(20, 0);
        assertIn(Lines.S_LOW_BATTERY, said());
        tap();
        String tapLine = said();
        // Once said, the low line stays quiet at 15, 25 and 18: reaching 25 does not re-arm it, so
        // the tap line is still shown.
        battery(15, 0);
        battery(25, 0);
        battery(18, 0);
        assertEquals(tapLine, said());

        // A level of 26 is above 25 and re-arms the line, so 19 speaks again.
        battery(26, 0);
        battery(19, 0);
        assertIn(Lines.S_LOW_BATTERY, said());

        // Being plugged in gives the charging line and also re-arms the low line, so unplugging at
        // 19 speaks again.
        battery(19, BatteryManager.BATTERY_PLUGGED_AC);
        assertIn(Lines.S_CHARGING, said());
        battery(19, 0);
        assertIn(Lines.S_LOW_BATTERY, said());
    }

    // —— 13. night reminder ——

    @Test
    public void nightAlarm_isHourlyFromTheNextFullHour_speaksByHour_andGoesOnStop() {
        start();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        long now = ShadowSystem.currentTimeMillis(), at = alarm.getTriggerAtMs();
        // The first trigger is after now and at most an hour away, and adding the zone offset
        // lands it on a whole local hour; it repeats every hour.
        assertTrue(at > now && at <= now + HOUR);
        assertEquals(0, (at + TimeZone.getDefault().getOffset(at)) % HOUR);
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());

        int[] hours = {2, 23, 14};
        String[][] pools = {Lines.S_DEAD_NIGHT, Lines.NIGHT, null};
        for (int i = 0; i < hours.length; i++) {
            String before = said();
            atHour(hours[i]);
            // Firing only records the started service intent; the test then hands it to the
            // running instance with new start ids 2, 3 and 4.
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            Intent fired = shadowOf(app).getNextStartedService();
            assertEquals("NIGHT", fired.getAction());
            assertEquals(FloatService.class.getName(), fired.getComponent().getClassName());
            service.withIntent(fired).startCommand(0, 2 + i);
            // 2:00 gives a dead-of-night line, 23:00 a night line, and 14:00 leaves the bubble as
            // it was.
            if (pools[i] != null) assertIn(pools[i], said());
            else assertEquals(before, said());
        }

        service.destroy();
        // Destroying the service cancels the hourly alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
