/*
 * Builds MainActivity from the package's launch intent under Robolectric and checks the control
 * screen. It covers the status card and hint, the start button's dimmed state, and what the start,
 * stop and permission buttons send. It also checks how the status follows the static
 * PetBus.running flag after a pause and resume. Robolectric only records the intents the activity
 * sends, so the tests create and destroy FloatService by hand. The flag is cleared before and
 * after each test so no earlier run leaks into the status text.
 */
package com.pelrolix.lcpet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The control screen's jobs, with MainActivity started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so tests can drive pause and resume on the same activity.
     */
    private ActivityController<MainActivity> controller;
    private Application app;

    @Before
    public void setUp() {
        PetBus.running = false;
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        PetBus.running = false;
    }

    private MainActivity open(boolean overlay) {
        ShadowSettings.setCanDrawOverlays(overlay);
        // The launch intent comes from the package's launcher entry; asserting it is non-null
        // checks that one exists.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("MainActivity is the launcher activity", launch);
        // setup() runs create, start and resume, so the screen is fully drawn.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        return controller.get();
    }

    /** The status card, then the hint line below it. */
    private TextView card(MainActivity a, int i) {
        // Walks a fixed view tree: content's first child, then its first child (the column), then
        // the column's third child, whose children are the status (0) and the hint (1). A layout
        // change breaks these indices.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup col = (ViewGroup) root.getChildAt(0);
        return (TextView) ((ViewGroup) col.getChildAt(2)).getChildAt(i);
    }

    private View button(MainActivity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Returns the first Button whose text contains the label and skips other views with that
        // text.
        for (View v : found) if (v instanceof Button) return v;
        throw new AssertionError("no button " + text);
    }

    private boolean petWindowShown() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class)))
                .getViews().stream().anyMatch(v -> v.findViewById(R.id.pet) != null);
    }

    private void assertOverlaySettings(Intent i) {
        assertNotNull(i);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.getAction());
        // The data is this app's package URI, so settings opens on this app's own page.
        assertEquals("package:com.pelrolix.lcpet", String.valueOf(i.getData()));
    }

    @Test
    public void opens_withTitleStatusAndHint_andRefreshesOnResume() {
        MainActivity a = open(false);
        assertEquals("林创", app.getApplicationInfo().loadLabel(app.getPackageManager()).toString());
        assertEquals("状态：还没叫他出来。", card(a, 0).getText().toString());
        assertEquals(View.VISIBLE, card(a, 1).getVisibility());
        // Without permission the start button is dimmed to 0.6 alpha, yet a click still acts, as
        // the next test shows.
        assertEquals(0.6f, button(a, "叫他出来").getAlpha(), 0.001f);

        ShadowSettings.setCanDrawOverlays(true);
        PetBus.running = true;
        // The status is re-read only on resume, so the permission and flag are changed before it.
        controller.pause().resume();
        assertEquals("状态：在。", card(a, 0).getText().toString());
        assertEquals(View.GONE, card(a, 1).getVisibility());
        assertEquals(1f, button(a, "叫他出来").getAlpha(), 0.001f);
    }

    @Test
    public void start_withoutPermission_opensOverlaySettings() {
        MainActivity a = open(false);
        button(a, "叫他出来").performClick();
        assertOverlaySettings(shadowOf(app).getNextStartedActivity());
        // No service start is recorded.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void start_withPermission_startsForegroundService_andStatusReadsThere() {
        MainActivity a = open(true);
        button(a, "叫他出来").performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(FloatService.class.getName(), started.getComponent().getClassName());
        // Android creates the service from that intent
        Robolectric.buildService(FloatService.class, started).create().startCommand(0, 1);
        // Right after creation the card still shows the old status; the new one appears once the
        // looper has run 500 ms.
        assertEquals("状态：还没叫他出来。", card(a, 0).getText().toString());
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("状态：在。", card(a, 0).getText().toString());
    }

    @Test
    public void stop_stopsService_whichSavesLastSeenAndRemovesWindow() {
        MainActivity a = open(true);
        // Built with no intent; create() alone already sets the flag and shows the window.
        ServiceController<FloatService> service = Robolectric.buildService(FloatService.class).create();
        assertTrue(PetBus.running);
        assertTrue(petWindowShown());
        button(a, "让他收着").performClick();
        // Robolectric only records the stop, so the test destroys the service itself.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(FloatService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        assertFalse(PetBus.running);
        // After destroy, last_seen holds a positive time and the pet window is gone.
        assertTrue(app.getSharedPreferences("lp4", 0).getLong("last_seen", 0) > 0);
        assertFalse(petWindowShown());
        controller.pause().resume();
        assertEquals("状态：还没叫他出来。", card(a, 0).getText().toString());
    }

    @Test
    public void permissionButton_opensPackagePage_orFallsBackToTheList() {
        MainActivity a = open(false);
        button(a, "去开悬浮窗权限").performClick();
        assertOverlaySettings(shadowOf(app).getNextStartedActivity());

        // Where no page for the package resolves, the general list opens instead.
        shadowOf(app).checkActivities(true);
        Intent list = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo();
        ri.activityInfo.packageName = "com.android.settings";
        ri.activityInfo.name = "Overlays";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(list, ri);
        button(a, "去开悬浮窗权限").performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
        // The fallback carries no package data.
        assertNull(opened.getData());
    }
}
