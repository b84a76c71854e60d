/*
 * Fetches an image over HTTP with a caller-supplied OkHttp client, decodes it to a bitmap and
 * hands it to a callback on the main thread. load wraps loadBitmap with a callback that sets a
 * rounded drawable on an ImageView. Each outcome of the asynchronous request, success or failure,
 * passes through deliverBitmap, which posts to the main looper, so the callback never runs on the
 * OkHttp worker thread.
 */
package com.quatador.mobile.platform.phoenix.core;

import strings.StringUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Helper class to load an image from a url and display it
 */
public class ImageLoader {

    private static String TAG = "ImageLoader";

    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    static String getTag() {
        return TAG;
    }

    /**
     * Single exit for all results; a null bitmap means the load failed, and callbacks must accept
     * it.
     */
    static void deliverBitmap(final Bitmap bitmap, final BitmapCallback callback) {
        postToMainThread(bitmap, callback);
    }

    /**
     * A null bitmap leaves whatever the ImageView already shows, so a failed load keeps any
     * placeholder.
     */
    private static void applyBitmap(final ImageView imageView, final Context context, final Bitmap bitmap) {
        if(bitmap != null) {
            imageView.setImageDrawable(BitmapUtil.getInstance().createRoundedDrawable(context, bitmap));
        }
    }

    private static void dispatchBitmap(BitmapCallback callback, Bitmap bitmap) {
        callback.onBitmapLoaded(bitmap);
    }

    static void loadBitmap(final OkHttpClient client,
                           final String url,
                           @NonNull final BitmapCallback callback) {
        // With an empty or unparseable URL no request is made and the callback is never invoked,
        // so callers cannot rely on always hearing back.
        if(!StringUtils.isEmpty(url)&&HttpUrl.parse(url)!=null) {
            client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    deliverBitmap(null, callback);
                    Log.e(getTag(), "Image load failed");
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response != null) {
                        if (response.isSuccessful()) {
                            try {
                                // decodeStream returns null for undecodable data, which reaches
                                // the callback as a failure; an exception thrown while reading is
                                // caught and also delivered as null.
                                deliverBitmap(BitmapFactory.decodeStream(response.body().byteStream()), callback);
                            } catch (Exception e) {
                                deliverBitmap(null, callback);
                                Log.e(getTag(), e.getMessage());
                            } finally {
                                // Closed in finally so the connection is released whether decoding
                                // succeeded or threw.
                                response.body().close();
                            }
                        } else {
                            // A non-2xx response still carries a body that has to be closed before
                            // giving up.
                            response.body().close();
                            deliverBitmap(null, callback);
                            Log.e(getTag(), "Image load failed");
                        }
                    } else {
                        deliverBitmap(null, callback);
                        Log.e(getTag(), "Failed to get network response");
                    }
                }
            });
        }
    }

    /**
     * Load an image from a url and set it on the given ImageView
     */
    public static void load(
            final OkHttpClient client,
            final Context context,
            final String url,
            final ImageView imageView) {

        /*
         * load an image from a url and set it on the given ImageView
         */
        if(imageView == null)
            throw new NullPointerException("ImageView should not be null");
        loadBitmap(client, url,
                new BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        applyBitmap(imageView, context, bitmap);
                    }
                });

    }

    /*
     * Helper method to make sure that callback is always posted and delivered on main thread.
     */
    private static void postToMainThread(final Bitmap bitmap, final BitmapCallback callback) {
        // A new Handler on the main looper is made per delivery, so the bitmap is applied in a
        // later main-thread message, not inline.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dispatchBitmap(callback, bitmap);
            }
        });
    }
}
