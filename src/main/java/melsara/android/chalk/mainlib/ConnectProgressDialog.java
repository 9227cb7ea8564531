/*
 * A progress dialog whose layout and FragmentManager are held in static fields. Each newInstance
 * call overwrites them for every instance, including ones already created, and appear shows the
 * dialog through whichever manager was stored last.
 */
package melsara.android.chalk.mainlib;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class ConnectProgressDialog extends DialogFragment {
    private static int mLayout;
    private static FragmentManager mManager;

    public static ConnectProgressDialog newInstance(int layout, FragmentManager manager) {
        mLayout = layout;
        mManager = manager;
        return new ConnectProgressDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // create dialog
        Dialog dialog = new Dialog(getActivity());

        // set progress layout
        dialog.setContentView(mLayout);

        // set title
        dialog.setTitle("");

        // close dialog
        dialog.dismiss();

        return dialog;
    }

    public void appear() {
        show(mManager, "ConnectProgressDialog");
    }

}
