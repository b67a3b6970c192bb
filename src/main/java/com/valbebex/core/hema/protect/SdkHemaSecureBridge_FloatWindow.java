/*
 * Shows a round logo button in an application-panel window over the activity, parked half off the
 * left edge, and opens a web-based user-center sheet when it is tapped. show() builds the button,
 * adds it through the WindowManager and starts loadLogo, which uses a cached bitmap or downloads
 * one on a background thread; hide() removes the sheet, any running animation and the button. A
 * tap slides the button fully on screen and opens the sheet through showMenu, and dismissing the
 * sheet slides it back to the edge. Dragging moves the window with the finger and snaps it to the
 * nearer side on release. The touch listener, the animators and the dialog callbacks all read and
 * write floatParams, slideAnim, isExpanded, isDragging and hidden.
 */
package com.valbebex.core.hema.protect;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

/**
 * 平台侧悬浮球，使用 WindowManager 添加
 *
 * - show() → 创建悬浮球
 * - hide() → 移除悬浮球
 *
 * 交互流程（统一贴边滑入/滑出，竖头横屏都一样）：
 *   idle   → 露出部分在屏幕边缘（隐藏一半）
 *   点击   → 滑入完全可见，展开底部菜单 Dialog
 *   菜单关 → 滑回贴边状态
 */
public class SdkHemaSecureBridge_FloatWindow {

    /**
     * The activity owns the sheet dialog and is checked for isFinishing in canAnimate; ctx is the
     * same object, used for views and resources.
     */
    private final Activity activity;
    private final SdkHemaSecureBridge_Config config;
    private final WindowManager wm;
    private final Context ctx;

    /**
     * Set only while the button exists; show() returns early when it is non-null, so a second call
     * never adds a second window.
     */
    private FrameLayout floatBtn;
    /**
     * Position of the button window in pixels; an x of -(btnSize / 2) leaves half the button off
     * the left edge.
     */
    private WindowManager.LayoutParams floatParams;
    private Dialog sheetDialog;


    // 是否展开（菜单打开 or 完全滑入中）
    private boolean isExpanded = false;
    /**
     * Set by the touch listener once movement passes 10 px; the click listener checks it so that
     * releasing a drag does not also count as a tap.
     */
    private boolean isDragging = false;
    /**
     * The single running slide or snap animator; cancelSlideAnim stops it before a new one starts,
     * so two animators never write floatParams.x at once.
     */
    private ValueAnimator slideAnim;

    // 拖动
    private float downX, downY, startX, startY;
    /**
     * Read once in show() and not refreshed, so every edge target uses the screen size from when
     * the button was created.
     */
    private int screenWidth, screenHeight;
    private int btnSize;

    /** 悬浮球是否已被隐藏 — 隐藏后禁止动画与创建菜单 */
    private boolean hidden = false;

    public SdkHemaSecureBridge_FloatWindow(Activity activity, SdkHemaSecureBridge_Config config) {
        this.activity = activity;
        this.config = config;
        this.wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        this.ctx = activity;
    }

    // ── 公开 API ──────────────────────────────────────────────

    public void show() {
        try {
            // Only an explicit enabled = false blocks showing; a null config or null floatButton
            // still shows the button.
            if (config != null && config.floatButton != null && !config.floatButton.enabled) return;
            if (floatBtn != null) return;

            hidden = false;

            // 竖头横屏都可用
            SdkHemaSecureBridge_Config.FloatConfig fc = config != null ? config.floatButton : null;
            // Size comes from the config in dp, falling back to 56 dp when it is missing or not
            // positive; 56 dp at density 3 gives 168 px.
            btnSize = dp2px(fc != null && fc.size > 0 ? fc.size : 56);
            screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
            screenHeight = ctx.getResources().getDisplayMetrics().heightPixels;

            floatBtn = new FrameLayout(ctx);
            floatBtn.setLayoutParams(new FrameLayout.LayoutParams(btnSize, btnSize));
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.TRANSPARENT);
            floatBtn.setBackground(circle);
            // Clipping to the oval outline makes the logo ImageView added later appear round.
            floatBtn.setClipToOutline(true);

            // TYPE_APPLICATION_PANEL attaches the window to the activity, FLAG_NOT_FOCUSABLE
            // leaves key input with the activity, and FLAG_LAYOUT_NO_LIMITS lets x go negative so
            // the button can sit partly off screen.
            floatParams = new WindowManager.LayoutParams(
                    btnSize, btnSize,
                    WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            floatParams.gravity = Gravity.TOP | Gravity.LEFT;
            // With btnSize 168 and screen height 2400 this gives x = -84 and y = 800 - 168 = 632.
            floatParams.x = -(btnSize / 2);
            floatParams.y = screenHeight / 3 - btnSize;

            // The listener returns false for a tap, which lets the view's own click detection run
            // the click listener below.
            floatBtn.setOnTouchListener(new FloatTouchListener());
            floatBtn.setOnClickListener(v -> {
                if (!isDragging) {
                    onFloatClick();
                }
            });

            // addView can throw when the activity window is not ready; the catch clears floatBtn
            // so a later show() can try again.
            wm.addView(floatBtn, floatParams);
            loadLogo();

        } catch (Exception e) {
            Log.e("SdkHemaSecureBridge_Init", "悬浮球显示失败: " + e.getMessage());
            floatBtn = null;
        }
    }

