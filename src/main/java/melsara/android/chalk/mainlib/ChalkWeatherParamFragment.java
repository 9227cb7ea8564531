/*
 * Lets the user edit the weather push and earthquake-notice settings. When the view is built, it
 * loads them from the "chalk" preferences into fields. A time picker and two single-choice dialogs
 * change only those fields. The save button writes the fields back and hands off to
 * ChalkParamData.initWeather. Scale and distance are kept as the stored int values: the parallel
 * arrays map each value to a label, and indexOf maps a stored value to its dialog position. The
 * weatherJson flag is shared with ChalkParamData and holds off repeated saves until it is cleared.
 */
package melsara.android.chalk.mainlib;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Weather settings: daily push time, whether the place is shown, and the earthquake scale and
 * distance. Saved to the "chalk" preferences, then registered through ChalkParamData.initWeather.
 */
public class ChalkWeatherParamFragment extends Fragment {
    /**
     * QUAKE_SCALES and QUAKE_SCALE_NAMES are parallel, so the label at index i describes the
     * stored value at index i, and both must keep the same length and order. For example, a stored
     * 4 is index 2 and is shown as the third label.
     */
    private static final int[] QUAKE_SCALES = {0, 3, 4, 5, 6};
    private static final String[] QUAKE_SCALE_NAMES = {"なし", "震度3以上", "震度4以上", "震度5以上", "震度6以上"};
    /**
     * Distances pair with their labels the same way. A stored 100 is index 2.
     */
    private static final int[] QUAKE_DISTANCES = {0, 50, 100, 200};
    private static final String[] QUAKE_DISTANCE_NAMES = {"指定なし", "50km以内", "100km以内", "200km以内"};

    private Switch pushValidSwitch;
    private TextView timeTextView;
    /**
     * Holds the picked time in 24-hour form. Nothing reaches the preferences until save is tapped.
     */
    private int selectHour;
    private int selectMinute;
    private Switch positionValidSwitch;
    private Button quakeScaleButton;
    private Button quakeDistanceButton;
    /**
     * These hold the stored values themselves, not dialog positions.
     */
    private int quakeScale;
    private int quakeDistance;

    /**
     * Busy flag for the save button. ChalkParamData clears it when its result dialog is closed.
     */
    public boolean weatherJson;

    public ChalkWeatherParamFragment() {
        // Required empty public constructor
    }

