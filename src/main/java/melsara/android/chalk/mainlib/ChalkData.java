/*
 * Keeps the app's client copy of the signed-in user's profile, settings, chats, friends and rom
 * chats, fetched from the server and mirrored in the "chalk" SharedPreferences. All of this state
 * sits in static fields, so every instance shares it and each new instance resets it. Each
 * category has a Data copy filled by a server callback and a Cache copy restored from preferences,
 * and a DataMode flag picks which one the getter returns. Requests go through Connect3Class, which
 * calls back the named method on this object; loadMeData with base true chains the four other
 * loads from meLoaded. The class also posts chat messages, forwards recent history to an OpenAI
 * chat endpoint, stores bitmaps and geofence points, and starts the location service.
 */
package melsara.android.chalk.mainlib;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChalkData {

	/**
	 * Static, so the context from the most recently built instance is the one every archive,
	 * restore and notification call uses; most persistence helpers check it for null and then skip
	 * their work.
	 */
	private static Context mContext;
	private static HashMap<String,Object> meData;
	/**
	 * Holds Gson-parsed chat objects, which come back as LinkedTreeMap, so markUnread can read
	 * "has_unread" straight from each entry.
	 */
	private static ArrayList<LinkedTreeMap> chatsData;

	private static String thumbnailCachePath;
	private static String profileCachePath;

	/**
	 * Cleared by putPointAllData whenever new entry/exit points are stored; nothing in this class
	 * sets it to true.
	 */
	public static boolean geofencesAlreadyRegistered;

	private static String chalkUrl = MainActivity.chalkUrl;

	/**
	 * Replaces every static collection and resets every DataMode flag to false, so the getters
	 * serve the restored caches until fresh server data arrives. The me, chats, friends and roms
	 * caches are restored here, but settings are restored only when loadSettingsData runs.
	 */
	public ChalkData(Context _context) {
		mContext = _context;
		settingsData = new HashMap<>();
		meData = new HashMap<>();
		chatsData = new ArrayList<>();
		friendsData = new ArrayList<>();
		romsData = new ArrayList<>();
		settingsCache = new HashMap<>();
		meCache = new HashMap<>();
		chatsCache = new ArrayList<>();
		friendsCache = new ArrayList<>();
		romsCache = new ArrayList<>();
		settingsDataMode = false;
		meDataMode = false;
		chatsDataMode = false;
		friendsDataMode = false;
		romsDataMode = false;
		thumbnailCache = new HashMap<>();

		profileCachePath = mContext.getExternalCacheDir() + "/ChalkProfileCache";
		File profileCacheDirFile = new File(profileCachePath);
		profileCacheDirFile.mkdirs();

		// 設定読み込み
		MainActivity.firstChatsLoad = false;
		HashMap<String,Object> meCacheTmp = me_restore();
		// A null result means there was no context; the cache then stays as the empty map made
		// above.
		if (meCacheTmp != null) {
			meCache.clear();
			meCache.putAll(meCacheTmp);
		}
		ArrayList<Map> chatsCacheTmp = chats_restore();
		if (chatsCacheTmp != null) {
			chatsCache.clear();
			chatsCache.addAll(chatsCacheTmp);
		}
		ArrayList<Map> friendsCacheTmp = friends_restore();
		if (friendsCacheTmp != null) {
			friendsCache.clear();
			friendsCache.addAll(friendsCacheTmp);
		}
		ArrayList<Map> romsCacheTmp = roms_restore();
		if (romsCacheTmp != null) {
			romsCache.clear();
			romsCache.addAll(romsCacheTmp);
		}

		// Any stored value other than 0 turns the mode on, and loadFriendsData reads this flag
		// when it picks its URL.
		publishedMode = MainActivity.getOptionInt("chalk","published_mode") != 0;


		thumbnailCachePath = mContext.getExternalCacheDir() + "/ChalkThumnailCache";

		File thumbnailCacheDirFile = new File(thumbnailCachePath);
		thumbnailCacheDirFile.mkdirs();
	}



	// リクエスト
	private static boolean talkingPostJson;
	/**
	 * Sends one talking to the server. created is in whole epoch seconds, chat_id goes in both the
	 * form body and the query string, body is left out when null, and stamp_id is sent only when
	 * it is positive. The request is kept in the option map so talkingPostLoaded can send it
	 * again.
	 */
	public void post_message(String body, int stamp_id, int chat_id) {
		Log.v("tag", String.valueOf(body));
		MainActivity.preference_log(mContext, "post_message "+ body);
		long _created = System.currentTimeMillis() / 1000;
		Map<String,Object> data_Talking = new LinkedHashMap<>();
		data_Talking.put("chat_id", String.valueOf(chat_id));
		data_Talking.put("created", String.valueOf(_created));
		if (body != null) {
			data_Talking.put("body", body);
		}
		if (stamp_id > 0) data_Talking.put("stamp_id", String.valueOf(stamp_id));

		String urlString = String.format("%stalkings.json?chat_id=%d",chalkUrl, chat_id);

		Connect3Class cc = new Connect3Class(urlString, this, "talkingPostLoaded");
		cc.inputCookie = true;
		cc.contentType = "application/json";
		cc.outputClass = JSONObject.class;
		cc.outputError = true;
		cc.postMap = data_Talking;
		cc.contentType = "application/x-www-form-urlencoded";

		HashMap<String,Object> option = new HashMap<>();
		option.put("request", cc);
		// Attempt counter; talkingPostLoaded reads it to decide whether to resend.
		option.put("retry", new Integer(1));

		cc.option = option;
		cc.request();
		talkingPostJson = true;
	}
	/**
	 * On error the stored request is resent with the counter raised by one. From 1, a failure
	 * resends with 2, a second failure resends with 3, and a third failure gives 3 < 3 false, so
	 * there are at most three attempts before talkingPostJson is cleared.
	 */
	public void talkingPostLoaded(JSONObject data, Object _option, String error) {
		MainActivity.preference_log(mContext, "talkingPostLoaded " + data.toString() + " error="+error);
		if (error != null) {
			HashMap<String, Object> map = (HashMap<String, Object>) _option;
			int retry = (int) map.get("retry");
			if (retry < 3) {
				// リトライ ３回に制限
				HashMap<String, Object> option = new HashMap<>();
				option.put("request", map.get("request"));
				option.put("retry", new Integer(retry + 1));
				Connect3Class cc = (Connect3Class)map.get("request");
				cc.option = option;
				cc.request();
				return;
			}
		}
		// Reached on success or once the attempts run out.
		talkingPostJson = false;

	}




	/**
	 * Builds a chat-completion request from the tail of a chat. Messages are walked newest first,
	 * and only those with a non-null body and a user entry count. Each kept message is compared
	 * with the newer message before it, not with the current time, so a run of messages each under
	 * 5 minutes apart is kept in full.
	 */
	public void getOpenAi_byMessages(ArrayList<LinkedTreeMap> messages, int chat_id, String user_id, String bot_id) {

		Date nowDate = new Date();
		ArrayList<Map> messagePos_ = new ArrayList<>();
		for (LinkedTreeMap message: Lists.reverse(messages)) {
			if (!( message.containsKey("body") && message.get("body") != null && message.containsKey("user"))) continue;
			// Gson reads JSON numbers as Double; created is in seconds, so 1700000000.0 becomes
			// 1700000000000 ms.
			Date messageDate = new Date((long)((Double)message.get("created") * 1000));
			long mSec = nowDate.getTime() - messageDate.getTime();
			if (mSec >= 300000) {
				/// 直前のメッセージから5分以上空いたら、それより前のログは使わない
					break;
			}
			if (((LinkedTreeMap)message.get("user")).get("id") .equals(user_id)) {
				String body = (String)message.get("body");
				// Only the first matching prefix is removed, so "voice:hello" is sent as "hello"
				// while "hello" stays as it is.
				for (String prefix: new String[]{"voice:","speak:","link:","method:route", "schedule:"}) {
					if (body.startsWith(prefix)) {
						body = body.substring(prefix.length());
						break;
					}
				}
				HashMap<String, Object> messageAdd = new HashMap<>();
				messageAdd.put("role","user");
				messageAdd.put("content", body);
				// Inserting at the front turns the newest-first walk back into oldest-first order
				// for the request.
				messagePos_.add(0, messageAdd);

			} else
			if (((LinkedTreeMap)message.get("user")).get("id") .equals(bot_id)) {
				HashMap<String, Object> messageAdd = new HashMap<>();
				messageAdd.put("role","assistant");
				messageAdd.put("content", message.get("body"));
				messagePos_.add(0, messageAdd);
			}
			// The next, older message is timed against this one, which is what makes the cutoff a
			// gap between neighbours.
			nowDate = messageDate;
		}

		Connect5Class cc = new Connect5Class(MainActivity.openAiUrl, this, "getOpenAiLoaded");
		cc.contentType = "application/json";
		cc.outputClass = JSONObject.class;
		cc.authorization = "Bearer "+"YOUR_OPENAI_API_KEY";
		cc.outputError = true;
		cc.connctTimeout = CommonClass.CONNECT_TIMEOUT;
		HashMap<String, Object> data_Talking = new HashMap<>();
		data_Talking.put("model", "gpt-3.5-turbo");
		data_Talking.put("messages",messagePos_);
		data_Talking.put("max_tokens", 200);


		cc.postString = new Gson().toJson(data_Talking);
		HashMap<String, Object> option = new HashMap<>();
		// Only the chat id travels with the request, so getOpenAiLoaded knows which chat gets the
		// reply.
		option.put("chat_id", new Integer(chat_id));
		cc.option = option;
		cc.request();
	}

	/**
	 * On success, reads choices[0].message.content from the response and posts it into the chat
	 * through bot_message under a fixed bot user id. An error, a missing key or an empty choices
	 * list leaves the chat unchanged.
	 */
	public void getOpenAiLoaded(JSONObject result, Object _option, String error) {
		if (error == null) {
			HashMap<String, Object> map = (HashMap<String, Object>) _option;
			HashMap<String, Object> response = new Gson().fromJson(result.toString(), HashMap.class);
			if (response.containsKey("choices")) {
				ArrayList<LinkedTreeMap> choices = (ArrayList<LinkedTreeMap>) response.get("choices");
				if (choices.size() > 0) {
					LinkedTreeMap gpt = choices.get(0);
					if (gpt.containsKey("message") && ((LinkedTreeMap)gpt.get("message")).containsKey("content")) {

						bot_message((String)((LinkedTreeMap)gpt.get("message")).get("content"),0 , (Integer) map.get("chat_id"), "00000000-0000-0000-0000-SYSTEM_AI");
					}
				}
			}
		}
	}


	/**
	 * Same form post as post_message, but to the add_by_bot endpoint, with an explicit user_id
	 * naming who the message is from, and with a Boolean result.
	 */
	public void bot_message(String body, int stamp_id, int chat_id, String user_id) {
		long _created = System.currentTimeMillis() / 1000;
		Map<String,Object> data_Talking = new LinkedHashMap<>();
		data_Talking.put("user_id", String.valueOf(user_id));
		data_Talking.put("chat_id", String.valueOf(chat_id));
		data_Talking.put("created", String.valueOf(_created));
		if (body != null) {
			data_Talking.put("body", body);
		}
		if (stamp_id > 0) data_Talking.put("stamp_id", String.valueOf(stamp_id));

		String urlString = String.format("%stalkings/add_by_bot.json?chat_id=%d",chalkUrl,chat_id);

		Connect3Class cc = new Connect3Class(urlString, this, "botPostLoaded");
		cc.inputCookie = true;
		cc.outputClass = Boolean.class;
		cc.outputError = true;
		cc.postMap = data_Talking;
		cc.contentType = "application/x-www-form-urlencoded";

		HashMap<String,Object> option = new HashMap<>();
		option.put("request", cc);
		option.put("retry", new Integer(1));

		cc.option = option;
		cc.request();
		talkingPostJson = true;
	}
	/**
	 * Uses the same three-attempt resend as talkingPostLoaded, counting up from the 1 set in
	 * bot_message.
	 */
	public void botPostLoaded(Boolean data, Object _option, String error) {
		if (error != null) {
			HashMap<String, Object> map = (HashMap<String, Object>) _option;
			int retry = (int) map.get("retry");
			if (retry < 3) {
				// リトライ ３回に制限
				HashMap<String, Object> option = new HashMap<>();
				option.put("request", map.get("request"));
				option.put("retry", new Integer(retry + 1));
				Connect3Class cc = (Connect3Class)map.get("request");
				cc.option = option;
				cc.request();
				return;
			}
		}
		talkingPostJson = false;

	}

	/**
	 * Refreshes everything: base true makes meLoaded start the settings, chats, friends and roms
	 * loads once the profile request has answered.
	 */
	public void reloadAllData(boolean location) {
		loadMeData(true, location);
	}

	/**
	 * Empties every in-memory copy and the five matching keys in the "chalk" preferences. commit
	 * writes synchronously, so the keys are gone when this returns. The "chalk.share" chats copy
	 * and the stored entry/exit points are left untouched.
	 */
	public void removeAllData() {
		settingsCache.clear();
		settingsData.clear();
		meCache.clear();
		meData.clear();
		chatsCache.clear();
		chatsData.clear();
		friendsCache.clear();
		friendsData.clear();
		romsCache.clear();
		romsData.clear();


		SharedPreferences data = mContext.getSharedPreferences("chalk",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = data.edit();
		editor.remove("settings");
		editor.remove("me");
		editor.remove("chats");
		editor.remove("friends");
		editor.remove("roms");
		editor.commit();

	}
	//-----------------------------------------------------------------------------------------------------
	private void loadSettingsData() {
		// Starts the request, then serves the stored settings until settingLoaded answers.
		String urlString = String.format("%susers/settings.json", chalkUrl);
		Connect3Class cc = new Connect3Class(urlString, this, "settingLoaded");
		cc.inputCookie = true;
		cc.contentType = "application/json";
		cc.outputClass = JSONObject.class;
		cc.userAgent = MainActivity.getUserAgent();
		cc.outputError = true;
		cc.request();

		HashMap<String,Object> settingsCacheTmp = settings_restore();
		if (settingsCacheTmp != null) {
			settingsCache.clear();
			settingsCache.putAll(settingsCacheTmp);
		}
		settingsDataMode = false;
	}
	/**
	 * On success the fresh map replaces settingsData, is written back to preferences and becomes
	 * what getSettingsData returns. On error the cached copy stays in use.
	 */
	public void settingLoaded(JSONObject result, String error) {
		if (error == null) {
			Map _map = new Gson().fromJson(result.toString(), HashMap.class);
			settingsData.clear();
			settingsData.putAll(_map);
			settings_archive();
			settingsDataMode = true;
		}
	}
	public HashMap getSettingsData() {
		if (settingsDataMode) return settingsData;
		return settingsCache;
	}

	//-----------------------------------------------------------------------------------------------------
	public void loadMeData(boolean base, boolean location) {

		// Both flags travel with the request, so meLoaded can tell a full reload from a
		// profile-only one.
		HashMap<String,Object> option = new HashMap<>();
		option.put("base", new Boolean(base));
		option.put("location", new Boolean(location));


		String urlString = String.format("%susers/me.json", chalkUrl);
		Connect3Class cc = new Connect3Class(urlString, this, "meLoaded");
		cc.inputCookie = true;
		cc.contentType = "application/json";
		cc.outputClass = JSONObject.class;
		cc.userAgent = MainActivity.getUserAgent();
		cc.option = option;
		cc.outputError = true;
		cc.request();

		HashMap<String,Object> meCacheTmp = me_restore();
		if (meCacheTmp != null) {
			meCache.clear();
			meCache.putAll(meCacheTmp);
		}
		meDataMode = false;
	}

	/**
	 * The dependent loads run even when the profile request failed, since only base decides. A
	 * null option, as from a caller that set none, skips them.
	 */
	public void meLoaded(JSONObject result, Object _option, String error) {

		if (error == null) {
			Map _map = new Gson().fromJson(result.toString(), HashMap.class);

			meData.clear();
			meData.putAll(_map);
			me_archive();
			meDataMode = true;
		}
		if (_option != null && (Boolean) ((HashMap<String,Object>)_option).get("base")) {
			loadSettingsData();
			loadChatsData(false);
			loadFriendsData(true);
			loadRomsData();
		}

	}

	/**
	 * Returns the fresh profile after a successful meLoaded, otherwise the copy restored from
	 * preferences.
	 */
	public HashMap getMeData() {
		if (meDataMode) return meData;
		if (meCache == null && mContext != null) {
			meCache = new HashMap<>();
			meCache.putAll(me_restore());
		}
		return meCache;
	}


	//-----------------------------------------------------------------------------------------------------
	public void loadChatsData(boolean failIgnore) {
		String urlString = String.format("%schats.json", chalkUrl);
		Connect3Class cc = new Connect3Class(urlString, this, "chatsLoaded");
		cc.inputCookie = true;
		cc.contentType = "application/json";
		cc.outputClass = JSONArray.class;
		cc.userAgent = MainActivity.getUserAgent();
		cc.outputError = true;
		// The flag rides along as the callback option, but chatsLoaded does not read it.
		cc.option = new Boolean(failIgnore);
		cc.request();

		ArrayList<Map> chatsCacheTmp = chats_restore();
		if (chatsCacheTmp != null) {
			chatsCache.clear();
			chatsCache.addAll(chatsCacheTmp);
		}
		chatsDataMode = false;
	}
	/**
	 * Runs after every chats response, success or failure. On success it replaces chatsData and
	 * archives it. After that it refreshes the chat list if shown, updates the unread badge from
	 * chatsData, and copies chatsData into the separate "chalk.share" preferences.
	 */
	public void chatsLoaded(JSONArray result, Object _option, String error) {
		MainActivity.firstChatsLoad = true;
		if (error == null && chatsData instanceof ArrayList) {
			ArrayList<LinkedTreeMap> _array = new Gson().fromJson(result.toString(), ArrayList.class);
			chatsData.clear();
			chatsData.addAll(_array);
			chats_archive();
			chatsDataMode = true;
		}

		if (MainActivity.chatListFragment != null) {
			MainActivity.chatListFragment.refreshAction();
		}

		markUnread();

		if (mContext != null) {
			SharedPreferences options = mContext.getSharedPreferences("chalk.share", mContext.MODE_PRIVATE);
			SharedPreferences.Editor editor = options.edit();
			// Written even on error, so "chalk.share" then gets whatever chatsData already held,
			// possibly an empty list.
			editor.putString("chats", new Gson().toJson(chatsData));
			editor.apply();
		}
	}
	private void chatsRenew() {

	}

	/**
	 * Shows the tab badge as soon as any chat reports has_unread true. Only when none do does it
	 * hide the badge and cancel every notification the app has posted.
	 */
	private void markUnread() {
		for (LinkedTreeMap chat : chatsData) {
			if ((Boolean)(chat.get("has_unread"))) {
				MainActivity.talkBadgeTextView.setVisibility(View.VISIBLE);
				return;
			}
		}
		MainActivity.talkBadgeTextView.setVisibility(View.INVISIBLE);

		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}
	public ArrayList getChatsData() {
		if (chatsDataMode) return chatsData;
		return chatsCache;
	}
	//-----------------------------------------------------------------------------------------------------

	// モード
	private static boolean publishedMode;

	/**
	 * Filled by friendsLoaded and served by getFriendsData once friendsDataMode is true.
	 */
	private static ArrayList<Map> friendsData;
	public void loadFriendsData(boolean failIgnore) {
		// With publishedMode on and an AppUser map in meData (its Boolean "published" set), a
		// published user gets the published friends list.
		boolean parentPublished = false;
		// meData is filled only by meLoaded, so before the profile has arrived the plain friends
		// list is requested.
		if (publishedMode && meData.get("AppUser") != null) {
			if ((Boolean) ((LinkedTreeMap)meData.get("AppUser")).get("published")) parentPublished = true;
		}
		String urlString;
		if (parentPublished)
			urlString = CommonClass.urlAppend(chalkUrl,"friends/published.json");
		else
			urlString = CommonClass.urlAppend(chalkUrl, "friends.json");
		Connect3Class cc = new Connect3Class(urlString, this, "friendsLoaded");
		cc.inputCookie = true;
		cc.outputClass = JSONArray.class;
		cc.userAgent = MainActivity.getUserAgent();
		cc.outputError = true;
		cc.request();

		ArrayList<Map> friendsCacheTmp = friends_restore();
		if (friendsCacheTmp != null) {
			friendsCache.clear();
			friendsCache.addAll(friendsCacheTmp);
		}
		friendsDataMode = false;
	}
	/**
	 * A null result on success still counts as a load: friendsData is left empty, archived and
	 * marked current.
	 */
	public void friendsLoaded(JSONArray result, String error) {
		if (error == null && friendsData instanceof ArrayList) {
			friendsData.clear();
			if (result != null) {
				ArrayList<Map> _array = new Gson().fromJson(result.toString(), ArrayList.class);
				friendsData.addAll(_array);
			}
			friends_archive();
			friendsDataMode = true;
		}

		if (MainActivity.friendListFragment != null) {
			MainActivity.friendListFragment.refreshAction();
		}
	}
	public ArrayList getFriendsData() {
		if (friendsDataMode) return friendsData;
		return friendsCache;
	}

	//-----------------------------------------------------------------------------------------------------
	private static ArrayList<Map> romsData;
	/**
	 * Called only from meLoaded; like the other loads, it serves the stored copy until romsLoaded
	 * answers.
	 */
	private void loadRomsData() {
		String urlString = String.format("%srom_talkings/chats.json", chalkUrl);
		Connect3Class cc = new Connect3Class(urlString, this, "romsLoaded");
		cc.inputCookie = true;
		cc.contentType = "application/json";
		cc.outputClass = JSONArray.class;
		cc.userAgent = MainActivity.getUserAgent();
		cc.outputError = true;
		cc.request();

		ArrayList<Map> romsCacheTmp = roms_restore();
		if (romsCacheTmp != null) {
			romsCache.clear();
			romsCache.addAll(romsCacheTmp);
		}
		romsDataMode = false;
	}
	/**
	 * On success the fresh list replaces romsData and is archived. On error romsDataMode stays
	 * false, so getRomsData keeps returning the cache.
	 */
	public void romsLoaded(JSONArray result, String error) {
		if (error == null && romsData instanceof ArrayList) {
			ArrayList<Map> _array = new Gson().fromJson(result.toString(), ArrayList.class);
			romsData.clear();
			romsData.addAll(_array);
			roms_archive();
			romsDataMode = true;
		}
	}
	public ArrayList getRomsData() {
		if (romsDataMode) return romsData;
		return romsCache;
	}

	//-----------------------------------------------------------------------------------------------------

	private static HashMap<String,Object> settingsData;
	private static HashMap<String,Object> settingsCache;
	private static boolean settingsDataMode;
	/**
	 * Written with apply, so the write finishes in the background after this returns.
	 */
	private void settings_archive() {
		if (mContext != null) {
			SharedPreferences settings = mContext.getSharedPreferences("chalk", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			editor.putString("settings", new Gson().toJson(settingsData));
			editor.apply();
		}
	}
	/**
	 * Returns null only when there is no context. A missing key falls back to "[]" before parsing.
	 */
	private HashMap<String,Object> settings_restore() {
		if (mContext != null) {
			SharedPreferences settings = mContext.getSharedPreferences("chalk", mContext.MODE_PRIVATE);
			String _json = settings.getString("settings", "[]");
			return (new Gson()).fromJson(_json, HashMap.class);
		}
		return null;
	}

	private static HashMap<String,Object> meCache;
	private static boolean meDataMode;
	private void me_archive() {
		if (mContext != null) {
			SharedPreferences me = mContext.getSharedPreferences("chalk", mContext.MODE_PRIVATE);
			SharedPreferences.Editor editor = me.edit();
			editor.putString("me", new Gson().toJson(meData));
			editor.apply();
		}
	}
	/**
	 * Used by the constructor, loadMeData and getMeData to fill meCache from the "me" key.
	 */
	private HashMap<String,Object> me_restore() {
		if (mContext != null) {
			SharedPreferences settings = mContext.getSharedPreferences("chalk", mContext.MODE_PRIVATE);
			String _json = settings.getString("me", "[]");
			return (new Gson()).fromJson(_json, HashMap.class);
		}
		return null;
	}
	private static ArrayList<Map> chatsCache;
	private static boolean chatsDataMode;
	private void chats_archive() {
		if (mContext != null) {
			SharedPreferences me = mContext.getSharedPreferences("chalk", mContext.MODE_PRIVATE);
			SharedPreferences.Editor editor = me.edit();
			editor.putString("chats", new Gson().toJson(chatsData));
			editor.apply();
		}
	}
	/**
	 * With no saved chats the "[]" default parses to an empty list, so the caches start empty
	 * rather than null.
	 */
	private ArrayList<Map> chats_restore() {
		if (mContext != null) {
			SharedPreferences settings = mContext.getSharedPreferences("chalk", mContext.MODE_PRIVATE);
			String _json = settings.getString("chats", "[]");
			return (new Gson()).fromJson(_json, ArrayList.class);
		}
		return null;
	}
	private static ArrayList<Map> friendsCache;
	private static boolean friendsDataMode;
	private void friends_archive() {
		if (mContext != null) {
			SharedPreferences me = mContext.getSharedPreferences("chalk", mContext.MODE_PRIVATE);
			SharedPreferences.Editor editor = me.edit();
			editor.putString("friends", new Gson().toJson(friendsData));
			editor.apply();
		}
	}
	private ArrayList<Map> friends_restore() {
		if (mContext != null) {
			SharedPreferences settings = mContext.getSharedPreferences("chalk", mContext.MODE_PRIVATE);
			String _json = settings.getString("friends", "[]");
			return (new Gson()).fromJson(_json, ArrayList.class);
		}
		return null;
	}
	private static ArrayList<Map> romsCache;
	private static boolean romsDataMode;
	private void roms_archive() {
		if (mContext != null) {
			SharedPreferences me = mContext.getSharedPreferences("chalk", mContext.MODE_PRIVATE);
			SharedPreferences.Editor editor = me.edit();
			editor.putString("roms", new Gson().toJson(romsData));
			editor.apply();
		}
	}
	private ArrayList<Map> roms_restore() {
		if (mContext != null) {
			SharedPreferences settings = mContext.getSharedPreferences("chalk", mContext.MODE_PRIVATE);
			String _json = settings.getString("roms", "[]");
			return (new Gson()).fromJson(_json, ArrayList.class);
		}
		return null;
	}

	/**
	 * Writes the bitmap as PNG into the profile cache folder under filename, replacing any earlier
	 * file of that name. PNG is lossless, so the quality of 100 has no effect. Failures are only
	 * printed, and the stream is closed in finally whether or not the write succeeded.
	 */
	public void profile_save(Bitmap bitmap, String filename) {
		FileOutputStream fileOutputStream = null;
		File file = new File(profileCachePath);
		file = new File(file, filename);

		try {
			fileOutputStream = new FileOutputStream(file.getPath());
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, so
	 * callers get null for an image that was never saved.
	 */
	public Bitmap profile_load(String filename) {
		File file = new File(profileCachePath);
		file = new File(file, filename);
		return BitmapFactory.decodeFile(file.getPath());
	}


	private static HashMap<String,Bitmap> thumbnailCache;
	/**
	 * Same PNG write as profile_save, but into the thumbnail folder made by the constructor.
	 */
	public void thumbnail_save(Bitmap bitmap, String filename) {
		FileOutputStream fileOutputStream = null;
		File file = new File(thumbnailCachePath);
		file = new File(file, filename);

		try {
			fileOutputStream = new FileOutputStream(file.getPath());
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads from the thumbnail folder and returns null on a missing or unreadable file.
	 */
	public Bitmap thumbnail_load(String filename) {
		File file = new File(thumbnailCachePath);
		file = new File(file, filename);
		return BitmapFactory.decodeFile(file.getPath());
	}


	/**
	 * Replaces the whole stored point set under "entryExitPoint" and clears
	 * geofencesAlreadyRegistered, so code that checks the flag treats the new points as not yet
	 * registered.
	 */
	public void putPointAllData(HashMap<String, ArrayList> _entryExitPoint) {
		String _json = new Gson().toJson(_entryExitPoint);
		SharedPreferences settings = mContext.getSharedPreferences("chalk", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("entryExitPoint", _json);
		editor.apply();

		MainActivity.preference_log(mContext, "chalkData putPointAllData");

		geofencesAlreadyRegistered = false;
	}

	/**
	 * Always returns a map. It is empty when there is no context, when nothing was stored, or when
	 * the stored JSON fails to parse. The TypeToken makes Gson build each value as a list of maps.
	 */
	public HashMap<String, ArrayList> getPointAllData() {
		HashMap<String, ArrayList> result = new HashMap<>();
		if (mContext != null) {
			SharedPreferences settings = mContext.getSharedPreferences("chalk", Context.MODE_PRIVATE);
			String _json = settings.getString("entryExitPoint", null);
			if (_json != null) {
				try {
					result.putAll((HashMap) (new Gson()).fromJson(_json,new TypeToken<HashMap<String, ArrayList<HashMap>>>(){}.getType()));
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	public void GeolocationServiceStart() {
		// The service starts only when at least one of fine or coarse location has been granted;
		// when neither has, both are requested from the main activity and nothing starts.
		if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(MainActivity.getActivity(),
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
							2011);
		} else {
			// From Android 8.0 (API 26) a service started while the app may be in the background
			// has to go through startForegroundService, so the newer service class is started that
			// way.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Intent serviceIntent = new Intent(mContext, GeolocationService2.class);
				mContext.startForegroundService(serviceIntent);
			} else {
				mContext.startService(new Intent(mContext, GeolocationService1.class));
			}

		}
	}

	//-----------------------------------------------------------------------------------------------------
	private static boolean scheduleJson;
	/**
	 * At most one schedule post is in flight at a time: a call made while scheduleJson is set
	 * returns without sending anything. The bracketed field names are sent as form fields, and
	 * start is the current local time.
	 */
	public void schedule_put_chatid(int chatId, int activityTypeId, String body) {

		if (scheduleJson) return;
		Map<String,Object> data_Schedule = new LinkedHashMap<>();
		data_Schedule.put("data[Schedule][chat_id]", String.valueOf(chatId));
		data_Schedule.put("data[Schedule][activity_type_id]", String.valueOf(activityTypeId));
		data_Schedule.put("data[Schedule][start]", (new SimpleDateFormat("yyy-MM-dd HH:mm")).format(new Date()));
		data_Schedule.put("data[Schedule][body]", body);

		String urlString = String.format("%sschedules/add.json?chat_id=%d",chalkUrl,chatId);

		Connect3Class cc = new Connect3Class(urlString, this, "scheduleLoaded");
		cc.inputCookie = true;
		cc.contentType = "application/json";
		cc.outputClass = JSONArray.class;
		cc.outputError = true;
		cc.postMap = data_Schedule;
		cc.contentType = "application/x-www-form-urlencoded";
		cc.request();
		scheduleJson = true;

	}

	/**
	 * Clears the in-flight flag whatever the outcome, so the next schedule_put_chatid call can
	 * post again.
	 */
	public void scheduleLoaded(JSONArray result, String error) {
		CommonClass.log("scheduleLoaded "+result.toString());
		scheduleJson = false;
	}


}
