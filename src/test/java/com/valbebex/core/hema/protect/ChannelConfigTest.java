/*
 * Writes a tiny APK-shaped temp file, points the app's sourceDir at it, runs the singleton's init,
 * and reads the resulting ids from private fields by reflection. Each test puts ids in the signing
 * block, the ZIP comment, or both, to show which source wins and when the other is used. The last
 * test checks SdkHemaSecureBridge_TokenManager on its own: expiry, persistence, and what clear
 * keeps.
 */
package com.valbebex.core.hema.protect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.valbebex.start.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Guild and hume channel ids: APK signing block first, then assets / the ZIP comment. */
@RunWith(RobolectricTestRunner.class)
public class ChannelConfigTest {

    /**
     * Ids of the two signing-block pairs that init reads. Pairs with other ids, like the one in
     * the first test, have to be skipped.
     */
    private static final int GUILD = 1212501313;
    private static final int HUME = -1721342362;
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestHost.fresh();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Layout: 8-byte little-endian length covering the 4-byte id plus the value, then the id, then
     * the value. For "{}" the length is 6 and the pair is 14 bytes.
     */
    private static byte[] pair(int id, String json) {
        byte[] value = json.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(12 + value.length).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(4 + value.length).putInt(id).put(value).array();
    }

    /** An APK-shaped file: entries, an optional signing block, an empty central directory, EOCD and comment. */
    private void installApk(String comment, byte[]... pairs) throws Exception {
        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        // Zero padding so the block doesn't start at offset 0.
        apk.write(new byte[32]);
        if (pairs.length > 0) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (byte[] p : pairs) all.write(p);
            // The size counts the pairs plus the trailing 8-byte size and the 16-byte magic, but
            // not the leading size field. 50 bytes of pairs give 74.
            long size = all.size() + 24;
            ByteBuffer sizeField = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(size);
            apk.write(sizeField.array());
            apk.write(all.toByteArray());
            // The second size and the magic end right where the central directory starts, so a
            // reader can find the block by stepping back from the directory offset.
            apk.write(sizeField.array());
            apk.write("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        }
        // The central directory is empty, so its offset is simply where the EOCD begins.
        int cdOffset = apk.size();
        byte[] c = comment.getBytes(StandardCharsets.UTF_8);
        // A 22-byte EOCD: signature, zero disk numbers, counts and directory size, then the
        // directory offset and the comment length, followed by the comment.
        apk.write(ByteBuffer.allocate(22 + c.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0x06054b50).putInt(0).putShort((short) 0).putShort((short) 0)
                .putInt(0).putInt(cdOffset).putShort((short) c.length).put(c).array());
        File file = File.createTempFile("game", ".apk");
        file.deleteOnExit();
        Files.write(file.toPath(), apk.toByteArray());
        // init reads the APK from sourceDir, so it now parses this file.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir = file.getPath();
    }

    /** init as a game calls it, then the ids it settled on: guild, promote org, hume. */
    private String ids() throws Exception {
        // setUp's TestHost.fresh clears the singleton, so each test starts a new init.
        SdkHemaSecureBridge_Init sdk = SdkHemaSecureBridge_Init.getInstance();
        sdk.init(app, "YOUR_APP_ID", "YOUR_APP_KEY");
        return field(sdk, "guildId") + "/" + field(sdk, "promoteOrgId") + "/" + field(sdk, "humeChannelId")
                + "/" + field(sdk, "channelId");
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = SdkHemaSecureBridge_Init.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void signingBlockWinsOverZipComment() throws Exception {
        installApk("{\"hume_channel_id\":\"Z9\"}",
                pair(0x7109871a, "signature"),
                pair(GUILD, "{\"guild_id\":7,\"promote_org_id\":8}"),
                pair(HUME, "{\"hume_channel_id\":\"H1\"}"));
        // H1 from the block beats Z9 in the comment, and the first pair is passed over.
        assertEquals("7/8/H1/1", ids());
    }

    @Test
    public void zipCommentServesWhenBlockHasNoHumeId() throws Exception {
        // An empty hume id in the block falls back to the comment. That comment wraps the JSON in
        // "v2;" and ";", so the reader has to find the JSON inside. With no GUILD pair, both ids
        // stay 0.
        installApk("v2;{\"hume_channel_id\":\"Z9\"};", pair(HUME, "{\"hume_channel_id\":\"\"}"));
        assertEquals("0/0/Z9/1", ids());
    }

    @Test
    public void noSigningBlockAndNoGuildAssetLeaveDefaults() throws Exception {
        // With no pairs, no block is written at all, and the comment alone supplies the hume id.
        installApk("{\"hume_channel_id\":\"C3\"}");
        assertEquals("0/0/C3/1", ids());
    }

    @Test
    public void tokenExpiryAndClear() {
        SdkHemaSecureBridge_TokenManager tokens = new SdkHemaSecureBridge_TokenManager(app);
        long now = System.currentTimeMillis() / 1000;
        // Expired ten seconds ago, so not logged in.
        tokens.saveToken("t", "a", now - 10, "p");
        assertFalse(tokens.isLoggedIn());
        // Moving the expiry forward keeps the saved token.
        tokens.updateExpireAt(now + 60);
        assertTrue(tokens.isLoggedIn());
        tokens.saveToken("t", "a", 0, "p");
        // An expiry of 0 counts as not expiring. A new manager on the same app sees the saved
        // token, so it is persisted.
        assertTrue(new SdkHemaSecureBridge_TokenManager(app).isLoggedIn());
        tokens.setPrivacyAgreed();
        // clear drops the token and account id but keeps the privacy consent.
        tokens.clear();
        assertFalse(tokens.isLoggedIn());
        assertEquals(null, tokens.getAccountId());
        assertTrue(tokens.hasAgreedPrivacy());
        // An empty token never counts as logged in, even with no expiry.
        tokens.saveToken("", "a", 0, "p");
        assertFalse(tokens.isLoggedIn());
    }
}
