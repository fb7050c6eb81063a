// Stand-in for AndroidX's ArrayMap: the MessageData that can be filled with put.
package collection;

public final class MutableMessageData extends MessageData {
    public Object put(Object key, Object value) {
        return map.put(key, value);
    }
}
