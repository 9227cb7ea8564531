/*
 * Shows a page of the chalk web app (or any http URL) in a WebView and adapts it to the native
 * app. onCreate reads the arguments packed by newInstance, and onCreateView sets up the WebView
 * and loads the URL. Its WebViewClient hides the web app's own menus with injected jQuery, turns
 * some server URLs into native navigation (popping the back stack or opening a ChalkChatFragment),
 * and sets flags on user-data changes. Those flags later drive chalkData reloads, password dialogs
 * and a result sent to the target fragment. MainActivity's static chalkUrl, chalkData and
 * chalkWebFragment are shared state, the last being set only between onResume and onPause.
 */
package melsara.android.chalk.mainlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class ChalkWebFragment extends Fragment {
	// タイトル
	private String title;
	// WebViewにロードするURL
	private String webUrl;
	// WebViewにロードするスクリプトのタイプ
	private int menuHideScript;
	// WebViewにロードするスクリプト
	private String extraScript;
	// ユーザID
	private String myId;
	// ユーザ名
	private String myName;
	// スマフォ/タブレット上の説明文
	private String message;
	// ユーザ状態フラグ
	private boolean settingSubmit = false; // ユーザ情報設定でsubmitした場合
	/**
	 * Set together with settingSubmit, but only settingSubmit is cleared when onSupportNavigateUp
	 * steps back in the WebView, so this one still reports a change to the target fragment when
	 * the fragment is finally left.
	 */
	private boolean settingSubmit2 = false; // ユーザ情報設定でsubmitした場合
	/**
	 * Set when a page under users/reset_password (without a trailing slash) finishes loading; the
	 * next finished page elsewhere shows the mail-sent dialog and clears it. While set, the login
	 * dialog in shouldOverrideUrlLoading is suppressed.
	 */
	private boolean passwordResetSubmit = false; // パスワードリセット依頼でsubmitした場合
	/**
	 * Set when a page under users/reset_password/ finishes loading; the next finished page
	 * elsewhere shows the completion dialog, and that dialog pops the back stack when closed.
	 */
	private boolean passwordChangeSubmit = false; // パスワード変更でsubmitした場合

	protected WebView webView;
	private Activity mActivity;

	/**
	 * Static, so it is shared by every instance; onCreate sets it back to this fragment's layout
	 * before onCreateView inflates it.
	 */
	public static int layoutId = R.layout.fragment_chalk_web;

	private ChalkData chalkData;

	/**
	 * Holds the message text; it is hidden after each page load when no message was given.
	 */
	public FrameLayout topLayout;

	private View mView;

	private OnFragmentInteractionListener mListener;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param webUrl URL
	 * @param title タイトル
	 * @param menuHideScript WebViewにロードするスクリプトのタイプ
	 * @return A new instance of fragment ChalkWebFragment.
	 */
	public static ChalkWebFragment newInstance(String webUrl, String title, int menuHideScript, String extraScript, String myId, String myName, String message) {
		// The values go into the arguments Bundle so they survive the fragment being recreated;
		// onCreate reads them back with the same keys.
		ChalkWebFragment fragment = new ChalkWebFragment();
		Bundle args = new Bundle();
		args.putString(ARG_webUrl, webUrl);
		args.putString(ARG_title, title);
		args.putInt(ARG_menuHideScript, menuHideScript);
		args.putString(ARG_extraScript, extraScript);
		args.putString(ARG_myId, myId);
		args.putString(ARG_myName, myName);
		args.putString(ARG_message, message);
		fragment.setArguments(args);
		return fragment;
	}

	private static final String ARG_webUrl = "webUrl";
	private static final String ARG_title = "title";
	private static final String ARG_menuHideScript = "menuHideScript";
	private static final String ARG_extraScript = "extraScript";
	private static final String ARG_myId = "myId";
	private static final String ARG_myName = "myName";
	private static final String ARG_message = "message";

	public ChalkWebFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments every field keeps its default of null or 0.
		if (getArguments() != null) {
			webUrl = getArguments().getString(ARG_webUrl);
			title = getArguments().getString(ARG_title);
			menuHideScript = getArguments().getInt(ARG_menuHideScript);
			extraScript = getArguments().getString(ARG_extraScript);
			myId = getArguments().getString(ARG_myId);
			myName = getArguments().getString(ARG_myName);
			message = getArguments().getString(ARG_message);
		}
		// Kept for the AlertDialog builders that run later inside WebView callbacks.
		mActivity = getActivity();

		chalkData = MainActivity.chalkData;

		layoutId = R.layout.fragment_chalk_web;
	}

	@Override
	public void onResume() {
		super.onResume();
		// ActionBarを表示する
		((AppCompatActivity)getActivity()).getSupportActionBar().show();
		// ハンバーガーを戻るアイコンに変更
		((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// ナビゲーションボタン非表示
		MainActivity.getBotomNavigation().setVisibility(View.GONE);

		// MainActivity sees this fragment only while it is resumed; onPause clears the reference
		// again.
		MainActivity.chalkWebFragment = this;

		if (title != null) {
			getActivity().setTitle(title);
		}
	}

	@Override
	public void onPause() {
	    super.onPause();
		MainActivity.chalkWebFragment = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Focusable in touch mode so the key listener below can receive the back key.
		mView = inflater.inflate(layoutId, container, false);
		mView.setFocusableInTouchMode(true);
		TextView titleTextView = mView.findViewById(R.id.titleTextView);
		if (message != null) {
			titleTextView.setText(message);
		} else {
			titleTextView.setText(null);
		}

		// リスナーをビューに登録
		mView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key release is handled, so one press reports once; the empty intent
				// goes straight to the target fragment's onActivityResult and the event is
				// consumed.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
					Intent intent = new Intent();
					// targetFragment経由でデータを返す
					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

					return true;
				}
				return false;
			}
		});

		topLayout = mView.findViewById(R.id.mainLayout);

		webView = mView.findViewById(R.id.webView);
		webView.requestFocus(View.FOCUS_DOWN);
		// Taking focus on press and release lets input fields in the page get the keyboard;
		// returning false leaves the touch itself to the WebView.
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
		// JavaScript must be on for the injected menu scripts and extraScript, and geolocation
		// works together with the permission prompt handled in the WebChromeClient.
		WebSettings settings = webView.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setJavaScriptEnabled(true);
		settings.setGeolocationEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setDomStorageEnabled(true);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The injected scripts open "native:" after hiding the page header, so this URL is
				// only a signal: the WebView is made visible and nothing is loaded.
				if (url.startsWith("native:")) {
					webView.setVisibility(View.VISIBLE);
					return true;
				} else if (url.equals(MainActivity.chalkUrl) || url.equals(CommonClass.urlAppend(MainActivity.chalkUrl, "chats"))) {
					// 強制的にトーク一覧へ戻す
					getFragmentManager().popBackStack();
					return true;
				} else if (url.startsWith(CommonClass.urlAppend(MainActivity.chalkUrl, "chats/view/"))) {
					// The last path segment is the chat id, so a URL ending in chats/view/42 opens
					// chat 42 natively on the back stack. If parsing fails, execution falls
					// through to the checks below and the WebView loads the page itself.
					try {
						URI uri = new URI(url);
						String path = uri.getPath();
						path = path.substring(path.lastIndexOf('/') + 1);

						final ChalkChatFragment chatFragment = ChalkChatFragment.newInstance(Integer.parseInt(path), false, null, myId, false, false, myName);

						FragmentManager manager = getActivity().getSupportFragmentManager();
						FragmentTransaction transaction = manager.beginTransaction();
						transaction.replace(R.id.content, chatFragment, "ChalkChat");
						transaction.addToBackStack(null);
						transaction.commit();
						return true;
					} catch (URISyntaxException | NumberFormatException e) {
						// URI変換失敗時・チャットIDが数字でない時は何もしない
					}
				} else if (url.equals(MainActivity.chalkUrl)) {
					getFragmentManager().popBackStack();
				} else if (url.equals(MainActivity.chalkUrl + "login")){
					// パスワード変更時以外のログイン指示
					if (!passwordResetSubmit && !passwordChangeSubmit) {
						// AleatDialogでログインが必要な旨を表示
						AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
						builder.setTitle("ログインが必要です");
						builder.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// 戻るだけですが。
								getFragmentManager().popBackStack();
							}
						});
						// Create the AlertDialog object and return it
						builder.create().show();
					}
				}
				// Reached for every URL not already consumed above; each of these paths marks user
				// data as possibly changed, while the WebView still loads the URL.
				if (url.startsWith(CommonClass.urlAppend(MainActivity.chalkUrl, "users/edit"))) {
					settingSubmit = true;
					settingSubmit2 = true;
				}
				if (url.startsWith(CommonClass.urlAppend(MainActivity.chalkUrl, "chats/leave/"))) {
					settingSubmit = true;
					settingSubmit2 = true;
				}
				if (url.startsWith(CommonClass.urlAppend(MainActivity.chalkUrl, "friends/delete/"))) {
					settingSubmit = true;
					settingSubmit2 = true;
				}
				if (url.startsWith(CommonClass.urlAppend(MainActivity.chalkUrl, "block_users/add/"))) {
					settingSubmit = true;
					settingSubmit2 = true;
				}
				if (url.startsWith(CommonClass.urlAppend(MainActivity.chalkUrl, "block_users/delete/"))) {
					settingSubmit = true;
					settingSubmit2 = true;
				}
				if (url.startsWith(CommonClass.urlAppend(MainActivity.chalkUrl, "past_friends/reverse/"))) {
					settingSubmit = true;
					settingSubmit2 = true;
				}
				if (url.startsWith(CommonClass.urlAppend(MainActivity.chalkUrl, "friend_requests/with/"))) {
					settingSubmit = true;
					settingSubmit2 = true;
				}
				if (url.startsWith(CommonClass.urlAppend(MainActivity.chalkUrl, "friends/add"))) {
					settingSubmit = true;
					settingSubmit2 = true;
				}
				if (url.startsWith(CommonClass.urlAppend(MainActivity.chalkUrl, "schedule_pages/add/"))) {
					// クエリが無い新規作成がsubmitされた場合
					URL u = null;
					// Only a plain create counts: schedule_pages/add/5 sets the flags,
					// schedule_pages/add/5?x=1 does not, and a malformed URL is ignored.
					try {
						u = new URL(url);
						if (u.getQuery() == null || u.getQuery().length() == 0) {
							settingSubmit = true;
							settingSubmit2 = true;
						}
					} catch (MalformedURLException e) {
					}
				}
				// Unlike the dialog above, closing this one only dismisses it and stays on the
				// page.
				if (url.equals("http://webapp.example/users/login")) {
					// ユーザがいない場合
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle("ログインが必要です");
					builder.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					// Create the AlertDialog object and return it
					builder.create().show();
				}
				// False lets the WebView load the URL normally.
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The page callbacks can arrive after the fragment has left its activity, so the
				// null check avoids touching a missing activity.
				if (getActivity() != null) {
					getActivity().setProgressBarIndeterminateVisibility(true);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (getActivity() != null) {
					getActivity().setProgressBarIndeterminateVisibility(false);
				}
				// Type 1 waits 500 ms, hides the jQuery Mobile header and footer, removes the
				// panel's top padding, then opens "native:" so shouldOverrideUrlLoading shows the
				// WebView.
				if (menuHideScript == 1) {
					String script = ""
						+ "var _hide = function(){"
						+ "   jQuery('.ui-page > [data-role=\"header\"], .ui-page > [data-role=\"footer\"]').hide();"
						+ "   jQuery('.ui-responsive-panel').css('padding-top', 0);"
						+ "};"
						+ "setTimeout(function(){"
						+ "   _hide();"
						+ "   open(\"native:\");"
						+ "}, 500);"
					;
					webView.loadUrl("javascript:" + script);
				}
				// Type 2 removes the panel's 2nd, 3rd, 4th, 9th and 10th items in one find, so the
				// positions refer to the list before removal. It then clones the new 2nd item as a
				// "戻る" link to chalkUrl and inserts it after the first; following that link pops
				// the back stack.
				if (menuHideScript == 2) {
					String script = ""
						+ "(function(){"
						+ "    jQuery('#left-panel ul[data-role=\"listview\"]')"
						+ ".find('li:nth-child(2),li:nth-child(3),li:nth-child(4),li:nth-child(9),li:nth-child(10)')"
						+ ".remove();"
						+ ""
						+ "    var _li = jQuery('#left-panel ul[data-role=\"listview\"] li:nth-child(2)').clone();"
						+ "   _li.find('a').attr('href', '" + MainActivity.chalkUrl + "')"
						+ ".text('戻る');"
						+ ""
						+ "    jQuery('#left-panel ul[data-role=\"listview\"] li:first-child')"
						+ ".after(_li);"
						+ "})();"
					;
					webView.loadUrl("javascript:" + script);
				}
				// Type 3 does what type 1 does and also hides the theme and voice-name selectors
				// with their labels.
				if (menuHideScript == 3) {
					String script = ""
						+ "var _hide = function(){"
						+ "   jQuery('.ui-page > [data-role=\"header\"], .ui-page > [data-role=\"footer\"]').hide();"
						+ "   jQuery('.ui-responsive-panel').css('padding-top', 0);"
						+ "};"
						+ "setTimeout(function(){"
						+ "   _hide();"
						+ "   open(\"native:\");"
						+ "}, 500);"
						+ "jQuery('label[for=\"UsersSettingTheme\"], #UsersSettingTheme')"
						+ ".add(jQuery('#UsersSettingTheme-button').closest('.ui-select')).hide();"
						+ "jQuery('label[for=\"UsersVoiceNameName\"], #UsersVoiceNameName')"
						+ ".add(jQuery('#UsersVoiceNameId').closest('.ui-select')).hide();"
					;
					webView.loadUrl("javascript:" + script);
				}
				// Runs after the menu script on every finished page, including pages reached later
				// by navigation.
				if (extraScript != null) {
					webView.loadUrl("javascript:" + extraScript);
				}

				if (message == null) {
					topLayout.setVisibility(View.GONE);
				}
				// While set, every finished page reloads all data; stepping back with
				// onSupportNavigateUp clears it so reaching an older page does not reload again.
				if (settingSubmit) {
					chalkData.reloadAllData(false);
				}
				// 新規パスワード設定画面
				if (url.startsWith(CommonClass.urlAppend(MainActivity.chalkUrl, "users/reset_password/"))) {
					// The slash-suffixed check must come first, because users/reset_password/...
					// also starts with users/reset_password.
					passwordChangeSubmit = true;
				} else if (url.startsWith(CommonClass.urlAppend(MainActivity.chalkUrl, "users/reset_password"))) {
					// パスワードリセット依頼画面
					passwordResetSubmit = true;
				} else if (passwordResetSubmit) {
					// パスワードリセット依頼をsubmit済
					passwordResetSubmit = false;
					// AleatDialogで完成処理
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle("パスワード変更のためのメールを送信しました。");
					builder.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					// Create the AlertDialog object and return it
					builder.create().show();
				} else if (passwordChangeSubmit) {
					passwordChangeSubmit = false;
					// AleatDialogで変更完了を表示
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle("パスワードの変更が完了しました。");
					builder.setMessage("新しいパスワードでログインを行えます。");
					builder.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 戻るだけです。
							getFragmentManager().popBackStack();
						}
					});
					builder.create().show();
				}
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			// file upload callback (public method)
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
				// A chooser still pending is answered with null before the new callback replaces
				// it, so the WebView is never left waiting on an old request.
				if (mFilePathCallback != null) {
					mFilePathCallback.onReceiveValue(null);
					mFilePathCallback = null;
				}
				mFilePathCallback = filePathCallback;

				// If no activity can handle the chooser intent, the callback is dropped and false
				// is returned, meaning no chooser was shown.
				Intent intent = fileChooserParams.createIntent();
				try {
					startActivityForResult(intent, FileChooserCode);
				} catch (ActivityNotFoundException e) {
					mFilePathCallback = null;
					return false;
				}
				return true;
			}

			// file upload callback (hidden method)
			@SuppressWarnings("unused")
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				// Stores the single-Uri callback; onActivityResult answers it ahead of the array
				// callback.
				mUploadMessage = uploadMsg;

				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				ChalkWebFragment.this.startActivityForResult(Intent.createChooser(intent, "画像選択"), FileChooserCode);
			}

			// file upload callback (hidden method)
			@SuppressWarnings("unused")
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				mUploadMessage = uploadMsg;

				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				ChalkWebFragment.this.startActivityForResult(Intent.createChooser(intent, "画像選択"), FileChooserCode); }

			// file upload callback (hidden method)
			@SuppressWarnings("unused")
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				// Delegates with empty accept type and capture, which the three-argument version
				// does not use.
				openFileChooser(uploadMsg, "", "");
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// アプリが開いたサイトには位置情報の利用を許可する
				boolean allow = isSameOrigin(origin, MainActivity.chalkUrl) || isSameOrigin(origin, webUrl);
				// The third argument retains the decision, so the same origin is not asked again.
				callback.invoke(origin, allow, allow);
			}
		});
		// Any URL not starting with "http" (http or https) is treated as a path on the chalk
		// server.
		if (!webUrl.startsWith("http")) {
			webView.loadUrl(CommonClass.urlAppend(MainActivity.chalkUrl, webUrl));
		} else {
			webView.loadUrl(webUrl);
		}

		return mView;
	}

	/**
	 * Forwards to the listener only if one is set; onDetach clears it.
	 */
	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	/**
	 * Scheme and host are compared without case and ports through effectivePort, so an https
	 * origin with no port matches a URL on the same host with port 443. Null input, a missing
	 * origin scheme or host, or a missing URL host gives false.
	 */
	private static boolean isSameOrigin(String origin, String url) {
		if (origin == null || url == null) {
			return false;
		}
		Uri a = Uri.parse(origin);
		Uri b = Uri.parse(url);
		if (a.getScheme() == null || a.getHost() == null || b.getHost() == null) {
			return false;
		}
		return a.getScheme().equalsIgnoreCase(b.getScheme())
				&& a.getHost().equalsIgnoreCase(b.getHost())
				&& effectivePort(a) == effectivePort(b);
	}

	/**
	 * getPort returns -1 when no port is given; https then counts as 443 and any other scheme as
	 * 80.
	 */
	private static int effectivePort(Uri uri) {
		int port = uri.getPort();
		if (port != -1) {
			return port;
		}
		return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
	}

	/**
	 * Shared by both chooser paths, so onActivityResult tells them apart only by which callback is
	 * pending.
	 */
	private static final int FileChooserCode = 1003;
	private ValueCallback<Uri[]> mFilePathCallback;
	private ValueCallback<Uri> mUploadMessage;

	/**
	 * A chosen file goes to whichever callback is pending; on cancel both are answered with null
	 * and cleared so the WebView can open a chooser again.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == Activity.RESULT_OK){
			if(requestCode == FileChooserCode) {
				if(mUploadMessage != null){
					Uri result = null;
					if(intent != null && resultCode == Activity.RESULT_OK) {
						result = intent.getData();
					}
					mUploadMessage.onReceiveValue(result);
					mUploadMessage = null;
				} else if (mFilePathCallback != null) {
					mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
					mFilePathCallback = null;
				}
			}
		} else{ // RESULT_CANCELED
			if (mFilePathCallback != null) {
				mFilePathCallback.onReceiveValue(null);
				mFilePathCallback = null;
			}
			if(mUploadMessage != null){
				mUploadMessage.onReceiveValue(null);
				mUploadMessage = null;
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	/**
	 * Steps back through WebView history unless at the first page, clearing settingSubmit so the
	 * page reached does not trigger a reload. Otherwise it notifies the target fragment if
	 * settingSubmit2 was set and pops this fragment.
	 */
	public void onSupportNavigateUp() {
		if (webView.canGoBack() && !webView.getUrl().equals(webUrl)) {
			settingSubmit = false;
			webView.goBack();
		} else {
 			if (settingSubmit2) {
				Fragment targetFragment = ChalkWebFragment.this.getTargetFragment();
				// nullチェック
				if (targetFragment != null) {
					// data設定
					Intent data = new Intent();
					// onActivityResult()を起動
					targetFragment.onActivityResult(ChalkWebFragment.this.getTargetRequestCode(), Activity.RESULT_OK,
							data);
				}
			}
			getFragmentManager().popBackStack();
		}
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
		/**
		 * Receives the URI passed to onButtonPressed.
		 */
		void onFragmentInteraction(Uri uri);
	}
}
