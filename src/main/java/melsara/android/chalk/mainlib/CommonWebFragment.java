/*
 * Shows one URL in a WebView, with its settings taken from the arguments Bundle that newInstance
 * builds. While resumed it sets the action bar's up arrow and title and shows or hides
 * MainActivity's bottom navigation. It also publishes itself in MainActivity's static
 * commonWebFragment field, which onPause clears. Up navigation calls onSupportNavigateUp, which
 * walks web history first and only then pops the fragment back stack.
 */
package melsara.android.chalk.mainlib;

import android.app.Activity;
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

/**
 * A {@link Fragment} that shows a web page in a WebView.
 * Use the {@link CommonWebFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CommonWebFragment extends Fragment{
    private static final String ARG_webUrl = "webUrl";
    private static final String ARG_title = "title";
    private static final String ARG_canBack = "canBack";
    private static final String ARG_showBottom = "showBottom";

    private String webUrl;
    private String title;
    private boolean canBack;
    private boolean showBottom;
    private WebView webView;
    private Activity mActivity;

    private View mView;

    private OnFragmentInteractionListener mListener;

    /**
     * Arguments go in a Bundle rather than fields because the framework restores the Bundle when
     * it recreates the fragment.
     */
    public static CommonWebFragment newInstance(String webUrl,String title,boolean canBack,boolean showBottom) {
        CommonWebFragment fragment = new CommonWebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_webUrl, webUrl);
        args.putString(ARG_title, title);
        args.putBoolean(ARG_canBack, canBack);
        args.putBoolean(ARG_showBottom, showBottom);
        fragment.setArguments(args);
        return fragment;
    }

    public CommonWebFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, webUrl and title stay null and both flags false.
        if (getArguments() != null) {
            webUrl = getArguments().getString(ARG_webUrl);
            title = getArguments().getString(ARG_title);
            canBack = getArguments().getBoolean(ARG_canBack);
            showBottom = getArguments().getBoolean(ARG_showBottom);
        }

        // Cached in onCreate; onResume and the page callbacks cast it to AppCompatActivity and use
        // its action bar.
        mActivity = getActivity();

    }

    @Override
    public void onResume(){
        super.onResume();
        ((AppCompatActivity)mActivity).getSupportActionBar().show();

        // canBack true means the fragment itself can be popped, so the up arrow always shows;
        // otherwise onPageStarted switches it by web history.
        if (canBack){
            ((AppCompatActivity)mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }else {
            ((AppCompatActivity)mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        // The bottom bar is shared by the whole activity, so each fragment sets its visibility
        // when it resumes.
        if(showBottom){
            MainActivity.getBotomNavigation().setVisibility(View.VISIBLE);
        }else {
            MainActivity.getBotomNavigation().setVisibility(View.GONE);
        }

        // Valid only between onResume and onPause, so outside code using it sees null whenever
        // this fragment is not in front.
        MainActivity.commonWebFragment = this;
        if (title !=null){
            mActivity.setTitle(title);
        }

    }

    @Override
    public void onPause(){
        super.onPause();
        MainActivity.commonWebFragment = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView =  inflater.inflate(R.layout.fragment_common_web, container, false);

        webView = mView.findViewById(R.id.webView);
        webView.requestFocus(View.FOCUS_DOWN);
        // Focus is requested on touch down and up so form fields inside the page can take keyboard
        // input; returning false lets the WebView still handle the touch.
        webView.setOnTouchListener(new View.OnTouchListener(){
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
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // For a non-poppable fragment the up arrow appears only while there is web history
                // to go back through.
                if (!canBack){
                    if (webView.canGoBack()){
                        ((AppCompatActivity)mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    }else {
                        ((AppCompatActivity)mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    }

                }
                if(mActivity != null){
                    mActivity.setProgressBarIndeterminateVisibility(true);
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if(mActivity != null){
                    mActivity.setProgressBarIndeterminateVisibility(false);
                }
            }
            // false lets this WebView load every link itself instead of handing it to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // keep all navigation inside this WebView
                return false;
            }
        });
        webView.loadUrl(webUrl);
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

    /**
     * Order matters: web history is used up before the fragment is popped. With no history and
     * canBack false nothing happens.
     */
    public void onSupportNavigateUp(){
        if (webView.canGoBack()){
            webView.goBack();
        }else {
            if (canBack){
                getFragmentManager().popBackStack();
            }
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
