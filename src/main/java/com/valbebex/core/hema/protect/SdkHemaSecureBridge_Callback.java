package com.valbebex.core.hema.protect;

/**
 * SDK 回调接口（游戏侧实现，通过 SdkHemaSecureProxy.setCallback 注册）
 */
public interface SdkHemaSecureBridge_Callback {

    /** 初始化结果，0 为成功 */
    void onInitFinished(int code, String msg);

    /** 登录结果，0 为成功，失败时 userData 为 null */
    void onLoginFinished(int code, String msg, SdkHemaSecureBridge_UserData userData);

    /** 登录后绑定手机、实名、选小号整个流程结束 */
    void onFlowComplete();

    /** 隐私协议结果 */
    void onProtocolEnd(boolean agreed);

    /** 支付结果 */
    void onPayFinished(int code, String msg, SdkHemaSecureBridge_PayOrder payOrder);

    /** 退出结果 */
    void onExitFinished(int code, String msg);

    /** 角色上报结果 */
    void onUpRoleFinished(int code, String msg);

    /** 登出结果 */
    void onLogoutFinished(int code, String msg);
}
