// Stand-in for the longevitysoft plist library's <integer> value (not served by any registry).
package com.longevitysoft.android.xml.plist.domain;

public class PListInteger implements PListObject {
    private final Integer value;

    public PListInteger(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
