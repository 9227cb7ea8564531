package melsara.android.chalk.mainlib;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.Locale;

/**
 * Voice screen: listens through Voice2Class, shows what was heard and reads a final result back.
 * The options menu asks about the "vuli"/"needs_notice_off" setting that silences the recognition tone.
 */
public class ChalkVuliFragment extends Fragment {
    private Voice2Class voiceClass;
    private Button listenButton;
    private TextView resultTextView;
    /**
     * True from the start button until the stop button or an error. Recognition pauses while the
     * result is read back and starts again when reading ends.
     */
    private boolean listening;

    public ChalkVuliFragment() {
        // Required empty public constructor
    }

    public static ChalkVuliFragment newInstance() {
        ChalkVuliFragment fragment = new ChalkVuliFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        voiceClass = new Voice2Class(getActivity(), this, "voice_result_action");
        voiceClass.locale = Locale.JAPAN;
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_chalk_vuli, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.notice_off) {
            voiceClass.request_notice_off2();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // action bar
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        MainActivity.getBotomNavigation().setVisibility(View.VISIBLE);
        getActivity().setTitle("音声");
        // Asks about muting the recognition tone while the setting is on and not yet allowed.
        voiceClass.resume_set();
    }

    @Override
    public void onPause() {
        super.onPause();
        listen(false);
        // resume_set or the menu silenced the ringer for the screen: the saved mode comes back once
        voiceClass.notice_stop(false);
        voiceClass.stopSpeaking();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chalk_vuli, container, false);
        resultTextView = view.findViewById(R.id.resultTextView);

        listenButton = view.findViewById(R.id.listenButton);
        listenButton.setText("話す");
        listenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!listening && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 0);
                    return;
                }
                listen(!listening);
            }
        });
        return view;
    }

    private void listen(boolean start) {
        listening = start;
        if (listenButton != null) {
            listenButton.setText(start ? "止める" : "話す");
        }
        if (start) {
            voiceClass.startRecognizering();
        } else {
            voiceClass.stopRecognizering(false);
        }
    }

    /**
     * Called by Voice2Class on the UI thread. mode: 0 final result, 1 partial result, 2 reading
     * finished, 3 network error.
     */
    public void voice_result_action(int mode, String text) {
        switch (mode) {
            case Voice2Class.RESULT_RECONIZE:
                resultTextView.setText(text);
                // Stops listening so the read-back is not heard as speech.
                voiceClass.stopRecognizering(false);
                voiceClass.startSpeaking(text);
                break;
            case Voice2Class.PERTICAL_RECONIZE:
                resultTextView.setText(text);
                break;
            case Voice2Class.FINISH_SPEECH:
                if (listening) {
                    voiceClass.startRecognizering();
                }
                break;
            case Voice2Class.RECONIZE_ERROR:
                resultTextView.setText(text);
                listen(false);
                break;
        }
    }

    public void onSupportNavigateUp() {
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }
}
