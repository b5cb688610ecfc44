/*
 * Provides a string-keyed map of loosely typed values with getters that coerce strings, booleans
 * and numbers. It offers factories from bundles and from value-key pairs, a lock-guarded free list
 * for reusing instances, and JSON output through a supplied Jackson mapper.
 */
package com.braririx.iviewercore.util;

import android.os.Bundle;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ParamMap extends HashMap<String, Object> {
  public ParamMap() {
    super(8);
  }

  public ParamMap(int capacity) {
    super(capacity);
  }

  public ParamMap(Map<String, ? extends Object> map) {
    super(map);
  }

  /**
   * Copies every bundle entry as is, without converting values.
   */
  public ParamMap(Bundle bundle) {
    Iterator<String> keys = bundle.keySet().iterator();
    while (keys.hasNext()) {
      String key = keys.next();
      put(key, bundle.get(key));
    }
  }

  public ParamMap(ParamMap params) {
    super(params);
  }

  public static ParamMap EMPTY = new ParamMap();

  /**
   * Links to the next free map while this instance sits in the pool; pool is the head of that
   * singly linked stack.
   */
  private ParamMap nextPooled;
  private static final Object POOL_LOCK = new Object();
  private static volatile ParamMap pool = null;

  /**
   * Arguments alternate value then key, so of(3, "property") yields {property=3}. Every odd
   * position must hold a String, and the count must be even. The initial capacity is the argument
   * count, which is twice the entry count.
   */
  public static ParamMap of(Object... params) {
    int len = params.length;
    ParamMap p = new ParamMap(len);
    for (int i = 0; i < len; i += 2) {
      String key = (String) params[i + 1];
      p.put(key, params[i]);
    }

    return p;
  }

  /**
   * Return an instance of ParamMap from a pool where possible. Remember to
   * return it using recycle if possible to cut down on garbage collection
   */
  public static ParamMap obtain() {
    // The unlocked null test is a quick exit. The check is repeated under the lock because another
    // thread may have taken the last node in the meantime.
    if (pool == null) return new ParamMap();

    synchronized (POOL_LOCK) {
      if (pool == null) return new ParamMap();

      ParamMap node = pool;
      pool = node.nextPooled;
      return node;
    }
  }

  /**
   * Clears the map and pushes it onto the pool. The caller must stop using it, since a later
   * obtain hands out the same instance.
   */
  public static void recycle(ParamMap node) {
    synchronized (POOL_LOCK) {
      node.clear();
      node.nextPooled = pool;
      pool = node;
    }
  }

  public String getString(String key) {
    Object value = get(key);
    if (value == null) return null;

    if (value instanceof String) {
      return (String) value;
    }

    return null;
  }

  public String getStringOrDefault(String key, String def) {
    String value = getString(key);
    if (value == null) return def;

    return value;
  }

  public boolean getBoolean(String key) {
    return getBooleanOrDefault(key, false);
  }

  /**
   * A string counts as true when it equals "1" or "true" in any case. A Boolean is returned as is,
   * and an Integer is true when non-zero. Any other type, such as a Long, gives false rather than
   * def.
   */
  public boolean getBooleanOrDefault(String key, boolean def) {
    Object value = get(key);
    if (value == null) return def;

    if (value instanceof String) {
      String stringValue = (String) value;
      return stringValue.equals("1") || Boolean.parseBoolean(stringValue);
    }

    if (value instanceof Boolean) {
      return (Boolean) value;
    }

    if (value instanceof Integer) {
      Integer integerValue = (Integer) value;
      return integerValue != 0;
    }

    return false;
  }

  /**
   * Strings are handed to NumberParser and def is not used for them; other numbers are truncated
   * by intValue, so 2.9 gives 2; unknown types give def.
   */
  public int getInt(String key, int def) {
    Object value = get(key);
    if (value == null) return def;

    if (value instanceof String) {
      String stringValue = (String) value;
      return NumberParser.parseInt(stringValue);
    }

    if (value instanceof Number) {
      Number numberValue = (Number) value;
      return numberValue.intValue();
    }

    return def;
  }

  /**
   * Stores the text "true" or "false", which getBooleanOrDefault reads back through its string
   * branch.
   */
  public void putBoolean(String key, boolean value) {
    put(key, value ? "true" : "false");
  }

  /**
   * A non-list value gives null through the caught cast.
   */
  public List<?> getList(String key) {
    List<?> list = null;
    try {
      list = (List<?>) get(key);
    }
    catch (ClassCastException cce) {
      return null;
    }

    if (list == null) return null;

    return list;
  }

  /**
   * Serialize to a JSON String
   */
  public String toJson(ObjectMapper mapper) {
    // Any serialization failure yields an empty string, not null.
    try {
      return mapper.writeValueAsString(this);
    }
    catch (Exception e) {
      // serialization failed: fall through to an empty string
    }

    return "";
  }

}
