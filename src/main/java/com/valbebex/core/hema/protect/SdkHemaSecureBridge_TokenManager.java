/*
 * Persists the login session and the privacy consent flag in one private SharedPreferences file.
 * saveToken writes all four session values in one edit, clear removes exactly those four, and
 * isLoggedIn derives the state from the stored token and expiry on every call. Writes use apply,
 * so they reach memory at once and disk in the background.
 */
package com.valbebex.core.hema.protect;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 登录态存储（SharedPreferences），重启后仍保留
 */
public class SdkHemaSecureBridge_TokenManager {

    private static final String PREFS = "sdk_sec_bridge_session";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_ACCOUNT_ID = "account_id";
    private static final String KEY_EXPIRE_AT = "expire_at";
    private static final String KEY_PLAYER_NAME = "player_name";
    private static final String KEY_PRIVACY = "privacy_agreed";

    private final SharedPreferences sp;

    public SdkHemaSecureBridge_TokenManager(Context context) {
        this.sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void saveToken(String token, String accountId, long expireAt, String playerName) {
        // One edit, so a reader never sees a new token paired with the old account or expiry.
        sp.edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_ACCOUNT_ID, accountId)
                .putLong(KEY_EXPIRE_AT, expireAt)
                .putString(KEY_PLAYER_NAME, playerName)
                .apply();
    }

    /**
     * null before the first saveToken and after clear.
     */
    public String getToken() { return sp.getString(KEY_TOKEN, null); }

    public String getAccountId() { return sp.getString(KEY_ACCOUNT_ID, null); }

    public String getPlayerName() { return sp.getString(KEY_PLAYER_NAME, null); }

    public long getExpireAt() { return sp.getLong(KEY_EXPIRE_AT, 0); }

    public void updateExpireAt(long expireAt) { sp.edit().putLong(KEY_EXPIRE_AT, expireAt).apply(); }

    /** 清除登录态（隐私协议同意状态保留） */
    public void clear() {
        sp.edit()
                .remove(KEY_TOKEN)
                .remove(KEY_ACCOUNT_ID)
                .remove(KEY_EXPIRE_AT)
                .remove(KEY_PLAYER_NAME)
                .apply();
    }

    /** token 非空且未过期（expireAt 为 Unix 秒，0 表示不过期） */
    public boolean isLoggedIn() {
        String token = getToken();
        if (token == null || token.isEmpty()) return false;
        long expireAt = getExpireAt();
        // Compared in whole seconds, so the token stays valid through its expiry second: expireAt
        // 1000 with the clock at 1000999 ms (1000 s) still counts as logged in.
        return expireAt == 0 || expireAt >= System.currentTimeMillis() / 1000;
    }

    public boolean hasAgreedPrivacy() { return sp.getBoolean(KEY_PRIVACY, false); }

    public void setPrivacyAgreed() { sp.edit().putBoolean(KEY_PRIVACY, true).apply(); }
}
