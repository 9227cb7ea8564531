/*
 * Shows the application name taken from MainActivity and the version name and code that
 * PackageManager reports for this package; on resume it also shows the action bar and the bottom
 * navigation.
 */
package melsara.android.chalk.mainlib;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Shows the application name and its version from PackageManager.
 */
public class ChalkAboutFragment extends Fragment {

    public ChalkAboutFragment() {
        // Required empty public constructor
    }

    /**
     * Passes an empty Bundle because the screen takes no arguments.
     */
    public static ChalkAboutFragment newInstance() {
        ChalkAboutFragment fragment = new ChalkAboutFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // action bar
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        MainActivity.getBotomNavigation().setVisibility(View.VISIBLE);
        getActivity().setTitle("このアプリについて");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chalk_about, container, false);

        TextView nameTextView = view.findViewById(R.id.nameTextView);
        nameTextView.setText(MainActivity.getApplicationName());

        TextView versionTextView = view.findViewById(R.id.versionTextView);
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // Example: versionName 1.2 with versionCode 5 shows バージョン 1.2 (5).
            versionTextView.setText(String.format("バージョン %s (%d)", packageInfo.versionName, packageInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return view;
    }

    public void onSupportNavigateUp() {
        // getFragmentManager() returns null once the fragment is detached; Up is ignored in that
        // case.
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }
}
