/* Stand-in for the push SDK (not served by any registry): only the members that the app calls. */
package cn.jpush.android.api;

public class CustomMessage {
}
