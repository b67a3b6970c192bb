/*
 * Carries one recharge order: product, server, role and extra fields as strings, plus the order
 * number and an integer result that are set once the order has been placed.
 */
package com.valbebex.core.hema.protect;

/**
 * 充值订单模型
 */
public class SdkHemaSecureBridge_PayOrder {
    public String productId;
    public String productName;
    /** 金额（字符串） */
    public String productPrice;
    public String serverId;
    public String serverName;
    public String roleId;
    public String roleName;
    public String extInfo;
    /** 服务端下单后返回的订单号 */
    public String orderNo;
    /** 支付结果（3 = 下单失败） */
    public int payResult;
}
