/*
 * Shows a top-centered translucent welcome bar for a returning player with a switch-account
 * button, and resolves auto-login through the Init singleton. After 3000 ms on the main looper the
 * pending runnable clears state, closes the bar and calls onAutoLoginConfirmed; tapping the button
 * cancels that runnable and calls onAutoLoginCancelled instead. The static fields track the one
 * bar on screen, and dismiss() closes it without calling either method.
 */
package com.valbebex.core.hema.protect;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 免登提示弹窗工具类（顶部居中、半透明背景、切换账号按钮；3 秒后自动确认免登）
 */
public class SdkHemaSecureBridge_AutoLoginTip {

    /**
     * These three fields hold the current dialog, its handler and the pending confirm runnable;
     * all are null while no bar is shown.
     */
    private static Dialog sDialog;
    private static Handler sHandler;
    private static Runnable sDismissRunnable;

    /** 显示免登提示弹窗 */
    public static void show(Context context, String userName, String accountId) {
        // Without a live Activity the method returns silently and neither onAutoLoginConfirmed nor
        // onAutoLoginCancelled is called.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) {
            return;
        }
        // 取消上一个弹窗
        dismiss();

        // accountId wins over userName, and "玩家" is the fallback: accountId "" with userName "abc"
        // shows "abc".
        String nameToShow = (accountId != null && !accountId.isEmpty()) ? accountId
                : (userName != null && !userName.isEmpty()) ? userName : "玩家";

        Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        Window window = dialog.getWindow();
        if (window != null) {
            // 宽度 55% 屏宽（高度自适应）
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            // A 1080 px wide screen gives a 594 px bar.
            int toastWidth = (int) (screenWidth * 0.55);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // Copying the window's attributes keeps the theme's values before width, height,
            // gravity and y are overridden.
            lp.copyFrom(window.getAttributes());
            lp.width = toastWidth;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; // 顶部居中
            lp.y = dp(context, 60) + getStatusBarHeight(context); // 状态栏下方 60dp
            window.setAttributes(lp);
            window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0f); // 无遮罩
        }

        // 内容区：水平 LinearLayout（文案 + 右侧切换按钮）
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int padH = dp(context, 16);
        int padV = dp(context, 12);
        layout.setPadding(padH, padV, padH, padV);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.argb(180, 0, 0, 0)); // 半透明
        bg.setCornerRadius(dp(context, 22));
        layout.setBackground(bg);

        TextView tv = new TextView(context);
        tv.setText("欢迎回来：" + nameToShow);
        tv.setTextSize(14);
        tv.setTextColor(Color.WHITE);
        // Width 0 with weight 1 lets the text take the leftover space, keeping the button at the
        // right edge.
        LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        layout.addView(tv, tvLp);

        TextView switchBtn = new TextView(context);
        switchBtn.setText("切换账号");
        switchBtn.setTextSize(13);
        switchBtn.setTextColor(Color.argb(255, 147, 197, 253));
        switchBtn.setPadding(dp(context, 10), dp(context, 4), dp(context, 10), dp(context, 4));
        layout.addView(switchBtn);

        dialog.setContentView(layout);
        // Not cancelable, so the back key cannot close it; only the timer, the button or dismiss()
        // do.
        dialog.setCancelable(false);

        Handler handler = new Handler(android.os.Looper.getMainLooper());
        // The fields are cleared before dismissing so a later dismiss() cannot touch this dialog.
        Runnable dismissRunnable = () -> {
            sDialog = null;
            sHandler = null;
            sDismissRunnable = null;
            try {
                if (dialog.isShowing()) dialog.dismiss();
            } catch (Exception ignore) {}
            SdkHemaSecureBridge_Init.getInstance().onAutoLoginConfirmed();
        };

        switchBtn.setOnClickListener(v -> {
            // Removing the runnable first keeps the confirm path from firing after a cancel.
            handler.removeCallbacks(dismissRunnable);
            sDialog = null;
            sHandler = null;
            sDismissRunnable = null;
            try {
                if (dialog.isShowing()) dialog.dismiss();
            } catch (Exception ignore) {}
            SdkHemaSecureBridge_Init.getInstance().onAutoLoginCancelled();
        });

        // Stored before show so the failure path below can clear them through dismiss().
        sDialog = dialog;
        sHandler = handler;
        sDismissRunnable = dismissRunnable;

        try {
            dialog.show();
        } catch (Exception e) {
            // On failure no timer is posted, so neither callback fires for this attempt.
            dismiss();
            return;
        }
        handler.postDelayed(dismissRunnable, 3000);
    }

    public static void dismiss() {
        // Fields are read into locals and nulled before acting, so a repeated call finds nothing
        // to close.
        Dialog d = sDialog;
        Handler h = sHandler;
        Runnable r = sDismissRunnable;
        sDialog = null;
        sHandler = null;
        sDismissRunnable = null;
        if (h != null && r != null) {
            h.removeCallbacks(r);
        }
        try {
            if (d != null && d.isShowing()) d.dismiss();
        } catch (Exception ignore) {}
    }

    private static int dp(Context ctx, int dp) {
        float density = ctx.getResources().getDisplayMetrics().density;
        // Truncates toward zero: 16 dp at density 2.625 gives 42 px.
        return (int) (dp * density);
    }

    /** 获取状态栏高度（取不到时按 24dp） */
    private static int getStatusBarHeight(Context ctx) {
        // Reads the platform's status_bar_height dimension; an id of 0 means none was found, so 24
        // dp is used.
        int id = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            return ctx.getResources().getDimensionPixelSize(id);
        }
        return dp(ctx, 24);
    }
}
