/*
 * Wraps a HashMap from string keys to arbitrary values so parameters can be built by chaining
 * calls and read with a typed default. Lookups return the default when a key is missing or maps to
 * null.
 */
package com.draviza.sdk.param;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SDKParams implements Serializable {
    private Map<String, Object> paramMap = new HashMap<String, Object>();

    public SDKParams() {

    }

    /**
     * Copies only the entries, so the copy and the source share the same value objects, and a null
     * or empty source gives an empty map.
     */
    public SDKParams(SDKParams param) {
        if (param != null && !param.isEmpty()) {
            paramMap.putAll(param.paramMap);
        }
    }

    public SDKParams(String key, Object value) {
        paramMap.put(key, value);
    }

    public boolean isEmpty() {
        return paramMap.isEmpty();
    }

    public boolean contains(String key) {
        return paramMap.containsKey(key);
    }

    /**
     * Returns this, so calls can be chained, and a repeated key overwrites the earlier value.
     */
    public SDKParams put(String key, Object value) {
        paramMap.put(key, value);
        return this;
    }
    public SDKParams putAll(Map<String, Object> map) {
        paramMap.putAll(map);
        return this;
    }
    public Iterator<Map.Entry<String, Object>> iterator() {
        if (paramMap != null) {
            return paramMap.entrySet().iterator();
        } else {
            return null;
        }
    }

    public <T> T get(String key, T defaultValue) {
        Object value = paramMap.get(key);
        // Because of type erasure this cast is not checked here. If "5" is stored and get(key, 0)
        // is assigned to an Integer, the ClassCastException appears at the caller.
        return value == null ? defaultValue : (T) value;
    }

    @Override
    public String toString() {
        return paramMap.toString();
    }

    /**
     * 获得参数
     *
     * @param p            SDK参数
     * @param key          参数键
     * @param defaultValue 默认值
     * @return 结果值
     */
    public static <T> T get(SDKParams p, String key, T defaultValue) {
        // Treats a null SDKParams the same as a missing key and returns defaultValue.
        return p != null ? p.get(key, defaultValue) : defaultValue;
    }

    public void remove(String action) {
        paramMap.remove(action);
    }
}
