/*
 * Holds the resource id of the string giving the top-level domain.
 */
package resources;

public final class StringResources {
    public static int top_level_domain = R.string.phnx_top_level_domain;
}
