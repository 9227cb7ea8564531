/*
 * Shows the list of recurring scheduled messages loaded from the server and opens an editor
 * fragment to add, change or delete them. Each network call builds a Connect3Class with this
 * fragment and a callback name (dataLoaded, typeLoaded or deleteLoaded), and the matching public
 * method below takes the parsed JSON. The three lists (dataArray, eventTypeArray, cycleTypeArray)
 * are created in onCreate and filled in place, so the ExAdapter and any ChalkCycleFragment opened
 * from here read the current contents. When the editor reports back with request code
 * ChalkCycleCode, onActivityResult fetches the list again.
 */
package melsara.android.chalk.mainlib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Its public callback methods are named by string in the requests built below, so renaming
 * dataLoaded, typeLoaded or deleteLoaded means changing the matching string literal too.
 */
public class ChalkCycleListFragment extends Fragment {
    private static final String ARG_CHAT_ID = "chatId";
    private static final String ARG_MY_ID = "myId";
    private static final String ARG_MY_NAME = "myName";
    private static final String ARG_TOP_BAR_TITLE = "topBarTitle";
    /**
     * Request code given to ChalkCycleFragment through setTargetFragment; onActivityResult reloads
     * the list only when this code comes back, whatever the result code is.
     */
    private static final int ChalkCycleCode = 1001;

    private int chatId;
    private String myId;
    private String myName;
    private String topBarTitle;
    /**
     * Base URL copied from MainActivity in onCreate; the request paths are appended straight after
     * it with no separator added, so it has to end with one.
     */
    private String chalkUrl;

    private OnFragmentInteractionListener mListener;

    private ListView listView;
    private ExAdapter adapter;
    /**
     * Holds this fragment so that the anonymous click listeners, where "this" is the listener, can
     * pass the fragment as a request target or target fragment.
     */
    private Fragment mFragment = this;
    private TextView messageTextView;
    private Button addButton;

    /**
     * Raw list of event types filled by typeLoaded; until that response arrives it is empty, and
     * an editor opened before then gets the empty list.
     */
    private ArrayList eventTypeArray;
    /**
     * Fixed menu of repeat cycles; each entry pairs a display label ("name") with the server value
     * ("cycle") that getView matches against each record.
     */
    private ArrayList<HashMap> cycleTypeArray;

    /**
     * Rows backing the adapter; each element is a Gson LinkedTreeMap for one schedule object, and
     * dataLoaded clears and refills this same instance.
     */
    private ArrayList<LinkedTreeMap> dataArray;

    public ChalkCycleListFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments bundle carries the values onCreate reads back, so they survive the fragment
     * being recreated by the system.
     */
    public static ChalkCycleListFragment newInstance(int chatId,String myId,String myName,String topbarTitle) {
        ChalkCycleListFragment fragment = new ChalkCycleListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CHAT_ID,chatId);
        args.putString(ARG_MY_ID,myId);
        args.putString(ARG_MY_NAME,myName);
        args.putString(ARG_TOP_BAR_TITLE,topbarTitle);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Shows the action bar with an up arrow and hides MainActivity's bottom navigation; it also
     * publishes this instance in a static field of MainActivity.
     */
    @Override
    public void onResume(){
        super.onResume();
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        MainActivity.getBotomNavigation().setVisibility(View.GONE);

        MainActivity.chalkCycleListFragment = this;

        getActivity().setTitle(topBarTitle);
    }

