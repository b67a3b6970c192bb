/*
 * Holds the SDK configuration as filled by Gson, each top-level field mapped from the snake_case
 * JSON key in its SerializedName. The nested FloatConfig and FloatMenuItem classes have no
 * annotations, so their JSON keys must equal the Java field names. Keys absent from the JSON leave
 * the Java defaults: null objects, 0 numbers and false flags.
 */
package com.valbebex.core.hema.protect;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * SDK 配置模型
 *
 */
public class SdkHemaSecureBridge_Config {

    /**
     * A JSON number here; a missing key leaves 0.
     */
    @SerializedName("game_id")
    public int gameId;

    @SerializedName("game_name")
    public String gameName;

    @SerializedName("game_logo")
    public String gameLogo;

    @SerializedName("platform_name")
    public String platformName;

    @SerializedName("platform_logo")
    public String platformLogo;

    @SerializedName("theme_color")
    public String themeColor;

    @SerializedName("orientation")
    public String orientation;

    @SerializedName("login_mode")
    public String loginMode;

    /** H5 基础地址 */
    @SerializedName("h5_base")
    public String h5Base;

    /**
     * These flags stay false when absent, so each feature is off unless the JSON sends true.
     */
    @SerializedName("enable_customer_service")
    public boolean enableCustomerService;

    @SerializedName("enable_recharge")
    public boolean enableRecharge;

    @SerializedName("require_realname")
    public boolean requireRealname;

    @SerializedName("notice_url")
    public String noticeUrl;

    /** 协议 URL：配置参数 agreement_url */
    @SerializedName("agreement_url")
    public String agreementUrl;

    /** 隐私协议 URL：配置参数 privacy_url */
    @SerializedName("privacy_url")
    public String privacyUrl;

    /** 竖屏开屏图片 URL */
    @SerializedName("shu_splash_url")
    public String shuSplashUrl;

    /** 横屏开屏图片 URL */
    @SerializedName("heng_splash_url")
    public String hengSplashUrl;

    /**
     * Null when the JSON has no float_button object.
     */
    @SerializedName("float_button")
    public FloatConfig floatButton;

    /**
     * Keys are taken verbatim from the field names, so the list is read from "menuItems", not
     * "menu_items".
     */
    public static class FloatConfig {
        public boolean enabled;
        public String position;
        public String icon;
        /**
         * Left at 0 when absent.
         */
        public int size;
        public String color;
        public List<FloatMenuItem> menuItems;
    }

    /**
     * One menu entry, also keyed by field name; enabled defaults to false.
     */
    public static class FloatMenuItem {
        public String id;
        public String title;
        public String icon;
        public String type;
        public String url;
        public boolean enabled;
    }
}
