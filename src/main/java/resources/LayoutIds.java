/*
 * Static layout resource ids for the element item and the sheet app widget.
 */
package resources;

public final class LayoutIds {
    public static int elementItem = R.layout.element_item;
    public static int sheet_appwidget = R.layout.sheet_appwidget;
}
