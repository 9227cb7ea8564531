// Stand-in for the longevitysoft plist library's <array> value (not served by any registry): a list of values.
package com.longevitysoft.android.xml.plist.domain;

import java.util.ArrayList;

public class PListArray extends ArrayList<PListObject> implements PListObject {
}
