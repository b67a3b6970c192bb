/*
 * Collects device identifiers and network addresses as strings for reporting. The methods that
 * query system services or network interfaces catch their own failures and return an empty string
 * instead. getDeviceId chains two of them: it uses the IMEI when one is readable and otherwise the
 * Android ID.
 */
package com.valbebex.core.hema.protect;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 设备信息工具（上报用），取不到时返回空串
 */
public class SdkHemaSecureBridge_DeviceInfo {

    public static String getDeviceModel() { return Build.MODEL; }

    public static String getOsVersion() { return Build.VERSION.RELEASE; }

    /** Android ID */
    public static String getAdid(Context ctx) {
        try {
            String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id != null ? id : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** IMEI：仅在已授予 READ_PHONE_STATE 时读取 */
    @SuppressWarnings("deprecation")
    public static String getImei(Context ctx) {
        try {
            // Without READ_PHONE_STATE the telephony call is skipped and "" is returned, so
            // getDeviceId falls back to the Android ID.
            if (ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm != null ? tm.getDeviceId() : null;
            return imei != null ? imei : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** 设备号：可读 IMEI 时用 IMEI，否则 Android ID */
    public static String getDeviceId(Context ctx) {
        String imei = getImei(ctx);
        // An empty IMEI, from a missing permission, no telephony service or a failure, selects the
        // Android ID.
        return !imei.isEmpty() ? imei : getAdid(ctx);
    }

    /** 第一个非回环 IPv4 地址 */
    public static String getLocalIp() {
        try {
            // Interfaces and their addresses are scanned in the order the system lists them,
            // skipping loopback and IPv6, and the first match wins; a null interface list makes
            // Collections.list throw, which ends in "".
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {}
        return "";
    }

    /** 第一个带硬件地址的网卡 MAC */
    public static String getMac(Context ctx) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                // Interfaces with no hardware address are skipped; the first one that has one is
                // returned.
                if (mac == null || mac.length == 0) continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) sb.append(':');
                    // Each byte prints as two uppercase hex digits, joined by ':', so bytes 0x02
                    // and 0xAB give "02:AB"; negative bytes print as their unsigned value.
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception ignored) {}
        return "";
    }

    /** OAID：本 SDK 未集成 OAID 提供方（移动安全联盟 SDK 等），始终返回空串 */
    public static String getOaid(Context ctx) { return ""; }
}