    @Override
    public void onPause(){
        super.onPause();

        // Clears the static reference so it points at this fragment only while it is resumed.
        MainActivity.chalkCycleListFragment = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All fields and lists are set up only inside this block, when arguments are present.
        if (getArguments() != null) {
            chatId = getArguments().getInt(ARG_CHAT_ID);
            myId = getArguments().getString(ARG_MY_ID);
            myName = getArguments().getString(ARG_MY_NAME);
            topBarTitle = getArguments().getString(ARG_TOP_BAR_TITLE);
            chalkUrl = MainActivity.chalkUrl;

            // The order of this list sets the order passed to the editor; getView keeps scanning
            // after a match, so if two entries shared a cycle value, the later label would be
            // shown.
            cycleTypeArray = new ArrayList<>();
            cycleTypeArray.add(new HashMap<String, String>(){{
                put("name","毎日");
                put("cycle","everyday");
            }});
            cycleTypeArray.add(new HashMap<String, String>(){{
                put("name","毎週");
                put("cycle","everyweek");
            }});
            cycleTypeArray.add(new HashMap<String, String>(){{
                put("name","半月");
                put("cycle","+15 day");
            }});
            cycleTypeArray.add(new HashMap<String, String>(){{
                put("name","28日周期");
                put("cycle","+28 day");
            }});
            cycleTypeArray.add(new HashMap<String, String>(){{
                put("name","毎月");
                put("cycle","+1 month");
            }});
            cycleTypeArray.add(new HashMap<String, String>(){{
                put("name","1ヶ月半");
                put("cycle","+45 day");
            }});
            cycleTypeArray.add(new HashMap<String, String>(){{
                put("name","2ヶ月");
                put("cycle","+2 month");
            }});
            cycleTypeArray.add(new HashMap<String, String>(){{
                put("name","3ヶ月");
                put("cycle","+3 month");
            }});
            cycleTypeArray.add(new HashMap<String, String>(){{
                put("name","6ヶ月");
                put("cycle","+6 month");
            }});
            cycleTypeArray.add(new HashMap<String, String>(){{
                put("name","1年");
                put("cycle","+1 year");
            }});

            dataArray = new ArrayList<>();

            eventTypeArray = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chalk_cycle_list, container, false);

        messageTextView = view.findViewById(R.id.titleTextView);
        messageTextView.setText("定期送信メッセージ　一覧");

        addButton = view.findViewById(R.id.addButton);
        addButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                // Passing null as the third argument opens the editor for a new entry, while a row
                // click passes the row's map instead.
                ChalkCycleFragment fragment = ChalkCycleFragment.newInstance(eventTypeArray,cycleTypeArray,null);
                fragment.setTargetFragment(mFragment, ChalkCycleCode);

                FragmentManager manager = getFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(R.id.content, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }});

        // Both requests are started while the view is being built, on every onCreateView call, so
        // returning to this fragment from the back stack fetches the list and the types again.
        reloadAction();
        get_event_type();

        adapter = new ExAdapter();

        listView = view.findViewById(R.id.listView);
        // The scrolling cache is turned off for this list.
        listView.setScrollingCacheEnabled(false);
        listView.setAdapter(adapter);

        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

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
     * A code of ChalkCycleCode means the editor opened from this list has finished, so the rows
     * are fetched again to show any change.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ChalkCycleCode) {
            reloadAction();
        }
    }

    private void reloadAction(){
        // Fetches every schedule as a JSON array; dataLoaded gets the response.
        String urlString = String.format("%scycle_schedules_api/index.json",chalkUrl);
        Connect3Class cc = new Connect3Class(urlString,mFragment, "dataLoaded");
        cc.inputCookie = true;
        cc.contentType = "application/json";
        cc.outputClass = JSONArray.class;
        cc.request();
    }

    public void dataLoaded(JSONArray json){
        Log.v("tag","dataLoaded");
        // Gson turns the JSON array into a raw ArrayList in which each object becomes a
        // LinkedTreeMap (numbers become Double), which is why each element is cast below.
        ArrayList rows = new Gson().fromJson(json.toString(),ArrayList.class);
        Log.v("tag",rows.toString());
        if(rows != null){
            // The list is cleared and refilled in place rather than replaced, because the adapter
            // reads dataArray directly.
            dataArray.clear();
            for(int i=0;i<rows.size();i++){
                dataArray.add((LinkedTreeMap)rows.get(i));
            }

            adapter.notifyDataSetChanged();
        }
    }

    private void get_event_type(){
        //イベント種別取得
        String urlString = String.format("%scycle_schedules_api/types.json",chalkUrl);
        Log.v("tag","urlString " + urlString);
        Connect3Class cc = new Connect3Class(urlString,mFragment, "typeLoaded");
        cc.inputCookie = true;
        cc.contentType = "application/json";
        cc.outputClass = JSONArray.class;
        cc.request();
    }

    /**
     * Stores the event types for the editor; no adapter refresh is needed because the list rows
     * take the type name from each schedule's own nested object.
     */
    public void typeLoaded(JSONArray json){
        Log.v("tag","typeLoaded");
        ArrayList types = new Gson().fromJson(json.toString(),ArrayList.class);
        Log.v("tag",types.toString());
        if(types != null){
            eventTypeArray.clear();
            for(int i=0;i<types.size();i++){
                eventTypeArray.add(types.get(i));
            }
        }
    }

    private void delete_data(int eventId){
        //定期送信メッセージ削除
        String urlString = String.format("%scycle_schedules_api/delete/%d.json",chalkUrl,eventId);
        Log.v("tag","urlString " + urlString);
        Connect3Class cc = new Connect3Class(urlString,mFragment, "deleteLoaded");
        cc.inputCookie = true;
        cc.contentType = "application/json";
        cc.outputClass = JSONObject.class;
        cc.request();
    }

    public void deleteLoaded(JSONObject json){
        Log.v("tag","deleteLoaded");
        HashMap dic = new Gson().fromJson(json.toString(),HashMap.class);
        Log.v("tag",dic.toString());
        if(dic != null){
            if(dic.containsKey("success")){
                // The list is reloaded only when "success" is present and true; the cast expects a
                // JSON boolean, so any other type for that value would throw.
                if((boolean)dic.get("success")){
                    reloadAction();
                }
            }
        }
    }

    /**
     * Pops the back stack to leave this fragment.
     */
    public void onSupportNavigateUp(){
        FragmentManager manager = getFragmentManager();
        manager.popBackStack();
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Adapter over dataArray; its count and items are read from that list each time, so
     * notifyDataSetChanged after a reload is enough to redraw.
     */
    private class ExAdapter extends BaseAdapter {

        public int getCount() {
            return dataArray.size();
        }

        public LinkedTreeMap getItem(int position) {
            return dataArray.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A new row is inflated on every call and convertView is not reused; the click handlers
         * capture position and read dataArray when clicked, so they act on whatever row is at that
         * position at that time.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            // 共通Viewに用いるLayoutInflaterはActivityなどのContextから取得されます。
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.chalk_cycle_list_item, null);

            LinkedTreeMap map = dataArray.get(position);


            convertView.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    // The editor gets this row's map as the entry to edit, together with the same
                    // type and cycle lists.
                    ChalkCycleFragment fragment = ChalkCycleFragment.newInstance(eventTypeArray,cycleTypeArray,dataArray.get(position));
                    fragment.setTargetFragment(mFragment, ChalkCycleCode);

                    FragmentManager manager = getFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.replace(R.id.content, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }});


            // Layoutに定義したIDからWidgetを入手します。
            TextView titleTextView = convertView.findViewById(R.id.titleTextView);

            // Server dates are read in "yyyy-MM-dd HH:mm:ss" form; the output patterns use the
            // default locale, which decides the weekday text from EEE.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Date toDate = new Date();
            try {
                toDate = df.parse((String)map.get("date"));
            } catch (ParseException e) {
                // 解析できない日付は現在日時のまま表示する
            }
            df = new SimpleDateFormat("yyyy年M月d日(EEE)");

            String startDayString = df.format(toDate);

            df = new SimpleDateFormat("H時");

            String hourString = df.format(toDate);


            // Each record must carry a nested "cycle_activity_type" object; its "name" becomes the
            // event label.
            String typeName = (String)((LinkedTreeMap)map.get("cycle_activity_type")).get("name");
            String cycle = (String)map.get("cycle");
            // Turns the server cycle value into its label, so "+28 day" shows as the 28日周期 entry's
            // name; a value that matches no entry is shown raw.
            for(HashMap dic : cycleTypeArray){
                if(dic.get("cycle").equals(map.get("cycle"))){
                    cycle = (String)dic.get("name");
                }
            }


            // getTextSize returns pixels as a float and %f prints six decimals, so a size of 42
            // becomes "42.000000px" in the style.
            String titleText = String.format("<span style=\"font-style:bold;font-size:%fpx\">開始日：<span style=\"color:#009193\">%s</span> / 送信：%s<br/>事象：%s / 周期：<span style=\"color:#FF8000\">%s</span><br/>メッセージ：%s</span>",titleTextView.getTextSize(),startDayString,hourString,typeName,cycle,map.get("body"));
            titleTextView.setText(Html.fromHtml(titleText,Html.FROM_HTML_MODE_COMPACT));



            Button subDeleteButton = convertView.findViewById(R.id.deleteButton);
            subDeleteButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    //AlertDialogBuilderオブジェクトの作成
                    AlertDialog.Builder adb= new AlertDialog.Builder(getActivity());

                    adb.setTitle("削除しますか");

                    adb.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    adb.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The id must arrive as a JSON string of digits: a numeric JSON value
                            // would be a Double and fail the String cast, and text like "abc"
                            // makes parseInt throw.
                            delete_data(Integer.parseInt((String)dataArray.get(position).get("id")));
                        }
                    });
                    //AlertDialogの作成と表示
                    AlertDialog ad=adb.create();
                    ad.show();
                }});

            return convertView;
        }
    }

}
