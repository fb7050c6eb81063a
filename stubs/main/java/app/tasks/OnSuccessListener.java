// Stand-in for the tasks library's success listener.
package app.tasks;

public interface OnSuccessListener {
    void onSuccess(Object result);
}
