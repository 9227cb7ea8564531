/*
 * Builds a settings menu screen from two property-list configurations: the dictionary named by the
 * menuOption argument styles the background, footer image and list separators, and the array named
 * by the menuName argument supplies the rows. The rows are filtered and bound through the inner
 * adapter, and each tap goes to push_controller. push_controller dispatches on the row's key and
 * either replaces the content container with another screen or shows a dialog. While resumed, the
 * fragment registers itself in MainActivity and consumes a pending forceSelectIndex, which opens
 * that entry automatically. Arguments must be supplied through newInstance before onCreate reads
 * them.
 */
package melsara.android.chalk.mainlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.longevitysoft.android.xml.plist.domain.PListArray;
import com.longevitysoft.android.xml.plist.domain.PListDict;
import com.longevitysoft.android.xml.plist.domain.PListInteger;
import com.longevitysoft.android.xml.plist.domain.PListString;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

public class SettingMenuFragment extends Fragment {
    /**
     * Request code attached when a web screen is opened with this fragment as its target;
     * onActivityResult matches on it.
     */
    protected static final int ChalkWebCode = 1001;
    // fragment initialization parameters
    public static final String ARG_menuName = "menuName";
    public static final String ARG_menuOption = "menuOption";
    /**
     * Holds the two arguments under the keys menuName and menuOption; it is filled in onCreate and
     * read in onCreateView to pick the configuration entries.
     */
    HashMap<String, String> menuExtras;
    /**
     * Shared across instances. When it is non-null at onResume, the row at this index is opened
     * and the value is reset to null, so it fires only once. The index refers to the filtered
     * list, after MAIL_LOG rows are removed.
     */
    public static Integer forceSelectIndex = null;
    /**
     * Rows for the current menu, loaded in onCreateView. Both the adapter and push_controller
     * index into it, so their positions match.
     */
    PListArray menuArray;
    private ExAdapter adapter;
    private AbsListView mListView;
    private Activity mActivity;
    private View mView;
    private OnFragmentInteractionListener mListener;
    private ListView listView;
    /**
     * Kept so that push_controller and resetPassword can pass this fragment as the target for
     * results.
     */
    private Fragment mFragment = this;

    /**
     * Stores both names in the arguments bundle, which the framework restores along with the
     * fragment, so instances should be created through this method.
     */
    public static SettingMenuFragment newInstance(String menuName, String menuOption) {
        SettingMenuFragment fragment = new SettingMenuFragment();
        Bundle args = new Bundle();
        args.putString(ARG_menuName, menuName);
        args.putString(ARG_menuOption, menuOption);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuExtras = new HashMap<>();
        // Without arguments the map stays empty, and the lookups in onCreateView then receive null
        // keys.
        if (getArguments() != null) {
            menuExtras.put("menuName", getArguments().getString(ARG_menuName));
            menuExtras.put("menuOption", getArguments().getString(ARG_menuOption));
        }
        mActivity = getActivity();
        adapter = new ExAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_menu, container, false);
        float density = getResources().getDisplayMetrics().density;

        // Takes the dictionary named by the menuOption argument from the option configuration; it
        // drives the background, footer image and table styling below.
        PListDict loder = PListLoderClass.getInstance(getContext(), "option");
        PListDict menuOptions = (PListDict) loder.getConfigurationObject(menuExtras.get("menuOption"));

        loder = PListLoderClass.getInstance(getContext(), "menu");
        // The menu configuration supplies the row array named by menuName.
        menuArray = loder.getConfigurationArray(menuExtras.get("menuName"));

        // Drops every row whose key is MAIL_LOG before binding, so that entry does not appear in
        // this list and each following row moves up one position for each row removed.
        menuArray.removeIf(object -> "MAIL_LOG".equals(((PListDict) object).getConfiguration("key").getValue()));

