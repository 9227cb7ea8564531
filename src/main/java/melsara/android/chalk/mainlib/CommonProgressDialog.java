package melsara.android.chalk.mainlib;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class CommonProgressDialog extends DialogFragment {

    private final int mLayout;
    private final FragmentManager mManager;
    private final Runnable mCancelAction;

    public CommonProgressDialog(int layout, FragmentManager manager, Runnable cancelAction) {
        mLayout = layout;
        mManager = manager;
        mCancelAction = cancelAction;
        // Kept as it is when the activity is re-created (e.g. on rotation), with its layout and
        // cancel action, so the caller can still dismiss it.
        setRetainInstance(true);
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

    @Override
    public void onCancel(DialogInterface dialog) {
        // The cancel action runs only on a user cancel such as back or a touch outside, not when
        // the dialog is dismissed in code.
        super.onCancel(dialog);
        if (mCancelAction != null) {
            mCancelAction.run();
        }
    }

    public void appear() {
        // This tag identifies the dialog in the fragment manager.
        show(mManager, "CommonProgressDialog");
    }
}
