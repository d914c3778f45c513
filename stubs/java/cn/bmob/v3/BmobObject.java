// Stand-in for the Bmob cloud backend SDK: save() keeps the object's fields as a row in a local
// in-memory table named for the class's simple name, instead of sending them to the cloud.
package cn.bmob.v3;

import cn.bmob.v3.listener.SaveListener;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class BmobObject {
    private static final Map<String, List<Map<String, Object>>> TABLES = new HashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private volatile String objectId;

    public String getObjectId() {
        return objectId;
    }

    /** Stores all non-static fields declared by the subclasses, by field name, plus "objectId". */
    public void save(SaveListener<String> listener) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Class<?> c = getClass(); c != null && c != BmobObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()
                        || row.containsKey(field.getName())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    row.put(field.getName(), field.get(this));
                } catch (ReflectiveOperationException | RuntimeException e) {
                    throw new IllegalStateException("cannot read field " + field, e);
                }
            }
        }
        String id = String.format("%010d", NEXT_ID.getAndIncrement());
        objectId = id;
        row.put("objectId", id);
        synchronized (TABLES) {
            List<Map<String, Object>> rows = TABLES.get(getClass().getSimpleName());
            if (rows == null) {
                rows = new ArrayList<>();
                TABLES.put(getClass().getSimpleName(), rows);
            }
            rows.add(row);
        }
        if (listener != null) {
            listener.done(id, null);
        }
    }

    /** A copy of the rows saved so far for the class with this simple name (empty if none). */
    public static List<Map<String, Object>> table(String className) {
        synchronized (TABLES) {
            List<Map<String, Object>> rows = TABLES.get(className);
            return rows == null ? new ArrayList<Map<String, Object>>() : new ArrayList<>(rows);
        }
    }
}
