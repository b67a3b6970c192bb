/*
 * Opens H5 pages in dialogs built in code and receives page callbacks through a JavaScript
 * interface named StarSDKBridge. There are two dialog forms: a bottom sheet with a title bar, and
 * a centered card dialog that can stay hidden until the page confirms it has content. Static
 * fields hold the one open centered dialog, the one open sheet and its title bar, and the state of
 * a pending hidden popup, so each new show call replaces the earlier dialog in its own slot. Every
 * bridge callback is posted to the main looper before it touches dialogs, then hands its result to
 * SdkHemaSecureBridge_Init and its game callback. A hidden popup is shown only after
 * onPopupReady(true); onPopupReady(false), the 10 s timeout or dismiss() destroys it instead.
 */
package com.valbebex.core.hema.protect;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

/**
 * WebView 弹窗辅助类。
 * 负责展示支付页、绑定手机号页等内嵌 H5 弹窗；
 * 通过 JS 桥接接收 H5 回调（支付完成、登录成功、关闭弹窗等）。
 */
public class SdkHemaSecureBridge_WebViewHelper {

    /**
     * Slot for the centered dialog opened by show or showDeferred. dismiss() and the bridge's
     * completion callbacks close whatever this slot holds. It is kept separate from
     * bottomSheetDialog, so a sheet and a centered popup can be open at the same time.
     */
    private static Dialog currentDialog;
    private static Dialog bottomSheetDialog;
    /**
     * Title bar of the most recently built sheet. setTitleVisible, called from any page, toggles
     * this bar, and it is not cleared when the sheet closes.
     */
    private static FrameLayout bottomSheetTitleBar;
    /**
     * How long a hidden popup waits for onPopupReady before abortDeferredPopup destroys it: 10000
     * ms, which is 10 s.
     */
    private static final long POPUP_READY_TIMEOUT_MS = 10000L;

    // 公告弹窗：先隐形打开，等 H5 确认有内容再显示；没内容就销毁
    private static Dialog deferredDialog;
    /**
     * Content root of the hidden popup; revealDeferredPopup sets its alpha back to 1.
     */
    private static View deferredRoot;
    /**
     * A new main-looper handler and timeout task are created for every deferred show, and
     * cancelDeferredTimeout removes the task through this handler.
     */
    private static Handler deferredHandler;
    private static Runnable deferredTimeout;

    /** 关闭当前弹窗 */
    public static void dismiss() {
        // The deferred state is cleared first, so a pending timeout or a late onPopupReady(true)
        // finds no dialog and does nothing. The bottom sheet is not affected.
        cancelDeferredTimeout();
        deferredDialog = null;
        deferredRoot = null;
        if (currentDialog != null) {
            try {
                // Any exception from dismiss is swallowed, and the slot is still cleared so the
                // next show starts fresh.
                if (currentDialog.isShowing()) currentDialog.dismiss();
            } catch (Exception e) { /* ignore */ }
            currentDialog = null;
        }
    }

    /**
     * With nothing pending this only leaves deferredTimeout null, so repeated calls do nothing
     * more.
     */
    private static void cancelDeferredTimeout() {
        if (deferredHandler != null && deferredTimeout != null) {
            deferredHandler.removeCallbacks(deferredTimeout);
        }
        deferredTimeout = null;
    }

