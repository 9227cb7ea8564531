/*
 * Sends one HTTP request on a background AsyncTask and hands the result to a public method on a
 * caller-supplied target object, which is found by reflection. The caller constructs the object
 * with a URL, a target and a method name, sets the public fields for headers, body source, cookies
 * and callback shape, and then calls request(). request() resolves the callback signature from the
 * current flags and starts ConnectTask. ConnectTask performs the connection in doInBackground, and
 * onPostExecute or onCancelled passes the body to callTarget, which converts it and invokes the
 * callback. errorMessage is shared by every stage: each failure overwrites it, and it reaches the
 * callback only when outputError is set.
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

public class Connect4Class {

	/**
	 * Parsed once in the constructor to get the host, and opened again as a URL in doInBackground.
	 */
	public String urlString;
	/**
	 * Host taken from urlString, used only to look up WebView cookies when inputCookie is set; it
	 * stays null if the URI cannot be parsed.
	 */
	public String domainString;
    public String userAgent;
    /**
     * Raw request body, encoded as UTF-8; it takes precedence over postMap and postAction.
     */
    public String postString;
    /**
     * Form fields that are URL-encoded into the body; used only when postString is null.
     */
    public Map<String, Object> postMap;
    /**
     * Name of a public target method taking an HttpURLConnection that writes the body itself;
     * consulted only when postString and postMap are both null.
     */
    public String postAction;
    /**
     * When null at send time, the form-urlencoded default is written back into this field, so it
     * persists for later requests on the same object.
     */
    public String contentType;
    /**
     * When true, the cookies the WebView cookie store holds for domainString are sent with the
     * request.
     */
    public boolean inputCookie;
    /**
     * When true, a new CookieManager collects the response cookies, which are then copied into the
     * WebView cookie store.
     */
    public boolean outputCookie;	
    /**
     * Name of the callback method on target; together with the flags below it determines the exact
     * parameter list.
     */
    protected String action;
	protected Object target;
	/**
	 * When true, the callback's first parameter is this instance, typed as its runtime class.
	 */
	public boolean myself;	
	/**
	 * Type of the response parameter. String, JSONArray and JSONObject are converted from the
	 * body, any other class receives null, and null means no response parameter.
	 */
	public Class<?> outputClass;
	/**
	 * Any non-null value adds an Object parameter, and the value is passed back to the callback
	 * unchanged.
	 */
	public Object option;
	/**
	 * Adds a String parameter carrying errorMessage, which is null when nothing failed.
	 */
	public boolean outputError;
	/**
	 * Adds an Integer parameter carrying the HTTP status, which is null if no status was received.
	 */
	public boolean outputResponseCode;
	/**
	 * Sent verbatim as the authorization header when set.
	 */
	public String authorization;
	/**
	 * Overrides POST for postString and GET for bodiless requests; postMap and postAction always
	 * use POST.
	 */
	public String requestMethod;
	
	/**
	 * Callback resolved by request(); if the lookup failed it stays null and callTarget invokes
	 * nothing.
	 */
	protected Method method;
	/**
	 * When non-null, onPreExecute shows a progress dialog on it that the user can cancel.
	 */
	protected Activity activity;
	/**
	 * Message of the most recent failure from any stage, such as URI parsing, lookup, I/O or JSON
	 * parsing.
	 */
	private String errorMessage = null;
	/**
	 * Body-writing method resolved from postAction; when it is null, a request without postString
	 * or postMap is sent without a body.
	 */
	protected Method postMethod;
	
	/**
	 * Only stores the arguments and sets defaults: a String response and no extra callback
	 * parameters. Fields can be changed freely before request().
	 */
	public Connect4Class( String _urlString, Object _target, String _action ) {
		// 変数の準備　
		target = _target;
		action = _action;		
		urlString = _urlString;
		// 変数のセット
		inputCookie = false;	
		outputCookie = false;		
		myself = false;    // 自身はメソッドに渡さない
		outputClass = String.class;    // 　String
		option = null; 
		outputError = false;    // エラーメッセージは渡さない
		outputResponseCode = false;   // レスポンスコードは渡さない
		authorization = null;				
		requestMethod = null;				
		try {
			URI uri = new URI( urlString );
			domainString = uri.getHost();
		} catch (URISyntaxException e) {
			errorMessage = e.getLocalizedMessage();
		}
	}
	
	/**
	 * Must be called after all fields are set, because the signature is built from their current
	 * values. Parameters always come in the order [this], [outputClass], [Object option], [String
	 * error], [Integer code]. For example, with myself false, outputClass JSONObject, option
	 * non-null, outputError true and outputResponseCode false, the lookup is action(JSONObject,
	 * Object, String). getMethod matches only public methods with exactly these declared types, so
	 * a parameter declared as int does not match Integer.class. A failed lookup only records
	 * errorMessage, and the task still starts.
	 */
	public void request(){
		// ターゲットメソッドの準備
		if ( target != null && action != null ){
			try {
				if ( myself == false ){
					// Class　（オプションつき）　ResponseCode　（エラーメッセージつき）					
					if ( outputClass == null ){
						// 出力パラメータ色々
						if ( option == null ){
							// optionなし　						
							if ( outputError == false ){
								// エラーなし
								if ( outputResponseCode == false ){
									// ResponseCodeなし　
									method = target.getClass().getMethod( action );	
								} else {
									// ResponseCodeあり　
									method = target.getClass().getMethod( action , Integer.class );							
								}							
							} else {
								// エラーあり　
								if ( outputResponseCode == false ){
									// ResponseCodeなし　
									method = target.getClass().getMethod( action , String.class );
								} else {
									// ResponseCodeあり　									
									method = target.getClass().getMethod( action , String.class , Integer.class );								
								}								
							}							
						} else {
							// optionあり　						
							if ( outputError == false ){
								// エラーなし　
								if ( outputResponseCode == false ){
									// ResponseCodeなし　
									method = target.getClass().getMethod( action , Object.class );	
								} else {
									// ResponseCodeあり　
									method = target.getClass().getMethod( action , Object.class , Integer.class );							
								}
							} else {
								// エラーあり　
								if ( outputResponseCode == false ){
									// ResponseCodeなし　
									method = target.getClass().getMethod( action , Object.class , String.class );
								} else {
									// ResponseCodeあり　									
									method = target.getClass().getMethod( action , Object.class , String.class , Integer.class );								
								}								
							}								
						}
					} else {
						// 出力パラメータ色々
						if ( option == null ){
							// optionなし						
							if ( outputError == false ){
								// エラーなし　
								if ( outputResponseCode == false ){
									// ResponseCodeなし　
									method = target.getClass().getMethod( action , outputClass );	
								} else {
									// ResponseCodeあり　
									method = target.getClass().getMethod( action , outputClass , Integer.class );							
								}
							} else {
								// エラーあり　
								if ( outputResponseCode == false ){
									// ResponseCodeなし　
									method = target.getClass().getMethod( action , outputClass , String.class );
								} else {
									// ResponseCodeあり　									
									method = target.getClass().getMethod( action , outputClass , String.class , Integer.class );								
								}	
							}							
						} else {
							// Optionあり						
							if ( outputError == false ){
								// エラーなし　
								if ( outputResponseCode == false ){
									// ResponseCodeなし　
									method = target.getClass().getMethod( action , outputClass , Object.class );	
								} else {
									// ResponseCodeあり　
									method = target.getClass().getMethod( action , outputClass , Object.class , Integer.class );							
								}							
							} else {
								// エラーあり　
								if ( outputResponseCode == false ){
									// ResponseCodeなし　
									method = target.getClass().getMethod( action , outputClass , Object.class , String.class );
								} else {
									// ResponseCodeあり　									
									method = target.getClass().getMethod( action , outputClass , Object.class , String.class , Integer.class );								
								}								
							}								
						}
					}
				} else { 
					// Class（オプションつき）　ResponseCode　（エラーメッセージつき）						
					if ( outputClass == null ){
						// 出力パラメータ色々
						if ( option == null ){
							// optionなし						
							if ( outputError == false ){
								// エラーなし　
								if ( outputResponseCode == false ){
									// ResponseCodeなし　
									method = target.getClass().getMethod( action , getClass() );	
								} else {
									// ResponseCodeあり　
									method = target.getClass().getMethod( action , getClass() , Integer.class );
								}								
							} else {
								// エラーあり　
								if ( outputResponseCode == false ){
									// ResponseCodeなし　						
									method = target.getClass().getMethod( action , getClass() , String.class );
								} else {
									// ResponseCodeあり　						
									method = target.getClass().getMethod( action , getClass() , String.class , Integer.class );							
								}								
							}							
						} else {
							// optionあり
							if ( outputError == false ){
								// エラーなし　
								if ( outputResponseCode == false ){
									// ResponseCodeなし　
									method = target.getClass().getMethod( action , getClass() , Object.class );	
								} else {
									// ResponseCodeあり　
									method = target.getClass().getMethod( action , getClass() , Object.class , Integer.class );
								}								
							} else {
								// エラーあり　
								if ( outputResponseCode == false ){
									// ResponseCodeなし　						
									method = target.getClass().getMethod( action , getClass() , Object.class , String.class );
								} else {
									// ResponseCodeあり　						
									method = target.getClass().getMethod( action , getClass() , Object.class , String.class , Integer.class );							
								}
								
							}
						}
					} else {
						// 出力パラメータ色々
						if ( option == null ){
							// optionなし						
							if ( outputError == false ){
								// When myself is true, getClass() is the runtime class, so a
								// callback on a subclass instance must declare the subclass type
								// as its first parameter.
								if ( outputResponseCode == false ){
									// For example, with outputClass String and no other flags,
									// this finds action(Connect4Class, String).
									method = target.getClass().getMethod( action , getClass() , outputClass );
								} else {
									method = target.getClass().getMethod( action , getClass() , outputClass , Integer.class );
								}
							} else {
								if ( outputResponseCode == false ){
									method = target.getClass().getMethod( action , getClass() , outputClass , String.class );
								} else {
									method = target.getClass().getMethod( action , getClass() , outputClass , String.class , Integer.class );
								}
							}
						} else {
							// optionあり						
							if ( outputError == false ){
								if ( outputResponseCode == false ){
									method = target.getClass().getMethod( action , getClass() , outputClass , Object.class );
								} else {
									method = target.getClass().getMethod( action , getClass() , outputClass , Object.class , Integer.class );
								}
							} else {
								if ( outputResponseCode == false ){
									method = target.getClass().getMethod( action , getClass() , outputClass , Object.class , String.class );
								} else {
									method = target.getClass().getMethod( action , getClass() , outputClass , Object.class , String.class , Integer.class );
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
		// Resolved independently of the callback, so the same target supplies both methods; a
		// missing method leaves postMethod null.
		if ( target != null && postAction != null ){
			try {
				postMethod = target.getClass().getMethod( postAction, HttpURLConnection.class );
			} catch (NoSuchMethodException e) {
				errorMessage = e.getLocalizedMessage();
			}			
		}
		// Performing Async
		new ConnectTask().execute();		
	}
	// ターゲットのメソッド実行
	public void callTarget( String str , Integer responseCode){
		// 文字列の変換
		Object input = null;
		// Runs on the UI thread from onPostExecute or onCancelled. A null body, after a failure or
		// a cancellation, leaves input null, and a JSON parse error also leaves it null while
		// replacing errorMessage before the callback sees it.
		if ( str != null ){
			// 文字列
			if ( outputClass == String.class ){
				// A String response becomes a new String with the same characters as the body.
				input = new String( str );
			} else if ( outputClass == JSONArray.class ){
				try {
					input = new JSONArray( str );
				} catch (JSONException e) {
					errorMessage = e.getLocalizedMessage();
				}
			} else if ( outputClass == JSONObject.class ){
				try {
					input = new JSONObject( str );
				} catch (JSONException e) {
					errorMessage = e.getLocalizedMessage();
				}
			}
		}		
		// ターゲットメソッドを起動する。
		try {
			// These argument lists mirror the lookup branches in request(), so myself,
			// outputClass, option, outputError and outputResponseCode must keep their values until
			// the task finishes, or the argument count will no longer match the resolved method.
			if ( method != null ){
				if ( myself == false ){
					// Class　（オプションつき）　ResponseCode　（エラーメッセージつき）					
					if ( outputClass == null ){
						// 出力パラメータ色々
						if ( option == null ){
							// optionなし								
							if ( outputError == false ){
								// エラーなし
								if ( outputResponseCode == false ){
									// ResponseCodeなし　
									method.invoke( target );	
								} else {
									// ResponseCodeあり　
									method.invoke( target ,  responseCode );								
								}								
							} else {
								// エラーあり　
								if ( outputResponseCode == false ){
									// ResponseCodeなし　
									method.invoke( target ,  errorMessage );
								} else {
									// ResponseCodeあり　									
									method.invoke( target ,  errorMessage, responseCode );								
								}								
							}							
						} else {
							// optionあり
							if ( outputError == false ){
								// エラーなし　
								if ( outputResponseCode == false ){
									// ResponseCodeなし　
									method.invoke( target , option );	
								} else {
									// ResponseCodeあり　
									method.invoke( target , option, responseCode );
								}
							} else {
								// エラーあり　
								if ( outputResponseCode == false ){
									// ResponseCodeなし　
									method.invoke( target ,  option, errorMessage );
								} else {
									// ResponseCodeあり　									
									method.invoke( target ,  option, errorMessage, responseCode );								
								}								
							}								
						}
					} else {
						// 出力パラメータ色々
						if ( option == null ){
							// optionなし						
							if ( outputError == false ){
								// エラーなし　
								if ( outputResponseCode == false ){
									// ResponseCodeなし　
									method.invoke( target , input );	
								} else {
									// ResponseCodeあり　
									method.invoke( target , input , responseCode  );							
								}
							} else {
								// エラーあり　
								if ( outputResponseCode == false ){
									// ResponseCodeなし　
									method.invoke( target , input ,errorMessage );
								} else {
									// ResponseCodeあり　									
									method.invoke( target , input ,errorMessage , responseCode  );								
								}	
							}							
						} else {
							// optionあり						
							if ( outputError == false ){
								// エラーなし　
								if ( outputResponseCode == false ){
									// ResponseCodeなし　
									method.invoke( target , input , option );
								} else {
									// ResponseCodeあり　
									method.invoke( target ,  input , option, responseCode  );							
								}							
							} else {
								// エラーあり　
								if ( outputResponseCode == false ){
									// ResponseCodeなし　
									method.invoke( target ,  input , option ,errorMessage );
								} else {
									// ResponseCodeあり　									
									method.invoke( target , input , option, errorMessage , responseCode  );								
								}								
							}								
						}
					}
				} else { 
					// Class（オプションつき）　ResponseCode　（エラーメッセージつき）						
					if ( outputClass == null ){
						// 出力パラメータ色々
						if ( option == null ){
							// optionなし						
							if ( outputError == false ){
								// エラーなし　
								if ( outputResponseCode == false ){
									// ResponseCodeなし　
									method.invoke( target , this );	
								} else {
									// ResponseCodeあり　
									method.invoke( target , this , responseCode );
								}								
							} else {
								// エラーあり　
								if ( outputResponseCode == false ){
									// ResponseCodeなし　						
									method.invoke( target , this , errorMessage );
								} else {
									// ResponseCodeあり　						
									method.invoke( target , this , errorMessage , responseCode );							
								}								
							}							
						} else {
							// optionあり
							if ( outputError == false ){
								// エラーなし　
								if ( outputResponseCode == false ){
									// ResponseCodeなし　
									method.invoke( target , this , option );	
								} else {
									// ResponseCodeあり　
									method.invoke( target , this , option , responseCode );
								}								
							} else {
								// エラーあり　
								if ( outputResponseCode == false ){
									// ResponseCodeなし　						
									method.invoke( target , this , option , errorMessage );
								} else {
									// ResponseCodeあり　						
									method.invoke( target , this , option , errorMessage , responseCode );							
								}
								
							}
						}
					} else {
						// 出力パラメータ色々
						if ( option == null ){
							// optionなし						
							if ( outputError == false ){
								// エラーなし　
								if ( outputResponseCode == false ){
									// ResponseCodeなし　
									method.invoke( target , this , input );
								} else {
									// ResponseCodeあり　
									method.invoke( target , this , input , responseCode );
								}
							} else {
								// エラーあり　
								if ( outputResponseCode == false ){
									// ResponseCodeなし　
									method.invoke( target , this , input , errorMessage  );
								} else {
									// ResponseCodeあり　
									method.invoke( target , this , input , errorMessage , responseCode );
								}
							}
						} else {
							// optionあり						
							if ( outputError == false ){
								// エラーなし　
								if ( outputResponseCode == false ){
									// ResponseCodeなし　
									method.invoke( target , this , input  , option );
								} else {
									// ResponseCodeあり　
									method.invoke( target , this , input  , option , responseCode );
								}
							} else {
								// エラーあり　
								if ( outputResponseCode == false ){
									// ResponseCodeなし　
									method.invoke( target , this , input , option , errorMessage );
								} else {
									// ResponseCodeあり　
									method.invoke( target , this , input , option , errorMessage , responseCode );
								}
							}
						}						
					}
				}
			}
		} catch (IllegalAccessException e) {
			// Failures here happen during or after the callback, so they are recorded in
			// errorMessage but no callback ever receives them.
			errorMessage = e.getLocalizedMessage();
		} catch (InvocationTargetException e) {
			errorMessage = e.getLocalizedMessage();
		}
	}
	
	// 非同期処理
	public class ConnectTask extends AsyncTask<String, Integer, String> {
		/**
		 * Set only once getResponseCode() returns; it stays null when the request fails before any
		 * status arrives.
		 */
		private Integer responseCode; 
		private ProgressDialog progress;
		   @Override
		   protected void onPreExecute(){
			   // Runs on the UI thread before doInBackground; without an activity no dialog is
			   // shown and no progress is displayed.
			   if ( activity != null ){
				   // プログレスダイアログ作成
				   progress = new ProgressDialog( activity );
				   progress.setProgressStyle( ProgressDialog.STYLE_SPINNER );
				   progress.setMessage("ネットワーク接続中...");
				   progress.setCancelable(true);
				   // This later call replaces the spinner style set above, so the dialog is shown
				   // in horizontal style.
				   progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				   progress.setIndeterminate( false );
				   progress.setOnCancelListener( new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling interrupts the background thread and routes completion to
							// onCancelled instead of onPostExecute, so the callback receives a
							// null body.
							ConnectTask.this.cancel(true);
						}				   
				   });
				   progress.show();				   
			   }
		   }
		   @Override
		   protected void onProgressUpdate(Integer... progress) {
			   // The dialog exists only when an activity was set, so progress updates without one
			   // are ignored.
			   if ( this.progress != null ){
				   this.progress.setProgress( progress[0] );
			   }
		   }		
			// コネクションスレッドを処理
			@Override
			protected String doInBackground(String... params) {
				// Stays null on any failure, and that null reaches callTarget as the body.
				String results = null;
				HttpURLConnection connection = null;    				
				URL url = null;		
				CookieManager cookies = null;
				try {     
					url = new URL( urlString );
					// setDefault replaces the process-wide cookie handler, so from this point
					// other HttpURLConnections in the process also store their cookies in this
					// manager.
					if ( outputCookie == true ){
						cookies = new CookieManager();
						CookieHandler.setDefault( cookies );
					}
					connection = (HttpURLConnection) url.openConnection();
					// Connect and read each time out after 30 seconds; a timeout surfaces as an
					// IOException, which is caught below.
					connection.setConnectTimeout(30000);
					connection.setReadTimeout(30000);
					if ( userAgent != null ){
						connection.setRequestProperty("User-Agent", userAgent );
					}
					if ( contentType == null ){ 
						contentType = "application/x-www-form-urlencoded";
					}
					connection.setRequestProperty("Content-Type", contentType );
					connection.setDoInput(true);							
												
					if ( authorization != null ){
						connection.setRequestProperty("authorization", authorization );
					}
					// Reads the WebView's cookie string for the host parsed in the constructor and
					// adds it as a Cookie header.
					if ( inputCookie == true ){
						String cookie = android.webkit.CookieManager.getInstance().getCookie( domainString );
						connection.addRequestProperty("Cookie" , cookie );
					}
					// The body source is chosen in order of precedence: postString, then postMap,
					// then the postAction method, and otherwise no body is sent.
					byte[] postData = null;						
					String charset = "UTF-8";			
					if ( postString != null ){
						// POSTストリング
						if ( requestMethod == null ){
							connection.setRequestMethod("POST");
						}	else {
							connection.setRequestMethod( requestMethod );
						}
						connection.setDoOutput( true );
						postData = postString.getBytes( charset );				
					} else
					if ( postMap != null ){
						// POSTヘッダ
						connection.setRequestMethod("POST");
						connection.setDoOutput( true );						
						StringBuilder parameters = new StringBuilder();
						// Pairs are joined in map iteration order; for example, {a="x y", b=1}
						// becomes "a=x+y&b=1", because URLEncoder encodes a space as '+'.
						for ( Map.Entry<String, Object> parameter : postMap.entrySet() ) {
							if ( parameters.length() != 0 )	{
								parameters.append('&');
							}
							parameters.append( URLEncoder.encode( parameter.getKey(), charset ));
		            parameters.append('=');
		            parameters.append( URLEncoder.encode( String.valueOf(parameter.getValue()), charset ));
						}
						postData = parameters.toString().getBytes( charset);	
	          // Only the form-encoded branch sets Content-Length explicitly.
	          connection.setRequestProperty("Content-Length", String.valueOf( postData.length ) );						
					} else if ( postMethod != null ){
							connection.setRequestMethod("POST");
							connection.setDoOutput( true );
				  		try {
								// The target's method runs on this background thread and must
								// write the body through the connection itself; its failures are
								// recorded, and the request still proceeds to read the response.
								postMethod.invoke( target , connection );
							} catch (InvocationTargetException e) {
								errorMessage = e.getLocalizedMessage();
							} catch (IllegalAccessException e) {
								errorMessage = e.getLocalizedMessage();
							}
					} else {
						if ( requestMethod == null ){					
							connection.setRequestMethod("GET");	
						} else {
							connection.setRequestMethod( requestMethod );
						}	
						connection.setDoOutput( false );						
					}
					// Only postString and postMap bodies are written here. Redirects are disabled
					// for them, so a 3xx response is returned as-is instead of being followed.
					if ( postString != null || postMap != null ){
						connection.setInstanceFollowRedirects( false );		
						OutputStream outputStream = null;
						try {
							outputStream = connection.getOutputStream();
							outputStream.write( postData );
							outputStream.flush();
						} catch (IOException e) {
							errorMessage = e.getLocalizedMessage();
						} finally {
							if (outputStream != null) {
								outputStream.close();
							}
						}					
					} else {
						// For bodiless and postAction requests the connection is opened here;
						// getResponseCode below sends the request in either case.
						connection.connect();
					}
					// HttpURLConnection's getInputStream throws IOException for a status of 400 or
					// above, so in that case responseCode is set but results stays null.
					responseCode = connection.getResponseCode();
			    StringBuffer buff = new StringBuffer();						
					InputStream inputStream = connection.getInputStream();
					String encoding = connection.getContentEncoding();
					// With no Content-Encoding header, the body is decoded as UTF-8.
					if (encoding == null) {
						encoding = charset;
					}
					InputStreamReader streamReader = new InputStreamReader(inputStream, encoding );
					BufferedReader bufferedReader = new BufferedReader(streamReader);
					int c;
					// The body is read character by character, so line breaks stay as they came.
					while( (c = bufferedReader.read() ) != -1 ){
							buff.append( (char) c );
					}
					// Reader, stream and connection are released only on this success path; on
					// failure only disconnect in finally runs.
					bufferedReader.close();
					streamReader.close();
					inputStream.close();
					results = buff.toString();
				} catch (MalformedURLException e) {
				  errorMessage = e.getLocalizedMessage();		
				} catch (ProtocolException e) {
					errorMessage = e.getLocalizedMessage();
				} catch (IOException e) {
					errorMessage = e.getLocalizedMessage();				
				} finally {
					// 受け取ったCookieをWebViewへ反映
					if ( outputCookie == true && cookies != null ){
						android.webkit.CookieManager manager = android.webkit.CookieManager.getInstance();
						List<HttpCookie> cookieList = cookies.getCookieStore().getCookies();
						for ( int index = 0 ; index < cookieList.size() ; index ++ ){
							HttpCookie cookie = cookieList.get( index );
				 			String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
				 			manager.setCookie( cookie.getDomain() , cookieString );
						}
						CookieSyncManager.getInstance().sync();
					}
					if ( connection != null ){
						// Disconnect releases the connection on success as well as on failure.
						connection.disconnect();
					}
				}
				// Delivered to onPostExecute on the UI thread, or discarded if the task was
				// cancelled.
				return results;
			}
			   // 非同期処理終了
			   @Override
			   protected void onPostExecute(String result){
					// ダイアログをキャンセルする
					if ( progress != null ){
						progress.dismiss();
					}
					// Both branches call the callback; when no status was received the body is
					// passed as null.
					if ( responseCode != null ){
						// メインの処理
						callTarget(result , responseCode );
					} else {
						// メインの処理						
						callTarget(null , responseCode);						
					}
			   }
			   // 非同期処理途中キャンセル
			   @Override
			   protected void onCancelled(){
			        // A cancelled task still invokes the callback, with a null body and whatever
			        // status had been received before the cancel.
			        if (progress != null){
			            progress.dismiss();
			        }
					// メインの処理						
					callTarget(null , responseCode);						
			   }			
	}	
}
