package app.messaging.events;

public enum MessageType implements y0.c_2 {
    UNKNOWN(0),
    DATA_MESSAGE(1),
    TOPIC(2),
    DISPLAY_NOTIFICATION(3);

    /**
     * Numeric code returned by a(). Zero marks an unknown type.
     */
    public final int code;

    MessageType(int i) {
        this.code = i;
    }

    @Override
    public final int a() {
        return this.code;
    }
}
