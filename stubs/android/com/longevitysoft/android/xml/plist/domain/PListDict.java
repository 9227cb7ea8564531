// Stand-in for the longevitysoft plist library's <dict> value (not served by any registry): values by key. The
// typed getters return null for a missing key.
package com.longevitysoft.android.xml.plist.domain;

import java.util.HashMap;
import java.util.Map;

public class PListDict implements PListObject {
    private final Map<String, PListObject> values = new HashMap<>();

    public void putConfig(String key, PListObject value) {
        values.put(key, value);
    }

    public PListObject getConfigurationObject(String key) {
        return values.get(key);
    }

    public PListString getConfiguration(String key) {
        return (PListString) values.get(key);
    }

    public PListInteger getConfigurationInteger(String key) {
        return (PListInteger) values.get(key);
    }

    public PListArray getConfigurationArray(String key) {
        return (PListArray) values.get(key);
    }
}
