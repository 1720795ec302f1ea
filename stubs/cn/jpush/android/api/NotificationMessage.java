/* Stand-in for the push SDK (not served by any registry): only the members that the app calls. */
package cn.jpush.android.api;

public class NotificationMessage {
    /**
     * The notification's extras as a JSON object text.
     */
    public String notificationExtras;

    @Override
    public String toString() {
        return "NotificationMessage{notificationExtras=" + notificationExtras + "}";
    }
}
