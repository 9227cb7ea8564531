/*
 * Lets the user keep up to six email addresses in the "chalk" SharedPreferences under
 * "t119Emails", stored as a JSON array of strings. onCreateView loads the array into six text
 * fields in order. The save button checks every non-empty field, asks for confirmation, then
 * overwrites the stored array and pops the back stack. While resumed, the fragment publishes
 * itself in a static MainActivity field and hides the bottom navigation; onPause clears that
 * field. The host activity must implement OnFragmentInteractionListener, or onAttach throws.
 */
package melsara.android.chalk.mainlib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//登録先のメールを登録して下さい

public class ChalkT119EmailFragment extends Fragment {
    private OnFragmentInteractionListener mListener;

    private Fragment mFragment = this;
    private Button saveButton = null;
    private Button cancelButton = null;

    /**
     * Holds the six input fields in display order; index i shows element i of the stored array.
     */
    private ArrayList<EditText> textViewArray;

    public ChalkT119EmailFragment() {
        // Required empty public constructor
    }
    /**
     * The argument bundle is empty, so onCreate reads nothing from it.
     */
    public static ChalkT119EmailFragment newInstance() {
        ChalkT119EmailFragment fragment = new ChalkT119EmailFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCompatActivity act= (AppCompatActivity)this.getActivity();
        act.getSupportActionBar().show();
        act.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        MainActivity.getBotomNavigation().setVisibility(View.GONE);
        // The static field points at this fragment only between onResume and onPause.
        MainActivity.chalkT119EmailFragment = ChalkT119EmailFragment.this;
        this.getActivity().setTitle("T119");
    }
    @Override
    public void onPause() {
        super.onPause();
        MainActivity.chalkT119EmailFragment = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
    }
    //Viewを生成する
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chalk_t119_email, container, false);

        // The order of these adds decides the mapping: stored element 0 goes to emailTditText01,
        // element 5 to emailTditText06.
        this.textViewArray = new ArrayList<EditText>();
        this.textViewArray.add((EditText)view.findViewById(R.id.emailTditText01));
        this.textViewArray.add((EditText)view.findViewById(R.id.emailTditText02));
        this.textViewArray.add((EditText)view.findViewById(R.id.emailTditText03));
        this.textViewArray.add((EditText)view.findViewById(R.id.emailTditText04));
        this.textViewArray.add((EditText)view.findViewById(R.id.emailTditText05));
        this.textViewArray.add((EditText)view.findViewById(R.id.emailTditText06));

        //メール取得
        SharedPreferences pref = this.getActivity().getSharedPreferences("chalk", Context.MODE_PRIVATE);
        String jsonString = pref.getString("t119Emails", "[]");
        // A missing key falls back to "[]", giving an empty list. In that case all six fields are
        // cleared by the loop below. Entries past the sixth are never shown, and the next save
        // rewrites the key without them.
        ArrayList emails = new Gson().fromJson(jsonString, ArrayList.class);

        //画面に反映
        for(int i = 0; i< textViewArray.size(); i++) {
            EditText editText = textViewArray.get(i);
            if(i < emails.size()) {
                editText.setText((CharSequence)emails.get(i));
            } else {
                // With two stored addresses, fields 3 to 6 are explicitly emptied here.
                editText.setText(null);
            }
        }

        this.saveButton = view.findViewById(R.id.saveButton);
        this.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only non-empty, valid values are collected, in field order, so blanks are
                // squeezed out. If fields 1 and 3 are filled, a two-element list is saved, and on
                // reopening the second address appears in field 2.
                ArrayList enteredEmails = new ArrayList();

                String errorMessage = null;
                for(EditText editText : textViewArray) {
                    String text = editText.getText().toString();
                    if (text.length() <= 0) {
                        continue;   // 空の場合はスキップ
                    }
                    Pattern r = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
                    Matcher m = r.matcher(text);
                    if (! m.matches()) {
                        errorMessage = "メールアドレスの形式で入力してください";
                        // The first malformed field stops the check, and nothing is saved.
                        break;
                    }
                    enteredEmails.add(text);
                }
                if (errorMessage != null) {
                    Toast toast = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 120);
                    toast.show();
                    return;
                }
                // Storage is written only from the positive button; the negative button just
                // dismisses the dialog.
                AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                dlg.setTitle("登録しますか？");
                dlg.setPositiveButton("はい", new DialogInterface.OnClickListener(){

                    public void onClick(DialogInterface dialog, int which)
                    {
                        SharedPreferences pref = getActivity().getSharedPreferences("chalk", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("t119Emails", new Gson().toJson(enteredEmails));
                        editor.apply();
                        getFragmentManager().popBackStack();
                    }
                });

                dlg.setNegativeButton("キャンセル", new  DialogInterface.OnClickListener(){

                    public void onClick(DialogInterface dialog, int which) { }
                });
                dlg.create().show();
            }
        });
        // Returns without saving anything, although its resource id is createBoardButton.
        cancelButton = view.findViewById(R.id.createBoardButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
        return view;
    }


    /**
     * Forwards the URI to the host only while attached.
     */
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
     * Leaves the screen the same way as cancel, without saving.
     */
    public void onSupportNavigateUp() {
        getFragmentManager().popBackStack();
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
