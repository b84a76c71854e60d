/*
 * Exposes the layout resource ids of the alarm notification and collection item as static fields.
 */
package res;

public final class LayoutIds {
    public static int alarmNotification = R.layout.alarm_notification;
    public static int collectionItem = R.layout.collection_item;
}
