package com.brarirex.qztx.update;

/**
 * Resource lookups for the update screens.
 */
public class Utils {
    /**
     * Finds "type/name" in the nested classes of the given R, as Resources.getIdentifier names
     * resources. Returns 0 when there is no such resource.
     */
    public static int getResourceId(Class r, String name) {
        String[] parts = name.split("/", 2);
        if (parts.length == 2) {
            for (Class<?> type : r.getClasses()) {
                if (type.getSimpleName().equals(parts[0])) {
                    try {
                        return type.getField(parts[1]).getInt(null);
                    } catch (ReflectiveOperationException e) {
                        return 0;
                    }
                }
            }
        }
        return 0;
    }
}
