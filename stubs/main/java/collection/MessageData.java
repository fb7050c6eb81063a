// Stand-in for AndroidX's SimpleArrayMap as the push message's data map, read with getOrDefault.
package collection;

import java.util.HashMap;

public class MessageData {
    final HashMap<Object, Object> map = new HashMap<>();

    public Object getOrDefault(Object key, Object fallback) {
        return map.getOrDefault(key, fallback);
    }
}
