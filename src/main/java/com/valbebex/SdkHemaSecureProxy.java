package com.valbebex;

import android.app.Activity;

import com.valbebex.core.hema.protect.SdkHemaSecureBridge_ApiClient;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_Callback;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_Init;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_PayOrder;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_RoleData;

/**
 * 代理层：游戏侧接入类。
 *
 * 用法：先调用 {@link #init(Activity, String, String)} 或 {@link #init(Activity, String, String, String, int)}，
 * 随后即可使用本类其他方法。调用均转发给 {@link SdkHemaSecureBridge_Init}；未初始化时其他方法不做任何处理。
 */
public class SdkHemaSecureProxy {

    // ======================== 回调接口定义 ========================

    public interface InitCallback {
        void onFailed(String msg);

        void onSuccess();
    }

    public interface LoginCallback {
        void onFailed(String msg);

        void onSuccess(String accessToken, String openId, String openName);
    }

    public interface LogoutCallback {
        void onFinished();
    }

    public interface ExitCallback {
        void onConfirm();
    }

    public interface RoleReportCallback {
        void onFailed(String msg);

        void onSuccess();
    }

    public interface SdkPayCallback {
        void onPayFailed(String msg);

        void onPaySuccess(String orderId);
    }

    // ======================== 单例 ========================

    private static SdkHemaSecureBridge_Init sBridge;

    // ======================== 初始化（必须最先调用） ========================

    /**
     * 初始化 SDK。
     *
     * <p>内部调用 {@link SdkHemaSecureBridge_Init#init(android.app.Application, String, String)}。</p>
     *
     * @param activity        Activity（用于获取 Application）
     * @param gameId          游戏 ID
     * @param orientationStr  横竖屏参数
     */
    public static void init(android.app.Activity activity,
                            String gameId, String orientationStr) {
        // A null activity returns before anything is stored, so if no earlier init succeeded,
        // every other method here stays a no-op.
        if (activity == null) {
            return;
        }
        // sBridge is stored before its init runs, so the forwarding methods below start using it
        // from this point, whatever init then does with the arguments.
        SdkHemaSecureProxy.sBridge = SdkHemaSecureBridge_Init.getInstance();
        // 调用 SdkHemaSecureBridge_Init.init
        SdkHemaSecureProxy.sBridge.init(
                activity.getApplication(),
                gameId,
                orientationStr
        );
    }

    /**
     * 初始化 SDK（含渠道与横竖屏）。
     *
     * @param activity        任意 Activity（用于获取 Application）
     * @param gameId          游戏 ID
     * @param clientKeyStr    客户端标识
     * @param channelAppId    渠道 app 标识
     * @param orientation     横竖屏参数
     */
    public static void init(Activity activity, String gameId, String clientKeyStr, String channelAppId, int orientation) {
        if (activity == null) {
            return;
        }
        // Same order as the three-argument init: the instance is stored first, then initialized
        // with the channel and orientation values.
        SdkHemaSecureProxy.sBridge = SdkHemaSecureBridge_Init.getInstance();
        // 调用 SdkHemaSecureBridge_Init.init
        SdkHemaSecureProxy.sBridge.init(
                activity.getApplication(),
                gameId,
                clientKeyStr,
                channelAppId,
                orientation
        );
    }

    /**
     * 主动拉取用户信息（结果丢弃）。
     */
    public static void getUserInfo() {
        // The answer is dropped, so the game gets no direct result from this call.
        if (sBridge != null) {
            sBridge.getUserInfo(new SdkHemaSecureBridge_ApiClient.Callback() {
                @Override public void onSuccess(int code, String msg, String data) {}
                @Override public void onFail(int httpCode, String error) {}
            });
        }
    }

    /**
     * 发送短信验证码（场景固定为 "login"）。
     * @param phone 手机号
     */
    public static void sendSmsCode(String phone) {
        // The scene is always "login". Sending codes for any other scene needs a direct call
        // through getBridge().
        if (sBridge != null) sBridge.sendSmsCode(phone, "login");
    }

    /**
     * 短信验证码登录。
     * @param phone   手机号
     * @param smsCode 验证码
     */
    public static void loginSms(String phone, String smsCode) {
        if (sBridge != null) sBridge.loginSms(phone, smsCode);
    }

    /** 注册 SDK 回调。 */
    public static void setCallback(SdkHemaSecureBridge_Callback callback) {
        // Ignored before init. A callback registered too early is lost and must be set again after
        // init.
        if (sBridge != null) sBridge.setCallback(callback);
    }

    /**
     * 直接拉起登录。
     */
    public static void login() {
        if (sBridge != null) sBridge.login();
    }

    /**
     * 注销账号（登出）。
     */
    public static void logout() {
        if (sBridge != null) sBridge.logout();
    }

    /**
     * 账号密码登录。
     * @param username 用户名
     * @param password 密码
     */
    public static void loginPassword(String username, String password) {
        if (sBridge != null) sBridge.loginPassword(username, password);
    }

    /**
     * 创建充值订单。
     * @param order 充值参数
     */
    public static void createRecharge(SdkHemaSecureBridge_PayOrder order) {
        if (sBridge != null) sBridge.createRecharge(order);
    }

    /**
     * 游戏角色上报。
     * @param data 角色数据
     */
    public static void onUpRole(SdkHemaSecureBridge_RoleData data) {
        if (sBridge != null) sBridge.onUpRole(data);
    }

    /**
     * 支付上报。
     * @param money 金额
     */
    public static void payReport(double money) {
        if (sBridge != null) sBridge.payReport(money);
    }

    /** 激活上报。 */
    public static void start() {
        if (sBridge != null) sBridge.start();
    }

    // ======================== 浮点按钮显示/隐藏 ========================

    /**
     * 控制浮点按钮显示/隐藏。
     * @param show true=显示，false=隐藏
     */
    public static void showFloat(boolean show) {
        if (sBridge != null) sBridge.showFloat(show);
    }
    // ======================== SDK 版本 ========================

    /**
     * 获取 SDK 版本号。
     */
    public static String getSdkVersion() {
        // These are fixed values and are not read from the bridge. Keep the name and the code in
        // step when changing either.
        return "1.0.0";
    }

    /**
     * 获取 SDK 版本码。
     */
    public static int getSdkVersionCode() {
        return 1;
    }

    // ======================== 退出游戏 ========================

    /**
     * 退出游戏（玩家选择退出时，游戏方调用）。
     */
    public static void exit() {
        if (sBridge != null) sBridge.exit();
    }

    // ======================== 客服中心 ========================

    /**
     * 打开客服中心。
     */
    public static void showCustomerService() {
        if (sBridge != null) sBridge.showCustomerService();
    }

    // ======================== 内部访问 ========================

    /** 取当前 Activity。未初始化时返回 null。 */
    public static android.app.Activity getCurrentActivity() {
        // Null before init, so callers must check it before using it as a Context or for UI.
        return sBridge != null ? sBridge.getCurrentActivity() : null;
    }

    /** 获取当前 Context。未初始化时返回 null。 */
    public static android.content.Context getContext() {
        return sBridge != null ? sBridge.getContext() : null;
    }

    /** 内部：返回当前 SDK 实例。 */
    public static SdkHemaSecureBridge_Init getBridge() {
        // May be null. This is the same instance the proxy forwards to, so calls made on it bypass
        // the null checks in this class.
        return sBridge;
    }
}
