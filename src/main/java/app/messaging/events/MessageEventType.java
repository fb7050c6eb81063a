package app.messaging.events;

public enum MessageEventType implements y0.c_2 {
    UNKNOWN_EVENT(0),
    MESSAGE_DELIVERED(1),
    MESSAGE_OPEN(2);

    /**
     * Numeric code returned by a(). Zero marks an unknown event.
     */
    public final int code;

    MessageEventType(int i) {
        this.code = i;
    }

    @Override
    public final int a() {
        return this.code;
    }
}
