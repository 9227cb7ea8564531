/*
 * Runs one HTTPS request on an AsyncTask and hands the response to a callback method found by
 * reflection on a target object. The caller sets the public fields, which choose the body, headers
 * and cookies, and then calls request(). request() resolves the callback, and
 * ConnectTask.doInBackground builds and sends the request off the UI thread. onPostExecute or
 * onCancelled then passes the body, converted by callTarget, back on the UI thread. errorMessage
 * is shared across both threads: it holds the most recent failure and can be passed to the
 * callback.
 */
package melsara.android.chalk.mainlib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds one request's settings; request() starts a fresh ConnectTask every time it
 * is called.
 */
public class HttpsConnectClass {
  protected Activity activity;
  protected Method method;
  protected Object target;
  protected String action;
  public String urlString;
  public String contentType;
  public Map<String, Object> postMap;
  public String authorization;
  public String postString;
  public String userAgent;
  public Map<String, String> propertyMap;
  /**
   * Each map is read with the keys "file_id", "file_name", "content_type" and "stream", where
   * "stream" must hold a byte[].
   */
  public List<Map> uploadDataList;
  public Map<String, String> uploadStringMap;
  public String requestMethod;
  public boolean inputCookie;
  public boolean outputCookie;
  public String domainString;
  /**
   * When true, the callback's first argument is this instance, declared as its runtime class.
   */
  public boolean myself;
  /**
   * Selects how the body is converted: String, JSONArray or JSONObject. Any other class yields
   * null, and null drops the data argument entirely.
   */
  public Class<?> outputClass;
  public Object option;
  public boolean outputError;
  public boolean outputResponseCode;
  /**
   * 30000 ms, used for both the connect and the read timeout.
   */
  private final int CONNECT_TIMEOUT = 1000 * 30;
  private String errorMessage = null;

