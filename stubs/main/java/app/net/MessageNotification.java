// Stand-in for the push message's notification part; the app only declares a field of this type.
package app.net;

public final class MessageNotification {
}
