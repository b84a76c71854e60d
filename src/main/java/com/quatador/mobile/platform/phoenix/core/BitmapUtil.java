/*
 * Loads images from content URIs or streams into bitmaps and reshapes them for round avatar
 * display. decodeStream buffers the whole stream and reads the bounds first. It then decodes at
 * full size, or downsampled toward 192 pixels when isOversized says so. cropToSquare,
 * toCircleBitmap and createRoundedDrawable produce square, circular or circular-drawable forms,
 * and drawableToBitmap renders a Drawable. Access goes through a lazily created singleton.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class BitmapUtil {
    private static BitmapUtil instance;

    private BitmapUtil() {}

    private static synchronized void initInstance() {
        if (instance == null) {
            instance = new BitmapUtil();
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; the source stream is not closed here.
     */
    private static byte[] readAllBytes(@NonNull InputStream inputStream) throws IOException {
        final int bufLen = 1024;
        byte[] buf = new byte[bufLen];
        int readLen;

        try (ByteArrayOutputStream outputStream  = new ByteArrayOutputStream()) {
            while ((readLen = inputStream.read(buf, 0, bufLen)) != -1)
                outputStream.write(buf, 0, readLen);

            return outputStream.toByteArray();
        }
    }

    public static BitmapUtil getInstance() {
        if (instance == null) {
            initInstance();
        }
        return instance;
    }

    /**
     * Doubles the sample size while both halved sides, divided by it, stay at or above the
     * request; it returns 1 when both sides already fit. Example: 1000x800 against 192x192 gives
     * halves 500 and 400, moving to 2, then 4 (250, 200). Then 125 falls below 192, so 4 is
     * returned and decoding yields 250x200.
     */
    @VisibleForTesting
    int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Takes the centered square of the shorter side and scales it to diameter by diameter. For
     * 400x300, the source rect spans x 50..350 and y 0..300. A null source returns null.
     */
    Bitmap cropToSquare(Bitmap srcBitmap, int diameter) {
        Bitmap dstBitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstBitmap);

        if (srcBitmap != null) {
            int width = Math.min(srcBitmap.getWidth(), srcBitmap.getHeight());
            int startX = (srcBitmap.getWidth() - width) / 2;
            int startY = (srcBitmap.getHeight() - width) / 2;
            Rect srcRect = new Rect(startX, startY, startX + width, startY + width);
            Rect dstRect = new Rect(0, 0, diameter, diameter);
            canvas.drawBitmap(srcBitmap, srcRect, dstRect, new Paint());
            return dstBitmap;
        } else {
            return null;
        }
    }

    /**
     * A BitmapDrawable yields its own bitmap. Other drawables are drawn into a new bitmap at their
     * intrinsic size, which must be positive for createBitmap to succeed.
     */
    Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Returns null when the resolver gives no stream, or when decoding throws IOException, which
     * is logged. An error opening the URI propagates, and an opened stream is always closed.
     */
    Bitmap decodeUri(@NonNull Context context, @NonNull Uri uri) throws IOException {
        Bitmap image = null;
        InputStream inputStream = context.getContentResolver().openInputStream(uri);

        if (inputStream != null) {
            try {
                image = decodeStream(inputStream);
            } catch (IOException e) {
                Log.e("BitmapUtil", "Cannot find image file. " + e.getMessage());
            } finally {
                inputStream.close();
            }
        }
        return image;
    }

    Bitmap decodeStream(@NonNull InputStream srcInputStream) throws IOException {
        // Buffering the bytes lets the same data be read twice: once for bounds only, without
        // allocating pixels, then again for the real decode.
        byte[] bytes = readAllBytes(srcInputStream);
        int size = bytes.length;
        Bitmap image;

        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);) {
            // Images over 3000000 bytes or with a side outside 16..383 are decoded with a sample size
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);

            // Rewinds to the start, because the bounds pass consumed the stream.
            inputStream.reset();
            if (isOversized(size, options.outWidth, options.outHeight)) {
                options.inSampleSize = calculateInSampleSize(options, 192, 192);
                options.inJustDecodeBounds = false;
                image = BitmapFactory.decodeStream(inputStream, null, options);
            } else {
                image = BitmapFactory.decodeStream(inputStream);
            }
        }

        return image;
    }

    /**
     * Draws a white circle centered on the bitmap, with a radius of half its width. SRC_IN then
     * keeps source pixels only inside that circle and leaves the rest transparent.
     */
    Bitmap toCircleBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                bitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Returns null when the context or bitmap is null. Otherwise the drawable clips to a circle
     * when drawn, leaving the bitmap unchanged.
     */
    RoundedBitmapDrawable createRoundedDrawable(Context context, Bitmap bitmap) {
        RoundedBitmapDrawable drawable = null;
        if (context != null && bitmap != null) {
            drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
            drawable.setCircular(true);
        }
        return drawable;
    }

    /**
     * Example: a 1000000-byte 200x200 image decodes at full size, while 200x400 counts as
     * oversized by its height.
     */
    @VisibleForTesting
    boolean isOversized(int size, int width, int height) {
        return (size > 3000000) ||
                (width < 16 || width > 383) ||
                (height < 16 || height > 383);
    }
}
