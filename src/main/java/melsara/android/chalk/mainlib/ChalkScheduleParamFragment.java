/*
 * Shows and saves the daily schedule push settings. onCreateView fills the switches and the time
 * label from the "chalk" shared preferences, and the time button edits selectHour and selectMinute
 * in memory through a 24-hour TimePickerDialog. The save button writes all five values back. When
 * push is on it then hands this fragment to ChalkParamData.initSchedule; when push is off it sends
 * a delete request whose reply is routed to scheduleDeleteLoaded. The public scheduleJson flag
 * blocks a second save while one is in progress, and scheduleDeleteLoaded clears it.
 */
package melsara.android.chalk.mainlib;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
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

import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ChalkScheduleParamFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ChalkScheduleParamFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ChalkScheduleParamFragment extends Fragment {
    /**
     * Holds this fragment for the anonymous listeners, where `this` means the listener. They use
     * it to pass the fragment to ChalkParamData and Connect3Class and to reach its fragment
     * manager.
     */
    private Fragment mFragment;

    private OnFragmentInteractionListener mListener;

    private Switch pushValidSwitch;
    private TextView timeTextView;
    /**
     * Hour (0–23) and minute of the daily push. They are loaded from preferences in onCreateView,
     * changed by the time picker, and only persisted when save is pressed.
     */
    private  int selectHour;
    private  int selectMinute;
    private  Button timeButton;

    private Switch positionValidSwitch;
    private Switch rokuyouValidSwitch;

    /**
     * Shown while the delete request runs and dismissed in scheduleDeleteLoaded.
     */
    private MyProgressDialog progressDialog;

    private  Button saveButton;
    /**
     * True from the moment save starts work until scheduleDeleteLoaded finishes; while it is true,
     * further save taps return at once. It is public, so code outside this class can read or reset
     * it.
     */
    public boolean scheduleJson;

    public ChalkScheduleParamFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ChalkScheduleParamFragment.
     */
    public static ChalkScheduleParamFragment newInstance() {
        // The arguments are an empty Bundle; the fragment reads all its state from shared
        // preferences instead.
        ChalkScheduleParamFragment fragment = new ChalkScheduleParamFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragment = this;
    }

    @Override
    public void onResume() {
        super.onResume();
        // action bar
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Registers this instance in a static field of MainActivity each time it becomes visible,
        // so MainActivity code can reach the settings screen on display.
        MainActivity.getBotomNavigation().setVisibility(View.VISIBLE);
        MainActivity.chalkScheduleParamFragment = this;
        getActivity().setTitle("スケジュール・大安設定");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chalk_schedule_param, container, false);
        // All settings live in the private "chalk" preferences file, which the save listener below
        // opens again by the same name.
        final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("chalk", Context.MODE_PRIVATE);


        pushValidSwitch = view.findViewById(R.id.pushValidSwitch);
        pushValidSwitch.setChecked(sharedPreferences.getBoolean("schedulePushValid", false));

        timeTextView = view.findViewById(R.id.titleTextView);
        // With nothing stored yet the time defaults to 07:00. For example, hour 7 and minute 5
        // format as "毎日 07時05分" through the %02d padding.
        selectHour = sharedPreferences.getInt("schedulePushHour", 7);
        selectMinute = sharedPreferences.getInt("schedulePushMinute", 0);
        timeTextView.setText(String.format("毎日 %02d時%02d分", selectHour, selectMinute));

        timeButton = view.findViewById(R.id.timeButton);
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker opens on the current in-memory time in 24-hour mode, so hourOfDay is
                // 0–23. A chosen time only updates the fields and the label; nothing is stored
                // until save.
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
        positionValidSwitch.setChecked(sharedPreferences.getBoolean("schedulePositionValid", false));

        rokuyouValidSwitch = view.findViewById(R.id.rokuyouValidSwitch);
        rokuyouValidSwitch.setChecked(sharedPreferences.getBoolean("scheduleRokuyouValid", false));

        saveButton = view.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before any work is done, so a quick double tap cannot start two
                // requests.
                if(scheduleJson) return;
                scheduleJson = true;
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("chalk", Context.MODE_PRIVATE).edit();
                editor.putBoolean("schedulePushValid", pushValidSwitch.isChecked());
                editor.putInt("schedulePushHour", selectHour);
                editor.putInt("schedulePushMinute", selectMinute);
                editor.putBoolean("schedulePositionValid", positionValidSwitch.isChecked());
                editor.putBoolean("scheduleRokuyouValid", rokuyouValidSwitch.isChecked());
                // apply() writes asynchronously. The switches and time are stored before either
                // branch below runs, whatever that branch's result.
                editor.apply();

                if (pushValidSwitch.isChecked()) {
                    ChalkParamData paramData = new ChalkParamData(getActivity(), getActivity());
                    // With push on, the schedule is set up by ChalkParamData, which receives this
                    // fragment.
                    paramData.initSchedule((ChalkScheduleParamFragment) mFragment);
                } else {
                    // With push off, the server is asked to delete the schedule settings. chalkUrl
                    // is joined to the path by plain formatting, so it must end with a slash for
                    // the path to attach correctly.
                    String deleteUrl = String.format("%sschedule_settings/delete.json", MainActivity.chalkUrl);
                    Connect3Class connect3Class = new Connect3Class(deleteUrl, mFragment, "scheduleDeleteLoaded");
                    connect3Class.inputCookie = true;
                    connect3Class.contentType = "application/json";
                    // outputClass JSONObject matches the parameter type of scheduleDeleteLoaded,
                    // the callback named in the constructor above.
                    connect3Class.outputClass = JSONObject.class;
                    connect3Class.request();

                    progressDialog = MyProgressDialog.newInstance(R.layout.dialog_progress_cloud);
                    progressDialog.show(mFragment.getFragmentManager(), "TEST");



                }
            }
        });

        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Throws at attach time if the host does not implement the listener, so mListener is non-null
     * while the fragment is attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Dismisses the progress dialog, shows a success or failure alert, then clears scheduleJson so
     * save works again. A null reply, a missing "success" key and success false all give the
     * failure title; only a JSON true gives "設定しました".
     */
    public void scheduleDeleteLoaded(JSONObject jsonObject) {
        progressDialog.dismiss();

        String title;
        if (jsonObject != null) {
            Gson gson = new Gson();
            // In an untyped map, Gson turns JSON booleans into Boolean, which is why the cast on
            // "success" below holds.
            HashMap <String, Object> jsonMap = gson.fromJson(jsonObject.toString(), HashMap.class);


            Boolean success = (Boolean)jsonMap.get("success");
            if (success == null || !success) {
                title = "設定できませんでした";
            } else {
                title = "設定しました";
            }
        } else {
            title = "設定できませんでした";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        // The single button only closes the dialog.
        builder.setNegativeButton("はい", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        scheduleJson = false;
    }

    /**
     * Called from outside the fragment for up navigation. It returns to the previous back-stack
     * entry only when the fragment still has a fragment manager.
     */
    public void onSupportNavigateUp() {
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }
}
