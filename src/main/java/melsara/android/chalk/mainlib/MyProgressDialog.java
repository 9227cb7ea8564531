/*
 * Non-cancelable dialog titled "更新中" whose content view is a layout resource chosen through
 * newInstance.
 */
package melsara.android.chalk.mainlib;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class MyProgressDialog extends DialogFragment {
    /**
     * This field is static, so newInstance must run before the dialog is created, and the latest
     * call sets the layout for every instance.
     */
    private static int mLayout;

    public static MyProgressDialog newInstance(int layout) {
        mLayout = layout;
        return new MyProgressDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //最初に定義したレイアウトファイルをデフォルトのビューに指定
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(mLayout);
        //キャンセル不可能にする
        dialog.setCancelable(false);
        //ダイアログのタイトル
        dialog.setTitle("更新中");

        return dialog;
    }
}
