// Stand-in for the Play services tasks library's Task: a result that is set once and can be waited for.
package app.tasks;

import java.util.concurrent.CountDownLatch;

public final class PendingTask {
    public final CountDownLatch done = new CountDownLatch(1);
    public volatile Object result;

    public void complete(Object value) {
        result = value;
        done.countDown();
    }
}
