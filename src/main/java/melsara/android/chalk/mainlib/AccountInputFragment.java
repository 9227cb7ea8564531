/*
 * Shows an email and password form and hands a validated pair back to the fragment that opened it.
 * newInstance stores the caller's title, preference file name and key, default email and
 * back-stack label as arguments, and onCreate reads them back. onCreateView decodes a JSON list of
 * email/password maps from SharedPreferences and fills the form from its first entry. The login
 * click checks for whitespace, then email format, then password, and on success sends the pair to
 * the target fragment's onActivityResult and pops the back stack. This class reads and can delete
 * the stored list but never writes entries to it. While resumed it keeps itself in
 * MainActivity.accountInputFragment.
 */
package melsara.android.chalk.mainlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AccountInputFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class AccountInputFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance and onCreate, so both sides must use these same constants.
     */
    private static final String topBarTitleP = "topBarTitle";
    private static final String sharedNameP = "sharedName";
    private static final String sharedKeyP = "sharedKey";
    private static final String defaultEmailP = "defaultEmail";
    private static final String backLabelP = "backLabel";
    /**
     * Static and reassigned on each onCreate, so it holds the activity of the most recently
     * created instance; the delete dialog and its confirm action use it.
     */
    private static Activity mActivity;

    /**
     * Set from the arguments in onCreate and left null when no arguments were given.
     */
    private String topBarTitle, sharedName, sharedKey, defaultEmail, backLabel;
    /**
     * Each map has "email" and "password" keys; the list is empty when no JSON is stored.
     */
    private ArrayList<HashMap<String,String>> accountArray;
    private EditText emailEditText, passwordEditText;
    /**
     * Used inside the click listener to reach the target fragment and request code set by
     * newInstance.
     */
    private Fragment mFlagment = this;

    public AccountInputFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment AccountInputFragment.
     */
    public static AccountInputFragment newInstance(Fragment targetFragment, int requestCode, String topBarTitle, String sharedName, String sharedKey, String defaultEmail, String backLabel) {
        AccountInputFragment fragment = new AccountInputFragment();
        // The requestCode given here comes back as the first argument of the target's
        // onActivityResult.
        fragment.setTargetFragment(targetFragment, requestCode);
        Bundle args = new Bundle();
        args.putString(topBarTitleP, topBarTitle);
        args.putString(sharedNameP, sharedName);
        args.putString(sharedKeyP, sharedKey);
        args.putString(defaultEmailP, defaultEmail);
        args.putString(backLabelP, backLabel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            topBarTitle = getArguments().getString(topBarTitleP);
            sharedName = getArguments().getString(sharedNameP);
            sharedKey = getArguments().getString(sharedKeyP);
            defaultEmail = getArguments().getString(defaultEmailP);
            backLabel = getArguments().getString(backLabelP);
        }
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu is called and the delete item appears.
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.fragment_account_input, container,false);
        Button loginButton = v.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(loginAction);
        // アカウント情報の読み込み
        accountArray = new ArrayList<>();
        // When the key is absent the list stays empty, so the duplicate check in the login
        // listener still has a list to scan.
        SharedPreferences sp = getActivity().getSharedPreferences(sharedName, Context.MODE_PRIVATE);
        String accountJson = sp.getString(sharedKey,null);
        if (accountJson != null) {
            // The TypeToken keeps the generic type, so Gson builds HashMap<String,String> entries
            // rather than its default map type.
            accountArray = new Gson().fromJson(accountJson, new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType());
        }

        // アカウント情報の表示
        emailEditText = v.findViewById(R.id.emailEditText);
        // A stored account set below overwrites this, so the default email shows only when nothing
        // is stored.
        if (defaultEmail != null) {
            emailEditText.setText(defaultEmail);
        }
        passwordEditText = v.findViewById(R.id.passwordEditText);
        if (accountArray != null && accountArray.size() > 0) {
            // Only index 0 is shown; with two stored accounts the form shows the first one's email
            // and password.
            HashMap<String, String> account = accountArray.get(0);
            emailEditText.setText(account.get("email"));
            passwordEditText.setText(account.get("password"));
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // メニューバーを再表示し，タイトルを変更
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // ボトムバーを表示
        MainActivity.getBotomNavigation().setVisibility(View.VISIBLE);
        // このフラグメントのインスタンスを保持
        MainActivity.accountInputFragment = this;
        getActivity().setTitle(topBarTitle);
    }

    @Override
    public void onPause() {
        // Clearing the static reference means it is non-null only between this fragment's onResume
        // and onPause.
        super.onPause();
        // 現在デバイスに表示されているフラグメントがこのクラスのものでは無いとnullを代入
        MainActivity.accountInputFragment = null;
    }

    // アップボタンが押された時
    public void onSupportNavigateUp(){
        // If an entry named backLabel is on the back stack, it and every entry above it are
        // popped.
        getFragmentManager().popBackStack(backLabel,FragmentManager.POP_BACK_STACK_INCLUSIVE );
    }

    // ログインボタンが押された時のイベント
    private View.OnClickListener loginAction = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String email, password;
            email = emailEditText.getText().toString();
            password = passwordEditText.getText().toString();

            Pattern spacePattern = Pattern.compile("^(?=.*[\\s　]).*$");
            Pattern emailPattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
            // Accepts only ASCII letters and digits, including the empty string, so length is
            // checked separately: "abc123" passes, "abc12" fails on length, "abc-123" fails the
            // pattern.
            Pattern passwordPattern = Pattern.compile("[A-Z0-9a-z]*");
            Matcher spaceMatcher, emailMatcher, passwordMatcher;
            spaceMatcher = spacePattern.matcher(email);
            emailMatcher = emailPattern.matcher(email);

            String message = null;
            // Only the first failing check sets the message, in the order whitespace, email,
            // password.
            if (spaceMatcher.matches()) {
                message = "空白が含まれています";
            } else if (!(emailMatcher.matches())) {
                message = "メールアドレスの形式で入力してください";
            } else {
                passwordMatcher = passwordPattern.matcher(password);
                if (passwordMatcher.matches() && password.length() >= 6) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    // The account counts as new unless both email and password equal a stored
                    // entry, so a known email with a different password is still new.
                    boolean newAccount = true;
                    for (int i = 0; i < accountArray.size(); i++) {
                        if (email.equals(accountArray.get(i).get("email"))
                                && password.equals(accountArray.get(i).get("password"))) {
                            newAccount = false;
                            break;
                        }
                    }

                    Intent intent = new Intent();
                    intent.putExtra("email", email);
                    intent.putExtra("password", password);
                    intent.putExtra("newAccount", newAccount);
                    // The result is delivered by calling the target's onActivityResult directly,
                    // with extras "email", "password" and "newAccount".
                    mFlagment.getTargetFragment().onActivityResult(mFlagment.getTargetRequestCode(),
                            Activity.RESULT_OK, intent);
                    getFragmentManager().popBackStack();
                    // Returning here skips the toast, which is shown only on a failed check.
                    return;
                } else {
                    message = "パスワードは半角英数6文字以上で入力してください";
                }
            }
            // Every path that reaches this line has set message.
            Toast toast = Toast.makeText(getActivity(),message,Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP,0,120);
            toast.show();
        }
    };

    // メニューアイテムの登録
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the delete_account item to the options menu.
        inflater.inflate(R.menu.menu_account_input, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }
    // アカウント情報の削除
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only delete_account opens the confirmation dialog; every item still falls through to the
        // superclass.
        if (item.getItemId() == R.id.delete_account) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("アカウント情報を削除しますか？");
            builder.setPositiveButton("削除", (dialog, which) -> {
                emailEditText.setText(null);
                passwordEditText.setText(null);
                // Removes only the stored JSON; the in-memory accountArray keeps its entries until
                // the view is created again.
                SharedPreferences sp = mActivity.getSharedPreferences(sharedName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.remove(sharedKey);
                editor.apply();
            });
            builder.setNegativeButton("閉じる", null);
            builder.create().show();
        }
        return super.onOptionsItemSelected(item);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
