package melsara.android.chalk.mainlib;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * Dialog with one NumberPicker over the strings in the "data" argument, starting at the entry
 * equal to "assign". On OK the listener gets the picker, whose tag is this dialog's tag and whose
 * value is the chosen index into "data".
 */
public class NumberPickerDialog extends DialogFragment {
    private NumberPicker.OnValueChangeListener valueChangeListener;

    public NumberPickerDialog() {
    }

    public void setValueChangeListener(NumberPicker.OnValueChangeListener listener) {
        valueChangeListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<String> data = (ArrayList<String>) getArguments().getSerializable("data");
        String assign = getArguments().getString("assign");

        final NumberPicker picker = new NumberPicker(getActivity());
        // Callers tell their pickers apart by this tag.
        picker.setTag(getTag());
        picker.setMinValue(0);
        picker.setMaxValue(data.size() - 1);
        picker.setDisplayedValues(data.toArray(new String[0]));
        picker.setWrapSelectorWheel(false);
        // Keeps the keyboard away: the entries are chosen, not typed.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        int index = data.indexOf(assign);
        if (index >= 0) {
            picker.setValue(index);
        }
        final int oldValue = picker.getValue();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(picker);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (valueChangeListener != null) {
                    valueChangeListener.onValueChange(picker, oldValue, picker.getValue());
                }
            }
        });
        builder.setNegativeButton("キャンセル", null);
        return builder.create();
    }
}
