/*
 * Holds the resource id of the string used as the debug bucket override key.
 */
package resources;

public final class BucketKeys {
    public static int KEY_DEBUG_BUCKET_OVERRIDE = R.string.headers_bucket;
}