        // Binding happens after menuArray is loaded and filtered, because getCount reads its size
        // directly.
        adapter = new ExAdapter();
        listView = mView.findViewById(R.id.listView1);
        listView.setScrollingCacheEnabled(false);
        listView.setAdapter(adapter);

        RelativeLayout rl = mView.findViewById(R.id.menu);
        PListString string = menuOptions.getConfiguration("backgroundColor");
        if (string != null) {
            // Color.parseColor expects a form such as #RRGGBB or #AARRGGBB.
            rl.setBackgroundColor(Color.parseColor(string.getValue()));
        }

        ImageView footImage = mView.findViewById(R.id.imageView1);
        PListDict footImageDict = (PListDict) menuOptions.getConfigurationObject("image");
        if (footImageDict != null)
        {
            string = footImageDict.getConfiguration("name");
            if (string != null)
            {
                // The image name is looked up as a drawable in the app package; an unknown name
                // yields 0.
                int resId = getResources().getIdentifier(string.getValue(), "drawable", getActivity().getPackageName());
                footImage.setImageResource(resId);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            PListInteger pInt = footImageDict.getConfigurationInteger("insetY");
            if (pInt != null)
            {
                // Converts insetY from density-independent units to pixels with rounding and
                // applies it as both top and bottom margin. For example, insetY 10 at density
                // 2.625 gives 26.25 + 0.5 = 26.75, which truncates to 26 pixels.
                params.setMargins(0, (int) (pInt.getValue() * density + 0.5f), 0, (int) (pInt.getValue() * density + 0.5f));
            }
            string = footImageDict.getConfiguration("contentMode");
            if (string != null)
            {
                // Only the value Bottom adds the rule that pins the image to the parent's bottom
                // edge.
                if (string.getValue().equals("Bottom"))
                {
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }
            }
            // The centering rule is added in every case, together with the bottom rule when that
            // rule is present.
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            footImage.setLayoutParams(params);
        }

        // テーブルデザイン設定
        PListDict menuDesign = (PListDict)menuOptions.getConfigurationObject("table");
        if (menuDesign != null)
        {
            // Looks up the same list view that is already stored in the listView field.
            ListView listView = mView.findViewById(R.id.listView1);
            PListString pString = menuDesign.getConfiguration("separatorColor");
            if (pString != null)
            {
                // Drops the leading # and parses the rest as hex; OR-ing with 0xFF000000 forces
                // full opacity, so #CCCCCC becomes 0xFFCCCCCC.
                String hex = pString.getValue().substring(1);
                final Integer bgColor = Integer.parseInt(hex, 16) | 0xFF000000;
                listView.setDivider(new ColorDrawable(bgColor));
            }
            // A one-pixel divider is set whenever a table dictionary exists, even if it has no
            // separator color.
            listView.setDividerHeight(1);
        }

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        MainActivity.getBotomNavigation().setVisibility(View.VISIBLE);
        getActivity().setTitle("設定・その他");

        // Registers this instance in MainActivity while the fragment is resumed. onPause clears
        // it, so the static reference is non-null only between the two calls.
        MainActivity.settingMenuFragment = this;

        // Runs after the view has been created, so menuArray is already loaded when the pending
        // index is applied.
        if(forceSelectIndex!=null){
            push_controller(forceSelectIndex, menuArray);
            forceSelectIndex = null;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.settingMenuFragment = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String id);
    }

