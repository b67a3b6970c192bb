/*
 * Connects the game's script side to an account and payment SDK reached through
 * SdkHemaSecureProxy, and keeps all of its state in static fields. onCreate starts the SDK and
 * registers a single callback object, while initClient gathers device and package details, sends
 * them to the script side as a "pfInit|" message, and then loads channel settings from an asset.
 * initSDK can be called before the SDK has finished starting: it sets autoLogin, and the
 * init-success callback then runs the deferred login. Login callbacks fill userId, userToken and
 * the age fields, which loginGame, commitUserInfo and pay read; commitUserInfo and pay return
 * early while userId is empty. Messages go out through JsJavaBridge.pushPlatformFunc as a name and
 * a payload joined by "|".
 */
package com.cocos.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.valbebex.SdkHemaSecureProxy;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_Callback;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_Init;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_PayOrder;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_RoleData;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_UserData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformSDK {
    private static Activity mainActivity = AppActivity.instance;
    private static String TAG = "legend-platform";

    // 游戏id
     private static String pid = "fmjjz";
    /**
     * Passed to SdkHemaSecureProxy.init together with appkey when hemaSdkInit runs.
     */
    private static String appid = "YOUR_APP_ID";
    private static String appkey = "YOUR_APP_KEY";
    private static String username = "";

    /**
     * Set to true at the end of initClient.
     */
    static Boolean isInitClient = false;
    /**
     * Becomes true only when onInitFinished reports code 0. initSDK, which logs in at once only
     * when this is set, and showExit, which quits immediately while it is unset, both read it.
     */
    static Boolean sdkInited = false;
    /**
     * Set by initSDK so that a login requested before the SDK has finished starting is carried out
     * by the init-success callback.
     */
    static Boolean autoLogin = false;
    /**
     * These keep their defaults of 0 and "" unless initClient parses them from the channel asset.
     * channel_id is then sent with every "pfLogin" message.
     */
    public static int channel_id = 0;
    public static String bootstrap_url = "";
    public static String extra_param = "";

    public static void initClient(AppActivity activity) {
        Log.i(TAG, "pid:" + pid);
        int versionCode = 0;
        String versionName = "";
        try {
            // If reading the package info fails, versionName stays "" and versionCode stays 0, and
            // the init message is still sent with those values.
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            // 取不到版本信息时使用默认值
        }
        JSONObject initMsg = new JSONObject();
        try {
            initMsg.put("pid", pid);//游戏id
            initMsg.put("deviceOsVer", Build.VERSION.RELEASE); //操作系统版本
            initMsg.put("deviceProduct", Build.MANUFACTURER);//手机厂商
            initMsg.put("deviceType", Build.MODEL); //设备类型
            // The device id is always sent as an empty string, and the same value is stored in
            // mDeviceId.
            mDeviceId = "";
            initMsg.put("deviceId", mDeviceId);// 设备号
            initMsg.put("isDebug", "");//是否是调试环境
            initMsg.put("versionName", versionName);//客户端版本号
            initMsg.put("versionCode", versionCode);//客户端版本码
            initMsg.put("packageName", activity.getPackageName());
            initMsg.put("cpuabi", MyUtils.getCPUABI());
            initMsg.put("notchHeight", getNotchHeight());
            // showQuitUI starts at 0. It is switched to 1 through a "changeInfo" message once the
            // SDK reports a successful init.
            initMsg.put("showQuitUI", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The init message goes out before the channel asset is read, so it carries no channel
        // data.
        JsJavaBridge.pushPlatformFunc("pfInit|" + initMsg.toString());
        Log.i(TAG, "clientInit end 时间：" + (System.currentTimeMillis() - AppActivity.nowTime));
        // Resets the shared timestamp so that the next timing log, in the SDK init callback,
        // measures from this point.
        AppActivity.nowTime = System.currentTimeMillis();
        isInitClient = true;

        MyUtils.refreshBatteryState();
        MyUtils.refreshNetworkState();
        // A rotation message is sent only when MyUtils.orientation is non-zero.
        if (MyUtils.orientation != 0)
            JsJavaBridge.pushPlatformFunc("rotation|" + statusBarOrientationChange());

        try {
            // When the asset is missing, getJson returns "". The JSONObject constructor then
            // throws JSONException, which is caught, so channel_id and bootstrap_url keep their
            // previous values.
            String jsonStr = getJson("sdk_sec_bridge_channel.json");
            JSONObject obj = new JSONObject(jsonStr);
            int channelId = obj.getInt("channel_id");
            String bootstrapUrl = obj.getString("bootstrap_url");

            // Both fields are assigned only after both keys have parsed, so a missing key leaves
            // both fields unchanged.
            channel_id = channelId;
            bootstrap_url = bootstrapUrl;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a text asset through AppActivity.instance and joins its lines with no separator. For
     * example, the lines "{" and "\"a\":1}" become "{\"a\":1}". On an IOException, any text read
     * so far is discarded and the method returns an empty string.
     */
    public static String getJson(String fileName) {
        StringBuilder stringBuilder = new StringBuilder();
        AssetManager assetManager = AppActivity.instance.getAssets();
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager.open(fileName)))) {
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            stringBuilder.delete(0, stringBuilder.length());
        }
        return stringBuilder.toString().trim();
    }

    /**
     * autoLogin is set before the check. If the SDK has not finished starting, onInitFinished
     * performs the login later; otherwise the login happens here and now.
     */
    public static void initSDK(Activity activity) {
        Log.i(TAG, "initSDK: SDK初始化");
        autoLogin = true;
        if (!sdkInited)
            return;
        Log.i(TAG, "要loginSDK了");
        loginSDK(activity);
    }

    /**
     * SDK初始化
     */
    public static void hemaSdkInit() {
        // Registers the callback immediately after init and before start(), so that every SDK
        // event produced by start() reaches the handler below.
        SdkHemaSecureProxy.init(AppActivity.instance, appid, appkey);
        SdkHemaSecureProxy.setCallback(new SdkHemaSecureBridge_Callback() {
            @Override
            public void onInitFinished(int initResult, String msg) {
                // Only code 0 counts as success. Any other code is logged and leaves sdkInited
                // false, which means initSDK never logs in and showExit still quits at once.
                switch (initResult) {
                    case 0:
                        Log.i(TAG, "SDK initCallback  时间：" + (System.currentTimeMillis() - AppActivity.nowTime));
                        AppActivity.nowTime = System.currentTimeMillis();
                        //初始化成功
                        sdkInited = true;
                        Log.i(TAG, "SDK初始化完成");
                        JSONObject changeInfo = new JSONObject();
                        try {
                            changeInfo.put("showQuitUI", 1);
                            JsJavaBridge.pushPlatformFunc("changeInfo|" + changeInfo.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Performs the login that initSDK deferred because it was called before
                        // this callback.
                        if (autoLogin)
                            PlatformSDK.loginSDK(AppActivity.instance);//初始化完成后自动登录
                        ScreenOrientationHelper.ScreenOrientationChangeListener listener = new ScreenOrientationHelper.ScreenOrientationChangeListener() {
                            @Override
                            public void onChange(int i) {
                                Log.i(TAG, "屏幕旋转" + i);
                                MyUtils.statusBarOrientation(i);
                            }
                        };
                        // The orientation listener is registered only after a successful init.
                        new ScreenOrientationHelper().init(AppActivity.instance, listener);
                        break;
                    default:
                        Log.i(TAG, "init_code:" + initResult + "\n message:" + msg);
                        break;
                }
            }

            @Override
            public void onLoginFinished(int loginCode, String msg, SdkHemaSecureBridge_UserData userData) {
                // On success, the bridge's account id and sub-token are copied first. The
                // callback's own accountId then overwrites userId, and the age is fixed at 18 with
                // realName set to true for the later "pfLogin" message.
                if (loginCode == 0) {
                    //登录成功
                    callPlatformApi();
                    Log.i(TAG, "登录成功，" + "uid:" + userData.accountId + " ,playerName:" + userData.playerName);
                    userId = userData.accountId;
                    username = userData.playerName;
                    realAge = 18;
                    realName = true;
                } else {
                    Log.i(TAG, "登录失败");
                    // A failed login is reported to the script side as "loginFile|1", and the
                    // local login fields are left unchanged.
                    JsJavaBridge.pushPlatformFunc("loginFile" + "|" + "1");
                }
            }

            @Override
            public void onFlowComplete() {
                // Refreshes userId and userToken from the bridge before loginGame sends them.
                // Account, token and channel come from the fields as they are at this moment.
                callPlatformApi();
                loginGame();


            }

            @Override
            public void onProtocolEnd(boolean bAgree) {
            }

            @Override
            public void onPayFinished(int cbCode, String msg, SdkHemaSecureBridge_PayOrder payOrder) {
                Log.i(TAG, "支付结果，errorCode:" + cbCode + "msg" + msg);
            }

            @Override
            public void onExitFinished(int exitResult, String result) {
            }

            @Override
            public void onUpRoleFinished(int cbCode, String msg) {
                Log.i(TAG, "onUpRoleFinished，Code:" + cbCode + "msg" + msg);
            }

            @Override
            public void onLogoutFinished(int cbCode, String msg) {
                Log.i(TAG, "登出成功");
                // After telling the script side about the logout, the login UI is opened again
                // immediately. This is also how switchAccount leads to a fresh login.
                JsJavaBridge.pushPlatformFunc("onLogout|");
                loginSDK(AppActivity.instance);
            }
        });
        SdkHemaSecureProxy.start();
    }

    public static void loginSDK(Activity activity) {
        SdkHemaSecureProxy.login();
    }

    private static String userId = "";
    private static String userToken = "";
    private static int realAge = 0;
    private static boolean realName = false;

    /**
     * Sends the current login fields to the script side as a "pfLogin|" JSON message. Before
     * onLoginFinished succeeds, these are an empty account and token, age 0, and isRealName false.
     */
    public static void loginGame() {
        JSONObject loginInfo = new JSONObject();
        try {
            loginInfo.put("account", userId);
            loginInfo.put("token", userToken);
            loginInfo.put("channel", channel_id);
            loginInfo.put("isRealName", realName); // 是否实名认证, true, false
            loginInfo.put("age", realAge); // 玩家年龄
            loginInfo.put("showQuitUI", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsJavaBridge.pushPlatformFunc("pfLogin|" + loginInfo.toString());
    }

    public static void callPlatformApi() {
        SdkHemaSecureBridge_Init bridge = SdkHemaSecureProxy.getBridge();
        // The fields are updated only when the bridge exists and reports a logged-in user;
        // otherwise the previous userId and userToken are kept.
        if (bridge != null && bridge.isLoggedIn()) {
            String token = bridge.getSubToken();
            String accountID = bridge.getAccountId();
            Log.i("GameSDK", "AccountId: " + accountID);
            userId = accountID;
            userToken = token;
        }
    }

    /**
     * Converts the game's role JSON into an SDK role record and uploads it. It does nothing until
     * a login has set userId.
     */
    public static void commitUserInfo(Activity activity, JSONObject commitInfoStr) {
        if ("".equals(userId)) {
            return;
        }
        try {
            // optString falls back to "0" only when the key is missing. A key that is present but
            // holds an empty string yields "", and the next check turns that into "0".
            String power = commitInfoStr.optString("power", "0");
            if (power.isEmpty()) {
                power = "0";
            }
            long createTime = commitInfoStr.optLong("createTime");
            String create_time;
            if (createTime > 0) {
                create_time = String.valueOf(createTime / 1000);
            } else {
                create_time = String.valueOf(System.currentTimeMillis() / 1000);
            }
            int subType = commitInfoStr.optInt("subType");
            String zoneId = commitInfoStr.optString("zoneId", "无");
            String zoneName = commitInfoStr.optString("zoneName", "无");
            String roleID = commitInfoStr.optString("roleId", "无");
            String roleName = commitInfoStr.optString("roleName", "无");
            String roleLevel = commitInfoStr.optString("roleLevel", "0");
            String sex = commitInfoStr.optString("sex", "0");
            String vipLv = commitInfoStr.optString("vipLv", "0");
            String guildName = commitInfoStr.optString("guildName", "无");
            String partId = commitInfoStr.optString("partId", "无");
            String partyRoleId = commitInfoStr.optString("partyRoleId", "无");
            String partyRoleName = commitInfoStr.optString("partyRoleName", "无");
            String professionId = commitInfoStr.optString("professionId", "无");
            String profession = commitInfoStr.optString("profession", "无");
            String friendList = commitInfoStr.optString("friendlist", "无");
            String zsLv = commitInfoStr.optString("zsLv", "0");
            String jobName = commitInfoStr.optString("jobName", "无");

            SdkHemaSecureBridge_RoleData roleData = new SdkHemaSecureBridge_RoleData();
            // subType 3, 4 and 5 map to the create, online and levelUp events. Any other value
            // leaves uploadType at whatever a new SdkHemaSecureBridge_RoleData holds.
            switch (subType) {
                case 3:
                    roleData.uploadType = SdkHemaSecureBridge_RoleData.Event.create;
                    break;
                case 4:
                    roleData.uploadType = SdkHemaSecureBridge_RoleData.Event.online;
                    commitInfoStr.getLong("balance");
                    break;
                case 5:
                    roleData.uploadType = SdkHemaSecureBridge_RoleData.Event.levelUp;
                    commitInfoStr.getLong("balance");
                    break;
            }
            roleData.roleId = roleID;
            roleData.roleName = roleName;
            roleData.serverId = zoneId;
            roleData.serverName = zoneName;
            roleData.roleLevel = roleLevel;
            roleData.roleVip = vipLv;
            roleData.fightingCapacity = power;
            roleData.profession = jobName;
            // Gender comes from the string form of "sex": "1" maps to male, "2" to female, and
            // anything else, including the default "0", maps to unknown.
            if (sex.equals("1")) {
                roleData.gender = SdkHemaSecureBridge_RoleData.Gender.male;
            } else if (sex.equals("2")) {
                roleData.gender = SdkHemaSecureBridge_RoleData.Gender.female;
            } else {
                roleData.gender = SdkHemaSecureBridge_RoleData.Gender.unknown;
            }

            // This runs only if nothing above threw JSONException. The SDK reports the upload
            // result through onUpRoleFinished.
            SdkHemaSecureProxy.onUpRole(roleData);

        } catch (JSONException e) {
            Log.e(TAG, "【-----原始数据错误-----】");
            e.printStackTrace();
            Log.e(TAG, "【-----end-----】");
        }
    }

    /**
     * Only logs out. The fresh login follows from onLogoutFinished, which calls loginSDK.
     */
    public static void switchAccount(Activity activity) {
        logoutSDK(activity);
    }

    public static void pay(Activity activity, JSONObject param) {
        Log.i(TAG, "pay params: " + param.toString());
        // No order is created while userId is empty, and the params are logged before this check.
        if ("".equals(userId)) {
            return;
        }
        String item_name = param.optString("goodsName");
        String exp = param.optString("extra");
        String out_trade_no = param.optString("orderId");
        String cp_money = param.optString("count");
        double goodsPrice = param.optDouble("price", 0);
        // price is scaled by 100 for the SDK and rounded to a whole number. For example, price 6
        // becomes 600 and 0.29 becomes 29, sent below as "600.0" and "29.0".
        goodsPrice = Math.round(goodsPrice * 100); //金额乘100后传给SDK
        String goodsId = param.optString("product_id", "无");
        String zoneId = param.optString("zoneId", "无");
        String zoneName = param.optString("zoneName", "无");
        String roleId = param.optString("roleId", "无");
        String roleName = param.optString("roleName", "无");
        String roleLevel = param.optString("roleLevel", "0");
        String vipLv = param.optString("vipLv", "无");
        long balance = param.optLong("balance", 0);
        String guildName = param.optString("guildName", "无");

        String desc = param.optString("desc", "无");
        String pay_url = param.optString("payUrl", "无");
        long createTime = param.optLong("createTime", 0);


        SdkHemaSecureBridge_PayOrder order = new SdkHemaSecureBridge_PayOrder();
        order.productId = goodsId;
        order.productName = item_name;
        // String.valueOf of a double keeps the decimal part, so the price is sent as text such as
        // "600.0" rather than "600".
        order.productPrice = String.valueOf(goodsPrice);
        order.serverId = zoneId;
        order.serverName = zoneName;
        order.roleId = roleId;
        order.roleName = roleName;
        order.extInfo = exp;
        // The SDK reports the result through onPayFinished, which only logs it.
        SdkHemaSecureProxy.createRecharge(order);
    }

    /**
     * Encodes the input as UTF-8 form data, so "a b&c" becomes "a+b%26c". If the encoding is
     * rejected, the method returns "".
     */
    public static String urlEncode(String input) {
        String encodedString = "";
        try {
            encodedString = URLEncoder.encode(input, "UTF-8");
            System.out.println("内置 URL 编码结果: " + encodedString);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "【-----编码数据错误-----】");
            e.printStackTrace();
            Log.e(TAG, "【-----end-----】");
        }
        return encodedString;
    }

    static int getNotchHeight() {
        return MyUtils.getNotchHeight();
    }

    static String statusBarOrientationChange() {
        return MyUtils.statusBarOrientationChange();
    }

    public static void copyClipboard(Activity activity, String url) {
        android.content.ClipboardManager mClipboardManager = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData cd = ClipData.newPlainText("Label", url);
        // The clip is set only when the clipboard service is available. "Label" is its description
        // and is not the copied text.
        if (mClipboardManager != null) {
            mClipboardManager.setPrimaryClip(cd);
        }
    }


    public static void logoutSDK(Activity activity) {
        SdkHemaSecureProxy.logout();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Returns false only for a back-key press-down. Every other key, and the back key's release,
     * returns true.
     */
    public static boolean onKeyDown(int keyCode, KeyEvent event) {
        // 返回键按下时返回false, 其余情况返回true
        return keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "requestCode:" + requestCode);
    }

    public static void onNewIntent(Intent intent) {
    }

    public static void onResume() {
    }


    public static void onPause() {
    }


    public static void onStop() {
    }


    /**
     * 重启应用
     */
    public static void restart() {
        Context context = AppActivity.instance.getApplicationContext();
        // 获取PackageManager
        PackageManager packageManager = context.getPackageManager();
        // 获取启动Intent
        Intent startIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent, nothing is restarted and the process is not killed.
        if (startIntent != null) {
            // CLEAR_TASK together with NEW_TASK starts the launch activity in a fresh task,
            // clearing any old activities in that task.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // 创建PendingIntent
            PendingIntent restartIntent = PendingIntent.getActivity(context, 0, startIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            try {
                // The intent is sent before the process is killed. If sending fails, the exception
                // is only printed and the process is still killed.
                restartIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
            // 结束当前应用进程
            if (AppActivity.instance != null)
                AppActivity.instance.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public static void onStart() {
    }


    public static void onRestart() {
    }


    public static void onDestroy() {
    }

    public static void onConfigurationChanged(Configuration newConfig) {
    }

    public static void onRestoreInstanceState(Bundle savedInstanceState) {
    }


    public static void onSaveInstanceState(Bundle outState) {
    }


    public static void onBackPressed() {
    }

    public static void onLowMemory() {
    }

    static void showExit(Activity activity, boolean isCustomExitUI) {
        // Quits only while the SDK has not reported a successful init. After a successful init,
        // this method does nothing.
        if (!sdkInited) {
            Log.i(TAG, "初始化结果返回前，直接退出游戏 SDK要求");
            activity.finish();
            System.exit(0);
        }
    }

    /**
     * Finishes the activity and then ends the JVM with status 0, whatever the arguments are.
     */
    static void doExit(Activity activity, boolean isCustomExitUI) {
        Log.i(TAG, "使用游戏的退出UI已经确定了");
        activity.finish();
        System.exit(0);


    }

    /**
     * Assigned "" by initClient, which sends it as the deviceId.
     */
    private static String mDeviceId = null;

    private static final int REQUESTCODE = 1001;


    public static void onCreate(Bundle savedInstanceState) {
        // Starting the SDK here means it may finish starting before or after initSDK is called.
        // autoLogin and sdkInited cover both orders.
        hemaSdkInit();
    }

    //退出对话框
    private static void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.instance);
        builder.setMessage("确认退出游戏吗？");
        builder.setTitle("提示");
        // Confirming calls onDestroy and then ends the process. The negative button has an empty
        // handler, so that click only closes the dialog.
        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //退出程序
                onDestroy();
                System.exit(0);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }
}
