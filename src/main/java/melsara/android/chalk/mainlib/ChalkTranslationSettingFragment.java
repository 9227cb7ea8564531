/*
 * Lets the user pick their own language and the other party's language for one chat's translation.
 * The current choices come from the "translation" SharedPreferences under keys built from chatId.
 * When no choice is stored, the own language follows the device locale (falling back to 日本語) and
 * the other language defaults to 英語. Each language button opens a single-choice dialog over the
 * six-entry languageArray and changes only the button text. Save writes both button texts, reports
 * RESULT_OK to the target fragment if one is set, and pops the back stack; cancel pops without
 * writing.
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
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ChalkTranslationSettingFragment extends Fragment {
    /**
     * Bundle keys used by newInstance and read back in onCreate.
     */
    private static final String ARG_chatId = "chatId";
    private static final String ARG_myName = "myName";
    /**
     * Each entry maps "value", "locale" and "name". The list order fixes the indices used by the
     * choice dialogs.
     */
    private ArrayList<HashMap> languageArray;
    /**
     * After onCreateView, holds the text first shown on the own-language button, whether it came
     * from preferences or from the default.
     */
    private String myLanguage;      // 設定破棄された時のデフォルトの設定言語
    private String yourLanguage;    // 設定破棄された時のデフォルトの相手言語

    private int chatId;
    private String myName;
    private Button myLauguageButton;
    private Button yourLauguageButton;
    private Button saveButton;
    private Button cancelButton;
    // SharedPreferences
    private String myLanguageKey;
    private String yourLanguageKey;
    /**
     * Dialog index shared by both language dialogs. It is reset to the current selection each time
     * a dialog opens, so one dialog's choice does not carry into the other.
     */
    private int languageSelect;

    // global variables
    private static Activity mActivity = null;
    private ChalkData chalkData;    // テーブルデータ

    public static ChalkTranslationSettingFragment newInstance(int chatId, String myName) {
        ChalkTranslationSettingFragment fragment = new ChalkTranslationSettingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_chatId, chatId);
        args.putString(ARG_myName, myName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, chatId stays 0 and the keys become "0.myLanguage" and
        // "0.yourLanguage".
        if (getArguments() != null) {
            chatId = getArguments().getInt(ARG_chatId);
            myName = getArguments().getString(ARG_myName);
        }
        // global variables
        mActivity = getActivity();
        chalkData = MainActivity.chalkData;

        // Built with anonymous subclasses and instance initializers. Preferences store the
        // Japanese "name" text, not "value" or "locale".
        languageArray = new ArrayList() {
            {
                add(new HashMap() {
                    {
                        put("value", "JA");
                        put("locale", "ja-JP");
                        put("name", "日本語");
                    }
                });
                add(new HashMap() {
                    {
                        put("value", "EN");
                        put("locale", "en-US");
                        put("name", "英語");
                    }
                });
                add(new HashMap() {
                    {
                        put("value", "ZH");
                        put("locale", "zh-CN");
                        put("name", "中国語");
                    }
                });
                add(new HashMap() {
                    {
                        put("value", "FR");
                        put("locale", "fr-FR");
                        put("name", "フランス語");
                    }
                });
                add(new HashMap() {
                    {
                        put("value", "DE");
                        put("locale", "de-DE");
                        put("name", "ドイツ語");
                    }
                });
                add(new HashMap() {
                    {
                        put("value", "IT");
                        put("locale", "it-IT");
                        put("name", "イタリア語");
                    }
                });
            }
        };

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Set when the device locale matches a languageArray entry; otherwise the own-language
        // button falls back to 日本語.
        boolean defaultFlag = false;
        View view = inflater.inflate(R.layout.fragment_chalk_translation_setting, container, false);

        // 初期設定
        SharedPreferences prefs = getActivity().getSharedPreferences("translation", Context.MODE_PRIVATE);
        // 言語　設定
        myLauguageButton = view.findViewById(R.id.myLauguageButton);
        myLanguageKey = String.format("%d.myLanguage", chatId);
        // The stored string is the display name written on save, so it is shown as-is.
        myLanguage = prefs.getString(myLanguageKey, null);
        if (myLanguage != null) {   // 記録あり
            myLauguageButton.setText(myLanguage);
        } else {
            Locale locale = Locale.getDefault();
            for (HashMap h : languageArray) {
                // Compares full language tags. A device set to ja-JP matches 日本語, while en-GB does
                // not match en-US and falls back to 日本語.
                if (h.get("locale").equals(locale.toLanguageTag())) {
                    myLauguageButton.setText((String)h.get("name"));
                    defaultFlag = true;
                }
            }
            if (!defaultFlag) myLauguageButton.setText("日本語");
        }
        // Reads back the text just shown, so this field holds the initial own language.
        myLanguage = myLauguageButton.getText().toString();   // 言語　設定破棄された時のデフォルトの設定言語
        myLauguageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preselects the entry whose name equals the button text. If the text is in no
                // entry, selection stays 0 and 日本語 is preselected.
                int index = 0;
                int selection = 0;
                ArrayList<String> nameList = new ArrayList<>();
                for (HashMap m : languageArray) {
                    String name = (String)m.get("name");
                    if (name.equals(myLauguageButton.getText().toString())) {
                        selection = index;   // 選択中の言語
                    }
                    nameList.add(name);
                    index++;
                }
                languageSelect = selection;
                final String[] languages = nameList.toArray(new String[0]);
                // 選択リストダイアログ
                AlertDialog.Builder builder =  new AlertDialog.Builder(mActivity);
                builder.setSingleChoiceItems(languages, selection,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Tapping an item only records the index; the dialog stays open
                                // until 完了 or キャンセル.
                                languageSelect = which;
                            }
                        });
                builder.setPositiveButton("完了", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The button text changes only on 完了. Leaving through キャンセル keeps the
                        // previous text.
                        HashMap m = languageArray.get(languageSelect);
                        String name = (String)m.get("name");
                        myLauguageButton.setText(name);
                    }
                });
                builder.setNeutralButton("キャンセル", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
                builder.create().show();

            }
        });

        // 言語　設定
        yourLauguageButton = view.findViewById(R.id.yourLauguageButton);
        yourLanguageKey = String.format("%d.yourLanguage", chatId);
        yourLanguage = prefs.getString(yourLanguageKey, null);
        if (yourLanguage != null) {   // 記録あり
            yourLauguageButton.setText(yourLanguage);
        } else {
            // Unlike the own language, this default ignores the device locale.
            yourLauguageButton.setText("英語");   // デフォルト
        }
        // Holds the initial other-party language, in the same way as myLanguage above.
        yourLanguage = yourLauguageButton.getText().toString();   // 言語　設定破棄された時のデフォルトの設定言語
        yourLauguageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = 0;
                int selection = 0;
                ArrayList<String> nameList = new ArrayList<>();
                for (HashMap m : languageArray) {
                    String name = (String)m.get("name");
                    if (name.equals(yourLauguageButton.getText().toString())) {
                        selection = index;   // 選択中の言語
                    }
                    nameList.add(name);
                    index++;
                }
                // Reuses the shared languageSelect, resetting it to this button's current choice.
                languageSelect = selection;
                final String[] languages = nameList.toArray(new String[0]);
                // 選択リストダイアログ
                AlertDialog.Builder builder =  new AlertDialog.Builder(mActivity);
                builder.setSingleChoiceItems(languages, selection,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                languageSelect = which;
                            }
                        });
                builder.setPositiveButton("完了", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        HashMap m = languageArray.get(languageSelect);
                        String name = (String)m.get("name");
                        yourLauguageButton.setText(name);
                    }
                });
                builder.setNeutralButton("キャンセル", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
                builder.create().show();

            }
        });

        // 保存ボタン
        saveButton = view.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the button texts, not language codes. apply() writes asynchronously.
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("translation", Context.MODE_PRIVATE).edit();
                editor.putString(myLanguageKey, myLauguageButton.getText().toString());
                editor.putString(yourLanguageKey, yourLauguageButton.getText().toString());
                editor.apply();
                // A target fragment exists only if the caller registered one. Without it, the
                // screen just closes.
                Fragment targetFragment = getTargetFragment();
                if (targetFragment != null) {
                    Intent intent = new Intent();
                    targetFragment.onActivityResult(
                            getTargetRequestCode(),
                            Activity.RESULT_OK, intent);
                }
                // Leaves this screen after saving, returning to whatever is below it on the back
                // stack.
                getFragmentManager().popBackStack();

            }
        });

        // キャンセルボタン
        cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without writing, so stored preferences keep their earlier values.
                getFragmentManager().popBackStack();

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
    public void onResume() {
        super.onResume();
        // Set up ActionBar
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        MainActivity.getBotomNavigation().setVisibility(View.VISIBLE);
        // Publishes this instance while resumed; onPause clears it again.
        MainActivity.chalkTranslationSettingFragment = this;
        // Sets the activity title to the translation-settings heading on every resume.
        getActivity().setTitle("翻訳設定");
    }
    @Override
    public void onPause() {
        super.onPause();
        MainActivity.chalkTranslationSettingFragment = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws if the host context does not implement OnFragmentInteractionListener.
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

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Up navigation closes the screen without saving, like the cancel button.
     */
    public void onSupportNavigateUp() {
        getFragmentManager().popBackStack();
    }
/**
 * Assigned in onAttach and cleared in onDetach; onButtonPressed checks it for null.
 */
private OnFragmentInteractionListener mListener;
}