    /**
     * 显示底部弹出 WebView 弹窗（支付用）。
     * 竖屏：贴底 65%；横屏：左侧 50% 满高。
     * 带标题栏，标题可由 H5 通过 setTitleVisible 隐藏。
     *
     * @param activity 当前 Activity
     * @param url      WebView 加载的页面 URL
     * @param title    弹窗标题（null 时显示空标题）
     */
    public static void showBottomSheet(Context activity, String url, String title) {
        // Only a live Activity can host the dialog. A non-Activity Context, or an Activity that is
        // finishing or destroyed, turns the call into a logged no-op.
        if (!canShowDialog(activity)) {
            Log.w("SdkHemaSecureBridge_Init", "WebView 底部弹窗跳过：前台 Activity 不可用");
            return;
        }
        // Only one sheet is open at a time: the previous sheet is closed before the new one takes
        // the slot.
        if (bottomSheetDialog != null) {
            try { if (bottomSheetDialog.isShowing()) bottomSheetDialog.dismiss(); } catch (Exception ignored) {}
            bottomSheetDialog = null;
        }

        // Translucent no-title theme, so the layout built below supplies the whole visible
        // surface.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        bottomSheetDialog = dialog;

        android.view.Window window = dialog.getWindow();
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        boolean isLandscape = activity.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;

        // Example sizing: on a 1080x2400 portrait screen the sheet is full width and
        // (int)(2400*0.65) = 1560 px tall, anchored at the bottom. On a 2400x1080 landscape screen
        // it is 1200 px wide, full height, anchored on the left.
        if (window != null) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(window.getAttributes());
            if (isLandscape) {
                lp.width = (int) (screenWidth * 0.5);
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                lp.gravity = Gravity.LEFT;
            } else {
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = (int) (screenHeight * 0.65);
                lp.gravity = Gravity.BOTTOM;
            }
            // In landscape the window may extend past the screen decor limits. FLAG_DIM_BEHIND
            // with a dim amount of 0.35 darkens the activity behind it in both orientations.
            if (isLandscape) lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(lp);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.35f);
            // The translucent window animation is applied only in portrait.
            if (!isLandscape) window.setWindowAnimations(android.R.style.Animation_Translucent);
        }

        // 用 LinearLayout 做 [标题栏 + WebView] 纵向布局
        LinearLayout rootLayout = new LinearLayout(activity);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(Color.WHITE);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        // The eight radii come in pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the top corners are rounded; for example, 16 dp becomes 44 px at density 2.75.
        bg.setCornerRadii(new float[]{
                dp(activity, 16), dp(activity, 16),
                dp(activity, 16), dp(activity, 16),
                0, 0, 0, 0
        });
        rootLayout.setBackground(bg);

        // 标题栏
        FrameLayout titleBar = new FrameLayout(activity);
        // The title is centered in the bar and the close button sits at its end edge.
        titleBar.setPadding(dp(activity, 16), dp(activity, 14), dp(activity, 8), dp(activity, 14));

        TextView titleView = new TextView(activity);
        titleView.setText(title != null ? title : "");
        titleView.setTextSize(15);
        titleView.setTextColor(Color.argb(255, 59, 130, 246));
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.gravity = Gravity.CENTER;
        titleView.setLayoutParams(tp);
        titleBar.addView(titleView);
        // Stored statically so setTitleVisible can hide it later; a newer sheet overwrites this
        // reference.
        bottomSheetTitleBar = titleBar;

        TextView closeView = new TextView(activity);
        closeView.setText("✕");
        closeView.setTextSize(18);
        closeView.setTextColor(Color.argb(255, 150, 150, 150));
        closeView.setGravity(Gravity.CENTER);
        closeView.setPadding(dp(activity, 8), dp(activity, 2), dp(activity, 8), dp(activity, 2));
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        closeView.setLayoutParams(cp);
        // The close button is the only user-driven way out, because the dialog is set below to
        // ignore both Back and outside taps.
        closeView.setOnClickListener(v -> {
            dismissBottomSheet();
        });
        titleBar.addView(closeView);

        rootLayout.addView(titleBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // WebView
        final WebView webView = new WebView(activity);
        // A height of 0 with weight 1 gives the WebView all the height left after the title bar,
        // including the space freed when the bar is set to GONE.
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        rootLayout.addView(webView, wp);

        // 配置 WebView
        WebSettings settings = webView.getSettings();
        // JavaScript is required for the StarSDKBridge calls. File access is turned off, and HTTP
        // content is blocked on HTTPS pages.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // The bridge is bound to this dialog so closeWebView can tell which slot its page lives
        // in.
        webView.addJavascriptInterface(new SdkJSBridge(dialog, webView), "StarSDKBridge");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String u) {
                // 支付宝/微信等支付深链接和别的站点交给系统处理，不让带桥接的 WebView 加载
                if (u != null && (u.startsWith("weixin://") || u.startsWith("alipay://") || u.startsWith("alipays://") || u.startsWith("weixin:") || !isSameSite(url, u))) {
                    try {
                        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(u));
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                        view.getContext().startActivity(intent);
                    } catch (Exception ignored) {}
                    return true;
                }
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient());

        dialog.setContentView(rootLayout);
        // Neither Back nor outside taps close the sheet; only the close button, dismissBottomSheet
        // or the page's bridge calls do.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        try {
            // If show throws, the slot is released and the URL is never loaded.
            dialog.show();
        } catch (Exception e) {
            Log.e("SdkHemaSecureBridge_Init", "WebView 底部弹窗 show 失败: " + e.getMessage());
            bottomSheetDialog = null;
            return;
        }
        // A null or empty url leaves the sheet open but blank.
        if (url != null && !url.isEmpty()) webView.loadUrl(url);
    }

    /**
     * Closes only the sheet slot; the centered dialog and the deferred state are left untouched.
     * With no sheet open it does nothing.
     */
    public static void dismissBottomSheet() {
        if (bottomSheetDialog != null) {
            try { if (bottomSheetDialog.isShowing()) bottomSheetDialog.dismiss(); } catch (Exception ignored) {}
            bottomSheetDialog = null;
        }
    }

    /** 与 SDK 打开的页面同源（scheme、host、port 相同）才可在带 StarSDKBridge 的 WebView 里加载 */
    static boolean isSameSite(String pageUrl, String u) {
        // String.valueOf turns a null pageUrl into the text "null", which has no scheme, so every
        // link then counts as foreign. Ports are compared as Uri reports them, and an omitted port
        // is -1. So on the same https host, an explicit :443 and an omitted port count as
        // different sites.
        Uri page = Uri.parse(String.valueOf(pageUrl));
        Uri target = Uri.parse(u);
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(target.getScheme())
                && page.getHost() != null && page.getHost().equalsIgnoreCase(target.getHost())
                && page.getPort() == target.getPort();
    }

    private static int dp(Context ctx, int v) {
        // Converts dp to pixels with truncation; for example, 14 dp at density 2.75 gives
        // (int)38.5 = 38 px.
        return (int) (v * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * 公告弹窗：先隐形（alpha=0、不拦点击）打开 WebView，等 H5 报 onPopupReady(true)
     * 确认有内容再显示并加蒙层；没内容（H5 报 false，例如没配公告 / 公会或游戏对不上）
     * 就销毁。
     * 超时兜底：久未确认有内容就强制销毁。
     *
     * @param activity 当前前台 Activity
     * @param url      WebView 加载的页面 URL
     * @param title    弹窗标题（null 表示无标题栏）
     */
    public static void showDeferred(Context activity, String url, String title) {
        show(activity, url, title, true);
    }

    /** 普通弹窗——即时显示。 */
    public static void show(Context activity, String url, String title) {
        show(activity, url, title, false);
    }

    /**
     * Shared builder for both public entry points; isOverlay selects the hidden-until-ready path.
     */
    private static void show(Context activity, String url, String title, boolean isOverlay) {
        if (!canShowDialog(activity)) {
            Log.w("SdkHemaSecureBridge_Init", "WebView 弹窗跳过：前台 Activity 不可用");
            return;
        }
        // Only one centered dialog is open at a time: the previous one is closed before the new
        // one takes the slot.
        if (currentDialog != null) {
            try {
                if (currentDialog.isShowing()) currentDialog.dismiss();
            } catch (Exception ignored) {}
            currentDialog = null;
        }

        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        currentDialog = dialog;

        // 配置 Dialog 窗口属性
        android.view.Window window = dialog.getWindow();
        if (window != null) {
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;

            boolean isLandscape = activity.getResources().getConfiguration().orientation
                    == android.content.res.Configuration.ORIENTATION_LANDSCAPE;

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(window.getAttributes());
            // Example sizing: a 1080x2400 portrait screen gives (int)(1080*0.88) = 950 by
            // (int)(2400*0.65) = 1560 px. A 2400x1080 landscape screen gives 1440 by 918 px. The
            // dialog is centered in both cases.
            if (isLandscape) {
                // 横屏：60% 宽，85% 高
                lp.width = (int) (screenWidth * 0.60);
                lp.height = (int) (screenHeight * 0.85);
            } else {
                // 竖屏：88% 宽，65% 高
                lp.width = (int) (screenWidth * 0.88);
                lp.height = (int) (screenHeight * 0.65);
            }
            lp.gravity = Gravity.CENTER;
            lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(lp);

            // 先把 window 背景设为透明（Dialog 背景由内部卡片布局提供）
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 公告：先不落暗，等显示了再加蒙层；即时弹窗直接给蒙层
            window.setDimAmount(isOverlay ? 0f : 0.35f);
        }

        // 用 LinearLayout 做 [标题栏 + WebView] 构成弹窗 UI
        // overlay 起初隐形，确认有内容后再显示
        LinearLayout rootLayout = new LinearLayout(activity);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        // 整体卡片背景（白色 + 圆角）
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.WHITE);
        cardBg.setCornerRadius(dp(activity, 16));
        rootLayout.setBackground(cardBg);
        // 整体圆角裁剪，子 view（标题、WebView）都跟着圆角
        rootLayout.setClipToOutline(true);

        // 标题区域：有标题才显示
        if (title != null && !title.isEmpty()) {
            TextView titleView = new TextView(activity);
            titleView.setText(title);
            titleView.setTextSize(15);
            titleView.setTextColor(Color.argb(255, 59, 130, 246)); // #3B82F6
            titleView.setGravity(Gravity.CENTER);
            titleView.setPadding(dp(activity, 16), dp(activity, 14), dp(activity, 16), dp(activity, 14));
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rootLayout.addView(titleView, tp);
        }

        // WebView 容器：白底，WebView 各边内缩 4dp
        FrameLayout webViewContainer = new FrameLayout(activity);
        webViewContainer.setBackgroundColor(Color.WHITE);
        // The clip to outline keeps the WebView's corners inside the rounded card.
        webViewContainer.setClipToOutline(true);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        rootLayout.addView(webViewContainer, cp);

        // WebView
        WebView webView = new WebView(activity);
        FrameLayout.LayoutParams wp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int webInset = dp(activity, 4);
        wp.setMargins(webInset, webInset, webInset, webInset);
        webView.setLayoutParams(wp);

        // 配置 WebView
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // 注入 JS 桥接接口，供 H5 调用
        webView.addJavascriptInterface(new SdkJSBridge(dialog, webView), "StarSDKBridge");

        // 已登录时在 UA 末尾追加 SDK 标识
        String token = SdkHemaSecureBridge_Init.getInstance().getToken();
        // The token is read once, when the dialog opens; logging in later does not change this
        // WebView's user agent.
        if (token != null && !token.isEmpty()) {
            settings.setUserAgentString(settings.getUserAgentString() + " SdkHemaSecureBridge_Init/1.0");
        }

        // 支付宝/微信等深链接和别的站点交给系统处理，不让带桥接的 WebView 加载
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String u) {
                // Same routing as the bottom sheet: payment schemes and links that leave the
                // opening url's scheme, host or port go to the system, and everything else loads
                // here.
                if (u != null && (u.startsWith("weixin://") || u.startsWith("alipay://") || u.startsWith("alipays://") || u.startsWith("weixin:") || !isSameSite(url, u))) {
                    try {
                        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(u));
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                        view.getContext().startActivity(intent);
                    } catch (Exception ignored) {}
                    return true;
                }
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        webViewContainer.addView(webView);

        dialog.setContentView(rootLayout);
        dialog.setCancelable(false);   // 点物理返回键不自动关闭
        try {
            dialog.show();
        } catch (Exception e) {
            // 前台 Activity 可能已失效，避免 show 异常拖垮业务。
            Log.e("SdkHemaSecureBridge_Init", "WebView 弹窗 show 失败: " + e.getMessage());
            currentDialog = null;
            return;
        }
        // The popup is hidden only after a successful show, so the WebView can lay out and load
        // while invisible. The content gets alpha 0, the dim is set to 0, and FLAG_NOT_TOUCHABLE
        // lets touches pass to the activity behind.
        if (isOverlay) {
            // 公告：显示前先全透明、不拦点击，等 onPopupReady(true) 再显示
            rootLayout.setAlpha(0f);
            if (window != null) {
                WindowManager.LayoutParams attrs = window.getAttributes();
                attrs.dimAmount = 0f;
                attrs.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                window.setAttributes(attrs);
            }
            // 挂起等待：10s 内没报 ready 就销毁
            cancelDeferredTimeout();
            deferredDialog = dialog;
            deferredRoot = rootLayout;
            deferredHandler = new Handler(Looper.getMainLooper());
            deferredTimeout = () -> {
                Log.w("SdkHemaSecureBridge_Init", "公告弹窗：等 H5 确认超时（" + POPUP_READY_TIMEOUT_MS + "ms），已销毁，不显示");
                abortDeferredPopup();
            };
            // If onPopupReady has not arrived after 10000 ms, the popup is aborted; a reveal or an
            // abort cancels this posted task.
            deferredHandler.postDelayed(deferredTimeout, POPUP_READY_TIMEOUT_MS);
            Log.d("SdkHemaSecureBridge_Init", "公告弹窗：已隐形打开，等 H5 确认有没有内容 url=" + url);
        }
        // For a hidden popup, a null or empty url means no page can report readiness, so only the
        // timeout removes the dialog.
        if (url != null && !url.isEmpty()) {
            webView.loadUrl(url);
        }
    }

    /**
     * Requires an Activity that is neither finishing nor destroyed; any other Context, including
     * the application context, is refused.
     */
    private static boolean canShowDialog(Context context) {
        if (!(context instanceof Activity)) return false;
        Activity activity = (Activity) context;
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    // 公告显示前销毁
    private static void abortDeferredPopup() {
        // The dialog is taken into a local, and every deferred field is cleared before dismissing.
        // A second abort, a late reveal or the timeout then finds nothing left to act on.
        Dialog dialogToAbort = deferredDialog;
        deferredDialog = null;
        deferredRoot = null;
        cancelDeferredTimeout();
        if (dialogToAbort != null) {
            try {
                dialogToAbort.dismiss();
            } catch (Exception ignored) {}
        }
        // Clears the centered slot only if it still holds this dialog, so a newer dialog opened in
        // the meantime stays tracked.
        if (currentDialog == dialogToAbort) currentDialog = null;
    }

    // H5 确认有公告内容：直接显示
    private static void revealDeferredPopup() {
        Dialog dialogToShow = deferredDialog;
        // Null means the popup was already aborted by the timeout or by onPopupReady(false), or
        // was cleared by dismiss().
        if (dialogToShow == null) {
            Log.w("SdkHemaSecureBridge_Init", "公告弹窗：H5 确认有内容，但弹窗已被销毁（超时/已关闭），不再显示");
            return;
        }
        // Clearing the deferred fields makes the reveal one-shot; a later onPopupReady call from
        // this page finds nothing to act on.
        cancelDeferredTimeout();
        deferredDialog = null;
        View rootToReveal = deferredRoot;
        deferredRoot = null;
        if (rootToReveal != null) {
            try {
                rootToReveal.setAlpha(1f);
            } catch (Exception e) {
                Log.e("SdkHemaSecureBridge_Init", "公告弹窗：显形失败 " + e.getMessage());
                return;
            }
        }
        // Restores the same 0.35 dim used by an immediate popup and clears FLAG_NOT_TOUCHABLE, so
        // the popup receives touches again.
        Window window = dialogToShow.getWindow();
        if (window != null) {
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.dimAmount = 0.35f;
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            window.setAttributes(attrs);
        }
        Log.d("SdkHemaSecureBridge_Init", "公告弹窗：H5 确认有内容 → 显示");
    }

    /**
     * JS 桥接内部类。
     * H5 通过 window.StarSDKBridge.xxx() 调用。
     */
    public static class SdkJSBridge {
        private final Dialog dialog;
        private final WebView webView;

        public SdkJSBridge(Dialog dialog, WebView webView) {
            this.dialog = dialog;
            this.webView = webView;
        }

        /**
         * 绑定手机完成，H5 调用此方法通知 SDK。
         */
        @JavascriptInterface
        public void onBindPhoneDone() {
            // dismiss() closes whatever the centered slot holds; after that, the SDK continues its
            // flow.
            new Handler(Looper.getMainLooper()).post(() -> {
                Log.d("SdkHemaSecureBridge_Init", "手机绑定完成");
                dismiss();
                SdkHemaSecureBridge_Init.getInstance().onBindPhoneDone();
            });
        }

        /**
         * H5 通知关闭 WebView
         */
        @JavascriptInterface
        public void closeWebView() {
            // Comparing the captured dialog with both slots means that a page whose dialog has
            // already been replaced closes nothing.
            new Handler(Looper.getMainLooper()).post(() -> {
                Log.d("SdkHemaSecureBridge_Init", "H5请求关闭WebView");
                // 只关本页所在的弹窗
                if (dialog == bottomSheetDialog) dismissBottomSheet();
                if (dialog == currentDialog) dismiss();
            });
        }

        /**
         * 登录成功，H5 调用此方法传回 token 和用户信息。
         * 由 SDK 通过 onLoginFinished 回调返回给游戏层。
         *
         * @param data JSON 字符串，包含 token、accountId、expireAt、playerName
         */
        @JavascriptInterface
        public void onLoginSuccess(String data) {
            // Parses the JSON into SdkHemaSecureBridge_UserData. Without a token nothing is
            // stored, no callback fires and the dialog stays open. Otherwise the steps run in
            // order: the token is set on the API client, then persisted through the token manager,
            // then the account id is set, then the game callback fires with code 0, and finally
            // the dialog closes and onLoginComplete runs. A parse error is only logged.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    Gson gson = new Gson();
                    SdkHemaSecureBridge_UserData userData = gson.fromJson(data, SdkHemaSecureBridge_UserData.class);
                    if (userData != null && userData.token != null) {
                        SdkHemaSecureBridge_Init sdk = SdkHemaSecureBridge_Init.getInstance();
                        // 存储 token，后续接口请求自动携带
                        sdk.getApiClient().setToken(userData.token);
                        sdk.getTokenManager().saveToken(userData.token, userData.accountId, userData.expireAt, userData.playerName);
                        sdk.setAccountId(userData.accountId);
                        // 登录成功：回调给游戏
                        SdkHemaSecureBridge_Callback callback = sdk.getCallback();
                        if (callback != null) {
                            callback.onLoginFinished(0, "登录成功", userData);
                        }
                        Log.d("SdkHemaSecureBridge_Init", "H5登录成功 accountId=" + userData.accountId);
                        dismiss();
                        sdk.onLoginComplete();
                    }
                } catch (Exception e) {
                    Log.e("SdkHemaSecureBridge_Init", "登录回调解析失败: " + e.getMessage());
                }
            });
        }

        /**
         * 实名认证完成，H5 调用此方法通知 SDK。
         */
        @JavascriptInterface
        public void onRealnameDone() {
            new Handler(Looper.getMainLooper()).post(() -> {
                Log.d("SdkHemaSecureBridge_Init", "实名认证完成");
                dismiss();
                SdkHemaSecureBridge_Init.getInstance().onRealnameDone();
            });
        }

        /**
         * 小号选择完成，H5 传回 sub_token 等数据。
         * 拿到子账号 token 后存下来，后续请求都带这个。
         *
         * @param data JSON 字符串，包含 sub_token、sub_account_id、sub_name
         */
        @JavascriptInterface
        public void onSubSelected(String data) {
            // Missing keys default to empty strings. A non-empty sub_token replaces the API
            // client's token, while an empty one clears the sub token so requests use the main
            // account. Empty data changes neither. In every case, including a parse error, the
            // dialog closes and onFlowComplete runs, because those steps sit outside the try.
            new Handler(Looper.getMainLooper()).post(() -> {
                Log.d("SdkHemaSecureBridge_Init", "小号选择完成 data=" + data);
                try {
                    SdkHemaSecureBridge_Init sdk = SdkHemaSecureBridge_Init.getInstance();
                    if (data != null && !data.isEmpty()) {
                        com.google.gson.JsonObject obj = new com.google.gson.Gson().fromJson(data, com.google.gson.JsonObject.class);
                        String subToken = obj.has("sub_token") ? obj.get("sub_token").getAsString() : "";
                        String subId = obj.has("sub_account_id") ? obj.get("sub_account_id").getAsString() : "";
                        String subName = obj.has("sub_name") ? obj.get("sub_name").getAsString() : "";
                        if (!subToken.isEmpty()) {
                            sdk.setSubToken(subToken);
                            sdk.getApiClient().setToken(subToken);
                            Log.d("SdkHemaSecureBridge_Init", "子token已缓存: subId=" + subId + " subName=" + subName);
                        } else {
                            // 没有子 token → 清掉子 token，走主号
                            sdk.setSubToken(null);
                        }
                    }
                } catch (Exception e) {
                    Log.e("SdkHemaSecureBridge_Init", "小号数据解析失败: " + e.getMessage());
                }
                dismiss();
                SdkHemaSecureBridge_Init.getInstance().onFlowComplete();
            });
        }

        /**
         * 支付结果回调，H5 支付完成后调用
         */
        @JavascriptInterface
        public void onPayResult(String result) {
            // The sheet is closed before parsing, so it goes away even when the result cannot be
            // read. A missing code becomes -1, the message text is the same for every code, and no
            // data object is passed. If parsing throws, the game receives no pay callback.
            new Handler(Looper.getMainLooper()).post(() -> {
                Log.d("SdkHemaSecureBridge_Init", "支付结果: " + result);
                dismissBottomSheet();
                try {
                    // 解析支付结果并回调游戏
                    com.google.gson.JsonObject obj = new com.google.gson.Gson().fromJson(result, com.google.gson.JsonObject.class);
                    int code = obj.has("code") ? obj.get("code").getAsInt() : -1;
                    if (SdkHemaSecureBridge_Init.getInstance().getCallback() != null) {
                        SdkHemaSecureBridge_Init.getInstance().getCallback().onPayFinished(code, "支付完成", null);
                    }
                } catch (Exception e) {
                    Log.e("SdkHemaSecureBridge_Init", "解析支付结果失败: " + e.getMessage());
                }
            });
        }

        /**
         * 控制底部弹窗标题栏显示/隐藏
         */
        @JavascriptInterface
        public void setTitleVisible(boolean visible) {
            // Acts on the newest sheet's title bar no matter which page calls. GONE gives the
            // bar's height to the WebView through the weight-1 layout.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (bottomSheetTitleBar != null) {
                    bottomSheetTitleBar.setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
                }
            });
        }

        // 保存图片到相册（微信支付二维码等）。
        // H5 传入图片的 data URL，在后台线程写入相册，
        // 保存结果回执给页面的 window.onSaveImageResult(ok:boolean)。
        @JavascriptInterface
        public void saveImageToAlbum(String dataUrl) {
            // The application context is read on the bridge thread, and the save runs on a new
            // thread. The reply is posted to the main looper because evaluateJavascript must be
            // called there. The page receives true or false only if it defines
            // window.onSaveImageResult.
            Context ctx = webView.getContext().getApplicationContext();
            new Thread(() -> {
                final boolean ok = SdkHemaSecureBridge_ImageSaver.saveDataUrl(ctx, dataUrl);
                Log.d("SdkHemaSecureBridge_Init", "saveImageToAlbum ok=" + ok);
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        webView.evaluateJavascript(
                                "window.onSaveImageResult&&window.onSaveImageResult(" + ok + ")", null);
                    } catch (Exception ignored) {}
                });
            }).start();
        }

        /**
         * 公告页确认有没有内容后调用：有内容则显示公告弹窗，
         * 没内容（onPopupReady(false)）则立即销毁。
         */
        @JavascriptInterface
        public void onPopupReady(boolean hasContent) {
            // true reveals the hidden popup and false destroys it. Both act on whatever popup is
            // currently deferred, not specifically on the dialog this bridge belongs to.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (hasContent) {
                    revealDeferredPopup();
                } else {
                    Log.d("SdkHemaSecureBridge_Init", "公告弹窗：H5 确认没有内容 → 不显示（没配公告 / 公会或游戏对不上）");
                    abortDeferredPopup();
                }
            });
        }
    }

}