  public HttpsConnectClass(String urlString, Object target, String action) {
    this.target = target;
    this.action = action;
    this.urlString = urlString;
    this.inputCookie = false;
    this.outputCookie = false;
    this.myself = false;
    this.outputClass = String.class;
    this.option = null;
    this.outputError = false;
    this.outputResponseCode = false;
    this.authorization = null;
    this.requestMethod = null;
    try {
      // If the URL does not parse, domainString stays null, so inputCookie would look up cookies
      // for a null host.
      this.domainString  = (new URI(urlString)).getHost();
    } catch(URISyntaxException e) {
      this.errorMessage = e.getLocalizedMessage();
    }
  }
  /**
   * Clears the previous error before resolving the callback and starting the task.
   */
  public void request() {
    this.errorMessage = null;
    if (this.target != null && this.action != null) {
      try {
        ArrayList<Class<?>> list = new ArrayList<Class<?>>();
        // The flags build the parameter list in a fixed order: self, data, option, error, response
        // code. callTarget must pass its arguments in the same order. For example, outputClass
        // JSONObject with outputError true requires a public method action(JSONObject, String).
        if (this.myself)
          list.add(this.getClass());
        if (this.outputClass != null)
          list.add(this.outputClass);
        if (this.option != null)
          list.add(Object.class);
        if (this.outputError)
          list.add(String.class);
        if (this.outputResponseCode)
          list.add(Integer.class);
        // getMethod matches only public methods whose parameter types are exactly these. On a
        // mismatch, method stays null and the task still runs, but no callback is made.
        this.method = target.getClass().getMethod(this.action, list.toArray(new Class[0]));
      } catch (SecurityException e) {
        this.errorMessage = e.getLocalizedMessage();
      } catch (NoSuchMethodException e) {
        this.errorMessage = e.getLocalizedMessage();
      }
    }
    ConnectTask task = new ConnectTask();
    task.execute();
  }
  /**
   * Writes a multipart/form-data body: file parts first, then the text fields from
   * uploadStringMap, then the closing boundary.
   */
  private void sendMultipart(HttpsURLConnection connection) throws IOException {
    // The random UUID keeps the boundary from appearing inside the uploaded content.
    String boundary = "*****"+UUID.randomUUID().toString()+"*****";
    connection.setRequestProperty("Connection", "Keep-Alive");
    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
    DataOutputStream os = new DataOutputStream(connection.getOutputStream());
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
    // File parts go straight to the unbuffered DataOutputStream. This happens before anything is
    // written through the BufferedWriter, so the parts stay in order on the wire.
    if (this.uploadDataList != null) {
      for (Map data : this.uploadDataList) {
        os.writeBytes("--" + boundary + "\r\n");
        os.write(("Content-Disposition: form-data; name=\"" + data.get("file_id") + "\"; filename=\"" + data.get("file_name") + "\"\r\n").getBytes("UTF-8"));
        os.writeBytes("Content-Type: " + data.get("content_type") + "\r\n");
        os.writeBytes("Content-Transfer-Encoding: binary\r\n");
        os.writeBytes("\r\n");
        // The raw bytes are written as is, because the part is declared binary.
        os.write((byte [])data.get("stream"));
        os.writeBytes("\r\n");
      }
    }
    // Text values go through an OutputStreamWriter with the platform default charset. Closing the
    // writer at the end also closes the connection's output stream.
    for (Map.Entry<String, String> entry : this.uploadStringMap.entrySet()) {
      writer.write("--"+boundary+"\r\n");
      writer.write("Content-Disposition: form-data; name=\""+entry.getKey()+"\"\r\n");
      writer.write("Content-Type: text/plain\r\n");
      writer.write("\r\n");
      writer.write(entry.getValue());
      writer.write("\r\n");
    }
    writer.write("--"+boundary+"--\r\n");
    writer.flush();
    writer.close();
  }
  /**
   * Converts the raw body according to outputClass and invokes the resolved callback with the
   * arguments requested by the flags. If JSON parsing fails, the data argument is null and the
   * parser message goes to errorMessage.
   */
  public void callTarget(String data, Integer responseCode) {
    Object object = null;
    if(data != null ) {
      if (this.outputClass == String.class) {
        object = new String(data);
      } else if (this.outputClass == JSONArray.class) {
        try {
          object =  (new JSONArray(data));
        } catch (JSONException e) {
          this.errorMessage = e.getLocalizedMessage();
        }
      } else if (this.outputClass == JSONObject.class) {
        try {
          object =  (new JSONObject(data));
        } catch (JSONException e) {
          this.errorMessage = e.getLocalizedMessage();
        }
      }
    }
    // If the callback itself throws, the exception is caught here and only recorded in
    // errorMessage.
    if (this.method != null) {
      try {
        ArrayList<Object> list = new ArrayList<Object>();
        if (this.myself)
          list.add(this);
        if (this.outputClass != null)
          list.add(object);
        if (this.option != null)
          list.add(this.option);
        if (this.outputError)
          list.add(this.errorMessage);
        if (this.outputResponseCode)
          list.add(responseCode);
        method.invoke(target, list.toArray());
      } catch (IllegalAccessException e) {
        this.errorMessage = e.getLocalizedMessage();
      } catch (InvocationTargetException e) {
        this.errorMessage = e.getLocalizedMessage();
      }
    }
  }
  /**
   * One-shot task: the progress dialog is shown and dismissed on the UI thread, and the network
   * work runs in doInBackground.
   */
  public class ConnectTask extends AsyncTask<String, Integer, String> {
    private ProgressDialog progress;
    private Integer responseCode;
    /**
     * The dialog appears only when an activity has been assigned.
     */
    protected void onPreExecute()
    {
      if (HttpsConnectClass.this.activity != null) {
        this.progress = new ProgressDialog(HttpsConnectClass.this.activity);
        this.progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progress.setMessage("ネットワーク接続中...");
        this.progress.setCancelable(true);
        this.progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progress.setIndeterminate(false);
        // Cancelling the dialog interrupts the task. AsyncTask then calls onCancelled instead of
        // onPostExecute.
        this.progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            ConnectTask.this.cancel(true);
          }
        });
        this.progress.show();
      }
    }
    protected void onProgressUpdate(Integer... values) {
      if (this.progress != null) {
        this.progress.setProgress(values[0].intValue());
      }
    }

    /**
     * Returns the response body from the success or error stream. It returns null when no body
     * stream exists or an exception occurs, and in those cases errorMessage carries the message.
     */
    protected String doInBackground(String... params)
    {
      HttpsURLConnection conn;
      URL url;
      conn = null;
      CookieManager cookieManager = null;
      try {
        // URLの作成
        url = new URL(HttpsConnectClass.this.urlString);
        // クッキーの設定
        if (HttpsConnectClass.this.outputCookie) {
          // Installing this manager as the process-wide default makes the connection record
          // Set-Cookie headers, which the finally block copies into the WebView cookie store.
          cookieManager =  new CookieManager();
          CookieHandler.setDefault(cookieManager);
        }
        // 接続先URLに接続
        conn = (HttpsURLConnection)url.openConnection();
        // 接続オプションの設定
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(CONNECT_TIMEOUT);
        // ユーザーエージェント
        if (HttpsConnectClass.this.userAgent != null)
          conn.setRequestProperty("User-Agent", HttpsConnectClass.this.userAgent);
        // コンテンツタイプ
        if (HttpsConnectClass.this.contentType == null)
          HttpsConnectClass.this.contentType = "application/x-www-form-urlencoded";
        // The default content type is written back into the field, so it persists for later
        // requests on the same instance. The multipart branch replaces this header.
        conn.setRequestProperty( "Content-Type", HttpsConnectClass.this.contentType );
        conn.setDoInput(true);
        // ヘッダー認証
        if (HttpsConnectClass.this.authorization != null)
          conn.setRequestProperty("authorization", HttpsConnectClass.this.authorization);
        // リクエストプロパティを追加
        if (HttpsConnectClass.this.propertyMap != null) {
          // These entries are applied after the user agent, content type and authorization, so
          // they override those headers when the names match.
          for (Map.Entry<String, String> entry : HttpsConnectClass.this.propertyMap.entrySet()) {
            conn.setRequestProperty(entry.getKey(), entry.getValue());
          }
        }
        // クッキーを入力
        if (HttpsConnectClass.this.inputCookie)
          conn.addRequestProperty("Cookie", android.webkit.CookieManager.getInstance().getCookie(HttpsConnectClass.this.domainString));
        // ポストする値を設定
        OutputStream os = null;
        byte[] bytes = null;
        if (HttpsConnectClass.this.postString != null) {
          if (HttpsConnectClass.this.requestMethod != null)
            conn.setRequestMethod(HttpsConnectClass.this.requestMethod);
          else
            conn.setRequestMethod("POST");
          conn.setDoOutput(true);
          bytes = HttpsConnectClass.this.postString.getBytes("UTF-8");
        } else if (HttpsConnectClass.this.postMap != null) {
          // A postMap is always sent as POST, whatever requestMethod is set to. It is only used
          // when postString is null.
          conn.setRequestMethod("POST");
          conn.setDoOutput(true);
          StringBuilder postSb = new StringBuilder();
          for (Map.Entry<String, Object >entry : HttpsConnectClass.this.postMap.entrySet()) {
            if (postSb.length() != 0)
              postSb.append('&');
            postSb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            postSb.append('=');
            // Keys and values are URL-encoded in UTF-8 and joined in map iteration order. For
            // example, {"a":"1 2","b":null} becomes "a=1+2&b=null".
            postSb.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
          }
          bytes = postSb.toString().getBytes("UTF-8");
          conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
        } else  if (HttpsConnectClass.this.uploadStringMap != null) {
          conn.setRequestMethod("POST");
          conn.setDoOutput(true);
          // The multipart body is written here, so the later code only needs getResponseCode to
          // complete the exchange.
          sendMultipart(conn);
        } else {
          if (HttpsConnectClass.this.requestMethod != null) {
            conn.setRequestMethod(HttpsConnectClass.this.requestMethod);
            conn.setDoOutput(false);
          } else {
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
          }
        }
        // Only the two prepared-byte bodies are written here. In this path redirects are not
        // followed, so a 3xx status comes back as it is.
        if (HttpsConnectClass.this.postString != null || HttpsConnectClass.this.postMap != null) {
          // リダイレクトを追従しない
          conn.setInstanceFollowRedirects(false);
          // ストリームを開く
          try {
            os = conn.getOutputStream();
            os.write(bytes);
            os.flush();
          } catch (IOException e) {
            HttpsConnectClass.this.errorMessage = e.getLocalizedMessage();
          } finally {
            if (os != null)
              os.close();
          }
        } else {
          // 通信の確立
          conn.connect();
        }
        // 返り値
        String result = null;
        // Codes 200 to 399 are read from the input stream and all other codes from the error
        // stream.
        this.responseCode = conn.getResponseCode();
        StringBuffer sb = new StringBuffer();
        InputStream is = null;
        if (this.responseCode >= HttpsURLConnection.HTTP_OK && this.responseCode < HttpsURLConnection.HTTP_BAD_REQUEST) {
          is = conn.getInputStream();
        } else {
          is = conn.getErrorStream();
        }
        // An error status without a body has no error stream: no body is handed on.
        if (is == null)
          return result;
        // The Content-Encoding header value is used as the charset name, falling back to UTF-8.
        String encode = conn.getContentEncoding();
        if (encode == null) {
          encode = "UTF-8";
        }
        InputStreamReader isr = new InputStreamReader(is, encode);
        BufferedReader reader = new BufferedReader(isr);
        String line = null;
        // readLine strips line terminators, so the lines are joined without their line breaks.
        while ((line = reader.readLine()) != null) {
          sb.append(line);
        }
        reader.close();
        isr.close();
        is.close();
        result = sb.toString();
        return result;
      } catch( MalformedURLException e ) {
        HttpsConnectClass.this.errorMessage = e.getLocalizedMessage();
      } catch( ProtocolException e ) {
        HttpsConnectClass.this.errorMessage = e.getLocalizedMessage();
      } catch( IOException e ){
        HttpsConnectClass.this.errorMessage = e.getMessage();
      }  finally {
        // クッキーの取得
        if (HttpsConnectClass.this.outputCookie && cookieManager != null) {
          // Each cookie is stored in the WebView store under its own domain and then synced. This
          // runs even when the request failed, after any cookies already received were recorded.
          android.webkit.CookieManager webCookieManager = android.webkit.CookieManager.getInstance();
          CookieStore store = cookieManager.getCookieStore();
          List<HttpCookie> cookieList = store.getCookies();
          for (int i=0; i< cookieList.size(); i++) {
            HttpCookie cookie = cookieList.get(i);
            String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
            webCookieManager.setCookie(cookie.getDomain(), cookieString);
          }
          CookieSyncManager.getInstance().sync();
        }
        // なにがあっても切断
        if (conn != null)
          conn.disconnect();
      }
      // Reached only after an exception has been caught, so onPostExecute receives null.
      return null;
    }
    protected void onPostExecute(String result) {
      if (this.progress != null)
        this.progress.dismiss();
      // responseCode stays null when the request failed before any status was read. In that case
      // result is also null.
      if (this.responseCode != null) {
        HttpsConnectClass.this.callTarget(result, this.responseCode);
      } else {
        HttpsConnectClass.this.callTarget(null, this.responseCode);
      }
    }
    /**
     * Still notifies the target, with null data and any response code already read.
     */
    protected void onCancelled() {
      if (this.progress != null)
        this.progress.dismiss();
      HttpsConnectClass.this.callTarget(null, this.responseCode);
    }
  }
}
