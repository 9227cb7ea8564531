/*
 * Shows a registration web page inside a WebView, starting at chalkUrl followed by webUrl. The
 * view stays hidden until a page other than the site root or its login page starts loading, so
 * those two are never shown. Reaching the root brings a dialog that closes this screen, and
 * reaching the login page replaces this screen with ChalkLoginFragment. Each finished page gets a
 * script that hides its jQuery Mobile header and footer.
 */
package melsara.android.chalk.mainlib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class ChalkRegisterWebFragment extends Fragment {
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_webUrl = "webUrl";
    private static final String ARG_chalkUrl = "chalkUrl";

    private String webUrl;
    private String chalkUrl;

    private WebView webView;
    private View mView;

    private OnFragmentInteractionListener mListener;

    public ChalkRegisterWebFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param webUrl Parameter 1.
     * @param chalkUrl Parameter 2.
     * @return A new instance of fragment ChalkRegisterWebFragment.
     */
    public static ChalkRegisterWebFragment newInstance(String webUrl, String chalkUrl) {
        ChalkRegisterWebFragment fragment = new ChalkRegisterWebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_webUrl, webUrl);
        args.putString(ARG_chalkUrl, chalkUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            webUrl = getArguments().getString(ARG_webUrl);
            chalkUrl = getArguments().getString(ARG_chalkUrl);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Hides the bottom navigation and registers this fragment in MainActivity until onPause
        // clears it.
        MainActivity.getBotomNavigation().setVisibility(View.GONE);
        MainActivity.chalkRegisterWebFragment = this;
    }
    public void onPause()
    {
        super.onPause();
        MainActivity.chalkRegisterWebFragment = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        mView = inflater.inflate(R.layout.fragment_common_web, container, false);

        webView = mView.findViewById(R.id.webView);
        // Kept hidden until onPageStarted sees a page that should be shown.
        webView.setVisibility(View.GONE);
        webView.requestFocus(View.FOCUS_DOWN);
        // Takes focus on touch down or up so that fields on the page can receive input; returning
        // false leaves the touch to the WebView.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        webView.getSettings().setBuiltInZoomControls(true);
        // JavaScript must stay on for the script injected in onPageFinished to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);

        String userAgent = webView.getSettings().getUserAgentString();
        // Appends the marker to the default user agent instead of replacing it.
        userAgent += " CHALK/";
        webView.getSettings().setUserAgentString(userAgent);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Page events that arrive after the fragment has left its activity are ignored.
                if (getActivity() != null) {
                    getActivity().setProgressBarIndeterminateVisibility(true);
                } else {
                    // このフラグメントを離れた後のページ読み込みでは何もしない
                    return;
                }
                // The exact root URL counts as being signed in: the dialog's button pops this
                // screen off the back stack.
                if (url.equals(chalkUrl)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle("ログイン中は新規登録ができません");
                    alertDialogBuilder.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }else if(url.equals(chalkUrl + "login")){
                    // This screen is popped first so that the login screen, tagged and stacked as
                    // CHALK_LOGIN, takes its place.
                    getActivity().getSupportFragmentManager().popBackStack();
                    String login_path = "CHALK_LOGIN";

                    Fragment fragment = ChalkLoginFragment.newInstance(false);

                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content, fragment, login_path);
                    fragmentTransaction.addToBackStack(login_path);
                    fragmentTransaction.commit();
                }else{
                    // Any other page shows the WebView.
                    webView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (getActivity() != null) {
                    getActivity().setProgressBarIndeterminateVisibility(false);
                }
                // Half a second after each load, this hides the page's header and footer with
                // jQuery and removes the panel's top padding; it assumes the page has jQuery
                // loaded.
                view.loadUrl("javascript:var _hide = function(){   jQuery('.ui-page > [data-role=\"header\"], .ui-page > [data-role=\"footer\"]').hide();   jQuery('.ui-responsive-panel').css('padding-top', 0);};setTimeout(function(){   _hide();}, 500);");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every link inside this WebView.
                return false;
            }
        });
        // The start URL is a plain concatenation of the two arguments.
        webView.loadUrl(chalkUrl + webUrl);

        return mView;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void onSupportNavigateUp() {
        // Returns to the previous screen on the back stack.
        getFragmentManager().popBackStack();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
}
