// Stand-in for the longevitysoft plist library's value type (not served by any registry): every value a plist
// holds (dict, array, string, integer) is a PListObject.
package com.longevitysoft.android.xml.plist.domain;

public interface PListObject {
}
