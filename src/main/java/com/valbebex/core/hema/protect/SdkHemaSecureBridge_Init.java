/*
 * Runs a game SDK's client side as one process-wide singleton. It reads channel, guild, hume
 * channel and alliance identifiers from bundled assets and from the installed APK's signing block
 * or ZIP comment, then drives start-up and account flows against a backend through
 * SdkHemaSecureBridge_ApiClient. Start-up runs fetchConfig, a splash activity, a privacy step and
 * doInit in that order. Login checks a stored token and then chains phone-binding, real-name and
 * sub-account H5 pages in WebViews. init and setCallback must both run before start. A lifecycle
 * listener tracks the foreground activity, and WebView requests made while none is usable are
 * parked and replayed on the next resume.
 */
package com.valbebex.core.hema.protect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SdkHemaSecureBridge_Init {

    /**
     * Published through volatile so the double-checked locking in getInstance never hands out a
     * partly built object.
     */
    private static volatile SdkHemaSecureBridge_Init instance;

    private static final String TAG = "SdkHemaSecureBridge_Init";

    private static final String DEFAULT_BOOTSTRAP_URL = "https://sdk-bootstrap.example";
    private static final int    DEFAULT_CHANNEL_ID    = 0;
    public static final String  VERSION             = "1.0.0";
    public static final int     VERSION_CODE        = 1;

    // APK 签名块中公会配置的 ID
    private static final int    GUILD_BLOCK_ID    = 1212501313;
    // APK 签名块中巨量渠道号的 ID
    private static final int    HUME_CHANNEL_BLOCK_ID = -1721342362;
    /**
     * Compared against the 16 bytes just before the central directory. The APK Signing Block ends
     * with this magic, so a mismatch means there is no such block and both signing-block readers
     * give up.
     */
    private static final byte[] APK_SIG_BLOCK_MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.UTF_8);

    /**
     * Sent as channel_id in init, login, role and H5 requests. It stays 0 unless
     * sdk_sec_bridge_channel.json supplies channel_id or the five-argument init is given another
     * value.
     */
    private int    channelId    = DEFAULT_CHANNEL_ID;
    /**
     * Both readers turn a null into an empty string, and an empty value counts as not found.
     */
    private String humeChannelId = "";  // 巨量渠道号（不影响登录/上角色等公共字段）

    // 公会API字段（可选，不填时默认0）
    private int guildId = 0;
    /**
     * Like guildId, this is set first from the signing block or assets and later replaced by a
     * positive promote_org_id from the init response.
     */
    private int promoteOrgId = 0;

    // 联盟字段（从 sdk_sec_bridge_channel.json 读取）
    private int allianceId = 0;
    /**
     * Alliance fields are added to the init and recharge bodies only when greater than 0, so the
     * default 0 leaves them out entirely.
     */
    private int memberPlatformId = 0;
    private int allianceGameId = 0;

    private Application app;
    private Context ctx;
    /**
     * Created in init with the bootstrap URL and switched to server_url once the config call
     * succeeds, so every later request goes to the server the config names.
     */
    private SdkHemaSecureBridge_ApiClient api;
    /**
     * Persists the token, account id, expiry, player name and privacy consent that login,
     * auto-login and logout read and clear.
     */
    private SdkHemaSecureBridge_TokenManager tokenMgr;
    /**
     * Stays null until doInit succeeds. Every reader treats null as absent and falls back, for
     * example to serverUrl for the H5 base or to a game_id of 0 or 1.
     */
    private SdkHemaSecureBridge_Config config;
    private SdkHemaSecureBridge_Callback callback;
    /**
     * Written only by the lifecycle listener: set on resume, and cleared when that same activity
     * is destroyed.
     */
    private Activity currentActivity;
    /**
     * Non-null while a floating window is shown. Every hide path also sets it to null so showFloat
     * can build a new one.
     */
    private SdkHemaSecureBridge_FloatWindow mFloatWindow;

    private String bootstrapUrl;
    private String appId;
    private String appKey;
    /**
     * Null until fetchConfig succeeds. getBaseUrl falls back to bootstrapUrl while it is null, and
     * the H5 page builders use it when config has no h5Base.
     */
    private String serverUrl;
    /**
     * Turns true only on a successful doInit response and is never reset in this class.
     */
    private boolean initialized = false;

    // 流程数据（从启动配置获取）
    private String flowLogoUrl;
    /**
     * Filled by fetchConfig and passed to the splash activity together with flowLogoUrl. Missing
     * keys become empty strings.
     */
    private String flowGameName;

    // 屏幕方向："portrait"=竖屏  "landscape"=横屏（由启动配置接口返回）
    private String orientation = "";

    // 横竖版本闪屏URL
    private String flowShuSplashUrl;
    /**
     * isLandscapeOrientation decides which splash URL is used, and each one falls back to the
     * other when empty.
     */
    private String flowHengSplashUrl;

    // 平台方Logo URL（由启动配置接口返回）
    private String flowPlatformLogo;

    // 当前用户账号ID（登录成功后记录）
    private String currentAccountId;
    /**
     * When set and non-empty, this overrides the parent token in getSubToken. Every logout path
     * sets it back to null.
     */
    private String flowSubToken;
    private Gson gson = new Gson();

    private SdkHemaSecureBridge_Init() {}

    /**
     * Checks once without the lock for the fast path and again under it, so two threads racing on
     * first use still create only one instance.
     */
    public static SdkHemaSecureBridge_Init getInstance() {
        if (instance == null) {
            synchronized (SdkHemaSecureBridge_Init.class) {
                if (instance == null) {
                    instance = new SdkHemaSecureBridge_Init();
                }
            }
        }
        return instance;
    }

    /**
     * Reads bootstrap_url and channel_id from the channel asset, then loads guild and hume channel
     * ids before delegating. Defaults are kept for keys that are missing or JSON null, or for the
     * whole file when it is absent or unparsable. The five-argument overload skips
     * readGuildConfig, so only this entry point fills the guild, promote org and hume channel
     * values.
     */
    public void init(Application application, String appId, String appKey) {
        String url = DEFAULT_BOOTSTRAP_URL;
        int cid = DEFAULT_CHANNEL_ID;

        try {
            InputStream is = application.getAssets().open("sdk_sec_bridge_channel.json");
            // Sizes the buffer from available() and reads once. Every asset read in this class
            // uses the same pattern.
            byte[] buf = new byte[is.available()];
            is.read(buf);
            is.close();
            String json = new String(buf, "UTF-8");
            // An empty file parses to null. The has call below then throws into the catch, which
            // keeps the defaults.
            JsonObject cfg = gson.fromJson(json, JsonObject.class);
            if (cfg.has("bootstrap_url") && !cfg.get("bootstrap_url").isJsonNull())
                url = cfg.get("bootstrap_url").getAsString();
            if (cfg.has("channel_id") && !cfg.get("channel_id").isJsonNull())
                cid = cfg.get("channel_id").getAsInt();
            Log.d(TAG, "channel_id: " + cid);
        } catch (Exception e) {
            Log.d(TAG, "sdk_sec_bridge_channel.json 读取失败，使用默认值: " + e.getMessage());
        }

        readGuildConfig(application);
        init(application, url, appId, appKey, cid);
    }

    /**
     * Stores the app and identifiers, loads alliance fields, builds the API client and token
     * manager, and registers the lifecycle listener. It makes no network call; start begins the
     * backend sequence.
     */
    public void init(Application app, String bootstrapUrl, String appId, String appKey, int channelId) {
        this.app = app;
        this.ctx = app.getApplicationContext();
        this.bootstrapUrl = bootstrapUrl;
        this.appId = appId;
        this.appKey = appKey;
        this.channelId = channelId;

        // 读取联盟配置
        readAllianceConfig(app);

        // The client begins on the bootstrap URL, and fetchConfig later moves it to server_url.
        this.api = new SdkHemaSecureBridge_ApiClient(bootstrapUrl);
        this.tokenMgr = new SdkHemaSecureBridge_TokenManager(ctx);

        // 注册 Activity 生命周期回调
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Each resume records the foreground activity and replays any WebView request that was
            // parked while no activity was usable.
            @Override
            public void onActivityResumed(Activity a) {
                currentActivity = a;
                flushPendingWebView();
            }
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle o) {}
            // Only the destruction of the tracked activity matters. When it goes, the WebView, the
            // auto-login tip and the floating window tied to it are dismissed, and the float field
            // is cleared so showFloat can recreate it on a later activity. Each dismiss is wrapped
            // separately so one failure does not stop the others.
            @Override public void onActivityDestroyed(Activity a) {
                if (currentActivity == a) {
                    currentActivity = null;
                    try { SdkHemaSecureBridge_WebViewHelper.dismiss(); } catch (Exception ignored) {}
                    try { SdkHemaSecureBridge_AutoLoginTip.dismiss(); } catch (Exception ignored) {}
                    if (mFloatWindow != null) {
                        try { mFloatWindow.hide(); } catch (Exception ignored) {}
                        mFloatWindow = null;
                    }
                }
            }
        });
    }

    // ==================== 公会配置 ====================

    /**
     * 公会配置读取：优先 App Signing Block，assets 作为兜底。
     */
    private void readGuildConfig(Application application) {
        // Signing-block values win, and the assets file is consulted only when the signing block
        // has no guild pair. The hume channel id is looked up separately, from the signing block
        // first and the ZIP comment second.
        if (readGuildFromSigningBlock(application)) {
            Log.d(TAG, "公会配置来源: Signing Block");
        } else if (readGuildFromAssets(application)) {
            Log.d(TAG, "公会配置来源: assets");
        } else {
            Log.d(TAG, "无公会分包配置，使用默认值");
        }
        if (!readHumeChannelFromSigningBlock(application)) {
            readHumeChannelFromApkComment(application);
        }
    }

    /** 从 assets 读取公会配置（兜底） */
    private boolean readGuildFromAssets(Application application) {
        // Returns true whenever the file opens and parses, even if neither key is present. That
        // still keeps readGuildConfig out of its default-value branch.
        try {
            android.content.res.AssetManager am = application.getAssets();
            InputStream is = am.open("sdk_sec_bridge_guild.json");
            byte[] buf = new byte[is.available()];
            is.read(buf);
            is.close();
            String json = new String(buf, "UTF-8");
            JsonObject cfg = gson.fromJson(json, JsonObject.class);
            if (cfg.has("promote_org_id") && !cfg.get("promote_org_id").isJsonNull())
                promoteOrgId = cfg.get("promote_org_id").getAsInt();
            if (cfg.has("guild_id") && !cfg.get("guild_id").isJsonNull())
                guildId = cfg.get("guild_id").getAsInt();
            Log.d(TAG, "公会配置(assets): promoteOrgId=" + promoteOrgId + " guildId=" + guildId);
            return true;
        } catch (Exception e) {
            Log.d(TAG, "No guild config in assets: " + e.getMessage());
            return false;
        }
    }

    /**
     * 从 App Signing Block 读取公会配置（id=GUILD_BLOCK_ID）。
     */
    private boolean readGuildFromSigningBlock(Application application) {
        try {
            // sourceDir is the path of the installed base APK, which the code then reads as a ZIP
            // file.
            String apkPath = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), 0).sourceDir;
            try (RandomAccessFile raf = new RandomAccessFile(apkPath, "r")) {
                long fileLen = raf.length();
                // The EOCD record anchors everything: its bytes 16 to 19 give the central
                // directory start, and the signing block sits directly before that start.
                long eocdPos = findEocd(raf, fileLen);
                if (eocdPos < 0) return false;

                raf.seek(eocdPos + 16);
                long cdOffset = readU32LE(raf);

                long magicPos = cdOffset - 16;
                raf.seek(magicPos);
                byte[] magic = new byte[16];
                raf.readFully(magic);
                if (!Arrays.equals(magic, APK_SIG_BLOCK_MAGIC)) return false;

                // The 8-byte size field sits just before the 16-byte magic, which puts it 24 bytes
                // before the central directory. Its value counts the block minus the block's
                // leading size field.
                long sizeFooterPos = cdOffset - 24;
                raf.seek(sizeFooterPos);
                long blockSize = readU64LE(raf);
                // This is a first estimate. Example: cdOffset 4096 and blockSize 1000 give
                // sizeFooterPos 4072, blockStart 3072, magicPos 4080 and sigBlockLen 1008. The
                // scan below then moves blockStart to where an 8-byte value equal to 1000 first
                // appears.
                long blockStart = sizeFooterPos - blockSize;

                raf.seek(blockStart);
                int sigBlockLen = (int)(magicPos - blockStart);
                byte[] sigBlock = new byte[sigBlockLen];
                raf.readFully(sigBlock);
                // Walks byte by byte for the first little-endian u64 equal to blockSize and treats
                // it as the block's leading size field. If nothing matches, blockStart keeps its
                // estimate.
                for (int i = 0; i <= sigBlockLen - 8; i++) {
                    long headerSize = (sigBlock[i]   & 0xFFL)
                                    | ((sigBlock[i+1] & 0xFFL) <<  8)
                                    | ((sigBlock[i+2] & 0xFFL) << 16)
                                    | ((sigBlock[i+3] & 0xFFL) << 24)
                                    | ((sigBlock[i+4] & 0xFFL) << 32)
                                    | ((sigBlock[i+5] & 0xFFL) << 40)
                                    | ((sigBlock[i+6] & 0xFFL) << 48)
                                    | ((sigBlock[i+7] & 0xFFL) << 56);
                    if (headerSize == blockSize) {
                        blockStart = blockStart + i; // 找到 sig block 位置
                        break;
                    }
                }

                // Skips the 8-byte leading size field so the pointer sits on the first ID-value
                // pair.
                raf.seek(blockStart + 8);
                // Each pair is a u64 length, then a u32 id, then the length minus 4 bytes of data.
                // The walk stops once the pointer nears the trailing size field and magic.
                while (raf.getFilePointer() < cdOffset - 28) {
                    long pairLen = readU64LE(raf);
                    int pairId = readU32LE(raf);
                    int dataLen = (int)(pairLen - 4);

                    // A negative length or one over 64 KiB ends the walk, which also keeps a
                    // misread length from allocating a huge buffer.
                    if (dataLen < 0 || dataLen > 65536) break;

                    // Only the guild pair is parsed. A JSON object lacking either key still
                    // returns true, and any field it does not name keeps its value.
                    if (pairId == GUILD_BLOCK_ID) {
                        byte[] data = new byte[dataLen];
                        raf.readFully(data);
                        String json = new String(data, "UTF-8");
                        JsonObject cfg = gson.fromJson(json, JsonObject.class);
                        if (cfg.has("promote_org_id") && !cfg.get("promote_org_id").isJsonNull())
                            promoteOrgId = cfg.get("promote_org_id").getAsInt();
                        if (cfg.has("guild_id") && !cfg.get("guild_id").isJsonNull())
                            guildId = cfg.get("guild_id").getAsInt();
                        Log.d(TAG, "公会配置(SigningBlock): promoteOrgId=" + promoteOrgId + " guildId=" + guildId);
                        return true;
                    } else {
                        // Other pairs are skipped by seeking past their data without reading it.
                        raf.seek(raf.getFilePointer() + dataLen);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including an unreadable APK path or bad JSON, is logged and treated as
            // no guild pair.
            Log.d(TAG, "SigningBlock scan failed: " + e.getMessage());
        }
        return false;
    }

    /**
     * 从 ZIP 注释读取巨量渠道号（签名块未提供时的兜底）。
     */
    private boolean readHumeChannelFromApkComment(Application application) {
        // Reads the ZIP archive comment that follows the EOCD, cuts it from the first '{' to the
        // last '}', and parses that span as JSON. Text outside the braces is ignored.
        try {
            String apkPath = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), 0).sourceDir;
            try (RandomAccessFile raf = new RandomAccessFile(apkPath, "r")) {
                long fileLen = raf.length();
                long eocdPos = findEocd(raf, fileLen);
                if (eocdPos < 0) return false;
                // EOCD bytes 20 and 21 hold the comment length, little-endian. The comment itself
                // starts at byte 22, right after these two reads.
                raf.seek(eocdPos + 20);
                int commentLength = (raf.readByte() & 0xFF) | ((raf.readByte() & 0xFF) << 8);
                // A zero length means the archive has no comment, so there is nothing to parse.
                if (commentLength <= 0) return false;
                byte[] comment = new byte[commentLength];
                raf.readFully(comment);
                String str = new String(comment, "UTF-8");
                int start = str.indexOf('{');
                int end = str.lastIndexOf('}');
                // Example: for the comment ch:{"hume_channel_id":"9"}, start is 3 and the
                // substring runs to the closing brace. A comment with no brace pair returns false.
                if (start >= 0 && end > start) {
                    JsonObject obj = gson.fromJson(str.substring(start, end + 1), JsonObject.class);
                    if (obj != null && obj.has("hume_channel_id") && !obj.get("hume_channel_id").isJsonNull())
                        humeChannelId = obj.get("hume_channel_id").getAsString();
                    if (humeChannelId == null) humeChannelId = "";
                    Log.d(TAG, "巨量渠道号(ZIP注释): humeChannelId=" + humeChannelId);
                    // Returns whether the field is non-empty afterwards. An object without the key
                    // leaves the field as it was.
                    return !humeChannelId.isEmpty();
                }
                return false;
            }
        } catch (Exception e) {
            Log.d(TAG, "巨量渠道号(ZIP注释)解析失败: " + e.getMessage());
        }
        return false;
    }

    /** 从 APK 签名块读取巨量渠道号（id=HUME_CHANNEL_BLOCK_ID）。 */
    private boolean readHumeChannelFromSigningBlock(Application application) {
        // Gets every pair at once from readSigningBlockPairs and looks up the hume channel pair. A
        // missing pair or an unreadable APK gives an empty map and a false result.
        Map<Long, byte[]> pairs = readSigningBlockPairs(application);
        // Map keys are unsigned longs, so the negative int id must be masked the same way. For
        // example, -1 masks to 4294967295; an unmasked int would box to Integer and never match.
        byte[] data = pairs.get(HUME_CHANNEL_BLOCK_ID & 0xFFFFFFFFL);
        if (data == null) return false;
        try {
            String json = new String(data, "UTF-8");
            JsonObject obj = gson.fromJson(json, JsonObject.class);
            if (obj.has("hume_channel_id") && !obj.get("hume_channel_id").isJsonNull())
                humeChannelId = obj.get("hume_channel_id").getAsString();
            if (humeChannelId == null) humeChannelId = "";
            Log.d(TAG, "巨量渠道号(SigningBlock): humeChannelId=" + humeChannelId);
            // An id that parses to an empty string counts as absent, which sends readGuildConfig
            // on to the ZIP comment.
            return !humeChannelId.isEmpty();
        } catch (Exception e) {
            Log.d(TAG, "巨量渠道号解析失败: " + e.getMessage());
            return false;
        }
    }

    /** 返回 APK Signing Block 中所有 ID-Value 对（key = pair id 的无符号 long 值）。 */
    private Map<Long, byte[]> readSigningBlockPairs(Application application) {
        // Locates the block the same way readGuildFromSigningBlock does, but keeps every pair's
        // data. On any failure it returns the pairs collected so far, possibly none.
        Map<Long, byte[]> result = new HashMap<>();
        try {
            String apkPath = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), 0).sourceDir;
            try (RandomAccessFile raf = new RandomAccessFile(apkPath, "r")) {
                long fileLen = raf.length();
                long eocdPos = findEocd(raf, fileLen);
                if (eocdPos < 0) return result;

                raf.seek(eocdPos + 16);
                long cdOffset = readU32LE(raf);

                long magicPos = cdOffset - 16;
                raf.seek(magicPos);
                byte[] magic = new byte[16];
                raf.readFully(magic);
                if (!Arrays.equals(magic, APK_SIG_BLOCK_MAGIC)) return result;

                long sizeFooterPos = cdOffset - 24;
                raf.seek(sizeFooterPos);
                long blockSize = readU64LE(raf);
                long blockStart = sizeFooterPos - blockSize;

                raf.seek(blockStart);
                int sigBlockLen = (int)(magicPos - blockStart);
                byte[] sigBlock = new byte[sigBlockLen];
                raf.readFully(sigBlock);
                for (int i = 0; i <= sigBlockLen - 8; i++) {
                    long headerSize = (sigBlock[i]   & 0xFFL)
                                    | ((sigBlock[i+1] & 0xFFL) <<  8)
                                    | ((sigBlock[i+2] & 0xFFL) << 16)
                                    | ((sigBlock[i+3] & 0xFFL) << 24)
                                    | ((sigBlock[i+4] & 0xFFL) << 32)
                                    | ((sigBlock[i+5] & 0xFFL) << 40)
                                    | ((sigBlock[i+6] & 0xFFL) << 48)
                                    | ((sigBlock[i+7] & 0xFFL) << 56);
                    if (headerSize == blockSize) {
                        blockStart = blockStart + i;
                        break;
                    }
                }

                raf.seek(blockStart + 8);
                while (raf.getFilePointer() < cdOffset - 28) {
                    long pairLen = readU64LE(raf);
                    int pairId = readU32LE(raf);
                    int dataLen = (int)(pairLen - 4);
                    if (dataLen < 0 || dataLen > 65536) break;
                    byte[] data = new byte[dataLen];
                    raf.readFully(data);
                    // A repeated id overwrites the earlier entry, so the last pair with a given id
                    // wins.
                    result.put(pairId & 0xFFFFFFFFL, data);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "SigningBlock scan: " + e.getMessage());
        }
        return result;
    }

    /** 从文件末尾逆向扫描 ZIP EOCD，返回 EOCD 绝对偏移，-1 表示未找到。 */
    private static long findEocd(RandomAccessFile raf, long fileLen) throws IOException {
        // The EOCD is 22 bytes plus a comment of at most 65535 bytes, so it must begin within the
        // last 65557 bytes. Smaller files are read whole.
        long max = Math.max(0, fileLen - 65557L);
        raf.seek(max);
        int scanLen = (int)(fileLen - max);
        byte[] tail = new byte[scanLen];
        raf.readFully(tail);
        // Searches backwards from the last position where a full 22-byte record fits, so the match
        // nearest the end wins. Example: a 1000-byte file is read from offset 0 and index 978 is
        // tested first.
        for (int i = scanLen - 22; i >= 0; i--) {
            // These four bytes are the ZIP end-of-central-directory signature: 'P', 'K', then 5
            // and 6.
            if (tail[i] == 0x50 && tail[i+1] == 0x4B
                    && tail[i+2] == 0x05 && tail[i+3] == 0x06) {
                return max + i;
            }
        }
        return -1;
    }

    /** 读取小端序 u32 */
    private static int readU32LE(RandomAccessFile raf) throws IOException {
        // Assembles four bytes low byte first into a Java int holding the same 32 bits. Ids with
        // the top bit set, such as the hume block id, therefore come back negative and compare
        // equal to the negative constants.
        int b0 = raf.readByte() & 0xFF;
        int b1 = raf.readByte() & 0xFF;
        int b2 = raf.readByte() & 0xFF;
        int b3 = raf.readByte() & 0xFF;
        return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }

    /** 读取小端序 u64 */
    private static long readU64LE(RandomAccessFile raf) throws IOException {
        // Reads eight bytes low byte first. Each byte is widened to long before shifting so bits
        // above 31 are kept.
        return (raf.readByte() & 0xFFL)
             | ((raf.readByte() & 0xFFL) << 8)
             | ((raf.readByte() & 0xFFL) << 16)
             | ((raf.readByte() & 0xFFL) << 24)
             | ((raf.readByte() & 0xFFL) << 32)
             | ((raf.readByte() & 0xFFL) << 40)
             | ((raf.readByte() & 0xFFL) << 48)
             | ((raf.readByte() & 0xFFL) << 56);
    }

    /**
     * 读取联盟配置（从assets中的sdk_sec_bridge_channel.json）
     */
    private void readAllianceConfig(Application application) {
        // Reads the same channel asset as the three-argument init, but only the alliance keys.
        // Unlike that read, it checks for a null parse result, and any failure leaves all three at
        // 0.
        try {
            InputStream is = application.getAssets().open("sdk_sec_bridge_channel.json");
            byte[] buf = new byte[is.available()];
            is.read(buf);
            is.close();
            String json = new String(buf, "UTF-8");
            JsonObject cfg = gson.fromJson(json, JsonObject.class);
            if (cfg != null) {
                if (cfg.has("alliance_id") && !cfg.get("alliance_id").isJsonNull())
                    allianceId = cfg.get("alliance_id").getAsInt();
                if (cfg.has("member_platform_id") && !cfg.get("member_platform_id").isJsonNull())
                    memberPlatformId = cfg.get("member_platform_id").getAsInt();
                if (cfg.has("alliance_game_id") && !cfg.get("alliance_game_id").isJsonNull())
                    allianceGameId = cfg.get("alliance_game_id").getAsInt();
            }
        } catch (Exception e) {
            Log.d(TAG, "联盟配置读取失败（按普通包处理）: " + e.getMessage());
            // 不影响初始化流程，继续执行
        }
    }

    /**
     * Every outcome of the start-up sequence is reported through the callback, so nothing starts
     * until one is set.
     */
    public void start() {
        if (callback == null) return;
        fetchConfig();
    }

    /**
     * Resumes the post-login chain after the bind-phone page, at the real-name step.
     */
    @SuppressWarnings("unused")
    public void onBindPhoneDone() { showRealname(); }

    /**
     * Resumes the chain after the real-name page by opening sub-account selection.
     */
    @SuppressWarnings("unused")
    public void onRealnameDone() { showSubAccount(); }

    // ==================== 初始化 ====================

    private void fetchConfig() {
        // First backend call, sent to the bootstrap URL with only app_id. Success moves on to the
        // splash screen. A non-zero code, a transport failure or an unparsable response reports
        // onInitFinished and stops start-up.
        HashMap<String, Object> body = new HashMap<>();
        body.put("app_id", appId);

        api.post("/api/sdk/config", body, false, new SdkHemaSecureBridge_ApiClient.Callback() {
            @Override public void onSuccess(int code, String msg, String data) {
                if (code != 0) {
                    if (callback != null) callback.onInitFinished(code, msg);
                    return;
                }
                try {
                    JsonObject d = gson.fromJson(data, JsonObject.class);
                    // A missing server_url keeps requests on the bootstrap URL. These getAsString
                    // calls throw on a JSON null value, which lands in the catch and reports -1.
                    serverUrl = d.has("server_url") ? d.get("server_url").getAsString() : bootstrapUrl;

                    flowGameName = d.has("game_name") ? d.get("game_name").getAsString() : "";
                    flowLogoUrl = d.has("game_logo") ? d.get("game_logo").getAsString() : "";
                    flowShuSplashUrl = d.has("shu_splash_url") ? d.get("shu_splash_url").getAsString() : "";
                    flowHengSplashUrl = d.has("heng_splash_url") ? d.get("heng_splash_url").getAsString() : "";
                    flowPlatformLogo = d.has("platform_logo") ? d.get("platform_logo").getAsString() : "";
                    // 优先读取服务端返回的屏幕方向，覆盖本地配置
                    if (d.has("orientation") && !d.get("orientation").isJsonNull()) {
                        // An absent or null orientation keeps the current value, which starts as
                        // an empty string meaning unspecified.
                        orientation = d.get("orientation").getAsString();
                    }
                    // Runs after serverUrl is set, so getBaseUrl resolves a relative platform_logo
                    // against the server URL.
                    preloadFloatLogo();

                    // Every later request, including doInit, goes to server_url from here on.
                    api.setBaseUrl(serverUrl);
                    Log.d(TAG, "配置获取成功 server_url=" + serverUrl);
                    showSplash();
                } catch (Exception e) {
                    if (callback != null) callback.onInitFinished(-1, "配置解析失败");
                }
            }
            @Override public void onFail(int code, String msg) {
                if (callback != null) callback.onInitFinished(code, msg);
            }
        });
    }

    /**
     * Registers the install with the backend, sending app credentials, device details, the
     * channel, guild and promote org ids, and the hume channel id. Only a code-0 response sets
     * initialized and config; any other result passes its code to onInitFinished.
     */
    private void doInit() {
        HashMap<String, Object> body = new HashMap<>();
        body.put("app_id", appId);
        body.put("app_key", appKey);
        body.put("platform", "android");
        body.put("sdk_version", VERSION);
        body.put("device_model", SdkHemaSecureBridge_DeviceInfo.getDeviceModel());
        body.put("os_version", SdkHemaSecureBridge_DeviceInfo.getOsVersion());
        body.put("device_id", SdkHemaSecureBridge_DeviceInfo.getDeviceId(ctx));
        body.put("package_name", ctx.getPackageName());
        body.put("channel_id", channelId);
        body.put("guild_id", guildId);
        body.put("promote_org_id", promoteOrgId);
        body.put("hume_channel_id", humeChannelId != null ? humeChannelId : "");
        // Zero means the alliance asset gave no value. Such keys are left out of the body rather
        // than sent as 0.
        if (allianceId > 0) body.put("alliance_id", allianceId);
        if (memberPlatformId > 0) body.put("member_platform_id", memberPlatformId);
        if (allianceGameId > 0) body.put("alliance_game_id", allianceGameId);

        api.post("/api/sdk/init", body, false, new SdkHemaSecureBridge_ApiClient.Callback() {
            @Override public void onSuccess(int code, String msg, String data) {
                if (code == 0) {
                    try {
                        JsonObject d = gson.fromJson(data, JsonObject.class);
                        // 后端返回有效的 guild_id 时，优先使用后端值
                        if (d.has("guild_id") && !d.get("guild_id").isJsonNull()) {
                            // A non-positive backend value keeps the locally read id. Example:
                            // with a local guildId of 12, a backend 0 keeps 12, while a backend 34
                            // replaces it.
                            int backendGuildId = d.get("guild_id").getAsInt();
                            if (backendGuildId > 0) guildId = backendGuildId;
                        }
                        if (d.has("promote_org_id") && !d.get("promote_org_id").isJsonNull()) {
                            int backendPromoteOrgId = d.get("promote_org_id").getAsInt();
                            if (backendPromoteOrgId > 0) promoteOrgId = backendPromoteOrgId;
                        }
                    } catch (Exception ignored) {}
                    // The same data is parsed a second time into the typed config used by the H5
                    // URLs, the float window and the game ids.
                    config = gson.fromJson(data, SdkHemaSecureBridge_Config.class);
                    // 后端有返回方向配置时，覆盖本地默认值
                    if (config != null && config.orientation != null && !config.orientation.isEmpty()) {
                        orientation = config.orientation;
                    }
                    // Set before onInitFinished so the host already sees isInitialized as true
                    // inside that callback.
                    initialized = true;
                    if (callback != null) callback.onInitFinished(0, msg);
                } else {
                    if (callback != null) callback.onInitFinished(code, msg);
                }
            }
            @Override public void onFail(int code, String msg) {
                if (callback != null) callback.onInitFinished(code, msg);
            }
        });
    }

    // ==================== 统一流程入口 ====================

    @SuppressWarnings("unused")
    public void onSplashEnd() { showPrivacy(); }

    /**
     * Landscape picks the heng URL and falls back to the shu URL when it is empty; portrait does
     * the reverse. Example: portrait with an empty shu URL and a non-empty heng URL shows the heng
     * image.
     */
    private void showSplash() {
        boolean isLandscape = isLandscapeOrientation();
        String splashUrl;
        if (isLandscape) {
            splashUrl = flowHengSplashUrl;
            if (splashUrl == null || splashUrl.isEmpty()) splashUrl = flowShuSplashUrl;
        } else {
            splashUrl = flowShuSplashUrl;
            if (splashUrl == null || splashUrl.isEmpty()) splashUrl = flowHengSplashUrl;
        }
        Intent intent = new Intent(ctx, SdkHemaSecureBridge_SplashActivity.class);
        intent.putExtra("splash_url", splashUrl);
        intent.putExtra("is_landscape", isLandscape);
        intent.putExtra("logo_url", flowLogoUrl);
        intent.putExtra("game_name", flowGameName);
        // ctx is the application context, which has no task of its own, so starting an activity
        // from it needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * A stored consent skips the privacy activity, reports onProtocolEnd(true) and goes straight
     * to doInit. Otherwise the activity's result comes back through onPrivacyResult.
     */
    private void showPrivacy() {
        if (tokenMgr.hasAgreedPrivacy()) {
            if (callback != null) callback.onProtocolEnd(true);
            doInit();
        } else {
            Intent intent = new Intent(ctx, SdkHemaSecureBridge_PrivacyActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
    }

    /**
     * The consent outcome is reported first. Only an agreement is persisted and continues to
     * doInit; a refusal ends start-up with code -1.
     */
    @SuppressWarnings("unused")
    public void onPrivacyResult(boolean agreed) {
        if (callback != null) callback.onProtocolEnd(agreed);
        if (agreed) {
            tokenMgr.setPrivacyAgreed();
            doInit();
        } else {
            if (callback != null) callback.onInitFinished(-1, "用户拒绝隐私协议");
        }
    }

    /**
     * With a stored non-empty token, asks the backend to check it. A code-0 reply counts as logged
     * in and shows the auto-login tip. Any other code, a failure, or no stored token opens the H5
     * login page.
     */
    public void login() {
        String token = tokenMgr.getToken();
        Log.d(TAG, "doLogin token=" + (token != null ? "<hidden>" : "null"));
        if (token != null && !token.isEmpty()) {
            // The token is attached to the client before the check so the request carries it.
            api.setToken(token);
            HashMap<String, Object> body = new HashMap<>();
            body.put("app_id", appId);
            api.post("/api/sdk/check_token", body, new SdkHemaSecureBridge_ApiClient.Callback() {
                @Override public void onSuccess(int code, String msg, String data) {
                    if (code == 0) {
                        if (data != null && !data.isEmpty()) {
                            try {
                                JSONObject obj = new JSONObject(data);
                                // A positive expire_at extends the stored expiry. A value of 0 or
                                // a missing key leaves it unchanged, and a body that is not JSON
                                // is ignored.
                                long newExpireAt = obj.optLong("expire_at", 0);
                                if (newExpireAt > 0) {
                                    tokenMgr.updateExpireAt(newExpireAt);
                                }
                            } catch (Exception ignored) {}
                        }
                        SdkHemaSecureBridge_UserData userData = new SdkHemaSecureBridge_UserData();
                        userData.accountId = tokenMgr.getAccountId();
                        currentAccountId = userData.accountId;
                        userData.playerName = tokenMgr.getPlayerName();
                        userData.token = tokenMgr.getToken();
                        userData.expireAt = tokenMgr.getExpireAt();
                        // onLoginFinished fires here, before the user confirms or cancels the
                        // auto-login tip. Cancelling later reports onLogoutFinished.
                        if (callback != null) callback.onLoginFinished(0, msg, userData);
                        showAutoLoginPage(userData.playerName);
                    } else {
                        openLoginPage();
                    }
                }
                @Override public void onFail(int code, String msg) {
                    openLoginPage();
                }
            });
        } else {
            openLoginPage();
        }
    }

    /**
     * Captures the account id now but looks up the activity only after a 500 ms delay on the main
     * thread. The tip therefore appears on whichever activity is in front then, and is skipped if
     * none is usable.
     */
    private void showAutoLoginPage(String playerName) {
        String accountId = getAccountId();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Activity activity = currentActivity;
            if (activity != null && !activity.isFinishing()) {
                SdkHemaSecureBridge_AutoLoginTip.show(activity, playerName, accountId);
            }
        }, 500L);
    }

    /**
     * Confirming the tip enters the same phone, real-name and sub-account chain as a fresh login.
     */
    public void onAutoLoginConfirmed() {
        onLoginComplete();
    }

    /**
     * Clears the token on the client and in storage, along with the in-memory account and
     * sub-token. It then reports a logout with code 0 and opens the login page so another account
     * can sign in.
     */
    public void onAutoLoginCancelled() {
        api.setToken(null);
        tokenMgr.clear();
        currentAccountId = null;
        flowSubToken = null;
        if (callback != null) callback.onLogoutFinished(0, "切换账号");
        openLoginPage();
    }

    /**
     * Entry point of the post-login chain: phone binding, then real-name, then sub-account
     * selection.
     */
    public void onLoginComplete() {
        checkPhoneBind();
    }

    /**
     * Only the phone field decides. An empty phone, or one containing ****, opens the bind-phone
     * page, whose completion comes back through onBindPhoneDone. Any parse error or request
     * failure skips to the real-name step.
     */
    private void checkPhoneBind() {
        getUserInfo(new SdkHemaSecureBridge_ApiClient.Callback() {
            @Override public void onSuccess(int code, String msg, String data) {
                try {
                    JsonObject d = gson.fromJson(data, JsonObject.class);
                    String phone = d.has("phone") ? d.get("phone").getAsString() : "";
                    if (phone.isEmpty() || phone.contains("****")) {
                        // An H5 base from config wins. Before doInit succeeds, config is null and
                        // serverUrl is used instead.
                        String h5 = (config != null && config.h5Base != null) ? config.h5Base : serverUrl;
                        openWebView(buildH5Url(h5 + "/sdk-h5/bind-phone", appId), "绑定手机");
                    } else {
                        showRealname();
                    }
                } catch (Exception e) {
                    showRealname();
                }
            }
            @Override public void onFail(int code, String msg) { showRealname(); }
        });
    }

    /**
     * Fetches user info again and treats only is_realname equal to 1 as verified. A missing field
     * or a parse error counts as not verified and opens the real-name page. A failed request skips
     * straight to sub-account selection.
     */
    private void showRealname() {
        getUserInfo(new SdkHemaSecureBridge_ApiClient.Callback() {
            @Override public void onSuccess(int code, String msg, String data) {
                boolean isRealname = false;
                try {
                    JsonObject d = gson.fromJson(data, JsonObject.class);
                    isRealname = d.has("is_realname") && d.get("is_realname").getAsInt() == 1;
                } catch (Exception ignored) {}

                if (isRealname) {
                    showSubAccount();
                } else {
                    String h5 = (config != null && config.h5Base != null) ? config.h5Base : serverUrl;
                    openWebView(buildH5Url(h5 + "/sdk-h5/realname", appId), "实名认证");
                }
            }
            @Override public void onFail(int code, String msg) { showSubAccount(); }
        });
    }

    /**
     * Last page of the chain; what comes after it is reported through onFlowComplete.
     */
    private void showSubAccount() {
        String h5 = (config != null && config.h5Base != null) ? config.h5Base : serverUrl;
        openWebView(buildH5Url(h5 + "/sdk-h5/sub-account", appId), "选择角色");
    }

    /**
     * Greets the player and shows the floating window once config and an activity exist. It then
     * notifies the host and opens the announcement popup with auto=1.
     */
    public void onFlowComplete() {
        Toast.makeText(ctx, "欢迎回来，" + getPlayerName(), Toast.LENGTH_SHORT).show();
        if (mFloatWindow == null && currentActivity != null && config != null) {
            // Posted to the main thread, where the floating window is built. showFloat checks the
            // same conditions again when it runs.
            new Handler(Looper.getMainLooper()).post(() -> showFloat(true));
        }
        if (callback != null) callback.onFlowComplete();
        showGamePopup();
    }

    /**
     * Logs out locally only; unlike logout, it sends no request. It hides the floating window,
     * clears tokens and ids, reports code 0 and reopens the login page.
     */
    public void onLogoutAndRelogin() {
        if (mFloatWindow != null) {
            mFloatWindow.hide();
            mFloatWindow = null;
        }
        api.setToken(null);
        tokenMgr.clear();
        currentAccountId = null;
        flowSubToken = null;
        if (callback != null) callback.onLogoutFinished(0, "已退出");
        showLoginPage();
    }

    // ==================== 公共方法 ====================

    public void realnameAuth(String realName, String idCard, SdkHemaSecureBridge_ApiClient.Callback cb) {
        // The caller's callback receives the raw response, and nothing here changes local state.
        HashMap<String, Object> body = new HashMap<>();
        body.put("app_id", appId);
        body.put("real_name", realName);
        body.put("id_card", idCard);
        api.post("/api/sdk/realname_auth", body, cb);
    }

    /**
     * Fire-and-forget: the response is ignored, and a null scene is sent as login.
     */
    public void sendSmsCode(String phone, String scene) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("app_id", appId);
        body.put("phone", phone);
        body.put("scene", scene != null ? scene : "login");
        api.post("/api/sdk/sms_code", body, false, new SdkHemaSecureBridge_ApiClient.Callback() {
            @Override public void onSuccess(int code, String msg, String data) {}
            @Override public void onFail(int code, String msg) {}
        });
    }

    /**
     * Sends the code with the attribution ids and device details. Success goes through
     * handleLoginSuccess; any other code or a failure reports onLoginFinished with null user data.
     */
    public void loginSms(String phone, String code) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("app_id", appId);
        body.put("phone", phone);
        body.put("code", code);
        body.put("channel_id", channelId);
        body.put("guild_id", guildId);
        body.put("promote_org_id", promoteOrgId);
        body.put("device_model", SdkHemaSecureBridge_DeviceInfo.getDeviceModel());
        body.put("os_version", SdkHemaSecureBridge_DeviceInfo.getOsVersion());
        body.put("device_id", SdkHemaSecureBridge_DeviceInfo.getDeviceId(ctx));
        body.put("sdk_version", VERSION);

        api.post("/api/sdk/login_sms", body, false, new SdkHemaSecureBridge_ApiClient.Callback() {
            @Override public void onSuccess(int code, String msg, String data) {
                if (code == 0) {
                    handleLoginSuccess(data, msg);
                } else {
                    if (callback != null) callback.onLoginFinished(code, msg, null);
                }
            }
            @Override public void onFail(int code, String msg) {
                if (callback != null) callback.onLoginFinished(code, msg, null);
            }
        });
    }

    /**
     * Same body and handling as loginSms, with account and password in place of phone and code.
     */
    public void loginPassword(String account, String password) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("app_id", appId);
        body.put("account", account);
        body.put("password", password);
        body.put("channel_id", channelId);
        body.put("guild_id", guildId);
        body.put("promote_org_id", promoteOrgId);
        body.put("device_model", SdkHemaSecureBridge_DeviceInfo.getDeviceModel());
        body.put("os_version", SdkHemaSecureBridge_DeviceInfo.getOsVersion());
        body.put("device_id", SdkHemaSecureBridge_DeviceInfo.getDeviceId(ctx));
        body.put("sdk_version", VERSION);

        api.post("/api/sdk/login_password", body, false, new SdkHemaSecureBridge_ApiClient.Callback() {
            @Override public void onSuccess(int code, String msg, String data) {
                if (code == 0) {
                    handleLoginSuccess(data, msg);
                } else {
                    if (callback != null) callback.onLoginFinished(code, msg, null);
                }
            }
            @Override public void onFail(int code, String msg) {
                if (callback != null) callback.onLoginFinished(code, msg, null);
            }
        });
    }

    /**
     * Stores the session only when the response parses and carries a token. onLoginFinished still
     * reports code 0 either way, with null user data when the data was empty or null.
     */
    private void handleLoginSuccess(String data, String msg) {
        SdkHemaSecureBridge_UserData userData = gson.fromJson(data, SdkHemaSecureBridge_UserData.class);
        if (userData != null && userData.token != null) {
            api.setToken(userData.token);
            tokenMgr.saveToken(userData.token, userData.accountId, userData.expireAt, userData.playerName);
            currentAccountId = userData.accountId;
        }
        if (callback != null) callback.onLoginFinished(0, msg, userData);
    }

    public SdkHemaSecureBridge_Callback getCallback() { return callback; }

    /**
     * 判断当前是否横版模式。
     * 优先级：服务端/配置下发的方向 > 实际 Activity 方向兜底。
     */
    private boolean isLandscapeOrientation() {
        // Only the exact strings landscape and portrait are honoured. Anything else, including the
        // empty default, falls back to the resumed activity's configuration, and with no activity
        // the answer is portrait.
        if ("landscape".equals(orientation)) return true;
        if ("portrait".equals(orientation)) return false;
        // orientation 未指定时按实际屏幕方向兜底
        return currentActivity != null &&
                currentActivity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    /** 返回服务端/配置驱动的方向字符串，传入 H5 URL 供前端判断 */
    public String getOrientation() {
        // Collapses any orientation value to one of two strings, so the H5 _orient parameter is
        // always landscape or portrait.
        return isLandscapeOrientation() ? "landscape" : "portrait";
    }

    /**
     * A null callback silences every report but does not stop flows already under way; start alone
     * checks for it.
     */
    public void setCallback(SdkHemaSecureBridge_Callback cb) { this.callback = cb; }
    public Context getContext() { return ctx; }
    public Activity getCurrentActivity() { return currentActivity; }
    public boolean isInitialized() { return initialized; }
    public boolean isLoggedIn() { return tokenMgr.isLoggedIn(); }
    /**
     * The in-memory id, set by login or setAccountId, wins over the stored one.
     */
    public String getAccountId() {
        return currentAccountId != null ? currentAccountId : tokenMgr.getAccountId();
    }

    /** 获取子账号 Token，未设置时返回母账号 Token */
    public String getSubToken() {
        return flowSubToken != null && !flowSubToken.isEmpty() ? flowSubToken : tokenMgr.getToken();
    }

    /** 获取母账号 Token（构建 H5 URL 用，会被添加到 URL 参数传给 WebView） */
    public String getToken() { return tokenMgr.getToken(); }

    /** 设置当前活跃账号 */
    public void setAccountId(String accountId) { this.currentAccountId = accountId; }

    /** 设置子账号 Token */
    public void setSubToken(String token) { this.flowSubToken = token; }

    public String getAppId() { return appId; }
    public Gson getGson() { return gson; }
    public SdkHemaSecureBridge_ApiClient getApiClient() { return api; }
    /**
     * Falls back to bootstrapUrl until fetchConfig has set serverUrl.
     */
    public String getBaseUrl() { return serverUrl != null ? serverUrl : bootstrapUrl; }
    public String getPlayerName() { return tokenMgr.getPlayerName(); }

    /**
     * 返回平台方Logo URL（由启动配置接口动态下发）。
     */
    public String getPlatformLogo() { return flowPlatformLogo; }
    public SdkHemaSecureBridge_Config getConfig() { return config; }
    public SdkHemaSecureBridge_TokenManager getTokenManager() { return tokenMgr; }

    /**
     * Sends game_id 0 when config is missing, whereas onUpRole and payReport substitute 1.
     */
    public void getUserInfo(SdkHemaSecureBridge_ApiClient.Callback cb) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("app_id", appId);
        body.put("game_id", config != null ? config.gameId : 0);
        api.post("/api/sdk/user_info", body, cb);
    }

    /**
     * Creates an order and, on code 0, opens the H5 pay page with the returned order_no. A missing
     * order_no becomes an empty string, and a parse error keeps whatever orderNo the order already
     * held. Failures set payResult to 3 and report onPayFinished.
     */
    public void createRecharge(SdkHemaSecureBridge_PayOrder pay) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("app_id", appId);
        body.put("game_id", config != null ? config.gameId : 0);
        body.put("server_id", pay.serverId);
        body.put("role_id", pay.roleId);
        body.put("role_name", pay.roleName);
        body.put("server_name", pay.serverName);
        body.put("product_id", pay.productId);
        body.put("product_name", pay.productName);
        body.put("amount", pay.productPrice);
        body.put("pay_method", "web");
        // A null extInfo is sent as an empty JSON object string.
        body.put("ext_info", pay.extInfo != null ? pay.extInfo : "{}");
        body.put("platform", "android");
        body.put("login_ip", SdkHemaSecureBridge_DeviceInfo.getLocalIp());
        body.put("device_mac", SdkHemaSecureBridge_DeviceInfo.getMac(ctx));
        body.put("device_adid", SdkHemaSecureBridge_DeviceInfo.getAdid(ctx));
        body.put("device_imei", SdkHemaSecureBridge_DeviceInfo.getImei(ctx));
        body.put("device_oaid", SdkHemaSecureBridge_DeviceInfo.getOaid(ctx));
        body.put("device_model", SdkHemaSecureBridge_DeviceInfo.getDeviceModel());
        if (allianceId > 0) body.put("alliance_id", allianceId);
        if (memberPlatformId > 0) body.put("member_platform_id", memberPlatformId);
        if (allianceGameId > 0) body.put("alliance_game_id", allianceGameId);

        api.post("/api/sdk/recharge_create", body, new SdkHemaSecureBridge_ApiClient.Callback() {
            @Override public void onSuccess(int code, String msg, String data) {
                if (code == 0) {
                    try {
                        JsonObject d = gson.fromJson(data, JsonObject.class);
                        pay.orderNo = d.has("order_no") ? d.get("order_no").getAsString() : "";
                    } catch (Exception ignored) {}
                    openPayPage(pay);
                } else {
                    if (callback != null) { pay.payResult = 3; callback.onPayFinished(code, msg, pay); }
                }
            }
            @Override public void onFail(int code, String msg) {
                pay.payResult = 3;
                if (callback != null) callback.onPayFinished(code, msg, pay);
            }
        });
    }

    /**
     * Passes the server's code to onPayFinished with a null order for both success and failure, so
     * the host gets no order object back here.
     */
    public void verifyRecharge(String orderNo, String receipt, String transactionId, String payMethod) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("app_id", appId);
        body.put("order_no", orderNo);
        body.put("receipt", receipt);
        body.put("transaction_id", transactionId);
        body.put("pay_method", payMethod);
        api.post("/api/sdk/recharge_verify", body, new SdkHemaSecureBridge_ApiClient.Callback() {
            @Override public void onSuccess(int code, String msg, String data) {
                if (callback != null) callback.onPayFinished(code, msg, null);
            }
            @Override public void onFail(int code, String msg) {
                if (callback != null) callback.onPayFinished(code, msg, null);
            }
        });
    }

    /**
     * Reports role data with device details and the channel, guild and promote org ids. The result
     * goes to onUpRoleFinished whatever the outcome.
     */
    public void onUpRole(SdkHemaSecureBridge_RoleData role) {
        HashMap<String, Object> body = new HashMap<>();
        // 未获取到有效 game_id 时默认为 1
        int gameId = (config != null && config.gameId > 0) ? config.gameId : 1;
        Log.d(TAG, "onUpRole type=" + role.uploadType + " gameId=" + gameId + " roleName=" + role.roleName);
        // Example: no config or a gameId of 0 sends game_id 1, while a gameId of 25 sends 25.
        body.put("game_id", gameId);
        body.put("server_id", role.serverId);
        body.put("server_name", role.serverName);
        body.put("role_id", role.roleId);
        body.put("role_name", role.roleName);
        body.put("level", role.roleLevel);
        body.put("combat_power", role.fightingCapacity);
        body.put("vip_level", role.roleVip);
        body.put("device_model", SdkHemaSecureBridge_DeviceInfo.getDeviceModel());
        body.put("os_version", SdkHemaSecureBridge_DeviceInfo.getOsVersion());
        body.put("device_id", SdkHemaSecureBridge_DeviceInfo.getDeviceId(ctx));
        body.put("sdk_version", VERSION);
        body.put("channel_id", channelId);
        body.put("login_ip", SdkHemaSecureBridge_DeviceInfo.getLocalIp());
        body.put("device_mac", SdkHemaSecureBridge_DeviceInfo.getMac(ctx));
        body.put("device_adid", SdkHemaSecureBridge_DeviceInfo.getAdid(ctx));
        body.put("device_imei", SdkHemaSecureBridge_DeviceInfo.getImei(ctx));
        body.put("device_oaid", SdkHemaSecureBridge_DeviceInfo.getOaid(ctx));
        body.put("guild_id", guildId);
        body.put("promote_org_id", promoteOrgId);
        // name() gives the enum constant's declared name, so renaming a constant changes what the
        // server receives.
        body.put("upload_type", role.uploadType.name());

        api.post("/api/sdk/push_character", body, new SdkHemaSecureBridge_ApiClient.Callback() {
            @Override public void onSuccess(int code, String msg, String data) {
                if (callback != null) callback.onUpRoleFinished(code, msg);
            }
            @Override public void onFail(int code, String msg) {
                if (callback != null) callback.onUpRoleFinished(code, msg);
            }
        });
    }

    /**
     * Hides the floating window at once, then tells the server. Local tokens and ids are cleared
     * whether the request succeeds or fails, and the server's code goes to onLogoutFinished.
     */
    public void logout() {
        // 隐藏悬浮窗
        if (mFloatWindow != null) {
            mFloatWindow.hide();
            mFloatWindow = null;
        }
        HashMap<String, Object> body = new HashMap<>();
        body.put("app_id", appId);
        api.post("/api/sdk/logout", body, new SdkHemaSecureBridge_ApiClient.Callback() {
            @Override public void onSuccess(int code, String msg, String data) {
                api.setToken(null);
                tokenMgr.clear();
                currentAccountId = null;
                flowSubToken = null;
                if (callback != null) callback.onLogoutFinished(code, msg);
            }
            @Override public void onFail(int code, String msg) {
                api.setToken(null);
                tokenMgr.clear();
                currentAccountId = null;
                flowSubToken = null;
                if (callback != null) callback.onLogoutFinished(code, msg);
            }
        });
    }

    /**
     * Used when a stored token is absent or rejected, and after the auto-login tip is cancelled.
     * It builds the same URL as showLoginPage.
     */
    private void openLoginPage() {
        String h5 = (config != null && config.h5Base != null) ? config.h5Base : serverUrl;
        openWebView(buildH5Url(h5 + "/sdk-h5/login", appId), "账号登录");
    }

    private void showLoginPage() {
        String h5 = (config != null && config.h5Base != null) ? config.h5Base : serverUrl;
        openWebView(buildH5Url(h5 + "/sdk-h5/login", appId), "账号登录");
    }

    /**
     * Opens the service page in the shared WebView with the usual identity query parameters.
     */
    public void showCustomerService() {
        String h5 = (config != null && config.h5Base != null) ? config.h5Base : serverUrl;
        openWebView(buildH5Url(h5 + "/sdk-h5/service", appId), "客服");
    }

    /**
     * Manual entry point that sends auto=0; onFlowComplete uses the private overload, which sends
     * auto=1.
     */
    public void showGamePopupPage() {
        showGamePopup(false);
    }

    private void showGamePopup() {
        showGamePopup(true);
    }

    /**
     * 显示公告弹窗，auto=true为自动触发，auto=false为手动触发
     */
    private void showGamePopup(boolean auto) {
        try {
            // Unlike openWebView, this does not park the request: with no live activity the popup
            // is simply dropped.
            if (currentActivity == null || currentActivity.isFinishing()) return;
            // Here an empty h5Base also falls back to serverUrl, while the other pages fall back
            // only on null.
            String h5 = (config != null && config.h5Base != null && !config.h5Base.isEmpty())
                    ? config.h5Base : serverUrl;
            int gameId = (config != null) ? config.gameId : 0;
            // buildH5Url has already opened the query with '?', so these extras start with '&'.
            // Example: gameId 25 with auto true appends &game_id=25&auto=1.
            String url = buildH5Url(h5 + "/sdk-h5/game-popup", appId)
                    + "&game_id=" + gameId
                    + (auto ? "&auto=1" : "&auto=0");
            // Splitting on '?' keeps only the path in the log, which leaves the token and account
            // id in the query out of it.
            Log.d(TAG, "公告弹窗 url=" + url.split("\\?")[0]);
            SdkHemaSecureBridge_WebViewHelper.showDeferred(currentActivity, url, "公告");
        } catch (Exception e) {
            Log.e(TAG, "showGamePopup failed:" + e.getMessage());
        }
    }

    /**
     * Written by the download thread in preloadFloatLogo and read by other code. volatile makes a
     * finished bitmap visible across threads; the field stays null until a download decodes.
     */
    public static volatile Bitmap sCachedLogoBitmap;

    /**
     * 异步下载平台方 Logo 并缓存为 Bitmap，供悬浮窗直接读取。
     * 在启动配置获取成功后调用。
     */
    private void preloadFloatLogo() {
        // An empty or missing platform_logo skips the download and leaves any earlier bitmap in
        // place.
        String logoUrl = flowPlatformLogo;
        if (logoUrl == null || logoUrl.isEmpty()) return;
        // 相对路径转为绝对路径
        if (!logoUrl.startsWith("http://") && !logoUrl.startsWith("https://")) {
            // Relative paths are joined to the base with exactly one slash. On base B, img/a.png
            // gives B/img/a.png, and /img/a.png gives the same.
            String base = getBaseUrl();
            if (base != null && !base.isEmpty()) {
                logoUrl = base + (logoUrl.startsWith("/") ? "" : "/") + logoUrl;
            }
        }
        final String url = logoUrl;
        // The download runs on a new thread because Android forbids network access on the main
        // thread. Failures are dropped, and the cache keeps its old value.
        new Thread(() -> {
            try {
                InputStream is = new URL(url).openStream();
                Bitmap bmp = BitmapFactory.decodeStream(is);
                is.close();
                if (bmp != null) sCachedLogoBitmap = bmp;
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * Reports a paid amount, using game_id 1 when config lacks a positive game id. The host gets
     * no callback.
     */
    public void payReport(double amount) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("app_id", appId);
        body.put("game_id", (config != null && config.gameId > 0) ? config.gameId : 1);
        body.put("amount", amount);
        // 回调接口没有支付上报的方法，结果只记日志
        api.post("/api/sdk/pay_report", body, new SdkHemaSecureBridge_ApiClient.Callback() {
            @Override public void onSuccess(int code, String msg, String data) {
                Log.d(TAG, "payReport code=" + code + " msg=" + msg);
            }
            @Override public void onFail(int code, String msg) {
                Log.d(TAG, "payReport failed code=" + code + " msg=" + msg);
            }
        });
    }

    /**
     * true：配置已获取时在当前 Activity 上显示悬浮球；false：隐藏并释放。
     */
    public void showFloat(boolean show) {
        // Hiding always clears the field. Showing does nothing if a window already exists, if no
        // live activity is tracked, or before doInit has delivered config.
        if (!show) {
            if (mFloatWindow != null) {
                mFloatWindow.hide();
                mFloatWindow = null;
            }
        } else if (mFloatWindow == null && currentActivity != null
                && !currentActivity.isFinishing() && config != null) {
            mFloatWindow = new SdkHemaSecureBridge_FloatWindow(currentActivity, config);
            mFloatWindow.show();
        }
    }

    /**
     * Lets the host reopen the privacy page at any time. It returns quietly before init has set
     * ctx.
     */
    public void showPrivacyPage() {
        if (ctx == null) return;
        Intent intent = new Intent(ctx, SdkHemaSecureBridge_PrivacyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Asks for confirmation on the current activity's UI thread; confirming logs out locally and
     * reopens login rather than closing the app. With no usable activity, the logout happens at
     * once without a dialog.
     */
    public void exit() {
        Activity activity = currentActivity;
        if (activity == null || activity.isFinishing()) {
            onLogoutAndRelogin();
            return;
        }
        activity.runOnUiThread(() -> {
            new AlertDialog.Builder(activity)
                .setTitle("退出游戏")
                .setMessage("确定要退出游戏吗？")
                .setPositiveButton("确定退出", (d, i) -> {
                    // Posted again to the main looper so the logout runs after the current click
                    // handling has finished.
                    new Handler(Looper.getMainLooper()).post(() -> onLogoutAndRelogin());
                })
                .setNegativeButton("取消", null)
                .show();
        });
    }

    // ==================== WebView ====================

    public void openWebView(final String url, final String title) {
        // A null or empty URL is ignored. Calls from other threads are reposted to the main looper
        // and rerun there.
        if (url == null || url.isEmpty()) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> openWebView(url, title));
            return;
        }
        // A non-empty platformName from config replaces the caller's title on every page.
        String displayTitle = (config != null && config.platformName != null && !config.platformName.isEmpty())
                ? config.platformName : title;
        Activity target = currentActivity;
        // Without a usable activity, only the latest request is kept. An earlier parked URL is
        // overwritten, and flushPendingWebView reopens the kept one on the next resume.
        if (target == null || target.isFinishing() || target.isDestroyed()) {
            pendingWebViewUrl = url;
            pendingWebViewTitle = displayTitle;
            Log.w(TAG, "openWebView 延后：前台 Activity 不可用 url=" + url.split("\\?")[0]);
            return;
        }
        // A successful open discards anything parked, so a stale page is not shown on the next
        // resume.
        pendingWebViewUrl = null;
        pendingWebViewTitle = null;
        Log.d(TAG, "openWebView title=" + displayTitle + " config.platformName=" + (config != null ? config.platformName : "null"));
        SdkHemaSecureBridge_WebViewHelper.show(target, url, displayTitle);
    }

    // ==================== Resume 时重试延后打开 ====================
    private String pendingWebViewUrl;
    private String pendingWebViewTitle;

    /**
     * Clears the parked fields before calling openWebView, which parks them again if the resumed
     * activity is already finishing. The request is therefore kept for a later resume and opened
     * only once.
     */
    private void flushPendingWebView() {
        if (pendingWebViewUrl == null) return;
        String url = pendingWebViewUrl;
        String title = pendingWebViewTitle;
        pendingWebViewUrl = null;
        pendingWebViewTitle = null;
        openWebView(url, title != null ? title : "");
    }

    /**
     * Appends identity, attribution and orientation values as query parameters; token and
     * account_id appear only when non-empty. Example: base X/sdk-h5/login, appId 7, zero ids,
     * portrait and no token give
     * X/sdk-h5/login?app_id=7&channel_id=0&guild_id=0&promote_org_id=0&_orient=portrait.
     */
    private String buildH5Url(String baseUrl, String appId) {
        // The parent token is used here, not getSubToken.
        String token = getToken();
        String accountId = getAccountId();
        StringBuilder url = new StringBuilder(baseUrl);
        url.append("?app_id=").append(appId);
        url.append("&channel_id=").append(channelId);
        url.append("&guild_id=").append(guildId);
        url.append("&promote_org_id=").append(promoteOrgId);
        // 传递屏幕方向给前端，前端WebView根据此参数显示横/竖版UI
        url.append("&_orient=").append(getOrientation());
        if (token != null && !token.isEmpty()) {
            url.append("&token=").append(token);
        }
        if (accountId != null && !accountId.isEmpty()) {
            url.append("&account_id=").append(accountId);
        }
        return url.toString();
    }

    /**
     * Adds the order number, product name and amount, each URL-encoded, plus game_id to the H5 pay
     * URL and shows the result as a bottom sheet. A null price is sent as 0 and a null name or
     * order number as an empty string.
     */
    private void openPayPage(SdkHemaSecureBridge_PayOrder pay) {
        try {
            String h5 = (config != null && config.h5Base != null) ? config.h5Base : serverUrl;
            String url = buildH5Url(h5 + "/sdk-h5/pay", appId);
            StringBuilder sb = new StringBuilder(url);
            sb.append("&order_no=").append(URLEncoder.encode(pay.orderNo != null ? pay.orderNo : "", "UTF-8"));
            sb.append("&product_name=").append(URLEncoder.encode(pay.productName != null ? pay.productName : "", "UTF-8"));
            sb.append("&amount=").append(URLEncoder.encode(pay.productPrice != null ? pay.productPrice : "0", "UTF-8"));
            sb.append("&game_id=").append(config != null ? config.gameId : 0);
            Log.d(TAG, "openPayPage order_no=" + pay.orderNo);
            Activity activity = currentActivity;
            Context context = activity;
            // With no live activity, the application context is used instead, so the sheet is
            // still attempted.
            if (activity == null || activity.isFinishing()) {
                context = ctx;
            }
            String payTitle = (config != null && config.platformName != null && !config.platformName.isEmpty())
                    ? config.platformName : "确认支付";
            // Errors, including an encoding failure, are only logged, and this path sends the host
            // no pay callback.
            SdkHemaSecureBridge_WebViewHelper.showBottomSheet(context, sb.toString(), payTitle);
        } catch (Exception e) {
            Log.e(TAG, "openPayPage error: " + e.getMessage());
        }
    }
}
