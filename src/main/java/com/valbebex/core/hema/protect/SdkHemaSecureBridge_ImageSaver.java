/*
 * Decodes a base64 image, bare or inside a data URL, into a bitmap and saves it as a PNG in a
 * Pictures/SDK_Game album. saveDataUrl chooses a MediaStore insert on API 29 and above and a
 * direct file write plus a media scan below that. Every path reports failure by returning false.
 */
package com.valbebex.core.hema.protect;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * 图片保存到相册工具
 *
 * Android 10+ 使用 MediaStore API，低版本直接写入 Pictures 目录
 */
public class SdkHemaSecureBridge_ImageSaver {

    private static final String TAG = "SdkHemaSecureBridge_Saver";
    /**
     * Both save paths use this folder under the public Pictures directory.
     */
    private static final String ALBUM_DIR = "SDK_Game";

    /**
     * 保存 Base64 data URL 图片到相册
     * @return true 保存成功
     */
    public static boolean saveDataUrl(Context ctx, String dataUrl) {
        if (ctx == null || dataUrl == null || dataUrl.isEmpty()) return false;
        try {
            Bitmap bitmap = decodeDataUrl(dataUrl);
            if (bitmap == null) return false;

            // The name includes the current millisecond time, for example
            // sdk_account_<millis>.png.
            String filename = "sdk_account_" + System.currentTimeMillis() + ".png";

            // Android 10+ 使用 MediaStore
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return saveToAlbumQ(ctx, bitmap, filename);
            } else {
                return saveToAlbumLegacy(ctx, bitmap, filename);
            }

        } catch (Exception e) {
            Log.e(TAG, "saveImageToAlbum failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Android 10+ (API 29)：使用 MediaStore 保存到相册
     * 文件存到 Pictures/SDK_Game/，无需 WRITE_EXTERNAL_STORAGE 权限
     */
    private static boolean saveToAlbumQ(Context ctx, Bitmap bitmap, String filename) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + ALBUM_DIR);

        ContentResolver resolver = ctx.getContentResolver();
        // insert returns null when the media row cannot be created, and that is reported as
        // failure.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) return false;

        try (OutputStream os = resolver.openOutputStream(uri)) {
            if (os == null) return false;
            // PNG is lossless, so the quality value 100 does not change the output; the stream is
            // closed when the try block exits.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (Exception e) {
            Log.e(TAG, "saveToAlbumQ failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Android 10 以下：保存到 Pictures/ 目录，需要 WRITE_EXTERNAL_STORAGE
     */
    private static boolean saveToAlbumLegacy(Context ctx, Bitmap bitmap, String filename) {
        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), ALBUM_DIR);
            if (!dir.exists()) {
                // mkdirs returning false means the album folder could not be created, so the save
                // stops.
                if (!dir.mkdirs()) return false;
            }

            File file = new File(dir, filename);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) return false;
                fos.flush();
            }

            // 通知媒体库刷新
            MediaScannerConnection.scanFile(ctx, new String[]{file.getAbsolutePath()},
                    new String[]{"image/png"}, null);

            return true;
        } catch (Exception e) {
            Log.e(TAG, "saveToAlbumLegacy failed: " + e.getMessage());
            return false;
        }
    }

    private static Bitmap decodeDataUrl(String dataUrl) {
        String base64Data = dataUrl;
        int comma = dataUrl.indexOf(',');
        // Only a "data:" prefix followed by a comma is removed; "data:image/png;base64,AAAA"
        // becomes "AAAA", and bare base64 is passed through unchanged.
        if (dataUrl.startsWith("data:") && comma > 0) {
            base64Data = dataUrl.substring(comma + 1);
        }
        // Invalid base64 throws, which saveDataUrl catches; bytes that are not an image make
        // decodeByteArray return null.
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
