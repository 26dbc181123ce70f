/*
 * Shrinks a local image by downsampling it and re-encoding it as JPEG into a new file in a
 * package-named folder on external storage. compressImage first reads only the bounds to pick a
 * sample size, then decodes the image, writes it to a file made by createImageUri and frees the
 * bitmap. copyFile duplicates a file through channels. compressImage and createImageUri report
 * failure by returning null, while copyFile only prints the error.
 */
package com.draviza.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageFileUtil
{

    public static File compressImage(Uri filePathUri, Context context) {
        Bitmap bitmap;
        File outputFile = null;
        String filePath = filePathUri.getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass: no pixels are allocated, and only outWidth and outHeight are filled.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int h = options.outHeight;
        int w = options.outWidth;
        int ww = 1080;
        int be = 1;
        // Integer division sets the sample factor against a 1080-pixel target width and only
        // downsamples at twice that width or more: width 3000 gives 3000/1080 = 2, while width
        // 2000 gives 1 and is decoded at full size.
        if (w / ww > 1) {
            be = w / ww;
            options.outHeight = (int) (h / (float) be);
            options.outWidth = (int) (w / (float) be);
            options.inSampleSize = be;
        } else {
            be = 1;
            options.inSampleSize = be;
        }
        // Must be reset before the real decode, or no bitmap would be returned.
        options.inJustDecodeBounds = false;

        try {
            bitmap = BitmapFactory.decodeFile(filePath, options);
            // A null uri from createImageUri, or a failed decode that leaves bitmap null, throws
            // here or at compress and ends in the catch below.
            outputFile = new File(createImageUri(context).getPath());
            FileOutputStream out = new FileOutputStream(outputFile);
            try {
                // JPEG at quality 70 out of 100, whatever the source format.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
            } finally {
                out.close();
            }
            Log.d("UploadUtil", "outputFile.length" + outputFile.length());
            // If the bitmap is already recycled, the written file is copied to another fresh file
            // and that copy is returned; otherwise the bitmap's pixel memory is released here.
            if (bitmap.isRecycled()) {
                File copiedFile = new File(createImageUri(context).getPath());
                copyFile(outputFile, copiedFile);
                outputFile = copiedFile;
            } else {
                bitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Removes the partly written output before reporting failure as null.
            if (outputFile != null) {
                outputFile.delete();
            }
            return null;
        }
        return outputFile;
    }

    public static Uri createImageUri(Context context) {
        // 存储照片的原始路径
        Uri uri = null;
        // The timestamp is only the temp-file prefix. createTempFile appends a unique part, so
        // calls within the same second do not collide, and the empty suffix leaves the file
        // without an extension.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File out = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), context.getPackageName());
        File outFile = null;
        try {
            if (out.exists()) {
                outFile = File.createTempFile(timeStamp, "", out);
            } else {
                // Returns null if the folder cannot be created; mkdir makes only one level, so the
                // external storage root must already exist.
                if (!out.mkdir()) {
                    return null;
                }
                outFile = File.createTempFile(timeStamp, "", out);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        uri = Uri.fromFile(outFile);
        return uri;
    }

    /**
     * Copies the whole file in a single transferFrom call; an IO error is only printed, so the
     * caller cannot tell whether toFile is complete.
     */
    public static void copyFile(File fromFile, File toFile) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(fromFile).getChannel();
            outChannel = new FileOutputStream(toFile).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
