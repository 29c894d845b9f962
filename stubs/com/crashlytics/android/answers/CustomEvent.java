/* Stand-in for an Answers custom event, which is not served: a name with its attributes. */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {
    private final String m_name;
    private final Map<String, String> m_attributes = new LinkedHashMap<String, String>();

    public CustomEvent(String name) {
        m_name = name;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        m_attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return m_name + " " + m_attributes;
    }
}
