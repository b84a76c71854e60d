/*
 * Holds the search control fragment's layout resource id in a static field.
 */
package res;

public final class LayoutRes2 {
    public static int fragmentSearchControl = R.layout.fragment_search_control;
}