    public static ChalkWeatherParamFragment newInstance() {
        ChalkWeatherParamFragment fragment = new ChalkWeatherParamFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each time the screen returns to the front, this shows the action bar with its up arrow,
     * shows MainActivity's static bottom navigation and sets the title.
     */
    @Override
    public void onResume() {
        super.onResume();
        // action bar
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        MainActivity.getBotomNavigation().setVisibility(View.VISIBLE);
        getActivity().setTitle("天気設定");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chalk_weather_param, container, false);
        // The keys and defaults must match the ones ChalkParamData.initWeather reads.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("chalk", Context.MODE_PRIVATE);

        pushValidSwitch = view.findViewById(R.id.pushValidSwitch);
        pushValidSwitch.setChecked(sharedPreferences.getBoolean("weatherPushValid", false));

        timeTextView = view.findViewById(R.id.timeTextView);
        selectHour = sharedPreferences.getInt("weatherPushHour", 7);
        selectMinute = sharedPreferences.getInt("weatherPushMinute", 0);
        // %02d pads to two digits, so hour 7 and minute 5 are shown as 07 and 05.
        timeTextView.setText(String.format("毎日 %02d時%02d分", selectHour, selectMinute));

        Button timeButton = view.findViewById(R.id.timeButton);
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the current field values, not the saved ones, so reopening
                // it shows an unsaved earlier pick. The final true selects the 24-hour view.
                TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        selectHour = hourOfDay;
                        selectMinute = minute;
                        timeTextView.setText(String.format("毎日 %02d時%02d分", selectHour, selectMinute));
                    }
                }, selectHour, selectMinute, true);
                dialog.show();
            }
        });

        positionValidSwitch = view.findViewById(R.id.positionValidSwitch);
        positionValidSwitch.setChecked(sharedPreferences.getBoolean("weatherPositionValid", false));

        quakeScale = sharedPreferences.getInt("weatherQuakeScale", 0);
        quakeScaleButton = view.findViewById(R.id.quakeScaleButton);
        // indexOf falls back to position 0 for a value that is not in the table. A stored 2 shows
        // the first label, yet quakeScale stays 2 until the user picks, so saving without picking
        // writes 2 back.
        quakeScaleButton.setText(QUAKE_SCALE_NAMES[indexOf(QUAKE_SCALES, quakeScale)]);
        quakeScaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("地震情報");
                // The checked row is the current value's position. The which argument is a row
                // position and is mapped back to a value through QUAKE_SCALES.
                builder.setSingleChoiceItems(QUAKE_SCALE_NAMES, indexOf(QUAKE_SCALES, quakeScale), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        quakeScale = QUAKE_SCALES[which];
                        quakeScaleButton.setText(QUAKE_SCALE_NAMES[which]);
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });

        quakeDistance = sharedPreferences.getInt("weatherQuakeDistance", 0);
        quakeDistanceButton = view.findViewById(R.id.quakeDistanceButton);
        // As with scale, a stored 150 would show the first label while quakeDistance keeps 150.
        quakeDistanceButton.setText(QUAKE_DISTANCE_NAMES[indexOf(QUAKE_DISTANCES, quakeDistance)]);
        quakeDistanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("震源までの距離");
                builder.setSingleChoiceItems(QUAKE_DISTANCE_NAMES, indexOf(QUAKE_DISTANCES, quakeDistance), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        quakeDistance = QUAKE_DISTANCES[which];
                        quakeDistanceButton.setText(QUAKE_DISTANCE_NAMES[which]);
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });

        Button saveButton = view.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a previous save is still waiting for its response.
                if (weatherJson) return;
                // The flag is set before any work, so a second tap returns early at the check
                // above.
                weatherJson = true;
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("chalk", Context.MODE_PRIVATE).edit();
                editor.putBoolean("weatherPushValid", pushValidSwitch.isChecked());
                editor.putInt("weatherPushHour", selectHour);
                editor.putInt("weatherPushMinute", selectMinute);
                editor.putBoolean("weatherPositionValid", positionValidSwitch.isChecked());
                editor.putInt("weatherQuakeScale", quakeScale);
                editor.putInt("weatherQuakeDistance", quakeDistance);
                // apply updates the in-memory preferences at once and writes to disk later, so the
                // initWeather call below already sees the new values.
                editor.apply();

                // initWeather reads these settings back and sends them with the place of the next location fix.
                new ChalkParamData(getActivity(), getActivity()).initWeather(ChalkWeatherParamFragment.this);
            }
        });

        Button weatherGetButton = view.findViewById(R.id.weatherGetButton);
        weatherGetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Neither this button nor the next one checks or sets weatherJson. Each tap builds
                // a new ChalkParamData and passes this fragment.
                new ChalkParamData(getActivity(), getActivity()).initWeatherGet(ChalkWeatherParamFragment.this);
            }
        });

        Button weatherPosButton = view.findViewById(R.id.weatherPosButton);
        weatherPosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ChalkParamData(getActivity(), getActivity()).initWeatherPos(ChalkWeatherParamFragment.this);
            }
        });

        return view;
    }

    /**
     * Index of value in values, or 0 (the first entry) when it is not there.
     */
    private static int indexOf(int[] values, int value) {
        // Linear scan that returns the first match. A missing value and the first entry both give
        // 0, so the caller cannot tell them apart.
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) return i;
        }
        return 0;
    }

    /**
     * MainActivity.onSupportNavigateUp finds this public method by reflection. It pops one
     * back-stack entry and does nothing while getFragmentManager returns null.
     */
    public void onSupportNavigateUp() {
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }
}
