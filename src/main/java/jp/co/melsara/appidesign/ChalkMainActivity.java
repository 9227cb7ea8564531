/*
 * Activity that only defers to MainActivity for creation and adds no behaviour.
 */
package jp.co.melsara.appidesign;

import android.os.Bundle;

import melsara.android.chalk.mainlib.MainActivity;

public class ChalkMainActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
