/*
 * Runs one configurable HTTP request on a background thread and passes the response to a callback
 * method on a target object, which it finds by reflection. The caller sets the public fields after
 * construction and then calls request(). request() looks up the callback by name and parameter
 * types and starts ConnectTask. ConnectTask.doInBackground builds the request as one of four
 * kinds: a raw body, a form-encoded map, a multipart upload, or a bodyless GET or other method. It
 * then reads the response text and can copy cookies between java.net and the WebView cookie store.
 * onPostExecute or onCancelled then calls callTarget, which converts the text to outputClass and
 * invokes the callback. errorMessage is shared by every stage, and request() and callTarget read
 * the same four settings (myself, outputClass, option, outputError, outputResponseCode), so these
 * settings must stay unchanged until the callback has run.
 */
package melsara.android.chalk.mainlib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Xml;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds request settings in public fields that the background task reads when it runs, not when
 * request() is called, so each field should be set before request() and left alone until the
 * callback fires.
 */
public class Connect5Class {
    public String urlString;
    public String contentType;
    /**
     * When non-null, this is sent verbatim as the UTF-8 body and takes precedence over both
     * postMap and uploadStringMap.
     */
    public String postString;
    /**
     * These extra headers are set after Content-Type, User-Agent and Authorization, so an entry
     * with the same header name replaces those values.
     */
    public Map<String, String> propertyMap;
    /**
     * Sent as a form-encoded POST body when postString is null, and each value goes through
     * String.valueOf, so a null value is sent as the text "null".
     */
    public Map<String, Object> postMap;
    /**
     * Each map must hold the keys file_id, file_name, content_type and stream, where stream is a
     * byte array. The list is only sent when uploadStringMap is non-null.
     */
    public List<Map> uploadDataList;
    /**
     * Non-null selects a multipart POST, provided postString and postMap are both null.
     */
    public Map<String, String> uploadStringMap;
    /**
     * When true, the WebView cookies stored for domainString are added to the request.
     */
    public boolean inputCookie;
    /**
     * When true, a new CookieManager becomes the process-wide default cookie handler for this
     * request, and the cookies it collects are copied into the WebView store afterward.
     */
    public boolean outputCookie;
    /**
     * Filled by the constructor from the host part of the URL, and used to look up cookies for
     * inputCookie.
     */
    public String domainString;
    /**
     * The default in milliseconds, applied to both the connect and the read timeout.
     */
    private final int CONNECT_TIMEOUT = 30000;
    public int connctTimeout;
    /**
     * Holds the most recent error from any stage. A later error overwrites an earlier one and
     * nothing clears it, so a reused instance can carry an old message into a later callback.
     */
    private String errorMessage = null;
    protected Activity activity;
    /**
     * The callback found by request(). While it is null, callTarget converts the body but invokes
     * nothing.
     */
    protected Method method;
    protected Object target;
    protected String action;
    /**
     * The type of the body argument of the callback, String by default. When null, the callback
     * takes no body argument.
     */
    public Class<?> outputClass;
    /**
     * Passed through to the callback unchanged. When non-null, it adds an Object parameter to the
     * callback.
     */
    public Object option;
    /**
     * When true, this instance is passed as the first callback argument, and its parameter type is
     * the runtime class of this object.
     */
    public boolean myself;
    /**
     * Adds a String parameter that receives errorMessage.
     */
    public boolean outputError;
    /**
     * Adds an Integer parameter that receives the HTTP status, or null when no status was
     * obtained.
     */
    public boolean outputResponseCode;
    public String authorization;
    /**
     * Overrides the method for the postString and bodyless cases only. The postMap and multipart
     * paths always use POST.
     */
    public String requestMethod;
    public String userAgent;

    /**
     * responseCode stays null unless getResponseCode returned, which lets the later callbacks tell
     * "no response" apart from an error status.
     */
    public class ConnectTask extends AsyncTask<String, Integer, String> {
        private ProgressDialog progress;
        private Integer responseCode;

