package com.valbebex.core.hema.protect;

/**
 * 登录用户数据模型（H5 登录页与登录接口返回的 JSON：token、accountId、expireAt、playerName）
 */
public class SdkHemaSecureBridge_UserData {
    public String accountId;
    public String playerName;
    public String token;
    /** 过期时间（Unix 秒），0 表示服务端未下发 */
    public long expireAt;
}