    public void hide() {
        // Setting hidden first makes any pending animator frame, dismiss callback or posted logo
        // update do nothing.
        hidden = true;
        isExpanded = false;
        cancelSlideAnim();
        if (sheetDialog != null) {
            try {
                // The listener is removed before dismissing so its callback does not start slideIn
                // on a button that is about to be removed.
                sheetDialog.setOnDismissListener(null);
                if (sheetDialog.isShowing()) sheetDialog.dismiss();
            } catch (Exception ignored) {}
            sheetDialog = null;
        }
        if (floatBtn != null) {
            try { wm.removeView(floatBtn); } catch (Exception ignored) {}
            floatBtn = null;
        }
        // A null floatParams also makes canAnimate return false.
        floatParams = null;
    }

    // ── 点击处理：统一滑入/滑出 ──────────────────────────────

    private void onFloatClick() {
        if (hidden || floatBtn == null) return;
        // isExpanded is true after slideOut, so a second tap slides back; otherwise the button
        // slides out and the sheet opens together.
        if (isExpanded) {
            // 已展开 → 关闭，滑回
            slideIn();
        } else {
            // 关闭状态 → 打开，同时展开菜单
            slideOut();
            showMenu();
        }
    }

    // ── 贴边滑出（完全可见）────────────────────────────────────

    private void slideOut() {
        if (!canAnimate()) return;
        // When canAnimate fails, isExpanded is left unchanged.
        isExpanded = true;

        cancelSlideAnim();
        // 贴在右边就滑到右边缘，否则左边缘
        boolean onRight = floatParams.x > screenWidth / 2 - btnSize / 2;
        ValueAnimator va = ValueAnimator.ofInt(
                floatParams.x, onRight ? screenWidth - btnSize : 0);
        va.setDuration(120);
        va.addUpdateListener(anim -> {
            if (!canAnimate()) return;
            floatParams.x = (int) anim.getAnimatedValue();
            // updateViewLayout throws IllegalArgumentException once the view is detached, so a
            // late frame is dropped instead of crashing.
            try { wm.updateViewLayout(floatBtn, floatParams); }
            catch (IllegalArgumentException ignored) {}
        });
        slideAnim = va;
        va.start();
    }

    // ── 缩回贴边 ──────────────────────────────────────────────

    private void slideIn() {
        if (!canAnimate()) return;
        isExpanded = false;

        cancelSlideAnim();
        boolean onRight = floatParams.x > screenWidth / 2 - btnSize / 2;
        ValueAnimator va = ValueAnimator.ofInt(
                floatParams.x, onRight ? screenWidth - btnSize / 2 : -(btnSize / 2));
        va.setDuration(120);
        va.addUpdateListener(anim -> {
            if (!canAnimate()) return;
            floatParams.x = (int) anim.getAnimatedValue();
            try { wm.updateViewLayout(floatBtn, floatParams); }
            catch (IllegalArgumentException ignored) {}
        });
        slideAnim = va;
        va.start();
    }

    /** 窗口是否仍存活，可以安全操作 */
    private boolean canAnimate() {
        // The window token becomes null once the view has left the window manager, which also
        // stops animations after an external removal.
        return !hidden && floatBtn != null && floatParams != null
                && !activity.isFinishing()
                && floatBtn.getWindowToken() != null;
    }

