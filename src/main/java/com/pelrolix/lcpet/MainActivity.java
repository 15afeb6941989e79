/*
 * Builds the control screen in code: a title, a status card, and buttons that start or stop
 * FloatService and open the overlay permission settings. Starting checks the overlay permission
 * first and, on API 26 and later, calls startForegroundService. refresh redraws the status from
 * PetBus.running and the permission check. It runs on resume, after a stop, and 500 ms later
 * after a start.
 */
package com.pelrolix.lcpet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class MainActivity extends Activity {

    /**
     * Assigned in onCreate; refresh writes to all of them, so it must not run before they exist.
     */
    private TextView statusView;
    private TextView permView;
    private Button startBtn;
    private Button stopBtn;

    private static final int C_BG     = 0xFFF0F2F4;
    private static final int C_TEXT   = 0xFF1C1C20;   // 墨
    private static final int C_SUB    = 0xFF8C8C94;   // 灰
    private static final int C_ACCENT = 0xFF3F5B6B;
    private static final int C_CARD   = 0xFFFFFFFF;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        // A ScrollView takes one child, so every widget goes into the single vertical
        // LinearLayout.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(C_BG);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(24);
        root.setPadding(pad, dp(48), pad, dp(40));
        scroll.addView(root);

        // —— 签名 ——
        TextView title = new TextView(this);
        title.setText("林创");
        title.setTextSize(40);
        title.setTextColor(C_TEXT);
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title);

        TextView sub = new TextView(this);
        sub.setText("请好好看着我只看着我");
        sub.setTextSize(14);
        sub.setTextColor(C_SUB);
        sub.setPadding(0, dp(6), 0, dp(24));
        root.addView(sub);

        // —— 状态 ——
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.card);
        card.setPadding(dp(18), dp(16), dp(18), dp(16));
        root.addView(card, matchWrap());

        statusView = new TextView(this);
        statusView.setTextSize(15);
        statusView.setTextColor(C_TEXT);
        card.addView(statusView);

        permView = new TextView(this);
        permView.setTextSize(13);
        permView.setTextColor(C_ACCENT);
        permView.setPadding(0, dp(6), 0, 0);
        card.addView(permView);

        // —— 按钮 ——
        startBtn = mkBtn("叫他出来", C_ACCENT, 0xFFFFFFFF);
        startBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { startPet(); }
        });
        root.addView(startBtn, btnLP());

        stopBtn = mkBtn("让他收着", C_CARD, C_TEXT);
        stopBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // refresh runs right after the stop request, so the status shows whatever
                // PetBus.running holds at that moment.
                stopService(new Intent(MainActivity.this, FloatService.class));
                refresh();
            }
        });
        root.addView(stopBtn, btnLP());

        Button perm = mkBtn("去开悬浮窗权限", C_CARD, C_TEXT);
        perm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tries the settings page for this package first; on any failure it falls back to
                // the general overlay settings list and swallows a second failure.
                try {
                    Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivity(i);
                } catch (Throwable t) {
                    try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)); }
                    catch (Throwable ignored) {}
                }
            }
        });
        root.addView(perm, btnLP());

        TextView hint = new TextView(this);
        hint.setText("两指捏合可以放大缩小。\n拖到屏幕边上松手，他会贴边收着，点一下才出来。");
        hint.setTextSize(13);
        hint.setTextColor(C_SUB);
        hint.setLineSpacing(dp(5), 1f);
        hint.setPadding(0, dp(24), 0, 0);
        root.addView(hint);

        setContentView(scroll);
    }

    private LinearLayout.LayoutParams matchWrap() {
        // The card fills the width and fits its content height.
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private LinearLayout.LayoutParams btnLP() {
        // Every button fills the width, is 52dp tall and sits 12dp below the view above it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
        lp.topMargin = dp(12);
        return lp;
    }

    private Button mkBtn(String text, int bg, int fg) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(16);
        b.setTextColor(fg);
        // Only C_ACCENT picks the primary drawable; any other bg value gets the plain one, and the
        // colour is not applied directly.
        b.setBackgroundResource(bg == C_ACCENT ? R.drawable.btn_primary : R.drawable.btn_plain);
        b.setGravity(Gravity.CENTER);
        b.setAllCaps(false);
        // Removes the default pressed-state elevation animation so the drawable background alone
        // shows the press.
        b.setStateListAnimator(null);
        return b;
    }

    private int dp(int v) {
        // Adding 0.5 rounds to the nearest pixel, e.g. 24dp at density 2.75 is 66.0 + 0.5, which
        // truncates to 66.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private boolean canOverlay() {
        return Settings.canDrawOverlays(this);
    }

    private boolean isRunning() {
        return PetBus.running;
    }

    private void startPet() {
        // Without the permission, the tap only opens the settings page and refreshes, so the
        // service is never started without it.
        if (!canOverlay()) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            } catch (Throwable ignored) {}
            refresh();
            return;
        }
        Intent i = new Intent(this, FloatService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Called through reflection; if the lookup or call throws, the plain startService
                // is used instead.
                Context.class.getMethod("startForegroundService", Intent.class).invoke(this, i);
            } catch (Throwable t) { startService(i); }
        } else {
            startService(i);
        }
        // 状态延迟复核
        statusView.postDelayed(new Runnable() {
            public void run() { refresh(); }
        }, 500);
    }

    private void refresh() {
        // Guards against calls made before onCreate has built the views.
        if (statusView == null) return;
        boolean canO = canOverlay();
        boolean running = isRunning();
        statusView.setText("状态：" + (running ? "在。" : "还没叫他出来。"));
        if (!canO) {
            permView.setText("还没给「显示在其他应用上层」权限，点下面那行去开。");
            permView.setVisibility(View.VISIBLE);
        } else {
            permView.setVisibility(View.GONE);
        }
        // The start button is dimmed but still clickable without permission, because a tap then
        // leads to the settings page.
        startBtn.setAlpha(canO ? 1f : 0.6f);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks on every return, e.g. after coming back from the permission settings screen.
        refresh();
    }
}
