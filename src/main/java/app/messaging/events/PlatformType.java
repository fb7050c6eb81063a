package app.messaging.events;

public enum PlatformType implements y0.c_2 {
    UNKNOWN_OS(0),
    ANDROID(1),
    IOS(2),
    WEB(3);

    /**
     * Numeric code returned by a(). Zero marks an unknown platform.
     */
    public final int code;

    PlatformType(int i) {
        this.code = i;
    }

    @Override
    public final int a() {
        return this.code;
    }
}