        @Override
        protected void onPreExecute() {
            if (activity != null) {
                progress = new ProgressDialog(activity);
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.setMessage("ネットワーク接続中...");
                progress.setCancelable(true);
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progress.setIndeterminate(false);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ConnectTask.this.cancel(true);
                    }
                });
                progress.show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (progress != null)
                progress.setProgress(values[0]);
        }

        @Override
        protected String doInBackground(String... strings) {
            String content = null;
            URL url;
            HttpURLConnection con = null;
            CookieManager cm = null;
            try {
                url = new URL(urlString);
                // The default handler has to be installed before openConnection, so that the
                // connection stores Set-Cookie headers into cm.
                if (outputCookie) {
                    cm = new CookieManager();
                    CookieHandler.setDefault(cm);
                }
                con = (HttpURLConnection) url.openConnection();
                con.setConnectTimeout(connctTimeout);
                con.setReadTimeout(connctTimeout);
                if (userAgent != null)
                    con.setRequestProperty("User-Agent", userAgent);
                // The default is written back into the field, so it persists for any later request
                // made with this instance.
                if (contentType == null)
                    contentType = "application/x-www-form-urlencoded";
                con.setRequestProperty("Content-Type", contentType);
                con.setDoInput(true);
                if (authorization != null)
                    con.setRequestProperty("Authorization", authorization);
                if (propertyMap != null) {
                    for (Map.Entry<String, String> e : propertyMap.entrySet()) {
                        con.setRequestProperty(e.getKey(), e.getValue());
                    }
                }
                if (inputCookie) {
                    String cookie = android.webkit.CookieManager.getInstance().getCookie(domainString);
                    con.addRequestProperty("Cookie", cookie);
                }
                String body;
                // The body is chosen in this order: postString, then postMap, then
                // uploadStringMap, and otherwise no body is sent.
                if (postString != null) {
                    if (requestMethod != null) {
                        con.setRequestMethod(requestMethod);
                    } else {
                        con.setRequestMethod("POST");
                    }
                    con.setDoOutput(true);
                    body = postString;
                    byte[] bytes = body.getBytes("UTF-8");
                    // Redirects are not followed when a body is sent, so a 3xx status and its body
                    // reach the callback, because 3xx falls inside the success range checked
                    // below.
                    con.setInstanceFollowRedirects(false);
                    OutputStream os = null;
                    try {
                        os = con.getOutputStream();
                        os.write(bytes);
                        os.flush();
                    } catch (IOException ex) {
                        errorMessage = ex.getLocalizedMessage();
                    } finally {
                        if (os != null)
                            os.close();
                    }
                } else if (postMap != null) {
                    con.setRequestMethod("POST");
                    con.setDoOutput(true);
                    StringBuilder sbParams = new StringBuilder();
                    for (Map.Entry<String, Object> e : postMap.entrySet()) {
                        // The separator goes before every pair except the first. For example,
                        // {a=1, b="x y"} becomes "a=1&b=x+y", because URLEncoder turns a space
                        // into "+". Pair order follows the iteration order of the map.
                        if (sbParams.length() != 0)
                            sbParams.append('&');
                        sbParams.append(URLEncoder.encode(e.getKey(), "UTF-8"));
                        sbParams.append('=');
                        sbParams.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
                    }
                    body = sbParams.toString();
                    byte[] bytes = body.getBytes("UTF-8");
                    // Content-Length counts encoded bytes, not characters, so multi-byte UTF-8
                    // text gets the correct length.
                    con.setRequestProperty("Content-Length", String.valueOf(bytes.length));
                    con.setInstanceFollowRedirects(false);
                    OutputStream os = null;
                    try {
                        os = con.getOutputStream();
                        os.write(bytes);
                        os.flush();
                    } catch (IOException ex) {
                        errorMessage = ex.getLocalizedMessage();
                    } finally {
                        if (os != null)
                            os.close();
                    }
                } else {
                    if (uploadStringMap != null) {
                        con.setRequestMethod("POST");
                        con.setDoOutput(true);
                        // sendMultipart writes the whole body and closes the stream before
                        // connect() and getResponseCode are reached.
                        sendMultipart(con);
                    } else {
                        if (requestMethod != null) {
                            con.setRequestMethod(requestMethod);
                        } else {
                            con.setRequestMethod("GET");
                        }
                        con.setDoOutput(false);
                    }
                    // In the two body branches above, getOutputStream has already opened the
                    // connection, so an explicit connect() is only needed here.
                    con.connect();
                }

                // Any exception thrown before this point leaves responseCode null.
                responseCode = con.getResponseCode();
                StringBuffer sb = new StringBuffer();
                InputStream is = null;
                // Statuses from 200 to 399 read the normal stream, and everything else reads the
                // error stream. For example, a 404 with an HTML body still passes that HTML to the
                // callback as the response text.
                if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                    is = con.getInputStream();
                } else {
                    is = con.getErrorStream();
                }
                // An error status without a body has no error stream: no body is handed on.
                if (is == null)
                    return content;
                String encoding = con.getContentEncoding();
                // Falls back to UTF-8 when the response has no Content-Encoding header.
                if (encoding == null)
                    encoding = "UTF-8";
                InputStreamReader isr = new InputStreamReader(is, encoding);
                BufferedReader reader = new BufferedReader(isr);
                // Lines are joined with no separator, so a body of "a\nb" arrives as "ab".
                for (; ; ) {
                    String line = reader.readLine();
                    if (line == null)
                        break;
                    sb.append(line);
                }
                reader.close();
                isr.close();
                is.close();
                content = sb.toString();
            } catch (MalformedURLException e) {
                errorMessage = e.getLocalizedMessage();
            } catch (ProtocolException e) {
                errorMessage = e.getLocalizedMessage();
            } catch (java.net.SocketTimeoutException e) {
                errorMessage = e.getLocalizedMessage();
            } catch (IOException e) {
                errorMessage = e.getMessage();
            } finally {
                // Copy the cookies received by this request into the WebView cookie store
                if (outputCookie && cm != null) {
                    android.webkit.CookieManager cmanager = android.webkit.CookieManager.getInstance();
                    CookieStore cs = cm.getCookieStore();
                    List<HttpCookie> cookies = cs.getCookies();
                    for (int i = 0; i < cookies.size(); i++) {
                        HttpCookie cookie = cookies.get(i);
                        // Only the name, value and domain are carried over; the path, expiry and
                        // secure attributes are dropped.
                        String cookiestring = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
                        cmanager.setCookie(cookie.getDomain(), cookiestring);
                    }
                    // Flushes the copied cookies to persistent storage of the WebView cookie
                    // store.
                    CookieSyncManager.getInstance().sync();
                }
                // The connection is released on every path, including after exceptions.
                if (con != null)
                    con.disconnect();
            }
            return content;
        }

        @Override
        protected void onPostExecute(String body) {
            if (progress != null)
                progress.dismiss();
            // When no status was obtained, the callback receives a null body and a null response
            // code.
            if (responseCode != null) {
                callTarget(body, responseCode);
            } else {
                callTarget(null, responseCode);
            }
        }

        @Override
        protected void onCancelled() {
            if (progress != null)
                progress.dismiss();
            callTarget(null, responseCode);
        }

    }

    /**
     * Stores the URL, the target and the callback name, and resets the options to their defaults.
     * A URI parse failure leaves domainString null and records errorMessage. The request is sent
     * later, by request().
     */
    public Connect5Class(String url, Object tgt, String fname) {
        super();
        target = tgt;
        action = fname;
        urlString = url;
        inputCookie = false;
        outputCookie = false;
        myself = false;
        outputClass = String.class;
        option = null;
        outputError = false;
        outputResponseCode = false;
        authorization = null;
        requestMethod = null;
        connctTimeout = CONNECT_TIMEOUT;
        try {
            URI uri = new URI(url);
            domainString = uri.getHost();
        } catch (URISyntaxException e) {
            errorMessage = e.getLocalizedMessage();
        }
    }

    /**
     * Each enabled option adds one parameter in a fixed order: this instance, the outputClass
     * body, option as Object, the error as String, and the status as Integer. For example,
     * outputClass=JSONObject with outputError=true requires a public method action(JSONObject,
     * String). getMethod matches only public methods with exactly these declared types.
     */
    public void request() {
        // Look up the callback whose parameter list matches the configured output options
        if (target != null && action != null) {
            try {
                // A failed lookup leaves method at its previous value, which is null on the first
                // call, and the request is still sent.
                if (!myself) {
                    if (outputClass == null) {
                        if (option == null) {
                            if (!outputError) {
                                if (!outputResponseCode) {
                                    method = target.getClass().getMethod(action);
                                } else {
                                    method = target.getClass().getMethod(action, Integer.class);
                                }
                            } else {
                                if (!outputResponseCode) {
                                    method = target.getClass().getMethod(action, String.class);
                                } else {
                                    method = target.getClass().getMethod(action, String.class, Integer.class);
                                }
                            }
                        } else {
                            if (!outputError) {
                                if (!outputResponseCode) {
                                    method = target.getClass().getMethod(action, Object.class);
                                } else {
                                    method = target.getClass().getMethod(action, Object.class, Integer.class);
                                }
                            } else {
                                if (!outputResponseCode) {
                                    method = target.getClass().getMethod(action, Object.class, String.class);
                                } else {
                                    method = target.getClass().getMethod(action, Object.class, String.class, Integer.class);
                                }
                            }
                        }
                    } else {
                        if (option == null) {
                            if (!outputError) {
                                if (!outputResponseCode) {
                                    method = target.getClass().getMethod(action, outputClass);
                                } else {
                                    method = target.getClass().getMethod(action, outputClass, Integer.class);
                                }
                            } else {
                                if (!outputResponseCode) {
                                    method = target.getClass().getMethod(action, outputClass, String.class);
                                } else {
                                    method = target.getClass().getMethod(action, outputClass, String.class, Integer.class);
                                }
                            }
                        } else {
                            if (!outputError) {
                                if (!outputResponseCode) {
                                    method = target.getClass().getMethod(action, outputClass, Object.class);
                                } else {
                                    method = target.getClass().getMethod(action, outputClass, Object.class, Integer.class);
                                }
                            } else {
                                if (!outputResponseCode) {
                                    method = target.getClass().getMethod(action, outputClass, Object.class, String.class);
                                } else {
                                    method = target.getClass().getMethod(action, outputClass, Object.class, String.class, Integer.class);
                                }
                            }
                        }
                    }
                } else {
                    if (outputClass == null) {
                        if (option == null) {
                            if (!outputError) {
                                if (!outputResponseCode) {
                                    // getClass() is the runtime class, so an instance of a
                                    // subclass needs a callback parameter declared with that
                                    // subclass type.
                                    method = this.target.getClass().getMethod(action, getClass());
                                } else {
                                    method = this.target.getClass().getMethod(action, getClass(), Integer.class);
                                }
                            } else {
                                if (!outputResponseCode) {
                                    method = this.target.getClass().getMethod(action, getClass(), String.class);
                                } else {
                                    method = this.target.getClass().getMethod(action, getClass(), String.class, Integer.class);
                                }
                            }
                        } else {
                            if (!outputError) {
                                if (!outputResponseCode) {
                                    method = this.target.getClass().getMethod(action, getClass(), Object.class);
                                } else {
                                    method = this.target.getClass().getMethod(action, getClass(), Object.class, Integer.class);
                                }
                            } else {
                                if (!outputResponseCode) {
                                    method = this.target.getClass().getMethod(action, getClass(), Object.class, String.class);
                                } else {
                                    method = this.target.getClass().getMethod(action, getClass(), Object.class, String.class, Integer.class);
                                }
                            }
                        }
                    } else {
                        if (option == null) {
                            if (!outputError) {
                                if (!outputResponseCode) {
                                    method = this.target.getClass().getMethod(action, getClass(), outputClass);
                                } else {
                                    method = this.target.getClass().getMethod(action, getClass(), outputClass, Integer.class);
                                }
                            } else {
                                if (!outputResponseCode) {
                                    method = this.target.getClass().getMethod(action, getClass(), outputClass, String.class);
                                } else {
                                    method = this.target.getClass().getMethod(action, getClass(), outputClass, String.class, Integer.class);
                                }
                            }
                        } else {
                            if (!outputError) {
                                if (!outputResponseCode) {
                                    method = this.target.getClass().getMethod(action, getClass(), outputClass, Object.class);
                                } else {
                                    method = this.target.getClass().getMethod(action, getClass(), outputClass, Object.class, Integer.class);
                                }
                            } else {
                                if (!outputResponseCode) {
                                    method = this.target.getClass().getMethod(action, getClass(), outputClass, Object.class, String.class);
                                } else {
                                    method = this.target.getClass().getMethod(action, getClass(), outputClass, Object.class, String.class, Integer.class);
                                }
                            }
                        }
                    }
                }
            } catch (SecurityException e) {
                errorMessage = e.getLocalizedMessage();
            } catch (NoSuchMethodException e) {
                errorMessage = e.getLocalizedMessage();
            }
        }
        // The task starts even with no target or action, in which case the only effects are cookie
        // handling and errorMessage.
        ConnectTask task = new ConnectTask();
        task.execute();
    }

    /**
     * Builds a multipart/form-data body: first the file parts, then the text fields, then the
     * closing boundary. The random UUID inside the boundary makes it unlikely to appear in the
     * content. This Content-Type replaces the one set earlier in doInBackground.
     */
    private void sendMultipart(HttpURLConnection con) throws IOException {
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****" + UUID.randomUUID().toString() + "*****";
        con.setRequestProperty("Connection", "Keep-Alive");
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        DataOutputStream ds = new DataOutputStream(con.getOutputStream());
        if (uploadDataList != null) {
            for (Map map : uploadDataList) {
                // writeBytes keeps only the low byte of each char, so it is used only for ASCII
                // framing, while the names go through explicit UTF-8 bytes.
                ds.writeBytes(twoHyphens + boundary + lineEnd);
                ds.write(("Content-Disposition: form-data; name=\"" + map.get("file_id") + "\"; filename=\""
                        + map.get("file_name") + "\"" + lineEnd).getBytes("UTF-8"));
                ds.writeBytes("Content-Type: " + map.get("content_type") + lineEnd);
                ds.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
                ds.writeBytes(lineEnd);
                // The byte array is written raw as the file part body, with no encoding applied.
                ds.write((byte[])map.get("stream"));
                ds.writeBytes(lineEnd);
            }
        }
        for (Map.Entry<String, String> p : uploadStringMap.entrySet()) {
            // Names and values go out as UTF-8, so Japanese text arrives whole.
            ds.writeBytes(twoHyphens + boundary + lineEnd);
            ds.write(("Content-Disposition: form-data; name=\"" + p.getKey() + "\"" + lineEnd).getBytes("UTF-8"));
            ds.writeBytes("Content-Type: text/plain" + lineEnd);
            ds.writeBytes(lineEnd);
            ds.write(p.getValue().getBytes("UTF-8"));
            ds.writeBytes(lineEnd);
        }
        // The boundary followed by "--" marks the end of the multipart body.
        ds.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
        // Closing the stream ends the body, and doInBackground then reads the response.
        ds.close();
    }

    /**
     * Runs on the UI thread from onPostExecute or onCancelled. It converts str to outputClass and
     * invokes the resolved callback. input stays null when str is null, when parsing fails, or when
     * outputClass is none of the handled types.
     */
    public void callTarget(String str, Integer responseCode) {
        Object input = null;
        if (str != null) {
            if (outputClass == String.class) {
                // A String body is passed on as a new String with the same text.
                input = new String(str);
            } else if (outputClass == Boolean.class) {
                // This is true only when str equals "true" ignoring case; any other text, such as
                // "1" or "yes", gives false.
                input = new Boolean(str);
            } else if (outputClass == JSONArray.class) {
                try {
                    input = new JSONArray(str);
                } catch (JSONException e) {
                    errorMessage = e.getLocalizedMessage();
                }
            } else if (outputClass == JSONObject.class) {
                try {
                    input = new JSONObject(str);
                } catch (JSONException e) {
                    errorMessage = e.getLocalizedMessage();
                }
            } else if (outputClass == XmlPullParser.class) {
                XmlPullParser parser = Xml.newPullParser();
                // The parser is handed over even if setInput fails, in which case it has no input.
                input = parser;
                try {
                    parser.setInput(new ByteArrayInputStream(str.getBytes()), "UTF-8");
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
            }
        }
        // The calls below must follow the same branches that request() used for the lookup. If a
        // setting changes in between, the argument list no longer matches the resolved parameters.
        if (method != null) {
            try {
                if (!myself) {
                    if (outputClass == null) {
                        if (option == null) {
                            if (!outputError) {
                                if (!outputResponseCode) {
                                    method.invoke(target);
                                } else {
                                    method.invoke(target, responseCode);
                                }
                            } else {
                                if (!outputResponseCode) {
                                    method.invoke(target, errorMessage);
                                } else {
                                    method.invoke(target, errorMessage, responseCode);
                                }
                            }
                        } else {
                            if (!outputError) {
                                if (!outputResponseCode) {
                                    method.invoke(target, option);
                                } else {
                                    method.invoke(target, option, responseCode);
                                }
                            } else {
                                if (!outputResponseCode) {
                                    method.invoke(target, option, errorMessage);
                                } else {
                                    method.invoke(target, option, errorMessage, responseCode);
                                }
                            }
                        }
                    } else {
                        if (option == null) {
                            if (!outputError) {
                                if (!outputResponseCode) {
                                    method.invoke(target, input);
                                } else {
                                    method.invoke(target, input, responseCode);
                                }
                            } else {
                                if (!outputResponseCode) {
                                    method.invoke(target, input, errorMessage);
                                } else {
                                    method.invoke(target, input, errorMessage, responseCode);
                                }
                            }
                        } else {
                            if (!outputError) {
                                if (!outputResponseCode) {
                                    method.invoke(target, input, option);
                                } else {
                                    method.invoke(target, input, option, responseCode);
                                }
                            } else {
                                if (!outputResponseCode) {
                                    method.invoke(target, input, option, errorMessage);
                                } else {
                                    method.invoke(target, input, option, errorMessage, responseCode);
                                }
                            }
                        }
                    }
                } else {
                    if (outputClass == null) {
                        if (option == null) {
                            if (!outputError) {
                                if (!outputResponseCode) {
                                    // Passing this instance lets the callback read the public
                                    // fields of the request, such as urlString or option.
                                    method.invoke(target, this);
                                } else {
                                    method.invoke(target, this, responseCode);
                                }
                            } else {
                                if (!outputResponseCode) {
                                    method.invoke(target, this, errorMessage);
                                } else {
                                    method.invoke(target, this, errorMessage, responseCode);
                                }
                            }
                        } else {
                            if (!outputError) {
                                if (!outputResponseCode) {
                                    method.invoke(target, this, option);
                                } else {
                                    method.invoke(target, this, option, responseCode);
                                }
                            } else {
                                if (!outputResponseCode) {
                                    method.invoke(target, this, option, errorMessage);
                                } else {
                                    method.invoke(target, this, option, errorMessage, responseCode);
                                }
                            }
                        }
                    } else {
                        if (option == null) {
                            if (!outputError) {
                                if (!outputResponseCode) {
                                    method.invoke(target, this, input);
                                } else {
                                    method.invoke(target, this, input, responseCode);
                                }
                            } else {
                                if (!outputResponseCode) {
                                    method.invoke(target, this, input, errorMessage);
                                } else {
                                    method.invoke(target, this, input, errorMessage, responseCode);
                                }
                            }
                        } else {
                            if (!outputError) {
                                if (!outputResponseCode) {
                                    method.invoke(target, this, input, option);
                                } else {
                                    method.invoke(target, this, input, option, responseCode);
                                }
                            } else {
                                if (!outputResponseCode) {
                                    method.invoke(target, this, input, option, errorMessage);
                                } else {
                                    method.invoke(target, this, input, option, errorMessage, responseCode);
                                }
                            }
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                errorMessage = e.getLocalizedMessage();
            } catch (InvocationTargetException e) {
                // Exceptions thrown by the callback arrive wrapped in InvocationTargetException
                // and are only recorded here, not rethrown.
                errorMessage = e.getLocalizedMessage();
            }
        }
    }

    private void curl_out(HttpURLConnection con, URL url) {
        String method = con.getRequestMethod();
        StringBuilder sb = new StringBuilder();
        sb.append("curl -X ").append(method).append(" '").append(url).append("'");
        Map<String, List<String>> headers = con.getRequestProperties();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String key = entry.getKey();
            // Entries with a null key are skipped.
            if (key != null) {
                List<String> headerValues = entry.getValue();
                for (String value : headerValues) {
                    sb.append(" -H '").append(key).append(": ").append(value).append("'");
                }
            }
        }
        System.out.println(sb);
    }
}
