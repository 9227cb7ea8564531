/*
 * Lets the user pick how to log in: each saved account read as a JSON list from SharedPreferences,
 * then an entry for typing an account, then one link row. newInstance stores the preferences name
 * and key, the link and the labels in the arguments, onCreate copies them into fields, and
 * onCreateView reads the saved list and builds the rows from it. A tapped saved account and the
 * AccountInputFragment, which gets this fragment as target with INPUT_CODE, both lead to
 * onActivityResult. That method hands the intent on to the target fragment and closes this screen.
 * The link row opens ChalkWebFragment instead and returns nothing.
 */
package melsara.android.chalk.mainlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

//ログインするアカウントを選ぶ画面。保存済みアカウント、アカウント入力、リンク(パスワード再設定など)を並べる。
public class AccountSelectFragment extends Fragment {
    /**
     * Bundle keys shared by newInstance and onCreate.
     */
    private static final String sharedNameP = "sharedName";
    private static final String sharedKeyP = "sharedKey";
    private static final String linkUrlP = "linkUrl";
    private static final String linkLabelP = "linkLabel";
    private static final String defaultEmailP = "defaultEmail";
    private static final String backLabelP = "backLabel";
    /**
     * Request code used both for the input screen's result and for the direct call made when a
     * saved account is tapped, so onActivityResult handles the two cases alike.
     */
    private static final int INPUT_CODE = 12;

    private String sharedName;
    private String sharedKey;
    private String linkUrl;
    private String linkLabel;
    private String defaultEmail;
    private String backLabel;
    /**
     * Saved accounts, parsed in onCreateView; each map is read for email and password on click.
     * Its size splits the list rows, since every index below it is an account.
     */
    private ArrayList<HashMap<String, String>> accountArray;

    public AccountSelectFragment() {
    }

    // 結果はtargetFragmentのonActivityResult(requestCode)へ{email, password, newAccount}で返す
    public static AccountSelectFragment newInstance(Fragment targetFragment, int requestCode, String sharedName, String sharedKey, String linkUrl, String linkLabel, String defaultEmail, String backLabel) {
        // The target and request code are set on the fragment itself; the other values travel in
        // the arguments Bundle.
        AccountSelectFragment fragment = new AccountSelectFragment();
        fragment.setTargetFragment(targetFragment, requestCode);
        Bundle args = new Bundle();
        args.putString(sharedNameP, sharedName);
        args.putString(sharedKeyP, sharedKey);
        args.putString(linkUrlP, linkUrl);
        args.putString(linkLabelP, linkLabel);
        args.putString(defaultEmailP, defaultEmail);
        args.putString(backLabelP, backLabel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field stays null.
        if (getArguments() != null) {
            sharedName = getArguments().getString(sharedNameP);
            sharedKey = getArguments().getString(sharedKeyP);
            linkUrl = getArguments().getString(linkUrlP);
            linkLabel = getArguments().getString(linkLabelP);
            defaultEmail = getArguments().getString(defaultEmailP);
            backLabel = getArguments().getString(backLabelP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_account_select, container, false);
        // 保存済みアカウントの読み込み
        String accountJson = getActivity().getSharedPreferences(sharedName, Context.MODE_PRIVATE).getString(sharedKey, null);
        // Gson returns null for a null string (nothing saved yet), and the check below turns that
        // into an empty list.
        accountArray = new Gson().fromJson(accountJson, new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType());
        if (accountArray == null) {
            accountArray = new ArrayList<>();
        }
        final ArrayList<String> rows = new ArrayList<>();
        for (HashMap<String, String> account : accountArray) {
            rows.add(account.get("email"));
        }
        // The two fixed rows follow the accounts: with 2 saved accounts, positions 0 and 1 are
        // accounts, 2 is the input entry and 3 is the link.
        rows.add("アカウントを入力");
        rows.add(linkLabel);

        ListView listView = v.findViewById(R.id.accountListView);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (position < accountArray.size()) {
                // 保存済みアカウントでそのままログイン
                HashMap<String, String> account = accountArray.get(position);
                Intent intent = new Intent();
                intent.putExtra("email", account.get("email"));
                intent.putExtra("password", account.get("password"));
                intent.putExtra("newAccount", false);
                // Goes through the same result path as the input screen, so the target always gets
                // the same intent shape, here with newAccount false.
                onActivityResult(INPUT_CODE, Activity.RESULT_OK, intent);
            } else if (position == accountArray.size()) {
                // The input screen gets this fragment as its target with INPUT_CODE, so its result
                // comes back to onActivityResult.
                Fragment fragment = AccountInputFragment.newInstance(this, INPUT_CODE, "ログイン", sharedName, sharedKey, defaultEmail, backLabel);
                getFragmentManager().beginTransaction()
                        .replace(R.id.content, fragment)
                        .addToBackStack("AccountInput")
                        .commit();
            } else {
                // The link page is pushed with no target, so coming back from it leaves this
                // screen as it was.
                Fragment fragment = ChalkWebFragment.newInstance(linkUrl, linkLabel, 1, null, null, null, null);
                getFragmentManager().beginTransaction()
                        .replace(R.id.content, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });
        return v;
    }

    // 選んだアカウントを呼び出し元へ渡し、この画面を閉じる(アカウント入力画面が自分を閉じた後に)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == INPUT_CODE) {
            // The manager is captured now because the posted pop runs later.
            final FragmentManager manager = getFragmentManager();
            // Posting to the main looper delays the pop until the current message is done, so the
            // target's onActivityResult below runs before fragments are removed.
            // POP_BACK_STACK_INCLUSIVE also removes the entry named AccountSelect, so the screen
            // only closes if it was stacked under that name.
            new Handler(Looper.getMainLooper()).post(() -> manager.popBackStack("AccountSelect", FragmentManager.POP_BACK_STACK_INCLUSIVE));
            getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, data);
            return;
        }
        // Other request codes get the default handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The bottom navigation is shown again here, since some screens hide it.
        MainActivity.getBotomNavigation().setVisibility(View.VISIBLE);
        getActivity().setTitle("アカウント選択");
    }

    /**
     * Pops every entry down to and including the one named backLabel, so Up also leaves whatever
     * the caller stacked under that name.
     */
    public void onSupportNavigateUp() {
        getFragmentManager().popBackStack(backLabel, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
