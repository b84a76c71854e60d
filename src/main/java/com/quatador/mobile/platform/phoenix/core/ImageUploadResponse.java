/*
 * Parses an image-upload reply shaped like {"imageupload":{"imageUrl":…,"size":"WxH"}} and keeps
 * the URL and the width. getResizedUrl then rewrites that width in the URL to 192, so that the URL
 * points at the 192px variant.
 */
package com.quatador.mobile.platform.phoenix.core;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class for the image upload response
 */
class ImageUploadResponse {
    private String imageUrl;
    private int size;

    private ImageUploadResponse(String imageUrl, int size) {
        this.imageUrl = imageUrl;
        this.size = size;
    }

    /**
     * Size string is in the format <width>x<height>. Extract the width.
     */
    private static int parseSizeWidth(@NonNull String sizeString) throws JSONException {
        // Only the part before the first 'x' is read; for example, "128x128" gives index 3, the
        // substring "128" and a width of 128. The height is ignored, and a string with no 'x'
        // throws JSONException.
        int index = sizeString.indexOf('x');
        if (index < 0) {
            throw new JSONException("Unexpected format for size field");
        }

        String widthString = sizeString.substring(0, index);

        return Integer.parseInt(widthString);
    }

    static ImageUploadResponse parse(String rawResponseBody) throws JSONException {
        JSONObject status = new JSONObject(rawResponseBody);

        JSONObject node = status.getJSONObject("imageupload");
        String imageUrl = node.getString("imageUrl");
        int size = parseSizeWidth(node.getString("size"));

        return new ImageUploadResponse(imageUrl, size);
    }

    /**
     * Modify the URL to reference the 192px size image.
     */
    public String getResizedUrl() {
        // Take size 128 and the URL ".../p_128.jpg" as an example. The marker "128." is found, the
        // text before it and the text after the dot are kept, and the result is ".../p_192.jpg".
        // The URL comes back unchanged when the size is already 192, when the marker is missing
        // (index -1), or when it sits at position 0. Only the first occurrence is replaced.
        String resizableUrl = String.valueOf(size) + '.';
        int index = imageUrl.indexOf(resizableUrl);
        if (192 == size || index <= 0) {
            return imageUrl;
        }

        int startIndex = index + resizableUrl.length();
        String prefix = imageUrl.substring(0, index);
        String suffix = imageUrl.substring(startIndex);

        // Replace the returned photo size with 192
        return prefix + 192 + '.' + suffix;
    }
}
