/*
 * Shows a full-screen splash built in code from the launch intent's extras: orientation, game
 * name, and URLs for the background and logo images. The bundled image shows at once, and each URL
 * is downloaded on its own thread and swapped in on the main thread if the page is not yet
 * finishing. A main-looper timer calls end after SPLASH_DURATION_MS; end closes the page and
 * reports to SdkHemaSecureBridge_Init.
 */
package com.valbebex.core.hema.protect;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

/**
 * 闪屏页：全屏显示开屏图（未加载完或未配置时用内置 aimi_splash_img），
 * 叠加游戏 Logo 与名称；约 2 秒后关闭并回调 onSplashEnd（仅一次）。
 */
public class SdkHemaSecureBridge_SplashActivity extends Activity {

    private static final long SPLASH_DURATION_MS = 2000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ended = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra means portrait; in either case the sensor may turn the screen between
        // the two directions of that orientation.
        boolean isLandscape = getIntent().getBooleanExtra("is_landscape", false);
        setRequestedOrientation(isLandscape
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        FrameLayout root = new FrameLayout(this);
        ImageView splash = new ImageView(this);
        splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splash.setImageResource(com.valbebex.R.drawable.aimi_splash_img);
        root.addView(splash, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout brand = new LinearLayout(this);
        brand.setOrientation(LinearLayout.VERTICAL);
        brand.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView logo = new ImageView(this);
        // 72 dp in pixels; it sizes the logo square and also sets the brand block's gap above the
        // bottom edge.
        int logoSize = (int) (72 * getResources().getDisplayMetrics().density);
        brand.addView(logo, new LinearLayout.LayoutParams(logoSize, logoSize));
        String gameName = getIntent().getStringExtra("game_name");
        // For a missing or empty name no text view is added, leaving only the logo.
        if (gameName != null && !gameName.isEmpty()) {
            TextView name = new TextView(this);
            name.setText(gameName);
            name.setTextSize(18);
            name.setTextColor(Color.WHITE);
            name.setShadowLayer(4, 0, 0, Color.BLACK);
            brand.addView(name);
        }
        FrameLayout.LayoutParams brandLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        brandLp.bottomMargin = logoSize;
        root.addView(brand, brandLp);
        setContentView(root);

        loadImage(getIntent().getStringExtra("splash_url"), splash);
        loadImage(getIntent().getStringExtra("logo_url"), logo);
        // The timer does not wait for the downloads: an image still loading when end runs is
        // dropped by the isFinishing check.
        handler.postDelayed(this::end, SPLASH_DURATION_MS);
    }

    /** 后台下载图片，成功后替换显示 */
    private void loadImage(String url, ImageView target) {
        // Without a URL the view keeps its bundled or empty image.
        if (url == null || url.isEmpty()) return;
        new Thread(() -> {
            // Downloaded off the main thread, where Android forbids network calls; any failure is
            // ignored and the current image stays.
            try (InputStream is = new URL(url).openStream()) {
                Bitmap bmp = BitmapFactory.decodeStream(is);
                // The view is changed only on the main thread, and not once the page is finishing.
                if (bmp != null) handler.post(() -> { if (!isFinishing()) target.setImageBitmap(bmp); });
            } catch (Exception ignored) {}
        }).start();
    }

    private void end() {
        // The flag keeps onSplashEnd at most once per page instance, even if end is reached again.
        if (ended) return;
        ended = true;
        finish();
        SdkHemaSecureBridge_Init.getInstance().onSplashEnd();
    }
}