    private void cancelSlideAnim() {
        if (slideAnim != null) {
            // cancel() stops further update callbacks, so the old animator no longer moves the
            // window.
            slideAnim.cancel();
            slideAnim = null;
        }
    }

    // ── 加载 Logo ──────────────────────────────────────────────

    private void loadLogo() {
        // 优先用预缓存的 Bitmap
        Bitmap cached = SdkHemaSecureBridge_Init.sCachedLogoBitmap;
        // The static cached bitmap skips the network entirely.
        if (cached != null) {
            setLogoBitmap(cached);
            return;
        }

        // Logo URL 优先级：平台Logo > config平台logo > config游戏logo > config icon
        SdkHemaSecureBridge_Init init = SdkHemaSecureBridge_Init.getInstance();
        // Empty strings are treated as missing, so the search moves on to the next source.
        String logoUrl = (init.getPlatformLogo() != null && !init.getPlatformLogo().isEmpty()) ? init.getPlatformLogo() : null;
        if (logoUrl == null && config != null && config.platformLogo != null && !config.platformLogo.isEmpty())
            logoUrl = config.platformLogo;
        if (logoUrl == null && config != null && config.gameLogo != null && !config.gameLogo.isEmpty())
            logoUrl = config.gameLogo;
        if (logoUrl == null && config != null && config.floatButton != null
                && config.floatButton.icon != null && !config.floatButton.icon.isEmpty())
            logoUrl = config.floatButton.icon;
        if (logoUrl == null) return;

        // 处理相对路径（相对路径需拼后端地址，不是 H5 域名）
        if (!logoUrl.startsWith("http://") && !logoUrl.startsWith("https://")) {
            String base = init.getBaseUrl();
            if (base != null && !base.isEmpty()) {
                // With a non-empty base, "img/a.png" and "/img/a.png" both become base +
                // "/img/a.png"; with no base the relative path is kept, and opening it fails and
                // is logged in the thread.
                logoUrl = base + (logoUrl.startsWith("/") ? "" : "/") + logoUrl;
            }
        }

        Log.d("SdkHemaSecureBridge_Init", "加载logo: " + logoUrl);
        final String url = logoUrl;
        // The download runs off the main thread, and the result is posted back because views may
        // only be changed on the main thread.
        new Thread(() -> {
            try {
                InputStream is = new URL(url).openStream();
                Bitmap bmp = BitmapFactory.decodeStream(is);
                is.close();
                if (bmp != null && floatBtn != null) {
                    // setLogoBitmap checks hidden again on the main thread, so a logo that arrives
                    // after hide() is dropped.
                    new Handler(Looper.getMainLooper()).post(() -> setLogoBitmap(bmp));
                }
            } catch (Exception e) {
                Log.d("SdkHemaSecureBridge_Init", "加载logo失败: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Each call adds one ImageView filling the button; the outline clip set in show() keeps it
     * round.
     */
    private void setLogoBitmap(Bitmap bmp) {
        if (hidden || floatBtn == null) return;
        try {
            ImageView iv = new ImageView(ctx);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            FrameLayout.LayoutParams ivP = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            floatBtn.addView(iv, ivP);
            iv.setImageBitmap(bmp);
        } catch (Exception ignored) {}
    }

    // ── 底部菜单 ──────────────────────────────────────────────

    private void showMenu() {
        if (hidden || floatBtn == null) return;

        // 安全清场：清除 listener 防止递归
        if (sheetDialog != null && sheetDialog.isShowing()) {
            try {
                sheetDialog.setOnDismissListener(null);
                sheetDialog.dismiss();
            } catch (Exception ignored) {}
        }

        // The translucent theme has no title bar; the window attributes below then size and place
        // the sheet.
        sheetDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        final Dialog dialog = sheetDialog;
        Window win = dialog.getWindow();
        if (win != null) {
            boolean isLand = activity.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(win.getAttributes());
            // Landscape uses a full-height panel on the left covering half the width; portrait
            // uses a bottom drawer 72% tall, for example 1728 px on a 2400 px screen.
            if (isLand) {
                lp.width = (int)(screenWidth * 0.5);
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                lp.gravity = Gravity.LEFT;
            } else {
                // 竖屏：底部抽屉
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = (int)(screenHeight * 0.72);
                lp.gravity = Gravity.BOTTOM;
            }
            if (isLand) lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            win.setAttributes(lp);
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            win.setDimAmount(0.35f);
        }

        // Every dismissal, whether from X, back, an outside tap or the bridge, clears the
        // reference and slides the button back unless hide() has run.
        dialog.setOnDismissListener(d -> {
            sheetDialog = null;
            if (!hidden) {
                slideIn();
            }
        });

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        // The eight values are x/y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners, so only the top corners are rounded.
        bg.setCornerRadii(new float[]{
                dp2px(16), dp2px(16), dp2px(16), dp2px(16), 0, 0, 0, 0});
        root.setBackground(bg);

        // ── 标题栏：标题居中 + X在右侧 ──
        FrameLayout titleBar = new FrameLayout(activity);
        titleBar.setPadding(dp2px(16), dp2px(14), dp2px(8), dp2px(14));

        TextView tvTitle = new TextView(activity);
        tvTitle.setText("用户中心");
        tvTitle.setTextSize(15);
        tvTitle.setTextColor(Color.argb(255, 59, 130, 246));
        FrameLayout.LayoutParams ttp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        ttp.gravity = Gravity.CENTER;
        tvTitle.setLayoutParams(ttp);
        titleBar.addView(tvTitle);

        TextView close = new TextView(activity);
        close.setText("X");
        close.setTextSize(18);
        close.setTextColor(Color.argb(255, 150, 150, 150));
        close.setGravity(Gravity.CENTER);
        close.setPadding(dp2px(8), dp2px(2), dp2px(8), dp2px(2));
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        cp.gravity = Gravity.END | Gravity.CENTER;
        close.setLayoutParams(cp);
        close.setOnClickListener(v -> dialog.dismiss());
        titleBar.addView(close);
        root.addView(titleBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        WebView wv = new WebView(activity);
        // Height 0 with weight 1 makes the WebView fill the space between the title bar and the
        // tab row.
        root.addView(wv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);

        wv.setWebViewClient(new WebViewClient() {
            // buildH5Url("") serves only as the site reference; returning true keeps the WebView
            // from loading the URL, and false lets same-site pages load inside it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 支付深链接和别的站点交给系统处理，不让带桥接的 WebView 加载
                if (url != null && (url.startsWith("weixin://") || url.startsWith("alipay://")
                        || url.startsWith("alipays://") || url.startsWith("weixin:")
                        || !SdkHemaSecureBridge_WebViewHelper.isSameSite(buildH5Url(""), url))) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        view.getContext().startActivity(intent);
                    } catch (Exception ignored) {}
                    return true;
                }
                return false;
            }
        });
        wv.setWebChromeClient(new WebChromeClient());

        // Methods on this object are reachable from page scripts as StarSDKBridge; they are called
        // off the main thread, so each one posts its work to the main looper before touching the
        // dialog.
        wv.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void close() {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The dialog is dismissed before logout and relogin, so its dismiss listener
                    // runs first.
                    dialog.dismiss();
                    SdkHemaSecureBridge_Init.getInstance().onLogoutAndRelogin();
                });
            }
            @JavascriptInterface
            public void openRecharge() {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // 先关菜单，再用固定商品发起充值
                    dialog.dismiss();
                    SdkHemaSecureBridge_Init init = SdkHemaSecureBridge_Init.getInstance();
                    SdkHemaSecureBridge_PayOrder order = new SdkHemaSecureBridge_PayOrder();
                    order.productId = "coin_60";
                    order.productName = "60平台币";
                    order.productPrice = "6.00";
                    order.serverId = "1"; order.serverName = "一区";
                    order.roleId = "1001"; order.roleName = "玩家";
                    init.createRecharge(order);
                });
            }
        }, "StarSDKBridge");

        // ── 底部 Tab 栏（平台主题色）──────────────────────────────
        LinearLayout tabs = new LinearLayout(activity);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setGravity(Gravity.CENTER);
        tabs.setPadding(0, dp2px(8), 0, dp2px(8));
        tabs.setBackgroundColor(Color.argb(255, 250, 250, 250));

        // Labels and URLs are parallel arrays matched by index.
        String[] tabLabels = {"我的", "客服", "福利"};
        String[] tabUrls = {buildH5Url("/sdk-h5/settings"), buildH5Url("/sdk-h5/service"),
                buildH5Url("/sdk-h5/welfare")};
        // A one-element array lets the click lambdas write it; index 0 chooses the first page
        // loaded after show().
        int[] activeTab = {0};
        for (int i = 0; i < tabLabels.length; i++) {
            final int idx = i;
            TextView tab = new TextView(activity);
            tab.setText(tabLabels[idx]);
            tab.setTextSize(13);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(dp2px(20), dp2px(10), dp2px(20), dp2px(10));
            tab.setTextColor(idx == 0 ? Color.argb(255, 59, 130, 246) : Color.argb(255, 130, 130, 130));
            tab.setOnClickListener(v -> {
                activeTab[0] = idx;
                // Every tab is recoloured so only the tapped one has the highlight; the cast holds
                // because only TextViews are added to tabs.
                for (int j = 0; j < tabs.getChildCount(); j++) {
                    ((TextView) tabs.getChildAt(j)).setTextColor(
                            j == idx ? Color.argb(255, 59, 130, 246) : Color.argb(255, 130, 130, 130));
                }
                wv.loadUrl(tabUrls[idx]);
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(tabs, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog.setContentView(root);
        dialog.setCancelable(true);
        dialog.show();
        // The first page loads after the dialog is shown.
        wv.loadUrl(tabUrls[activeTab[0]]);
    }

    // ── URL 构建 ──────────────────────────────────────────────

    private String buildH5Url(String path) {
        SdkHemaSecureBridge_Init init = SdkHemaSecureBridge_Init.getInstance();
        // config.h5Base takes precedence over the backend base. For path "/sdk-h5/service" the
        // result is base + "/sdk-h5/service?app_id=…&_orient=…", with "&token=…" added only when a
        // token exists.
        String base = (config != null && config.h5Base != null) ? config.h5Base : init.getBaseUrl();
        StringBuilder url = new StringBuilder(base + path);
        url.append("?app_id=").append(init.getAppId())
                .append("&_orient=").append(init.getOrientation());
        String token = init.getToken();
        if (token != null && !token.isEmpty()) url.append("&token=").append(token);
        return url.toString();
    }

    // ── 拖动 ──────────────────────────────────────────────────

    public class FloatTouchListener implements View.OnTouchListener {
        /**
         * Private constructor, so only this class creates the listener.
         */
        private FloatTouchListener() {}

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getRawX(); downY = e.getRawY();
                    // Start positions are recorded so each move is applied as an offset from where
                    // the drag began.
                    startX = floatParams.x; startY = floatParams.y;
                    isDragging = false;
                    return false;
                case MotionEvent.ACTION_MOVE: {
                    float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
                    // Movement of 10 px or less on both axes, for example 6 px, leaves the window
                    // still and isDragging false, so the release still counts as a tap.
                    if (Math.abs(dx) > 10 || Math.abs(dy) > 10) {
                        isDragging = true;
                        floatParams.x = (int)(startX + dx);
                        floatParams.y = (int)(startY + dy);
                        wm.updateViewLayout(floatBtn, floatParams);
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                    if (isDragging) {
                        // 拖动结束 → 吸附到最近的边缘
                        int center = screenWidth / 2 - btnSize / 2;
                        // The right target keeps the button fully visible with a 4 dp margin; with
                        // width 1080, btnSize 168 and density 3 that is 1080 - 168 - 12 = 900. The
                        // left target is half hidden at -84.
                        int targetX = floatParams.x > center
                                ? (screenWidth - btnSize - dp2px(4))
                                : -(btnSize / 2);
                        isExpanded = (targetX == 0);

                        cancelSlideAnim();
                        ValueAnimator va = ValueAnimator.ofInt(floatParams.x, targetX);
                        va.setDuration(150);
                        va.addUpdateListener(anim -> {
                            if (!canAnimate()) return;
                            floatParams.x = (int) anim.getAnimatedValue();
                            wm.updateViewLayout(floatBtn, floatParams);
                        });
                        slideAnim = va;
                        va.start();
                    }
                    // Returning true after a drag consumes the release so no click fires; a tap
                    // returns false.
                    return isDragging;
            }
            return false;
        }
    }

    // ── 工具 ──────────────────────────────────────────────────

    private int dp2px(int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel; 5 dp at density 1.5 gives 7.5
        // + 0.5 = 8.
        return (int)(dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }
}
