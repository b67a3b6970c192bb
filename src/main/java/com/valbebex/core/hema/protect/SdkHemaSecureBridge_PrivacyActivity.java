/*
 * Builds the consent page entirely in code: a centered white card on a dark blue background
 * holding a title, a notice naming the two documents and two equal-width buttons. Link targets
 * come from the SdkHemaSecureBridge_Init config, and a document name without a URL stays plain
 * text. Both buttons go through answer, which guards against a repeat tap, closes the page and
 * passes the choice to onPrivacyResult.
 */
package com.valbebex.core.hema.protect;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 隐私协议页：展示隐私提示与「同意」「不同意」两个按钮，
 * 选择后关闭页面并回调 onPrivacyResult（仅一次）。
 * 配置下发 agreementUrl / privacyUrl 时，《用户协议》《隐私政策》可点开 SDK 的 WebView 弹窗。
 */
public class SdkHemaSecureBridge_PrivacyActivity extends Activity {

    private boolean answered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The config may be null here; the page still renders, with both document names left
        // unclickable.
        SdkHemaSecureBridge_Config config = SdkHemaSecureBridge_Init.getInstance().getConfig();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.argb(255, 30, 40, 90));
        // 24 dp in pixels, used for the card's padding and margins; at density 3 it is 72 px.
        int pad = dp(24);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(pad, pad, pad, pad);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.WHITE);
        cardBg.setCornerRadius(dp(16));
        card.setBackground(cardBg);

        TextView title = new TextView(this);
        title.setText("用户协议与隐私政策");
        title.setTextSize(17);
        title.setTextColor(Color.BLACK);
        title.setGravity(Gravity.CENTER);
        card.addView(title);

        SpannableStringBuilder notice = new SpannableStringBuilder("欢迎使用本游戏。请您阅读并同意");
        appendLink(notice, "《用户协议》", config != null ? config.agreementUrl : null);
        notice.append("和");
        appendLink(notice, "《隐私政策》", config != null ? config.privacyUrl : null);
        notice.append("后开始游戏。我们将按照上述条款收集、使用和保护您的信息。");
        TextView body = new TextView(this);
        body.setText(notice);
        body.setTextSize(14);
        body.setTextColor(Color.DKGRAY);
        // Without LinkMovementMethod, taps would not reach the ClickableSpan's onClick.
        body.setMovementMethod(LinkMovementMethod.getInstance());
        body.setPadding(0, dp(12), 0, dp(16));
        card.addView(body);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Width 0 with weight 1 on both buttons splits the row evenly; the refuse button's 12 dp
        // right margin is the gap between them.
        LinearLayout.LayoutParams refuseLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        refuseLp.rightMargin = dp(12);
        buttons.addView(button("不同意", Color.argb(255, 229, 231, 235), Color.DKGRAY, false), refuseLp);
        buttons.addView(button("同意", Color.argb(255, 59, 130, 246), Color.WHITE, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(buttons);

        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.setMargins(pad, pad, pad, pad);
        root.addView(card, cardLp);
        setContentView(root);
    }

    private void appendLink(SpannableStringBuilder sb, String text, String url) {
        // start is taken before appending so the span covers exactly the appended name.
        int start = sb.length();
        sb.append(text);
        // The name is appended either way; only the click span depends on having a URL.
        if (url == null || url.isEmpty()) return;
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens the linked document over this activity, passing the document name along
                // with the URL.
                SdkHemaSecureBridge_WebViewHelper.show(SdkHemaSecureBridge_PrivacyActivity.this, url, text);
            }
        }, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private TextView button(String text, int bgColor, int textColor, boolean agree) {
        TextView btn = new TextView(this);
        btn.setText(text);
        btn.setTextSize(15);
        btn.setTextColor(textColor);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(0, dp(10), 0, dp(10));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(bgColor);
        bg.setCornerRadius(dp(20));
        btn.setBackground(bg);
        btn.setOnClickListener(v -> answer(agree));
        return btn;
    }

    private void answer(boolean agree) {
        // A second tap, or a tap on the other button, is ignored, so onPrivacyResult runs at most
        // once per page instance.
        if (answered) return;
        answered = true;
        // finish only schedules the close, so the result callback below still runs while this
        // activity exists.
        finish();
        SdkHemaSecureBridge_Init.getInstance().onPrivacyResult(agree);
    }

    private int dp(int v) {
        // Converts dp to pixels by screen density, truncating: 12 dp at density 1.33 is 15.96,
        // which becomes 15 px.
        return (int) (v * getResources().getDisplayMetrics().density);
    }
}
