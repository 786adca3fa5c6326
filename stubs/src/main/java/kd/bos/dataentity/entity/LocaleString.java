/* Stand-in for the platform's multi-language string: texts by language, the current one zh_CN. */
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;
    public static final String CURRENT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        if (value != null) {
            put(CURRENT, value);
        }
    }

    public String getLocaleValue() {
        return get(CURRENT);
    }

    public void setLocaleValue(String value) {
        put(CURRENT, value);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
