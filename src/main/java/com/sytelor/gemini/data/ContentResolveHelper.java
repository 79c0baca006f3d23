/*
 * Turns one picked clip item into a copy in the app's file folder, plus a result string whose form
 * depends on the mode given to the constructor. resolver names the copy from the provider's
 * display name and streams the bytes into it. It then classifies the copy by MIME type, taken from
 * the resolver or else from the name's extension. For images and videos it decodes a frame, fits
 * it into 200 by 200 and writes it as a JPEG at the path FunctionHelper.getThumbPath derives. A
 * missing frame or a failed thumbnail write still returns the copy as "path|type".
 */
package com.sytelor.gemini.data;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a picked file into the app's storage folder (prefs "Data"/"file"). Mode
 * FunctionHelper.EXTRACT_COVER gives the copy's path; mode FunctionHelper.EXTRACT_THUMB gives
 * "path|mediaType[|thumb]", with a thumbnail for images and videos where getThumbPath looks.
 * Gives "" when the content can't be read.
 */
public class ContentResolveHelper {

    /**
     * Bounds both sides of the written thumbnail and sizes the dark placeholder frame.
     */
    private static final int THUMB_SIZE = 200;

    private Context mContext;
    private int mMode;

    public ContentResolveHelper(Context context, int mode) {
        mContext = context;
        mMode = mode;
    }

    public String resolver(ClipData.Item item) {
        Uri uri = item.getUri();
        if (uri == null)
            return "";
        ContentResolver resolver = mContext.getContentResolver();
        String name = displayName(resolver, uri);
        String folder = mContext.getSharedPreferences("Data", Context.MODE_PRIVATE).getString("file", mContext.getFilesDir().getAbsolutePath());
        // The millisecond prefix keeps a later pick with the same name from overwriting the
        // earlier copy, e.g. <millis>_cat.png.
        File target = new File(folder, System.currentTimeMillis() + "_" + name);
        target.getParentFile().mkdirs();
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
        } catch (Exception e) {
            // Removes the partial copy. This also covers openInputStream returning null, since
            // in.read then throws inside the try.
            target.delete();
            return "";
        }
        String path = target.getAbsolutePath();
        // Any mode other than EXTRACT_COVER goes on to the type and thumbnail steps.
        if (mMode == FunctionHelper.EXTRACT_COVER)
            return path;

        int type = mediaType(resolver.getType(uri), name);
        if (type != FunctionHelper.MEDIA_TYPE_IMAGE && type != FunctionHelper.MEDIA_TYPE_VIDEO)
            return path + "|" + type;

        Bitmap frame;
        if (type == FunctionHelper.MEDIA_TYPE_IMAGE) {
            frame = BitmapFactory.decodeFile(path);
        } else {
            frame = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            if (frame == null) { // a video whose frames can't be read gets a plain dark thumbnail
                frame = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888);
                frame.eraseColor(Color.DKGRAY);
            }
        }
        // Only an image can get here without a frame, when decodeFile can't read the copy.
        if (frame == null)
            return path + "|" + type;
        // The thumbnail's path follows from the copy's path and the type as text, e.g. "1" for an
        // image.
        String thumb = FunctionHelper.getThumbPath(path, String.valueOf(type));
        try (OutputStream out = new FileOutputStream(thumb)) {
            FunctionHelper.resizeBitmapFitKeepAspectRatio(THUMB_SIZE, THUMB_SIZE, frame).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            return path + "|" + type;
        }
        return path + "|" + type + "|" + thumb;
    }

    /**
     * Only content: URIs are queried. A file: URI such as .../cache/cat.png, or a failed or empty
     * query, falls back to the last path segment, "cat.png".
     */
    private String displayName(ContentResolver resolver, Uri uri) {
        String name = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst())
                    name = cursor.getString(0);
            } catch (Exception e) {
                name = null;
            }
        }
        if (name == null || name.isEmpty())
            name = uri.getLastPathSegment();
        // Slashes become underscores so the name can't reach into a subfolder. With no segment at
        // all, the copy is named "file".
        return name == null ? "file" : name.replace("/", "_");
    }

    // 0 audio, 1 image, 2 file, 3 video
    private int mediaType(String mime, String name) {
        // With no MIME type from the resolver, the type comes from the extension: "clip.mp4" gives
        // "mp4", then "video/mp4", then MEDIA_TYPE_VIDEO. An unknown extension leaves mime null,
        // which gives MEDIA_TYPE_FILE.
        if (mime == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(name));
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        if (mime == null)
            return FunctionHelper.MEDIA_TYPE_FILE;
        if (mime.startsWith("audio/"))
            return FunctionHelper.MEDIA_TYPE_AUDIO;
        if (mime.startsWith("image/"))
            return FunctionHelper.MEDIA_TYPE_IMAGE;
        if (mime.startsWith("video/"))
            return FunctionHelper.MEDIA_TYPE_VIDEO;
        return FunctionHelper.MEDIA_TYPE_FILE;
    }
}
