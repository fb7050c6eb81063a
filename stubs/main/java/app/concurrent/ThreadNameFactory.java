// Stand-in for the Play services thread factory that gives its threads one name.
package app.concurrent;

import java.util.concurrent.ThreadFactory;

public final class ThreadNameFactory implements ThreadFactory {
    public final String name;

    public ThreadNameFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, name);
    }
}