    /**
     * Adapter over menuArray. It reads the field on every call, so changes to menuArray change
     * what it reports.
     */
    private class ExAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return menuArray.size();
        }

        @Override
        public PListDict getItem(int position) {
            return (PListDict) menuArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and otherwise inflates menu_list; the text,
            // colors and click listener are set again below on each bind.
            convertView = (convertView != null) ? convertView : ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.menu_list, null);

            PListDict menu = getItem(position);
            if (menu != null) {

                PListDict title = (PListDict) menu.getConfigurationObject("title");
                PListString backgroundColor = menu.getConfiguration("textColor");
                PListInteger textSize = menu.getConfigurationInteger("fontSize");
                // Picks the title by the device language code, falling back to en and then ja, and
                // shows an empty string if none of them exists. For example, a device set to
                // French with only ja and en titles shows the en text.
                PListString item = title.getConfiguration(java.util.Locale.getDefault().getLanguage());
                if (item == null) {
                    if ( (item = title.getConfiguration("en")) == null) {
                        item = title.getConfiguration("ja");
                    }
                }
                final String titleForClick = (item != null) ? item.getValue() : "";
                // The listener is replaced on every bind, so a recycled view opens the row at its
                // current position. It sets the activity title to the row title before
                // dispatching.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().setTitle(titleForClick);
                        push_controller(position, menuArray);
                    }
                });

                TextView tv;

                tv = convertView.findViewById(R.id.textView1);
                tv.setText(titleForClick);

                if(backgroundColor!=null){
                    tv.setTextColor(Color.parseColor(backgroundColor.getValue()));
                }

                if(textSize!=null){
                    // setTextSize with a single argument takes the value in scaled pixels.
                    tv.setTextSize(textSize.getValue());
                }

                ImageView iv;
                iv = convertView.findViewById(R.id.ImageView1);
                // Resolves the icon name as a drawable; when it is not found, the image view is
                // left as it was.
                int resId = getResources().getIdentifier((menu.getConfiguration("icon")).getValue(), "drawable", getActivity().getPackageName());
                if (resId != 0) {
                    iv.setImageResource(resId);
                }
            }
            return convertView;
        }
    }

    /**
     * Dispatches on the row's key string. Screen keys replace the content container and push onto
     * the back stack, so Back returns here; dialog keys show a dialog instead. Returns true when
     * the key is recognized and false otherwise, in which case the screen is left unchanged.
     * position must be a valid index into the given array.
     */
    public boolean push_controller(int position, PListArray menuArray) {

        PListDict menu = (PListDict) menuArray.get(position);
        PListDict option = (PListDict) menu.getConfigurationObject("option");

        String key = menu.getConfiguration("key").getValue();

        if (key.equals("WEB")) {
            PListString string = option.getConfiguration("webUrl");

            // The web screen receives the row's webUrl; the remaining arguments are fixed values.
            CommonWebFragment frg = CommonWebFragment.newInstance(string.getValue(), "", true, false);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content, frg, "CommonWebFragment");
            transaction.addToBackStack(null);
            transaction.commit();
            return true;
        } else if (key.equals("CHALK_LOGIN")) {
            // Login and logout share ChalkLoginFragment and are told apart by its boolean flag;
            // each uses its key as both the tag and the back-stack name.
            ChalkLoginFragment frg = ChalkLoginFragment.newInstance(false);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content, frg, "CHALK_LOGIN");
            fragmentTransaction.addToBackStack("CHALK_LOGIN");
            fragmentTransaction.commit();
            return true;
        } else if (key.equals("CHALK_LOGOUT")) {
            ChalkLoginFragment frg = ChalkLoginFragment.newInstance(true);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content, frg, "CHALK_LOGOUT");
            fragmentTransaction.addToBackStack("CHALK_LOGOUT");
            fragmentTransaction.commit();
            return true;
        } else if (key.equals("CHALK_WEB")) {

            String url = null;

            // webUrl and message are optional and stay null when absent, while menuHideScript is
            // read and passed as the popup type.
            if(option.getConfiguration("webUrl") != null){
                url = option.getConfiguration("webUrl").getValue();
            }
            Integer popupType = option.getConfigurationInteger("menuHideScript").getValue();

            String message = null;
            if(option.getConfiguration("message") != null){
                message = option.getConfiguration("message").getValue();
            }

            ChalkWebFragment blankFragment = ChalkWebFragment.newInstance(url, null, popupType, null, null, null, message);
            // Setting this fragment as target with ChalkWebCode routes the web screen's result
            // back to onActivityResult.
            blankFragment.setTargetFragment(mFragment, ChalkWebCode);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content, blankFragment);
            transaction.addToBackStack(null);
            transaction.commit();
            return true;

        } else if (key.equals("CHALK_REGISTER_WEB")) {

            // Passes the row's webUrl together with the shared MainActivity.chalkUrl.
            ChalkRegisterWebFragment blankFragment = ChalkRegisterWebFragment.newInstance(
                    option.getConfiguration("webUrl").getValue(),
                    MainActivity.chalkUrl
            );

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content, blankFragment);
            transaction.addToBackStack(null);
            transaction.commit();
            return true;

        } else if (key.equals("CHALK_T119_PARAM")) {

            ChalkT119ParamFragment blankFragment = ChalkT119ParamFragment.newInstance();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content, blankFragment);
            transaction.addToBackStack(null);
            transaction.commit();
            return true;

        } else if (key.equals("CHALK_KWJCONTACT_PARAM")) {

            AlertDialog.Builder alertDlg = new AlertDialog.Builder(mActivity);
            alertDlg.setMessage("開発中の機能です");

            // 閉じるボタン
            alertDlg.setNegativeButton(
                    "閉じる",
                    null
            );

            alertDlg.create();
            alertDlg.show();
            return true;

        } else if (key.equals("MAIL_LOG")) {
            String text = null;
            // Reads the private log file line by line. text stays null when the file is empty or
            // cannot be opened, because the exception is only printed.
            try (FileInputStream is = mActivity.openFileInput("PREFERENCE_LOG.txt")) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String line_buffer = null;
                    while((line_buffer = reader.readLine()) != null){
                        // Each line is appended with a trailing newline, so lines a and b become
                        // a\nb\n.
                        text = ((text != null) ? text : "") + line_buffer + "\n";
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A non-empty log is offered by mail through MailDialogFragment; otherwise a dialog
            // reports that there is no log.
            if(!TextUtils.isEmpty(text)){
                MailDialogFragment mailDialogFragment = new MailDialogFragment();
                Bundle args = new Bundle();
                args.putString("message","ログを送信します。\nよろしいですか？");
                args.putString("subject", "CHALK Android Log");
                args.putString("text", text);
                mailDialogFragment.setArguments(args);
                mailDialogFragment.show(getFragmentManager(), "mail_dialog");

                // ログファイルを空にする
                try (FileOutputStream fos = mActivity.openFileOutput("PREFERENCE_LOG.txt",Context.MODE_PRIVATE)) {
                    // Opening in MODE_PRIVATE without append truncates the file. It is emptied
                    // right after the mail dialog is requested, whatever the user then answers.
                    fos.write("".getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else{
                AlertDialog.Builder alertDlg = new AlertDialog.Builder(mActivity);
                alertDlg.setMessage("ログはありません");

                // 閉じるボタン
                alertDlg.setNegativeButton(
                        "閉じる",
                        null
                );

                alertDlg.create();
                alertDlg.show();
            }
            return true;

        } else if (key.equals("CHALK_ABOUT")) {
            ChalkAboutFragment aboutFragment = ChalkAboutFragment.newInstance();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content, aboutFragment);
            transaction.addToBackStack(null);
            transaction.commit();
            return true;

        }

        return false;
    }

    /**
     * Opens the given address in a web screen with popup type 1 and no message, with this fragment
     * as the result target, as the CHALK_WEB entry does. The fragment must be attached so that
     * getFragmentManager returns a manager.
     */
    public void resetPassword(Uri url){

        ChalkWebFragment blankFragment = ChalkWebFragment.newInstance(url.toString(),"", 1, null, null, null, null);
        blankFragment.setTargetFragment(mFragment, ChalkWebCode);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content, blankFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case ChalkWebCode: {
                    Bundle extras = data.getExtras();
                }
                break;
            }
        }
    }
}
