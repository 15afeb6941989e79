/*
 * Runs a foreground service that keeps a floating pet image with a speech bubble above other apps
 * and makes it talk. onCreate posts the notification, builds the overlay window, starts the
 * self-rescheduling Handler loops for loneliness, questions and idle stages, hooks battery
 * broadcasts, then greets. Touches go first to a pinch detector, then are sorted into drag, pinch
 * or tap; drags and pinches end in settleEdge, which may tuck the pet against a side edge. Every
 * line of speech goes through say, and position, scale and last-seen time persist in the "lp4"
 * preferences. onDestroy clears all posted callbacks, unregisters the battery receiver and removes
 * the window.
 */
package com.pelrolix.lcpet;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class FloatService extends Service {

    private static final String CH_ID = "lp4";
    private static final int NOTI_ID = 3001;

    // —— 可调参数 ——
    private static final float SCALE_MIN = 0.4f;
    /**
     * Pinch scale range, applied both to the saved scale on load and to every onScale step, so the
     * sprite stays between 0.4× and 2.0× of its base size.
     */
    private static final float SCALE_MAX = 2.0f;
    /**
     * Fraction of the sprite width left on screen when tucked: a 367 px wide sprite keeps 110 px
     * visible.
     */
    private static final float PEEK_RATIO = 0.30f;       // 隐藏时探头比例
    /**
     * Base delay only; scheduleAlone adds up to 30 s of random jitter, so checks come 45 to 75 s
     * apart.
     */
    private static final long ALONE_MS = 45_000;          // 孤独感触发间隔
    /**
     * scheduleAsk adds up to 120 s, giving 8 to 10 minutes between questions.
     */
    private static final long ASK_MS   = 480_000;         // 主动发问间隔
    private static final long ASK_WAIT = 6_000;           // 发问后多久没戳就接话
    /**
     * Both the idleTick period and its silence threshold; each tick that finds more than this much
     * silence advances one idle stage.
     */
    private static final long IDLE_MS  = 90_000;          // 多久没互动算离开
    /**
     * Compared with the time since onDestroy last wrote "last_seen"; a gap of exactly 60 s still
     * counts as a normal opening.
     */
    private static final long BACK_GAP = 60L * 1000;      // 离开超过此时长才算"你回来了"

    private WindowManager wm;
    private WindowManager.LayoutParams lp;
    private FrameLayout root;
    private ImageView petView;
    private TextView bubble;
    private View bubbleWrap;
    private SharedPreferences sp;
    /**
     * Timers, bubble fades, touch events and the battery receiver all run on the main thread, so
     * the state fields below are shared without locking.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * screenW/screenH are read once in showWindow; baseW/baseH are the unscaled sprite size that
     * applyW/applyH multiply by scale.
     */
    private int screenW, screenH, baseW, baseH;
    private float scale = 1.0f;

    // 拖拽/贴边/捏合状态
    private float downRawX, downRawY;
    /**
     * Window position at ACTION_DOWN; each drag move sets the position as this plus the total
     * finger offset, not incrementally.
     */
    private int downWinX, downWinY;
    private boolean dragging = false;
    /**
     * True while settleEdge has tucked the pet mostly off-screen; a tap or drag first brings it
     * back through unhide.
     */
    private boolean hidden = false;
    /**
     * Set when a second pointer appears and cleared only on the next ACTION_DOWN, so releasing a
     * pinch is never taken as a tap or drag.
     */
    private boolean multiTouch = false;
    private ScaleGestureDetector scaleDet;

    // 互动状态
    private long lastInteractAt = 0;
    /**
     * True from a question until either a tap answers it or askAfter fires ASK_WAIT later.
     */
    private boolean askedWaiting = false;
    /**
     * Taps within 1200 ms of the previous one form a run; every tap after the first in a run draws
     * from TAP_MORE.
     */
    private int tapCount = 0;
    private long lastTapAt = 0;
    /**
     * Checked by idleTick, scheduleAlone and scheduleAsk before any unprompted line.
     */
    private boolean paused = false;     // 为 true 时暂停自发开口
    private PendingIntent nightPi;

    @Override
    public void onCreate() {
        super.onCreate();
        sp = getSharedPreferences("lp4", Context.MODE_PRIVATE);
        PetBus.running = true;

        // A failure to enter the foreground is swallowed so the window still appears.
        try { startForeground(NOTI_ID, buildNoti()); } catch (Throwable t) {}
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // wm must be set before this call, since showWindow adds the root view through it.
        showWindow();

        // 启动后台互动调度
        scheduleAlone();
        scheduleAsk();
        scheduleNight();
        // idleTick reposts itself, so this one post starts a loop that lasts until onDestroy
        // clears the handler.
        h.postDelayed(idleTick, IDLE_MS);
        // 充电/低电时主动开口
        registerBattery();

        // 问候：离开超过 BACK_GAP 才回来算"你回来了"，否则普通开场
        long lastClose = sp.getLong("last_seen", 0);
        // A first run has lastClose 0, which the explicit check routes to the opening lines;
        // closed 30 s ago also gives OPEN, closed 5 minutes ago gives BACK.
        long away = System.currentTimeMillis() - lastClose;
        if (lastClose == 0 || away <= BACK_GAP) {
            say(Lines.draw("open", Lines.OPEN));
        } else {
            say(Lines.draw("back", Lines.BACK));
        }
    }

    // —— 系统互动：充电 / 低电，主动开口 ——
    private boolean batteryReceiverDone = false;
    private boolean lastCharging = false;
    private boolean lowBatterySaid = false;
    private BroadcastReceiver br;

    private void registerBattery() {
        // Prevents a second registration, which would speak every battery line twice.
        if (batteryReceiverDone) return;
        batteryReceiverDone = true;
        try {
            br = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent it) {
                    if (it == null) return;
                    String act = it.getAction();
                    try {
                        int level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                        int scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                        // Normalises to percent: level 37 on scale 50 gives 74; a missing level or
                        // non-positive scale gives -1, which skips the low-battery branch.
                        int pct = (level >= 0 && scale > 0) ? (int)(level * 100f / scale) : -1;

                        // Connect/disconnect broadcasts set plugged directly; any other action
                        // keeps -1 and reads as not charging.
                        int plugged = -1;
                        if (Intent.ACTION_BATTERY_CHANGED.equals(act)) {
                            plugged = it.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                        } else if (Intent.ACTION_POWER_CONNECTED.equals(act)) {
                            plugged = 1;
                        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(act)) {
                            plugged = 0;
                        }
                        boolean charging = plugged > 0;

                        // 刚插上电 → 主动说 1 次
                        if (charging && !lastCharging) {
                            say(Lines.draw("charging", Lines.S_CHARGING));
                        }
                        lastCharging = charging;

                        // 低电 ≤20%（且未充电）→ 只开口一次；回到 25% 以上或充电后重置
                        if (pct >= 0 && pct <= 20 && !charging) {
                            if (!lowBatterySaid) {
                                lowBatterySaid = true;
                                say(Lines.draw("lowBattery", Lines.S_LOW_BATTERY));
                            }
                        } else if (pct > 25 || charging) {
                            lowBatterySaid = false;
                        }
                    } catch (Throwable t) { /* 绝不让它弄崩 */ }
                }
            };
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_BATTERY_CHANGED);
            f.addAction(Intent.ACTION_POWER_CONNECTED);
            f.addAction(Intent.ACTION_POWER_DISCONNECTED);
            // BATTERY_CHANGED is a sticky broadcast, so the current state arrives right after
            // registering and can replace the greeting bubble if the device is already charging.
            registerReceiver(br, f);
        } catch (Throwable t) {
            // 注册失败也绝不影响主体功能
        }
    }

    // 通知渠道和带渠道的 Builder 通过反射创建
    private Notification buildNoti() {
        // Tapping the ongoing notification opens MainActivity; request code 0 with
        // FLAG_UPDATE_CURRENT reuses the same PendingIntent.
        Intent it = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, it,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b;
        // On API 26 and up the channel is created and the Builder bound to it reflectively; if any
        // step throws, the channel-less constructor is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Class<?> chClz = Class.forName("android.app.NotificationChannel");
                Constructor<?> ctor = chClz.getConstructor(String.class, CharSequence.class, int.class);
                Object chObj = ctor.newInstance(CH_ID, "Load", NotificationManager.IMPORTANCE_LOW);
                Object nm = getSystemService(NOTIFICATION_SERVICE);
                Method create = NotificationManager.class.getMethod("createNotificationChannel", chClz);
                create.invoke(nm, chObj);
                Constructor<?> bctor = Notification.Builder.class.getConstructor(Context.class, String.class);
                b = (Notification.Builder) bctor.newInstance(this, CH_ID);
            } catch (Throwable t) {
                b = new Notification.Builder(this);
            }
        } else {
            b = new Notification.Builder(this);
        }
        b.setContentTitle("Load").setContentText("在。")
         .setSmallIcon(android.R.drawable.ic_menu_view)
         .setContentIntent(pi)
         .setOngoing(true);
        return b.build();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showWindow() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenW = dm.widthPixels; screenH = dm.heightPixels;

        root = new FrameLayout(this);
        // attachToRoot is true, so the inflated layout lives inside root, which becomes the
        // window's content.
        LayoutInflater.from(this).inflate(R.layout.pet, root, true);
        petView = root.findViewById(R.id.pet);
        bubble = root.findViewById(R.id.bubble);
        bubbleWrap = root.findViewById(R.id.bubbleWrap);
        bubbleWrap.setVisibility(View.GONE);

        // 精灵显示宽 = 屏宽 34%，高 = 宽 × 1.11
        baseW = (int)(screenW * 0.34f);
        baseH = (int)(baseW * 1.11f);

        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath; FLAG_LAYOUT_NO_LIMITS lets
        // the window extend past the screen edges, which tucking and dragging rely on.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;

        scale = sp.getFloat("scale", 1.0f);
        scale = Math.max(SCALE_MIN, Math.min(SCALE_MAX, scale));
        applySize();

        // 初始位置：恢复上次，否则水平居中、略低于屏幕中线
        int curW = applyW(), curH = applyH();
        // A saved position is used only if the whole sprite fits on screen at the current scale,
        // so a tucked position with negative x is rejected and the pet starts centred at 52%
        // height.
        int sx = sp.getInt("x", -1), sy = sp.getInt("y", -1);
        boolean valid = sx >= 0 && sy >= 0
                && sx + curW <= screenW && sy + curH <= screenH;
        if (valid) { lp.x = sx; lp.y = sy; hidden = false; }
        else {
            lp.x = (int)((screenW - curW) / 2f);
            lp.y = (int)(screenH * 0.52f);
            hidden = false;
            sp.edit().putInt("x", lp.x).putInt("y", lp.y).apply();
        }
        // 兜底：别让窗口顶出屏幕外
        if (lp.y < 0) lp.y = 0;
        if (lp.y + curH > screenH) lp.y = screenH - curH;

        // With TOP|START gravity, lp.x and lp.y are offsets from the top-left corner.
        wm.addView(root, lp);

        // 下一帧再应用一次当前尺寸并刷新窗口
        root.post(new Runnable() {
            @Override public void run() {
                applySize();
                try { wm.updateViewLayout(root, lp); } catch (Throwable t) {}
                root.requestLayout();
                root.invalidate();
            }
        });

        scaleDet = new ScaleGestureDetector(this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override public boolean onScale(ScaleGestureDetector d) {
                        // Scale factors compound per event; steps under 0.008 are ignored so
                        // finger jitter doesn't trigger re-layouts.
                        float ns = scale * d.getScaleFactor();
                        if (ns < SCALE_MIN) ns = SCALE_MIN;
                        if (ns > SCALE_MAX) ns = SCALE_MAX;
                        if (Math.abs(ns - scale) < 0.008f) return true;
                        // 记录缩放前中心
                        int cx = lp.x + applyW()/2, cy = lp.y + applyH()/2;
                        scale = ns; applySize();
                        lp.x = cx - applyW()/2; lp.y = cy - applyH()/2;
                        clampPos();
                        try { wm.updateViewLayout(root, lp); } catch (Throwable t) {}
                        return true;
                    }
                    @Override public void onScaleEnd(ScaleGestureDetector d) {
                        // Saved once per pinch rather than on every step.
                        sp.edit().putFloat("scale", scale).apply();
                        // 缩放真变了才开口
                        if (scaleBeforePinch > 0) {
                            if (scale > scaleBeforePinch + 0.06f)
                                say(Lines.draw("zoomIn", Lines.S_ZOOM_IN));
                            else if (scale < scaleBeforePinch - 0.06f)
                                say(Lines.draw("zoomOut", Lines.S_ZOOM_OUT));
                            scaleBeforePinch = 0f;
                        }
                        // A resize that leaves the sprite near a side edge can tuck it here.
                        settleEdge();
                    }
                });

        root.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                // The detector sees every event, including drags, so it can track pointers; the
                // switch returns true to keep receiving the gesture.
                scaleDet.onTouchEvent(e);

                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        multiTouch = false; dragging = false;
                        downRawX = e.getRawX(); downRawY = e.getRawY();
                        downWinX = lp.x; downWinY = lp.y;
                        // A touch resets the idle stage but not longGone, so the following tap
                        // still gets the first-touch line.
                        lastInteractAt = System.currentTimeMillis();
                        idleStage = 0;
                        return true;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        multiTouch = true; dragging = false;
                        if (scaleBeforePinch <= 0) scaleBeforePinch = scale;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Once a pinch has begun, moves stay with the scale detector even after
                        // one finger lifts.
                        if (e.getPointerCount() > 1 || multiTouch) { multiTouch = true; return true; }
                        float dx = e.getRawX() - downRawX, dy = e.getRawY() - downRawY;
                        // A 12 px threshold separates tap from drag: a 5 px wobble still counts as
                        // a tap.
                        if (!dragging && Math.sqrt(dx*dx + dy*dy) > 12) {
                            dragging = true;
                            if (hidden) unhide();
                        }
                        if (dragging) {
                            // No clamping during the drag; the window follows the finger and is
                            // placed only on release.
                            lp.x = downWinX + (int)dx; lp.y = downWinY + (int)dy;
                            try { wm.updateViewLayout(root, lp); } catch (Throwable t) {}
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (dragging) {
                            // The edge line is spoken only when this release newly tucks the pet;
                            // a release that leaves it visible speaks a drag line.
                            boolean wasHidden = hidden;
                            settleEdge();
                            if (hidden && !wasHidden) say(Lines.draw("edge", Lines.S_EDGE));
                            else if (!hidden) say(Lines.draw("drag", Lines.S_DRAG));
                        } else if (!multiTouch) {
                            onTap();
                        }
                        dragging = false;
                        return true;
                }
                return false;
            }
        });
    }

    private float scaleBeforePinch = 0f;

    /**
     * Truncated to whole pixels: baseW 367 at scale 0.5 gives 183.
     */
    private int applyW() { return (int)(baseW * scale); }
    private int applyH() { return (int)(baseH * scale); }

    private void applySize() {
        if (petView == null) return;
        ViewGroup.LayoutParams vp = petView.getLayoutParams();
        // Only the pet view is sized; the window wraps its content.
        vp.width = applyW(); vp.height = applyH();
        petView.setLayoutParams(vp);

        // 气泡自适应：按缩放比例放大（夹在 0.85x~1.5x），大精灵用大气泡
        float bs = Math.max(0.85f, Math.min(1.5f, scale));
        bubbleWrap.setScaleX(bs);
        bubbleWrap.setScaleY(bs);
    }

    // 把窗口夹在屏内（拖动/缩放后防顶出）
    private void clampPos() {
        // Up to 70% of the width may sit off either side, and at least 40% of the height must stay
        // above the bottom edge.
        int w = applyW(), h = applyH();
        int edge = (int)(w * 0.7f);
        if (lp.x > screenW - edge) lp.x = screenW - edge;
        if (lp.x < -edge) lp.x = -edge;
        if (lp.y > screenH - h * 0.4f) lp.y = (int)(screenH - h * 0.4f);
        if (lp.y < 0) lp.y = 0;
    }

    // 贴边：图中心离哪边近就贴哪边，隐藏留 PEEK_RATIO 探头
    private void settleEdge() {
        int w = applyW();
        // On a 1080 px screen with w 367: margin 129, peek 110; lp.x 50 tucks to -257, and on the
        // right side the window tucks to x 970.
        int margin = (int)(screenW * 0.12f);
        int peek = (int)(w * PEEK_RATIO);
        float centerX = lp.x + w / 2f;
        if (centerX < screenW / 2f) {
            // 左边
            if (lp.x < margin) { lp.x = -(w - peek); hidden = true; }
            else { lp.x = Math.max(0, lp.x); hidden = false; }
        } else {
            // 右边
            if (lp.x + w > screenW - margin) { lp.x = screenW - peek; hidden = true; }
            else { lp.x = Math.min(screenW - w, lp.x); hidden = false; }
        }
        // 上下别越界
        if (lp.y < 0) lp.y = 0;
        // Past the bottom, the window is placed so 60% of its height shows.
        if (lp.y + applyH() > screenH) lp.y = (int)(screenH - applyH() * 0.6f);
        try { wm.updateViewLayout(root, lp); } catch (Throwable t) {}
        // Tucked positions are saved too; showWindow rejects them on the next start.
        sp.edit().putInt("x", lp.x).putInt("y", lp.y).apply();
    }

    // 从探头状态回到完整可见
    private void unhide() {
        if (!hidden) return;
        hidden = false;
        // 把窗口平移到屏内
        int w = applyW();
        // The sign of lp.x tells which side it was tucked on: with 1080 and w 367 it returns to x
        // 43 on the left or 670 on the right.
        if (lp.x < 0) lp.x = (int)(screenW * 0.04f);
        else lp.x = screenW - w - (int)(screenW * 0.04f);
        clampPos();
        try { wm.updateViewLayout(root, lp); } catch (Throwable t) {}
        sp.edit().putInt("x", lp.x).putInt("y", lp.y).apply();
        say(Lines.draw("edgeBack", Lines.S_EDGE_BACK));
    }

    // —— 互动：单击开口 ——
    private void onTap() {
        // A tap on a tucked pet only brings it back, and unhide speaks; it does not count toward
        // tapCount.
        if (hidden) { unhide(); return; }
        long now = System.currentTimeMillis();
        // Taps at 0, 800 and 1500 ms count 1, 2, 3; a tap 1300 ms after the previous one restarts
        // at 1.
        if (now - lastTapAt > 1200) tapCount = 0;
        tapCount++; lastTapAt = now;
        lastInteractAt = now;

        // Priority: answering a question first, then the first touch after a long absence, then an
        // ordinary tap.
        if (askedWaiting) {            // 回应发问
            askedWaiting = false;
            h.removeCallbacks(askAfter);
            say(Lines.draw("askTapped", Lines.ASK_TAPPED));
            return;
        }
        if (longGone) {                 // 久别第一下
            longGone = false; idleStage = 0;
            say(Lines.draw("firstTouch", Lines.S_FIRST_TOUCH));
            return;
        }
        // 单击
        say(tapCount == 1 ? Lines.draw("tap", Lines.TAP)
                          : Lines.draw("tapMore", Lines.TAP_MORE));
    }

    private final Runnable askAfter = new Runnable() {
        @Override public void run() {
            // The flag check makes this a no-op if a tap already answered.
            if (askedWaiting) { askedWaiting = false;
                say(Lines.draw("askAfter", Lines.ASK_AFTER));
            }
        }
    };

    private final Runnable hideBubble = new Runnable() {
        @Override public void run() {
            // Fades out, then INVISIBLE rather than GONE, so the bubble keeps its layout space.
            bubbleWrap.animate().alpha(0f).setDuration(200)
                    .withEndAction(new Runnable(){
                        @Override public void run(){ bubbleWrap.setVisibility(View.INVISIBLE); }
                    }).start();
        }
    };

    private void say(String s) {
        // Null or empty lines are ignored and leave the current bubble as it is.
        if (s == null || s.isEmpty()) return;
        bubble.setText(s);
        bubbleWrap.setVisibility(View.VISIBLE);
        bubbleWrap.setAlpha(0f);
        bubbleWrap.animate().alpha(1f).setDuration(180).start();
        // A new line cancels the pending fade, so the bubble stays for the full time Lines.durFor
        // gives the newest text.
        h.removeCallbacks(hideBubble);
        h.postDelayed(hideBubble, Lines.durFor(s));
    }

    // —— 后台：渐进离开，每 IDLE_MS 无互动推进一级，最后进入长潜 ——
    private int idleStage = 0;
    private boolean longGone = false;
    private final Runnable idleTick = new Runnable() {
        @Override public void run() {
            long now = System.currentTimeMillis();
            // The tick runs every 90 s and needs more than 90 s of silence, so the first idle line
            // comes 90 to 180 s after the last touch; stages go 0, 1, 2, 3, and at stage 3 each
            // silent tick repeats the long-gone line and sets longGone.
            if (!paused && now - lastInteractAt > IDLE_MS) {
                if (idleStage == 0) say(Lines.draw("idle1", Lines.IDLE_1));
                else if (idleStage == 1) say(Lines.draw("idle2", Lines.IDLE_2));
                else if (idleStage == 2) say(Lines.draw("idle3", Lines.IDLE_3));
                else { say(Lines.draw("longGone", Lines.S_LONG_GONE)); longGone = true; }
                if (idleStage < 3) idleStage++;
                // Restarts the silence window so the next stage needs another full period.
                lastInteractAt = now;
            }
            h.postDelayed(this, IDLE_MS);
        }
    };

    private void scheduleAlone() {
        long delay = ALONE_MS + (long)(Math.random() * 30_000);
        h.postDelayed(new Runnable() {
            @Override public void run() {
                // Speaks only after 20 s without interaction and not at night, but always
                // reschedules.
                if (!paused && !isNight() && System.currentTimeMillis() - lastInteractAt > 20_000)
                    say(Lines.draw("alone", Lines.ALONE));
                scheduleAlone();
            }
        }, delay);
    }

    private void scheduleAsk() {
        long delay = ASK_MS + (long)(Math.random() * 120_000);
        h.postDelayed(new Runnable() {
            @Override public void run() {
                if (!paused && !isNight()) {
                    // Set before speaking so a tap while the question shows counts as the answer.
                    askedWaiting = true;
                    say(Lines.draw("ask", Lines.ASK));
                    h.postDelayed(askAfter, ASK_WAIT);
                }
                scheduleAsk();
            }
        }, delay);
    }

    // 每个整点把 NIGHT 发给自己，说不说由 onStartCommand 看钟点
    private void scheduleNight() {
        nightPi = PendingIntent.getService(this, 0,
                new Intent(this, FloatService.class).setAction("NIGHT"),
                PendingIntent.FLAG_UPDATE_CURRENT);
        java.util.Calendar next = java.util.Calendar.getInstance();
        next.setTimeInMillis(System.currentTimeMillis());
        next.set(java.util.Calendar.MINUTE, 0);
        next.set(java.util.Calendar.SECOND, 0);
        next.set(java.util.Calendar.MILLISECOND, 0);
        next.add(java.util.Calendar.HOUR_OF_DAY, 1);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.RTC,
                next.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, nightPi);
    }

    // —— 夜间：23 点到 5 点 ——
    private boolean isNight() {
        int h = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        // Hours 23 through 4 count as night.
        return h >= 23 || h < 5;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A NIGHT intent speaks only during night hours: hours 0 to 3 use the dead-night lines,
        // hours 23 and 4 the normal night lines.
        if (intent != null && "NIGHT".equals(intent.getAction())) {
            // 夜间到点只开口一次提醒
            if (isNight()) {
                // 0-4 点换一种台词
                int hh = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
                if (hh >= 0 && hh < 4) say(Lines.draw("deadNight", Lines.S_DEAD_NIGHT));
                else say(Lines.draw("night", Lines.NIGHT));
            }
        }
        // START_STICKY lets the system recreate the service after a kill, usually with a null
        // intent, which the null check handles.
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onDestroy() {
        PetBus.running = false;
        // Feeds the greeting choice in the next onCreate.
        sp.edit().putLong("last_seen", System.currentTimeMillis()).apply();
        // Removing every callback stops the self-rescheduling loops.
        h.removeCallbacksAndMessages(null);
        try { unregisterReceiver(br); } catch (Throwable t) {}
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(nightPi);
        if (root != null && wm != null) { try { wm.removeView(root); } catch (Throwable t) {} }
        super.onDestroy();
    }
}
