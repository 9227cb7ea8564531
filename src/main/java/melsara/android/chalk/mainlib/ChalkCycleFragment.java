/*
 * Provides a form for creating, editing and deleting a recurring scheduled message through a
 * server API. The fragment is built by newInstance with an event-type list, a cycle list and an
 * optional existing record; a non-null record prefills the form, relabels the save button and
 * shows the delete button. The start date comes from a DatePickerDialog, while the hour, type and
 * cycle come from NumberPickerDialog instances that report back through onValueChange as list
 * indexes. Saving validates the fields, asks for confirmation, converts display text back to
 * server values and posts them; addLoaded then deletes the old record when editing, so an edit is
 * an add followed by a delete. deleteLoaded shows the outcome and pops the back stack.
 */
package melsara.android.chalk.mainlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements NumberPicker.OnValueChangeListener so that each picker dialog it opens can hand the
 * chosen index back to this fragment.
 */
public class ChalkCycleFragment extends Fragment implements NumberPicker.OnValueChangeListener {

    private static final String ARG_EVENT_TYPE_ID = "eventTypeArray";
    private static final String ARG_CYCLE_TYPE_ARRAY = "cycleTypeArray";
    private static final String ARG_INPUT_DATA = "inputData";

    /**
     * Entries are LinkedTreeMap objects read through their "id" and "name" keys; the picker list
     * and the id lookup in saveAction rely on this list's order.
     */
    private ArrayList eventTypeArray;
    /**
     * Entries are HashMap objects with a "name" shown to the user and a "cycle" value sent to the
     * server.
     */
    private ArrayList cycleTypeArray;
    /**
     * Holds the 24 two-digit hour labels "00" to "23", so a picker index equals the hour.
     */
    private ArrayList<String> hourSelectArray;
    private String chalkUrl;
    /**
     * The record being edited, with keys "id", "date", "cycle", "body" and a nested
     * "cycle_activity_type" map; null means a new message is being created.
     */
    private LinkedTreeMap inputData;

    private static Activity mActivity;
    /**
     * Set in onCreate and passed to Connect3Class as the object whose addLoaded or deleteLoaded
     * method receives the reply.
     */
    private static Fragment mFragment;

    // UI
    private Button saveButton;
    private Button deleteButton;
    private Button cancelButton;
    private EditText dateEditText;
    private EditText hourEditText;
    private EditText typeEditText;
    private EditText cycleEditText;
    private EditText messageEditText;

    private OnFragmentInteractionListener mListener;

    public ChalkCycleFragment() {
        // Required empty public constructor
    }

    /**
     * All three values travel as Serializable arguments so they are restored in onCreate; pass
     * null for inputData to create a new message.
     */
    public static ChalkCycleFragment newInstance(ArrayList eventTypeArray, ArrayList cycleTypeArray, LinkedTreeMap inputData) {
        ChalkCycleFragment fragment = new ChalkCycleFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_EVENT_TYPE_ID, eventTypeArray);
        args.putSerializable(ARG_CYCLE_TYPE_ARRAY, cycleTypeArray);
        args.putSerializable(ARG_INPUT_DATA, inputData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            eventTypeArray = (ArrayList) getArguments().getSerializable(ARG_EVENT_TYPE_ID);
            cycleTypeArray = (ArrayList) getArguments().getSerializable(ARG_CYCLE_TYPE_ARRAY);
            inputData = (LinkedTreeMap) getArguments().getSerializable(ARG_INPUT_DATA);
        }
        mActivity = getActivity();
        mFragment = this;

        // 時間リスト
        hourSelectArray = new ArrayList<String>();
        // Each hour is zero-padded, for example h = 5 gives "05", which matches the "HH" text
        // written into the hour field when editing.
        for(int h=0; h<24; h++) {
            String hourString = String.format("%02d", h);
            hourSelectArray.add(hourString);
        }

