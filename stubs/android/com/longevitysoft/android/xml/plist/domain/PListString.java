// Stand-in for the longevitysoft plist library's <string> value (not served by any registry).
package com.longevitysoft.android.xml.plist.domain;

public class PListString implements PListObject {
    private final String value;

    public PListString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
