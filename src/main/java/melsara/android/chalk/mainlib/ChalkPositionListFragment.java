/*
 * Lists the entry and exit points stored for one chat, and lets the user add, edit, switch on or
 * off and delete them, or ask the server to email the attendance log. The points live in the
 * static pointAllData map, keyed by the chat id as a string; each value is a list of HashMaps with
 * keys such as latitude, longitude, range, site_name and identifier, and the adapter reads that
 * map directly. Adding or editing opens ChalkPositionFragment with this fragment as its target.
 * Its result comes back through onActivityResult into add_point_data, which writes the list back,
 * restarts the geolocation service and persists everything through chalkData. onCreate must run
 * before the view is built, because it fills the static fields that the adapter and the click
 * handlers read.
 */
package melsara.android.chalk.mainlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChalkPositionListFragment extends Fragment {

    /**
     * Request code given to ChalkPositionFragment; onActivityResult acts only on results that
     * carry it.
     */
    private static final int ChalkPositionSaveCode = 1020;

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String chatIdP    = "chatId";
    private static final String myIdP      = "myId";
    private static final String myNameP    = "myName";

    /**
     * Keeps this instance so anonymous listeners can pass it as the target fragment and as the
     * owner of the email callback.
     */
    private Fragment mFragment;

    static private Activity mActivity;

    /**
     * These fields are static, so every instance shares the chat, the user, the point map and the
     * adapter, and the most recent onCreate or onCreateView decides their values.
     */
    static private Integer chatId;
    static private String myId   = null;
    static private String myName = null;

    static private ChalkData chalkData = null;
    /**
     * Obtained once in onCreate and written back through chalkData.putPointAllData after each
     * change. Each list is replaced by an edited clone rather than changed in place.
     */
    static private HashMap<String, ArrayList> pointAllData;

    /**
     * Static so that the static add_point_data can refresh the list after a save.
     */
    static private ExAdapter adapter;

    private ListView listView;
    private Button editButton, sendButton;

    private OnFragmentInteractionListener mListener;

    public ChalkPositionListFragment() {
        // Required empty public constructor
        mFragment = this;
    }

    /**
     * Puts the three values in the argument Bundle so they survive recreation; chatId must not be
     * null, because putInt unboxes it.
     */
    public static ChalkPositionListFragment newInstance(Integer chatId, String myId, String myName) {
        ChalkPositionListFragment fragment = new ChalkPositionListFragment();
        Bundle args = new Bundle();
        args.putInt(chatIdP, chatId);
        args.putString(myIdP, myId);
        args.putString(myNameP, myName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Hides the bottom navigation while this screen is shown.
        MainActivity.getBotomNavigation().setVisibility(View.GONE);
        MainActivity.getBotomNavigation().setVisibility(View.GONE);
        // Registers this fragment in MainActivity while it is in front; onPause clears the
        // reference again.
        MainActivity.chalkPositionListFragment = this;
        getActivity().setTitle("入退室設定");
    }

    public void onPause()
    {
        super.onPause();
        MainActivity.chalkPositionListFragment = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the static values left by an earlier instance stay in place.
        if (getArguments() != null) {
            chatId = getArguments().getInt(chatIdP);
            myId   = getArguments().getString(myIdP);
            myName = getArguments().getString(myNameP);
        }
        mActivity  = this.getActivity();
        chalkData  = MainActivity.chalkData;
        // The map is fetched a single time here; after that, later changes are written back with
        // putPointAllData.
        pointAllData = chalkData.getPointAllData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chalk_position_list, container, false);

        // The adapter takes its rows straight from pointAllData for the current chatId, so it
        // needs onCreate to have run first.
        adapter  = new ExAdapter();

        listView = view.findViewById(R.id.listView);
        listView.setScrollingCacheEnabled(false);
        listView.setAdapter(adapter);

        editButton = view.findViewById(R.id.createBoardButton);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding is allowed while the chat has no list or has fewer than three points.
                // With 2 stored points a third is created; with 3, the alert below is shown
                // instead.
                if(!pointAllData.containsKey(chatId.toString()) ||
                        (pointAllData.containsKey(chatId.toString()) && pointAllData.get(chatId.toString()).size() < 3)) {
                    // The identifier is the chat id, one space, then the 8 characters returned by
                    // randomStringWithLength; for chat 42 it starts with "42 ".
                    String identifier = String.format("%d %s", chatId, CommonClass.randomStringWithLength(8));
                    // A placeholder point at 0,0 with a 100 m range and an empty site name; the
                    // editor fills in the rest.
                    HashMap point_map = new HashMap();
                    point_map.put("latitude", new Double(0));
                    point_map.put("longitude", new Double(0));
                    point_map.put("range", new Double(100));
                    point_map.put("site_name","");
                    point_map.put("my_id", myId);
                    point_map.put("identifier", identifier);
                    // A new point starts without a picture: drop the one the last opened point left.
                    mActivity.getSharedPreferences("chalk", Context.MODE_PRIVATE).edit().remove("picture_data").apply();

                    // Index -1 makes add_point_data append the saved point instead of replacing an
                    // existing one.
                    Fragment fragment = ChalkPositionFragment.newInstance(point_map, -1, "");
                    // The saved values come back to onActivityResult under ChalkPositionSaveCode.
                    fragment.setTargetFragment(mFragment,ChalkPositionSaveCode);

                    // Fragmentを追加
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content, fragment);
                    // Added to the back stack so that Back returns to this list.
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }else{
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle("これ以上追加できません");

                    alertDialogBuilder.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        });

        sendButton = view.findViewById(R.id.sendButton);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle("出勤退勤履歴をアカウントのEメールアドレスに送信します");
                alertDialogBuilder.setMessage("よろしいですか？");

                alertDialogBuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                alertDialogBuilder.setPositiveButton("送信", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        entry_email_send();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only results from the point editor are handled; other request codes fall through with no
        // effect.
        switch(requestCode){
            // Result from ChalkPositionFragment
            case ChalkPositionSaveCode:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // The keys must match those ChalkPositionFragment puts in its result. A
                        // missing number reads as 0 and a missing boolean as false, so a missing
                        // selectIndex would replace the first point.
                        ChalkPositionViewControllerDidSave(extras.getInt("selectIndex"),
                                (LatLng)extras.getParcelable("LatLng"),
                                extras.getInt("range"),
                                extras.getString("siteName"),
                                extras.getString("in_message"),
                                extras.getString("out_message"),
                                extras.getDouble("in_stamp_id"),
                                extras.getDouble("out_stamp_id"),
                                extras.getBoolean("schedule"),
                                extras.getString("pictureData"),
                                extras.getString("identifier"),
                                extras.getBoolean("positionChange"));
                    }
                }
                break;
        }
    }

    public void onSupportNavigateUp() {
        getFragmentManager().popBackStack();
    }

    /**
     * Builds a new point map from the editor's values, puts it into the chat's list, restarts the
     * geolocation service and persists the map. If the position changed, it also posts a chat
     * message and refreshes the list.
     */
    private static void add_point_data(LatLng latLng, int range, String siteName, String in_message,
                                       String out_message, Double in_stamp_id, Double out_stamp_id,
                                       boolean schedule, String pictureData, String identifier,
                                       int selectIndex, boolean positionChange)
    {
        // An empty name is stored instead of null, because the row label calls length() on
        // site_name.
        if(siteName == null) {
            siteName = "";
        }
        // A fresh map is built each time. Keys not set here, such as invalid, are absent after a
        // save, and the switch shows a point without that key as on.
        HashMap point_map = new HashMap();
        point_map.put("latitude", new Double(latLng.latitude));
        point_map.put("longitude", new Double(latLng.longitude));
        point_map.put("range", new Double(range));
        point_map.put("site_name", siteName);
        point_map.put("in_message", in_message);
        point_map.put("out_message", out_message);
        point_map.put("in_stamp_id", in_stamp_id);
        point_map.put("out_stamp_id", out_stamp_id);
        point_map.put("schedule", new Boolean(schedule));
        point_map.put("my_id", myId);
        point_map.put("picture_data", pictureData);
        point_map.put("identifier", identifier);

        if(pointAllData.containsKey(chatId.toString())) {

            // The current list is cloned, edited and then put back under the same key.
            ArrayList old_ary = (ArrayList)pointAllData.get(chatId.toString()).clone();

            // With [A,B,C], selectIndex 1 gives [A,new,C]; selectIndex -1 gives [A,B,C,new].
            if(selectIndex >= 0) {
                old_ary.remove(selectIndex);
                old_ary.add(selectIndex, point_map);
            }else{
                old_ary.add(point_map);
            }

            pointAllData.put(chatId.toString(), old_ary);
        }else{
            ArrayList ary = new ArrayList();
            ary.add(point_map);
            pointAllData.put(chatId.toString(), ary);
        }

        // The index is not used; this only restarts the geolocation service so it reads the new
        // points.
        startPointRegion(selectIndex);

        chalkData.putPointAllData(pointAllData);

        // Only a changed position announces the point to the chat, in the form "[site]nameさん…",
        // and refreshes the list.
        if(positionChange){
            String message = String.format("[%s]%sさん入退室地点設定されました。", siteName, myName);
            chalkData.post_message(message, 0, chatId);
            chalkData.putPointAllData(pointAllData);
            adapter.notifyDataSetChanged();
        }
    }

    private void ChalkPositionViewControllerDidSave(int selectIndex, LatLng latLng, int range,
                                                    String siteName, String in_message, String out_message,
                                                    Double in_stamp_id, Double out_stamp_id,
                                                    boolean schedule, String pictureData, String identifier,
                                                    boolean positionChange)
    {
        add_point_data(latLng, range, siteName, in_message, out_message, in_stamp_id, out_stamp_id, schedule, pictureData, identifier, selectIndex, positionChange);
    }

    /**
     * Ignores index and restarts the geolocation service, just as stopPointRegion does.
     */
    static private void startPointRegion(Integer index)
    {
        chalkData.GeolocationServiceStart();
    }

    // Restarts the geolocation service so it picks up the updated point data
    private void stopPointRegion(Integer index)
    {
        chalkData.GeolocationServiceStart();
    }

    private class ExAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            // A chat with no stored list shows no rows.
            if(pointAllData.containsKey(chatId.toString())) {
                return pointAllData.get(chatId.toString()).size();
            }else{
                return 0;
            }
        }

        @Override
        public HashMap getItem(int position) {
            return (HashMap) pointAllData.get(chatId.toString()).get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, android.view.ViewGroup parent) {
            LayoutInflater inflater;
            inflater = (LayoutInflater) getActivity().getSystemService(Context.
                    LAYOUT_INFLATER_SERVICE);
            // Recycled row views are reused, so every listener below is set again for the row's
            // current position.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.chalk_position_list_item, null);
            }

            // The position is captured so the listeners act on the row this view shows now.
            final int ps = position;
            if(pointAllData.get(chatId.toString()) != null) {
                final HashMap point = (HashMap) pointAllData.get(chatId.toString()).get(position);

                TextView textTitle = convertView.findViewById(R.id.titleTextView);

                String label;
                // A named point shows as "name 100m"; an unnamed one shows its coordinates, e.g.
                // "(0.000000,0.000000) 100m", with the range rounded to whole metres.
                if(((String)point.get("site_name")).length() > 0){
                    label = String.format("%s %.0fm", point.get("site_name"), (Double)point.get("range"));
                }else {
                    label = String.format("(%f,%f) %.0fm", point.get("latitude"), point.get("longitude"),(Double)point.get("range"));
                }
                textTitle.setText(label);

                final Switch eeSwitch = convertView.findViewById(R.id.eeSwitch);

                // The switch shows on when "invalid" is false, or when the point has no such key
                // (watched, as ChalkGeofenceStore2 reads it). The listener of the row this view
                // showed before goes first, so setting the state writes nothing.
                eeSwitch.setOnCheckedChangeListener(null);
                if(point.containsKey("invalid")) {
                    Boolean invalid = (Boolean)point.get("invalid");
                    eeSwitch.setChecked(!(Boolean)point.get("invalid"));
                } else {
                    eeSwitch.setChecked(true);
                }

                eeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // Clones both the list and the point map, sets invalid, and swaps the new
                        // map in at the row's index.
                        ArrayList<HashMap> old_ary = (ArrayList)pointAllData.get(chatId.toString()).clone();
                        HashMap old_map = (HashMap)point.clone();

                        if (isChecked) {
                            old_map.put("invalid", new Boolean(false));
                            // Both branches restart the same service; what differs is the stored
                            // invalid flag.
                            startPointRegion(ps);
                        }else{
                            old_map.put("invalid", new Boolean(true));
                            stopPointRegion(ps);
                        }
                        old_ary.set(ps, old_map);
                        pointAllData.put(chatId.toString(), old_ary);
                        // Persists at once, without refreshing the list, since the switch already
                        // shows the new state.
                        chalkData.putPointAllData(pointAllData);
                    }
                });

            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    HashMap map = (HashMap) pointAllData.get(chatId.toString()).get(ps);
                    HashMap copyMap = (HashMap)map.clone();

                    // The picture goes to the editor through the "picture_data" entry in the
                    // "chalk" preferences rather than through the arguments, so it is removed from
                    // the copy that is passed on.
                    if(map.containsKey("picture_data")){
                        SharedPreferences pref = mActivity.getSharedPreferences("chalk", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("picture_data", (String)map.get("picture_data"));
                        editor.apply();
                        copyMap.remove("picture_data");
                    }else{
                        SharedPreferences pref = mActivity.getSharedPreferences("chalk", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.remove("picture_data");
                        editor.apply();
                    }

                    Fragment fragment =
                            ChalkPositionFragment.newInstance(copyMap, ps, (String)map.get("site_name"));
                    fragment.setTargetFragment(mFragment, ChalkPositionSaveCode);

                    // Fragmentを追加
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content, fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });

            Button delButton = convertView.findViewById(R.id.deleteButton);
            delButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle("削除しますか");

                    alertDialogBuilder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    alertDialogBuilder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The list is cloned before the service restart and the removal, and
                            // the clone replaces the stored list afterwards.
                            ArrayList old_ary = (ArrayList)pointAllData.get(chatId.toString()).clone();

                            stopPointRegion(ps);

                            // The message is built before the removal because it reads the site
                            // name of the row being deleted.
                            String message = String.format("[%s]%sさん入退室地点削除されました。",((HashMap)old_ary.get(ps)).get("site_name"), myName);

                            old_ary.remove(ps);

                            pointAllData.put(chatId.toString(), old_ary);

                            // Posts the deletion to the chat, persists the shorter list and
                            // redraws the rows.
                            chalkData.post_message(message, 0, chatId);
                            chalkData.putPointAllData(pointAllData);
                            adapter.notifyDataSetChanged();
                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });

            return convertView;
        }
    }

    /**
     * True while an email request is in flight; entryEmailLoaded resets it.
     */
    private boolean entryEmailJson;

    public void entry_email_send() {
        // Taps that arrive while a request is pending are ignored.
        if(entryEmailJson) return;

        // The format has a single placeholder, taken by MainActivity.chalkUrl, so the URL is that
        // base followed by /enter_logs/send.json.
        String urlString = String.format("%s/enter_logs/send.json", MainActivity.chalkUrl, chatId);
        // The third argument names entryEmailLoaded, the handler below, and the request is sent
        // with cookies and expects a JSON object back.
        Connect3Class cc = new Connect3Class(urlString, mFragment,"entryEmailLoaded");
        cc.inputCookie  = true;
        cc.contentType  = "application/json";
        cc.outputClass  = JSONObject.class;
        cc.outputError  = true;
        cc.request();
        entryEmailJson = true;
    }

    /**
     * Shows the outcome of the email request in a dialog, then clears the in-flight flag.
     */
    public void entryEmailLoaded(JSONObject json, String errStr)
    {
        String message;

        // An error string takes precedence. Otherwise the title stays "Error." unless the reply
        // parses and its success field is Boolean true.
        if(errStr != null) {
            message = errStr;
        }else{
            message = "Error.";
            if (json != null) {
                Gson gson = new Gson();
                // Gson turns the JSON text into a map; success must be a JSON boolean to pass the
                // cast.
                Map<String, Object> root = gson.fromJson(json.toString(), HashMap.class);
                Boolean success = (Boolean) root.get("success");
                if(success != null && success) {
                    message = "Eメールを送信しました";
                }
            }
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(message);

        alertDialogBuilder.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        // Cleared only after the reply is shown, so another request can then be sent.
        entryEmailJson = false;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
}