        // 接続先
        chalkUrl = MainActivity.chalkUrl;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_chalk_cycle, container, false);

        messageEditText = v.findViewById(R.id.messageEditText);
        dateEditText = v.findViewById(R.id.dateEditText);
        dateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar cal = Calendar.getInstance();
                    // An empty field opens the picker on today; otherwise the picker starts on the
                    // date already entered.
                    if(dateEditText.getText().length() == 0) {
                        cal.setTime(new Date());
                    }
                    else {
                        // 入力済みの日付をセットする
                        DateFormat jpFormat = new SimpleDateFormat("yyyy年MM月dd日");
                        Date d;
                        try {
                            // DateFormat.parse(String) reads from the start of the text and need
                            // not consume all of it, so the trailing weekday written by onDateSet
                            // is ignored; unparseable text falls back to today.
                            d = jpFormat.parse(dateEditText.getText().toString());
                        } catch (ParseException e) {
                            d = new Date();
                        }
                        cal.setTime(d);
                    }
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                            new DatePickerDialog.OnDateSetListener() {

                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    Calendar calendar = Calendar.getInstance();
                                    // Only the year, month and day are set; the time of day left
                                    // over from getInstance is dropped by the date-only display
                                    // format.
                                    calendar.set(year, monthOfYear, dayOfMonth);
                                    SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy年MM月dd日 E曜日");
                                    String str_date = dayFormat.format(calendar.getTime());
                                    dateEditText.setText(str_date);
                                }
                            },
                            cal.get(Calendar.YEAR),
                            cal.get(Calendar.MONTH),
                            cal.get(Calendar.DATE));
                    datePickerDialog.show();
            }
        });

        hourEditText = v.findViewById(R.id.hourEditText);
        hourEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NumberPickerDialog fragment = new NumberPickerDialog();

                Bundle args = new Bundle();
                // The dialog receives the list to show under "data" and the current field text
                // under "assign".
                args.putSerializable("data", hourSelectArray);
                args.putString("assign", hourEditText.getText().toString());
                fragment.setArguments(args);

                fragment.setValueChangeListener(ChalkCycleFragment.this);
                // The tag "hourSelect" is the same string onValueChange compares the picker's tag
                // against to choose the field to update.
                fragment.show(getActivity().getSupportFragmentManager(), "hourSelect");

            }
        });

        typeEditText = v.findViewById(R.id.typeEditText);
        typeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NumberPickerDialog fragment = new NumberPickerDialog();

                Bundle args = new Bundle();

                // タイプリストを生成
                ArrayList typeList = new ArrayList();
                // Names are added in the same order as eventTypeArray, so the index the picker
                // returns can index eventTypeArray directly in onValueChange.
                for(LinkedTreeMap data : (ArrayList<LinkedTreeMap>)eventTypeArray) {
                    typeList.add(data.get("name"));
                }
                args.putSerializable("data", typeList);
                args.putString("assign", typeEditText.getText().toString());
                fragment.setArguments(args);

                fragment.setValueChangeListener(ChalkCycleFragment.this);
                fragment.show(getActivity().getSupportFragmentManager(), "typeSelect");

            }
        });

        cycleEditText = v.findViewById(R.id.cycleEditText);
        cycleEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NumberPickerDialog fragment = new NumberPickerDialog();

                Bundle args = new Bundle();

                // 周期リストを生成
                ArrayList cycleList = new ArrayList();
                // Built in cycleTypeArray order for the same index-to-entry mapping used by the
                // "cycleSelect" branch of onValueChange.
                for(HashMap data : (ArrayList<HashMap>)cycleTypeArray) {
                    cycleList.add(data.get("name"));
                }
                args.putSerializable("data", cycleList);
                args.putString("assign", cycleEditText.getText().toString());
                fragment.setArguments(args);

                fragment.setValueChangeListener(ChalkCycleFragment.this);
                fragment.show(getActivity().getSupportFragmentManager(), "cycleSelect");
            }
        });

        saveButton = v.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Saving does anything only when a target fragment has been set on this fragment;
                // otherwise the click is ignored.
                if(getTargetFragment() != null) {
                    saveAction();
                }
            }
        });

        deleteButton = v.findViewById(R.id.deleteButton);
        // The delete button exists only for an existing record, which guarantees inputData is
        // non-null when its handler reads the id.
        deleteButton.setVisibility(inputData != null ? View.VISIBLE : View.GONE);  // an existing message only
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The record id is stored as a string, so it is parsed before building the delete
                // URL.
                int id = Integer.parseInt((String)inputData.get("id"));
                // Passing false makes deleteLoaded report a deletion rather than a change.
                delete_data(id,false);

            }
        });

        cancelButton = v.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Cancelling sends nothing to the server and just returns to the previous screen.
                getFragmentManager().popBackStack();
            }
        });

        // 必要に応じて値をセットする
        if(inputData != null) {
            // Reads the server timestamp; if parsing fails the empty catch leaves date at the
            // current time, so the form still fills in.
            DateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            try {
                date = serverFormat.parse((String)inputData.get("date"));
            } catch (ParseException e) {
            }
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy年MM月dd日 E曜日");
            SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
            // Date and hour come from the same Date, so a stored time of 09:00:00 puts "09" in the
            // hour field.
            String dtgStr = dayFormat.format(date);
            String hourStr = hourFormat.format(date);
            // The type is shown by the name inside the nested type map, which must match a "name"
            // in eventTypeArray for saveAction to recover its id.
            String cycleActivityTypeStr = (String) ((LinkedTreeMap)inputData.get("cycle_activity_type")).get("name");
            String cycleStr = null;
            // Finds the display name whose "cycle" equals the stored one; the loop does not stop
            // early, so the last match wins, and with no match cycleStr stays null.
            for(HashMap data : (ArrayList<HashMap>) cycleTypeArray) {
                if(data.get("cycle").equals(inputData.get("cycle"))) {
                    cycleStr = (String) data.get("name");
                }
            }
            dateEditText.setText(dtgStr);
            hourEditText.setText(hourStr);
            cycleEditText.setText(cycleStr);
            typeEditText.setText(cycleActivityTypeStr);
            messageEditText.setText((String) inputData.get("body"));
            // The new label is also reused in the confirmation title built in saveAction.
            saveButton.setText("変更");

        }

        return v;
    }

    /**
     * Forwards the URI to the host's listener and does nothing once the fragment has been
     * detached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public  void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Shows the bottom navigation while this screen is in front.
        MainActivity.getBotomNavigation().setVisibility(View.VISIBLE);

        // MainActivity.chalkCycleFragment refers to this fragment only between onResume and
        // onPause.
        MainActivity.chalkCycleFragment = this;
        getActivity().setTitle("定期メッセージ");
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.chalkCycleFragment = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching fails with an exception unless the host activity implements
        // OnFragmentInteractionListener.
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

    @Override
    public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
        // The picker's tag decides which field to update, and its current value is used as an
        // index into the list that field's picker was built from, for example value 7 under
        // "hourSelect" gives "07".
        String tag = (String) numberPicker.getTag();
        // タグの確認
        if(numberPicker.getTag().equals("hourSelect")) {
            // 時間を選択した場合
            String hourStr = hourSelectArray.get(numberPicker.getValue());
            hourEditText.setText(hourStr);
        }
        else if(numberPicker.getTag().equals("typeSelect")) {
            // 種別を選択した場合
            LinkedTreeMap selectedData = (LinkedTreeMap) eventTypeArray.get(numberPicker.getValue());
            // The index is valid for eventTypeArray because the picker list was built from it in
            // the same order.
            String typeStr = (String) selectedData.get("name");
            typeEditText.setText(typeStr);
        }
        else if(numberPicker.getTag().equals("cycleSelect")) {
            // 周期を選択した場合
            HashMap selectedData = (HashMap) cycleTypeArray.get(numberPicker.getValue());
            // Same index mapping into cycleTypeArray as used when the cycle picker was opened.
            String cycleStr = (String) selectedData.get("name");
            cycleEditText.setText(cycleStr);
        }
    }

    /**
     * Up navigation behaves like the cancel button and discards unsaved input.
     */
    public void onSupportNavigateUp() {
        getFragmentManager().popBackStack();
    }

    /**
     * Validates the form, then asks for confirmation before sending; the message body is the only
     * optional field.
     */
    private void saveAction() {
        String message = null;
        // Fields are checked in the order cycle, type, hour, date, and only the first empty one
        // produces an error title.
        if (cycleEditText.getText().length() == 0) {
            // 周期を選択しろ
            message = "周期を入力してください";
        } else {
            if (typeEditText.getText().length() == 0) {
                // タイプを選択しろ
                message = "事象を入力してください";
            } else {
                if (hourEditText.getText().length() == 0) {
                    // 時間を選択しろ
                    message = "送信時刻を入力してください";
                } else {
                    if (dateEditText.getText().length() == 0) {
                        // 日付を選択しろ
                        message = "開始日を入力してください";
                    }
                }
            }
        }
        // On a validation error the dialog only closes; no request is sent.
        if(message != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(message);
            builder.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else {

            // The title is the save button text followed by a question, so it asks to register or
            // to change depending on the mode.
            message = String.format("%sしますか？", saveButton.getText().toString());
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(message);
            builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // 周期
                    String cycle = null;
                    // Maps the shown cycle name back to its server "cycle" value; if no name
                    // matches, cycle stays null and is posted as such.
                    for(HashMap dicData : (ArrayList<HashMap>)cycleTypeArray) {
                        if(dicData.get("name").equals(cycleEditText.getText().toString())) {
                            cycle = (String) dicData.get("cycle");
                        }
                    }

                    DateFormat jpFormat = new SimpleDateFormat("yyyy年MM月dd日");
                    Date dateTime;
                    try {
                        // Uses the same prefix parsing as the date picker, so the weekday suffix
                        // is ignored, with today as the fallback.
                        dateTime = jpFormat.parse(dateEditText.getText().toString());
                    } catch (ParseException e) {
                        dateTime = new Date();
                    }

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(dateTime);
                    // The hour is taken from the field text, for example "09" gives 9, and minutes
                    // and seconds are zeroed so the send time falls on the hour.
                    calendar.set(Calendar.HOUR, Integer.parseInt(hourEditText.getText().toString()));
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);

                    SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // Formatted with the same pattern that the prefill code parses, so a saved
                    // record can be reopened and read back.
                    String date = serverFormat.format(calendar.getTime());

                    // テキスト
                    String bodyString;
                    // An empty message is replaced by a fixed placeholder so the server never
                    // receives an empty body.
                    if (messageEditText.getText().length() > 0) {
                        bodyString = messageEditText.getText().toString();
                    } else {
                        bodyString = "なし";
                    }

                    // 種別ID
                    int cycle_activity_type_id = -1;
                    // Converts the shown type name back to its id; with no match the id stays -1,
                    // and with duplicate names the last one wins.
                    for(LinkedTreeMap data : (ArrayList<LinkedTreeMap>)eventTypeArray) {
                        if (data.get("name").equals(typeEditText.getText().toString())) {
                            cycle_activity_type_id = Integer.parseInt((String) data.get("id"));
                        }
                    }

                    // True when editing, which makes addLoaded delete the old record after the new
                    // one is stored.
                    boolean option = inputData != null;

                    add_cycle(cycle,date, cycle_activity_type_id, bodyString, option);

                }
            });
            builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
    // 定期メッセージ登録を送信する
    private void add_cycle(final String cycle, final String date , final int cycle_activity_type_id, final String  body, final boolean option) {

        // 接続先
        String urlString = String.format("%scycle_schedules_api/add.json", chalkUrl);

        // 接続情報
        Map<String,Object> dicData = new LinkedHashMap<String,Object>();
        // A LinkedHashMap keeps the fields in insertion order when they are posted.
        dicData.put("date", date);
        dicData.put("cycle", cycle);
        dicData.put("cycle_activity_type_id", cycle_activity_type_id);
        dicData.put("body", body);

        // The string passed here matches the name of the public addLoaded method below, which
        // takes the JSON reply and the option value.
        Connect3Class connect = new Connect3Class(urlString,mFragment,"addLoaded");
        connect.inputCookie = true;
        connect.outputClass = JSONObject.class;
        connect.postMap = dicData;
        // The edit flag is passed as a Boolean so it can be handed back to addLoaded as its option
        // argument.
        connect.option = new Boolean(option);
        connect.request();

    }

    /**
     * Parses the reply with Gson into a HashMap, where a JSON true becomes a Boolean, and acts
     * only when "success" is present and true; any other reply shows nothing.
     */
    public void addLoaded(JSONObject json, Object option) {
        HashMap resultData = null;
        resultData = new Gson().fromJson(json.toString(), HashMap.class);

        if (resultData != null && resultData.containsKey( "success") && (Boolean) resultData.get("success")) {
            Boolean boolOption =  (Boolean) option;
            // After a successful edit the old record is deleted with option true, so the user sees
            // a change message only once both steps succeed.
            if(boolOption) {
                // 変更時は登録後に旧データを削除する
                int id = Integer.parseInt((String) inputData.get("id"));
                delete_data(id,true);
            } else {
                String message = "登録しました";
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(message);
                builder.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Closing the success dialog returns to the previous screen.
                        getFragmentManager().popBackStack();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }


    /**
     * The option must be a Boolean: false from the delete button, true when removing the old
     * record after an edit.
     */
    private void delete_data(final int id, Object option) {

        // URL
        String urlString = String.format("%scycle_schedules_api/delete/%d.json", chalkUrl, id);
        Log.v("tag", "urlString "+urlString);
        Connect3Class connect = new Connect3Class(urlString,mFragment,"deleteLoaded");
        connect.inputCookie = true;
        // The delete request sets a JSON content type and no post map, so only the id in the URL
        // identifies the record.
        connect.contentType = "application/json";
        connect.outputClass = JSONObject.class;
        connect.option = new Boolean(((Boolean) option));
        connect.request();
    }

    /**
     * Reports success as a change when option is true and as a deletion otherwise; an unsuccessful
     * reply shows nothing and keeps the form open.
     */
    public void deleteLoaded(JSONObject json, Object option) {
        Log.v("tag", "deleteLoaded");
        HashMap resultData = null;
        resultData = new Gson().fromJson(json.toString(), HashMap.class);

        if (resultData != null && resultData.containsKey( "success") && (Boolean) resultData.get("success")) {
            String message;
            if( ((Boolean) option).booleanValue()) {
                message = "変更しました";
            } else {
                message = "削除しました";
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(message);
            builder.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    getFragmentManager().popBackStack();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * The hosting activity must implement this for onAttach to succeed; onButtonPressed calls it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
