/*
 * Sends one HTTP request on a background AsyncTask and hands the response to a callback method
 * found by reflection on a target object. The caller sets the public fields after construction,
 * then calls request(). request() looks up the callback and an optional body-writing method, then
 * starts ConnectTask. The task connects, writes any body, reads a 2xx body into a string and
 * copies cookies; onPostExecute passes that text to callTarget. callTarget converts the text to
 * the requested type and invokes the callback with arguments picked by the same flags that drove
 * the lookup. errorMessage is shared by every step and can be handed to the callback.
 */
package melsara.android.chalk.mainlib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Connect3Class {

    /**
     * Holds the localized message of the most recent caught exception from any step; written on
     * both the background thread and the UI thread.
     */
    private String errorMessage = null;

    /**
     * Defaults to String; String, JSONArray and JSONObject are converted in callTarget. Null means
     * the callback takes no response argument. Any other class leaves the converted value null but
     * still passes it.
     */
    public Class<?> outputClass;
    /**
     * When true, the callback's last parameter is a String that receives errorMessage (null if
     * nothing failed).
     */
    public boolean outputError;
    /**
     * When non-null, it is passed through unchanged, and the lookup uses Object.class, so the
     * callback parameter must be declared as Object.
     */
    public Object option;
    /**
     * The progress dialog is shown only when this is set.
     */
    protected Activity activity;
    protected String action;
    protected Method method;

    /**
     * Name of a public target method taking an HttpURLConnection. It is used to write the request
     * body only when postString and postMap are both null.
     */
    public String postAction;
    protected Method postMethod;
    /**
     * Takes priority over postMap when both are set.
     */
    public String postString;
    public Map<String, Object> postMap;
    /**
     * If null when the task runs, it is overwritten with the form-urlencoded type, so the default
     * sticks for later requests.
     */
    public String contentType;
    public String userAgent;

    protected Object target;

    public String urlString;
    /**
     * When true, the WebView cookie store's cookies for domainString are sent with the request.
     */
    public boolean inputCookie;
    /**
     * When true, a java.net.CookieManager is installed as the process-wide default, and its
     * cookies are copied into the WebView store afterwards.
     */
    public boolean outputCookie;
    /**
     * Host parsed from the URL in the constructor; stays null if parsing fails.
     */
    public String domainString;

    /**
     * When true, the callback's first parameter receives this instance, so it can read fields such
     * as option or postMap.
     */
    public boolean myself;

    public Connect3Class(String url, Object targetClass, String targetMethod) {

        target = targetClass;
        action = targetMethod;
        urlString = url;
        inputCookie = false;
        outputCookie = false;
        myself = false;
        outputClass = String.class;
        option = null;
        outputError = false;
        // A parse failure is recorded in errorMessage, but request() clears that field before it
        // reports anything.
        try {
            URI uri = new URI(url);
            this.domainString = uri.getHost();
        } catch (URISyntaxException e) {
            errorMessage = e.getLocalizedMessage();
        }
    }

    /**
     * Returns right away; the callback runs later on the UI thread after the task finishes or is
     * cancelled.
     */
    public void request() {
        errorMessage = null;
        //targetメソッドの準備
        if (target != null && action != null) {
            try {
                // The looked-up signature is built in fixed order: [this class if
                // myself][outputClass if non-null][Object if option set][String if outputError].
                // Example: myself false, outputClass JSONObject, option set, outputError true
                // gives action(JSONObject, Object, String). getMethod needs an exact public match.
                if (myself == false) {
                    if (outputClass == null) {
                        if (option == null) {
                            if (outputError == false) {
                                this.method = target.getClass().getMethod(action);
                            } else {
                                this.method = target.getClass().getMethod(action, String.class);
                            }
                        } else {
                            if (outputError == false) {
                                this.method = target.getClass().getMethod(action, Object.class);
                            } else {
                                this.method = target.getClass().getMethod(action, Object.class, String.class);
                            }
                        }
                    } else {
                        if (option == null) {
                            if (outputError == false) {
                                this.method = target.getClass().getMethod(action, outputClass);
                            } else {
                                this.method = target.getClass().getMethod(action, outputClass, String.class);
                            }
                        } else {
                            if (outputError == false) {
                                this.method = target.getClass().getMethod(action, outputClass, Object.class);
                            } else {
                                this.method = target.getClass().getMethod(action, outputClass, Object.class, String.class);
                            }
                        }
                    }

                } else {
                    if (outputClass == null) {
                        if (option == null) {
                            if (outputError == false) {
                                // getClass() is the runtime class, so with a subclass instance the
                                // callback parameter must be declared as that subclass.
                                this.method = target.getClass().getMethod(action, this.getClass());
                            } else {
                                this.method = target.getClass().getMethod(action, this.getClass(), String.class);
                            }
                        } else {
                            if (outputError == false) {
                                this.method = target.getClass().getMethod(action, this.getClass(), Object.class);
                            } else {
                                this.method = target.getClass().getMethod(action, this.getClass(), Object.class, String.class);
                            }
                        }
                    } else {
                        if (option == null) {
                            if (outputError == false) {
                                this.method = target.getClass().getMethod(action, this.getClass(), outputClass);
                            } else {
                                this.method = target.getClass().getMethod(action, this.getClass(), outputClass, String.class);
                            }
                        } else {
                            if (outputError == false) {
                                this.method = target.getClass().getMethod(action, this.getClass(), outputClass, Object.class);
                            } else {
                                this.method = target.getClass().getMethod(action, this.getClass(), outputClass, Object.class, String.class);
                            }
                        }
                    }
                }
            } catch (SecurityException e) {
                errorMessage = e.getLocalizedMessage();
            } catch (NoSuchMethodException e) {
                // On failure the method field keeps its previous value (null on the first
                // request), and callTarget then skips the invocation when it is null.
                errorMessage = e.getLocalizedMessage();
            }
        }

        //postMethodの準備
        if (target != null && postAction != null) {
            try {
                // The body writer must be public and take exactly one HttpURLConnection.
                this.postMethod = target.getClass().getMethod(postAction, HttpURLConnection.class);
            } catch (NoSuchMethodException e) {
                errorMessage = e.getLocalizedMessage();
            }
        }

        //request
        ConnectTask task = new ConnectTask();
        // Starts the background work; the status and body are returned to the UI thread through
        // onPostExecute.
        task.execute();
    }

    /**
     * A null result becomes an empty String, JSONArray or JSONObject, so a callback expecting a
     * response gets an empty value rather than null on failure. A JSON parse error leaves the
     * value null and sets errorMessage before the callback runs, so an outputError callback sees
     * it.
     */
    public void callTarget(String result) {
        Object jsonObj = null;
        if (outputClass == String.class) {
            if (result != null) {
                jsonObj = new String(result);
            } else {
                jsonObj = new String();
            }
        } else if (outputClass == JSONArray.class) {
            try {
                if (result != null) {
                    jsonObj = new JSONArray(result);
                } else {
                    jsonObj = new JSONArray();
                }
            } catch (JSONException e) {
                errorMessage = e.getLocalizedMessage();
            }
        } else if (outputClass == JSONObject.class) {
            try {
                if (result != null) {
                    jsonObj = new JSONObject(result);
                } else {
                    jsonObj = new JSONObject();
                }
            } catch (JSONException e) {
                errorMessage = e.getLocalizedMessage();
            }
        }

        // The arguments mirror the lookup order in request(); any mismatch in flags between the
        // two calls would make invoke fail.
        if (method != null) {
            try {
                if (myself == false) {
                    if (outputClass == null) {
                        if (option == null) {
                            if (outputError == false) {
                                method.invoke(target);
                            } else {
                                method.invoke(target, errorMessage);
                            }
                        } else {
                            if (outputError == false) {
                                method.invoke(target, option);
                            } else {
                                method.invoke(target, option, errorMessage);
                            }
                        }
                    } else {
                        if (option == null) {
                            if (outputError == false) {
                                method.invoke(target, jsonObj);
                            } else {
                                method.invoke(target, jsonObj, errorMessage);
                            }
                        } else {
                            if (outputError == false) {
                                method.invoke(target, jsonObj, option);
                            } else {
                                method.invoke(target, jsonObj, option, errorMessage);
                            }
                        }
                    }
                } else {
                    if (outputClass == null) {
                        if (option == null) {
                            if (outputError == false) {
                                method.invoke(target, this);
                            } else {
                                method.invoke(target, this, errorMessage);
                            }
                        } else {
                            if (outputError == false) {
                                method.invoke(target, this, option);
                            } else {
                                method.invoke(target, this, option, errorMessage);
                            }
                        }
                    } else {
                        if (option == null) {
                            if (outputError == false) {
                                method.invoke(target, this, jsonObj);
                            } else {
                                method.invoke(target, this, jsonObj, errorMessage);
                            }
                        } else {
                            if (outputError == false) {
                                method.invoke(target, this, jsonObj, option);
                            } else {
                                method.invoke(target, this, jsonObj, option, errorMessage);
                            }
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                // Exceptions from reflection, including those thrown inside the callback, are only
                // recorded here and not rethrown.
                errorMessage = e.getLocalizedMessage();
            } catch (InvocationTargetException e) {
                errorMessage = e.getLocalizedMessage();
            }
        }
    }

    /**
     * Reads and writes the outer instance's fields directly, so those fields should not be changed
     * while a request is running.
     */
    public class ConnectTask extends AsyncTask<String, Integer, String> {

        private ProgressDialog progress;
        /**
         * Stays null if an exception happens before the status is read; onPostExecute treats null
         * as failure.
         */
        private Integer responseCode;

        @Override
        protected void onPreExecute() {
            if (activity != null) {
                progress = new ProgressDialog(activity);
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.setMessage("ネットワーク接続中...");
                progress.setCancelable(true);
                // This later style call overrides the spinner style set above, so a horizontal bar
                // is shown.
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progress.setIndeterminate(false);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling interrupts the background thread; onCancelled then runs
                        // instead of onPostExecute.
                        cancel(true);
                    }
                });
                progress.show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (progress != null) {
                progress.setProgress(values[0]);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            //サーバーとの接続
            URL url = null;
            CookieManager manager = null;
            HttpURLConnection con = null;
            try {
                url = new URL(urlString);
                // The default handler must be installed before openConnection so that this
                // connection records cookies. It stays installed for the whole process.
                if (outputCookie == true) {
                    manager = new CookieManager();
                    CookieHandler.setDefault(manager);
                }
                con = (HttpURLConnection) url.openConnection();

                //パラメータの設定
                con.setConnectTimeout(1000 * 30);
                con.setReadTimeout(1000 * 30);

                if (userAgent != null) {
                    con.setRequestProperty("User-Agent", userAgent);
                }
                if (contentType == null) {
                    contentType = "application/x-www-form-urlencoded";
                }
                con.setRequestProperty("Content-Type", contentType);
                con.setDoInput(true);

                if (inputCookie == true) {
                    android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
                    String cookie = cm.getCookie(domainString);
                    con.addRequestProperty("Cookie", cookie);
                }

                byte[] outputInBytes = null;
                // The body source is chosen in this order: postString, then postMap, then
                // postMethod. If none is set, the request is a GET.
                if (postString != null) {
                    con.setRequestMethod("POST");
                    con.setDoOutput(true);
                    outputInBytes = postString.getBytes("UTF-8");
                    con.setRequestProperty("Content-Length", String.valueOf(outputInBytes.length));
                } else if (postMap != null) {
                    con.setRequestMethod("POST");
                    con.setDoOutput(true);
                    StringBuilder sb = new StringBuilder();
                    // Builds a form body, for example {"a":"x y","b":1} becomes a=x+y&b=1
                    // (URLEncoder turns a space into +). Pair order follows the map's iteration
                    // order; values go through String.valueOf, so null becomes "null".
                    for (Map.Entry<String, Object> entry : postMap.entrySet()) {
                        if (sb.length() != 0) {
                            sb.append('&');
                        }
                        sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                        sb.append('=');
                        sb.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                    }
                    String output = sb.toString();

                    outputInBytes = output.getBytes("UTF-8");

                    con.setRequestProperty("Content-Length", String.valueOf(outputInBytes.length));
                } else {
                    // The callback receives the connection already set to POST with output enabled
                    // and must write the body itself. The request then completes through connect()
                    // and getResponseCode() below.
                    if (postMethod != null) {
                        con.setRequestMethod("POST");
                        con.setDoOutput(true);
                        try {
                            postMethod.invoke(target, con);
                        } catch (InvocationTargetException e) {
                            errorMessage = e.getLocalizedMessage();
                        } catch (IllegalAccessException e) {
                            errorMessage = e.getLocalizedMessage();
                        }
                    } else {
                        con.setRequestMethod("GET");
                        con.setDoOutput(false);
                    }
                }

                if (postString != null || postMap != null) {
                    // Redirects are turned off only for string and map bodies. A 3xx status then
                    // falls outside the 2xx check and yields null.
                    con.setInstanceFollowRedirects(false);
                    OutputStream out = null;
                    try {
                        out = con.getOutputStream();
                        out.write(outputInBytes);
                        out.flush();
                    } catch (IOException e) {
                        errorMessage = e.getLocalizedMessage();
                    } finally {
                        if (out != null)
                            out.close();
                    }
                } else {
                    con.connect();
                }

                // Sends the request if needed and reads the status line.
                responseCode = con.getResponseCode();
                con.getContentType();
                if (responseCode >= 200 && responseCode < 300) {
                    StringBuffer buf = new StringBuffer();

                    InputStream is = con.getInputStream();
                    // The Content-Encoding header value is used as the charset name, with UTF-8
                    // when it is absent. A name the reader does not support throws an IOException,
                    // which is caught below.
                    String encoding = con.getContentEncoding();
                    // ヘッダーにContent-Encodingが含まれない場合
                    if (encoding == null) {
                        encoding = "UTF-8";
                    }
                    // 指定したcharsetのInputStreamを指定してInputStreamReaderを作成する。
                    InputStreamReader inReader = new InputStreamReader(is, encoding);
                    // InputStreamReaderを用いてBufferedReaderを作成する。
                    BufferedReader reader = new BufferedReader(inReader);

                    // ラインバッファ変数の準備・初期化
                    String lnBuf;

                    // 最終行まで繰り返す
                    while ((lnBuf = reader.readLine()) != null) {
                        // 読み取った1行をバッファに追加
                        buf.append(lnBuf);
                    }
                    reader.close();
                    inReader.close();
                    is.close();
                    return buf.toString();

                } else {
                    // Non-2xx responses return null; onPostExecute also checks responseCode and
                    // passes null to callTarget.
                    return null;
                }
            } catch (MalformedURLException e) {
                errorMessage = e.getLocalizedMessage();
            } catch (ProtocolException e) {
                errorMessage = e.getLocalizedMessage();
            } catch (IOException e) {
                // All failures are turned into errorMessage, and control falls through to the
                // final return null.
                errorMessage = e.getLocalizedMessage();
            } finally {
                // 受信したクッキーをWebViewのCookieManagerへ反映する
                if (outputCookie == true && manager != null) {
                    int i = 0;
                    android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
                    List<HttpCookie> cookies = manager.getCookieStore().getCookies();
                    for (i = 0; i < cookies.size(); i++) {
                        HttpCookie cookie = cookies.get(i);
                        String cookieStr = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
                        cm.setCookie(cookie.getDomain(), cookieStr);
                    }
                    CookieSyncManager.getInstance().sync();
                }
                if (con != null) {
                    con.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progress != null) {
                progress.dismiss();
            }
            // The outcome is decided by the stored status code, not by whether result is null.
            if (responseCode != null && responseCode >= 200 && responseCode < 300) {
                callTarget(result);
            } else {
                callTarget(null);
            }
        }

        @Override
        protected void onCancelled() {
            if (progress != null) {
                progress.dismiss();
            }
            // A cancelled request still reaches the callback, with an empty converted value.
            callTarget(null);
        }
    }

    /**
     * Percent-encodes with URLEncoder, then turns each + into %20. Because a literal plus is
     * already encoded as %2B, only spaces change: "a b+c" becomes "a+b%2Bc", then "a%20b%2Bc".
     */
    private String myUrlEncode(String str, String charset) {
        char c;
        String esc;
        StringBuffer buf = new StringBuffer();

        try {
            esc = URLEncoder.encode(str, charset);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name is rethrown unchecked, keeping only the original exception's
            // text.
            throw new RuntimeException(e.toString());
        }

        for (int i = 0; i < esc.length(); i++) {
            c = esc.charAt(i);
            switch (c) {
                case '+':
                    buf.append("%20");
                    break;

                default:
                    buf.append(c);
                    break;
            }
        }

        return buf.toString();
    }

}
