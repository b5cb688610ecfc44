/*
 * Holds one control's string values by key, plus optional per-key token maps and animatable
 * property maps. Input comes either from an argument array of "key=value" strings or from a nested
 * parameter map. Every change is announced through a weak property notifier: value changes under
 * the key itself, token changes under key + "T", and property changes under key + "P". Readers use
 * getValue, which returns "" for a missing key, or resolveValue, which returns null and can fall
 * back to alternate keys.
 */
package com.braririx.iviewercore.element;

import com.braririx.iviewercore.util.ParamMap;
import com.braririx.iviewercore.util.WeakPropertyNotifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ControlState {
    /**
     * Whitelist for applyMap: only these names are copied out of a "properties" map, and all other
     * entries are dropped.
     */
    protected static final Set<String> animatableKeys = new HashSet<String>(10);

    protected final HashMap<String, String> values = new HashMap<String, String>();
    /**
     * Created lazily on the first non-empty input, so getTokens and getProperties return null
     * until then.
     */
    protected HashMap<String, HashMap<String, String>> tokens;
    protected HashMap<String, HashMap<String, Object>> properties;
    private final WeakPropertyNotifier notifier = new WeakPropertyNotifier(this);

    protected long version;
    protected final Subpage owner;

    static {
        animatableKeys.add("x");
        animatableKeys.add("y");
        animatableKeys.add("w");
        animatableKeys.add("h");
        animatableKeys.add("opacity");
        animatableKeys.add("scale");
        animatableKeys.add("theme");
        animatableKeys.add("xrotation");
        animatableKeys.add("yrotation");
        animatableKeys.add("zrotation");
    }

    public ControlState(Subpage owner, String[] args, long version) {
        this.version = version;
        this.owner = owner;
        applyArgs(args);
    }

    public void applyArgs(String[] args) {
        // Index 0 is skipped. An entry is used only if it holds '=' and the key before it has at
        // least two characters: "ab=5" stores ab to "5", while "x=5" and "flag" are ignored.
        for (int i = 1, len = args.length; i < len; i++) {
            final String arg = args[i];
            final int equals = arg.indexOf('=');
            if (equals >= 2) {
                final String k = arg.substring(0, equals);
                final String nv;
                // A trailing '=' stores an empty string, so "ab=" sets ab to "".
                if (equals == arg.length() - 1) {
                    nv = "";
                } else {
                    nv = arg.substring(equals + 1);
                }
                String ov = values.get(k);
                values.put(k, nv);

                // Fires on every parsed entry, even when the value is unchanged; the old value is
                // null if the key was absent.
                notifier.firePropertyChange(k, ov, nv);
            }
        }
    }

    public Map<String, String> getTokens(String k) {
        if (tokens == null) return null;
        return tokens.get(k);
    }

    public WeakPropertyNotifier getNotifier() {
        return notifier;
    }

    public Subpage getOwner() {
        return owner;
    }

    public Map<String, String> getValues() {
        return values;
    }

    public String toString() {
        return super.toString();
    }

    public String getValue(String k) {
        String v = values.get(k);

        // Missing and empty keys both read as "". Use resolveValue when absence must be detected.
        return v == null ? "" : v;
    }

    /**
     * Counts value entries plus the number of keys that have token maps, not the tokens inside
     * them; properties are not counted.
     */
    public int count() {
    	int count = values.size();
        if (tokens != null) count += tokens.size();
        
        return count;
    }

    public ControlState(Subpage owner, ParamMap args, long version) {
        this.version = version;
        this.owner = owner;
        applyMap(args);
    }

    @SuppressWarnings("unchecked")
    public void applyMap(ParamMap args) {
        for (String key : args.keySet()) {
            // These three keys are never stored as values.
            if (!key.equals("title") && !key.equals("index") && !key.equals("subpage")) {

                final Object arg = args.get(key);
                // A map argument may carry "tokens", "properties" and "value" entries, and each
                // one is optional.
                if (arg instanceof Map) {
                    Map<?, ?> v = (Map<?, ?>) arg;

                    Object t = v.get("tokens");
                    if (t instanceof Map) {
                        Map<?, ?> tk = (Map<?, ?>) t;
                        if (!tk.isEmpty()) {
                            if (tokens == null)
                                tokens = new HashMap<String, HashMap<String, String>>();
                            HashMap<String, String> toks = tokens.get(key);
                            if (toks == null) {
                                toks = new HashMap<String, String>(1);
                                tokens.put(key, toks);
                            }

                            boolean tokfire = false;
                            for (Object tokey : tk.keySet()) {
                                // Token keys must be Strings, or this cast throws. Values are
                                // stored via toString and null values are skipped. New tokens
                                // merge into the existing map for this key rather than replacing
                                // it.
                                String tkey = (String) tokey;
                                Object tokenValue = tk.get(tokey);
                                String tval = tokenValue == null ? null : tokenValue.toString();
                                if (tval != null) {
                                    toks.put(tkey, tval);
                                    tokfire = true;
                                }
                            }

                            if (tokfire) {
                                // The event carries the whole merged token map, with null as the
                                // old value.
                                notifier.firePropertyChange(key + "T", null, toks);
                            }
                        }
                    }

                    Object p = v.get("properties");
                    if (p instanceof Map) {
                        Map<?, ?> pm = (Map<?, ?>) p;
                        if (!pm.isEmpty()) {
                            if (properties == null) {
                                properties = new HashMap<String, HashMap<String, Object>>();
                            }

                            HashMap<String, Object> props = properties.get(key);
                            if (props == null) {
                                props = new HashMap<String, Object>();
                                properties.put(key, props);
                            }

                            boolean propfire = false;
                            for (Object k : pm.keySet()) {
                                String pk = (String) k;
                                // For example, {"x":10,"color":"red"} keeps only x, and stores the
                                // raw object rather than a string.
                                if (animatableKeys.contains(pk)) {
                                    props.put(pk, pm.get(k));
                                    propfire = true;
                                }
                            }

                            if (propfire) {
                                notifier.firePropertyChange(key + "P", null, props);
                            }
                        }
                    }

                    Object o = v.get("value");
                    String val = null;
                    if (o != null) {
                        // true is stored as "1" and false as "0". If "value" is absent, the stored
                        // value is left untouched.
                        if (o instanceof Boolean) {
                            Boolean b = (Boolean) o;
                            val = b ? "1" : "0";
                        } else {
                            val = o.toString();
                        }
                    }

                    if (val != null) {
                        String oldValue = values.get(key);
                        values.put(key, val);
                        notifier.firePropertyChange(key, oldValue, val);
                    }

                } else {
                    // For a plain argument a null becomes "", so the key is always written and an
                    // event always fires, unlike the map branch.
                    String val = null;
                    if (arg != null) {
                        if (arg instanceof Boolean) {
                            Boolean b = (Boolean) arg;
                            val = b ? "1" : "0";
                        } else {
                            val = arg.toString();
                        }
                    }

                    if (val == null) val = "";

                    String oldValue = values.get(key);
                    values.put(key, val);
                    notifier.firePropertyChange(key, oldValue, val);
                }
            }
        }
    }

    public String resolveValue(String key, StringList prefixList) {
        // containsKey lets a stored empty string win over the fallbacks.
        if (values.containsKey(key)) return values.get(key);
        if (prefixList == null) return null;

        // Fall back to the first alternate key that has a value
        for (String alternateKey : prefixList.getValues()) {
            if (values.containsKey(alternateKey)) return values.get(alternateKey);
        }

        return null;
    }

    public void setValue(String key, String value) {
        // A null value is treated as "". Nothing is written and no event fires when the value is
        // unchanged, or when the key is absent and the new value is empty.
        if (value == null) value = "";
        String ov = values.get(key);
        if (ov == null) {
            if (value.isEmpty()) return;
        } else {
            if (ov.equals(value)) return;
        }
        values.put(key, value);
        notifier.firePropertyChange(key, ov, value);
    }

    /**
     * Stores a single token without firing any event, unlike applyMap; a null value is stored as
     * "".
     */
    public void putToken(final String item, String token, String value) {
        if (tokens == null)
            tokens = new HashMap<String, HashMap<String, String>>(1);

        HashMap<String, String> ref = tokens.get(item);
        if (ref == null) {
            ref = new HashMap<String, String>(1);
            tokens.put(item, ref);
        }

        ref.put(token, value == null ? "" : value);
    }

    public Map<String, Object> getProperties(final String key) {
        if (properties == null) return null;
        return properties.get(key);
    }

    /**
     * Sets the counter back to zero; stored values, tokens and properties are left unchanged.
     */
    public void resetVersion() {
        version = 0;
    }
}
