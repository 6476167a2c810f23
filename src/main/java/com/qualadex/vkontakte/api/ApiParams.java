package com.qualadex.vkontakte.api;

import java.util.LinkedHashMap;

/**
 * The parameters of one API method call, sent in the order they were put. Booleans are sent as 1
 * and 0, as the API expects; other values as their text. A null value is left out.
 */
public class ApiParams extends LinkedHashMap<String, Object> {

    @Override
    public Object put(String key, Object value) {
        if (value == null) {
            return remove(key);
        }
        if (value instanceof Boolean) {
            value = (Boolean) value ? 1 : 0;
        }
        return super.put(key, value);
    }
}
