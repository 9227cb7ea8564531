/*
 * Collects the device location and uses it for one of four tasks, chosen by which init method ran:
 * save weather notification settings, fetch a forecast, show the resolved place name, or save
 * schedule notification settings. Each init method records a mode in connectMode, may show a
 * progress dialog, and calls initWithLocation, which registers GPS and network listeners. A fix
 * goes to update_location, which sends one request based on connectMode. Requests go through
 * Connect3Class with the name of a public handler on this object, and the handlers parse the JSON
 * with Gson, show a dialog and dismiss the progress dialog. Fields hold settings read from the
 * chalk preferences and are shared between the init call and the later request.
 */
package melsara.android.chalk.mainlib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.BooleanUtils;
import org.json.JSONObject;

/**
 * One instance serves a screen's requests. The mode, the settings fields and progressDialog are
 * overwritten by each init call, so a second init before a fix arrives changes what the pending
 * request sends and which dialog it closes.
 */
public class ChalkParamData {

    /**
     * The four mode values are constants so update_location can use them as case labels;
     * connectMode defaults to the first one.
     */
    private final int ConnectModeWeather = 0;
    private final int ConnectModeWeatherGet = 1;
    private final int ConnectModeWeatherPos = 2;
    private final int ConnectModeSchedule = 3;
    private Activity mActivity;
    private Context mContext;
    /**
     * Created in an init method only when its fragment is non-null; the handlers and the
     * no-listener path dismiss it when it is set.
     */
    private MyProgressDialog progressDialog;
    /**
     * Written by the init methods and read only when a fix reaches update_location, possibly much
     * later.
     */
    int connectMode;
    /**
     * Settings read by initWeather or initSchedule from the chalk preferences and used later by
     * weatherAdd or scheduleAdd. The weather and schedule screens use different keys but share
     * these fields.
     */
    boolean pushValidFlag;
    int selectHour;
    int selectMinute;
    boolean positionValidFlag;
    /**
     * A scale above zero turns on the seismic type in weatherAdd; zero sends an empty type.
     */
    int quakeScale;
    int quakeDistance;
    private ChalkWeatherParamFragment weatherParamFragment;
    private ChalkScheduleParamFragment scheduleParamFragment;
    boolean rokuyouValidFlag;
    /**
     * Counts geocode retries for weatherAdd; it starts at zero and is reset only after a
     * successful lookup.
     */
    int geocodeCnt;

    /**
     * mActivity is used for preferences, the location service and permission requests. mContext
     * may be null, and then no dialog built from it is shown.
     */
    public ChalkParamData(Activity activity,Context context) {
        this.mActivity = activity;
        this.mContext = context;
    }

    /**
     * Defaults apply when keys are absent: push off, 07:00, position hidden, and quake scale and
     * distance 0. The preferences are read before initWithLocation, so weatherAdd sees them when
     * the fix arrives.
     */
    public void initWeather(ChalkWeatherParamFragment f) {
        weatherParamFragment = f;
        connectMode = ConnectModeWeather;
        if( weatherParamFragment != null ) {
            progressDialog = MyProgressDialog.newInstance(R.layout.dialog_progress_cloud);
            progressDialog.show(f.getFragmentManager(), "TEST");
        }

        SharedPreferences sharedPreferences;
        sharedPreferences = this.mActivity.getSharedPreferences("chalk", Context.MODE_PRIVATE);
        this.pushValidFlag = sharedPreferences.getBoolean("weatherPushValid",false);
        this.selectHour = sharedPreferences.getInt("weatherPushHour",7);
        this.selectMinute = sharedPreferences.getInt("weatherPushMinute",0);
        this.positionValidFlag = sharedPreferences.getBoolean("weatherPositionValid",false);
        this.quakeScale = sharedPreferences.getInt("weatherQuakeScale",0);
        this.quakeDistance = sharedPreferences.getInt("weatherQuakeDistance",0);

        initWithLocation(this.pushValidFlag);
    }

    /**
     * Reads no preferences. Only the mode changes; the settings fields keep whatever an earlier
     * init left, or their defaults.
     */
    public void initWeatherGet(ChalkWeatherParamFragment f) {
        weatherParamFragment = f;
        connectMode = ConnectModeWeatherGet;
        if( weatherParamFragment != null ) {
            progressDialog = MyProgressDialog.newInstance(R.layout.dialog_progress_cloud);
            progressDialog.show(f.getFragmentManager(), "TEST");
        }

        initWithLocation(this.pushValidFlag);
    }

    /**
     * Same setup as initWeatherGet, but the fix leads to a geocode whose place name is only
     * displayed.
     */
    public void initWeatherPos(ChalkWeatherParamFragment f) {
        weatherParamFragment = f;
        connectMode = ConnectModeWeatherPos;
        if( weatherParamFragment != null ) {
            progressDialog = MyProgressDialog.newInstance(R.layout.dialog_progress_cloud);
            progressDialog.show(f.getFragmentManager(), "TEST");
        }

        initWithLocation(this.pushValidFlag);
    }

    /**
     * Also reads rokuyouValidFlag. The quake fields are not touched and keep any earlier values.
     */
    public void initSchedule(ChalkScheduleParamFragment f) {
        scheduleParamFragment = f;
        connectMode = ConnectModeSchedule;
        if( scheduleParamFragment != null ) {
            progressDialog = MyProgressDialog.newInstance(R.layout.dialog_progress_cloud);
            progressDialog.show(f.getFragmentManager(), "TEST");
        }

        SharedPreferences sharedPreferences;
        sharedPreferences = this.mActivity.getSharedPreferences("chalk", Context.MODE_PRIVATE);
        this.pushValidFlag = sharedPreferences.getBoolean("schedulePushValid",false);
        this.selectHour = sharedPreferences.getInt("schedulePushHour",7);
        this.selectMinute = sharedPreferences.getInt("schedulePushMinute",0);
        this.positionValidFlag = sharedPreferences.getBoolean("schedulePositionValid",false);
        this.rokuyouValidFlag = sharedPreferences.getBoolean("scheduleRokuyouValid",false);

        initWithLocation(this.pushValidFlag);
    }

    /**
     * Registers a listener on each enabled provider whose permission is granted, and asks for the
     * permission otherwise. If neither provider is enabled, it shows a settings alert instead.
     */
    public void initWithLocation(boolean validFlag) {
        boolean listening = false;

        LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        // Either provider being on is enough to go on; each provider is then checked separately
        // below.
        if ( locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ) {

            // Gpsプロバイダーが設定ＯＫかチェック
            if ( locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
                // 位置情報取得のパーミッションがOKか確認
                if ( ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    listening = true;
                    // A minimum time and distance of zero ask for updates as soon as possible; the
                    // listener removes itself after its first fix.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, (float) 0.0, new LocationListener() {
                        // locationの値を更新する
                        @Override
                        public void onLocationChanged(Location location) {
                            // update_location runs before removeUpdates. When both providers are
                            // registered, each listener can deliver one fix, so the mode's request
                            // can be sent once per provider.
                            update_location(location);
                            CommonClass.log("GPS_PROVIDER onLocationChanged");
                            locationManager.removeUpdates(this);
                        }

                        // 各プロバイダの状態変化でコールされてる
                        @Override
                        public void onProviderDisabled(String provider) {
                            CommonClass.log(provider + " onProviderDisabled");
                        }

                        @Override
                        public void onProviderEnabled(String provider) {
                            CommonClass.log(provider + " onProviderEnabled");
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                            CommonClass.log(provider + " onStatusChanged");
                        }
                    });
                // 許可されてない場合は許可をもらう
                } else {
                    // Request code 0 is used for both permissions. No listener is set on this
                    // path, so listening stays false and the dialog is closed below.
                    ActivityCompat.requestPermissions(mActivity, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 0);
                }
            }

            // Networkプロバイダーが設定ＯＫかチェック
            if ( locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ) {
                // 位置情報取得のパーミッションがOKか確認
                if ( ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    listening = true;
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, (float) 0.0, new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            update_location(location);
                            CommonClass.log("NETWORK_PROVIDER onLocationChanged");
                            locationManager.removeUpdates(this);
                        }

                        @Override
                        public void onProviderDisabled(String provider) {
                            CommonClass.log(provider + " onProviderDisabled");
                        }

                        @Override
                        public void onProviderEnabled(String provider) {
                            CommonClass.log(provider + " onProviderEnabled");
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                            CommonClass.log(provider + " onStatusChanged");
                        }
                    });
                } else {
                    ActivityCompat.requestPermissions(mActivity, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 0);
                }
            }

        } else {
            // The alert needs a context; without one, only the progress dialog is closed.
            if( mContext != null ) {
                this.alert_show(mContext, "位置情報取得エラー", "設定＞位置情報を切り替えてください");
            }
            if( progressDialog != null ) {
                progressDialog.dismiss();
            }

        }
        // With no listener waiting for a fix (no permission yet, or no provider) nothing would end the
        // progress dialog, which cannot be cancelled: it goes, and so does the screen's busy flag, so that
        // a save after the permission prompt asks again.
        if( !listening ) {
            if( progressDialog != null ) {
                progressDialog.dismiss();
            }
            if( weatherParamFragment != null ) {
                weatherParamFragment.weatherJson = false;
            }
            if( scheduleParamFragment != null ) {
                scheduleParamFragment.scheduleJson = false;
            }
        }
    }

    /**
     * Dispatches a fix by the mode last set. A value outside the four constants sends nothing and
     * leaves the progress dialog up.
     */
    private void update_location (Location location) {
        switch( connectMode ) {
            case ConnectModeWeather:
                weatherGeocode(location);
                break;
            case ConnectModeWeatherGet:
                weatherGet(location);
                break;
            case ConnectModeWeatherPos:
                weatherPos(location);
                break;
            case ConnectModeSchedule:
                scheduleAdd(location);
                break;
        }
    }

    /**
     * Asks the weather service to turn the coordinates into a place name. The Location travels in
     * cc.option so weatherGeocodeLoaded can both retry with it and pass it to weatherAdd.
     */
    private void weatherGeocode(final Location location) {
        String url;

        // %f writes six decimals, so a latitude of 35.6812 is sent as 35.681200.
        url = String.format("%sgeocode.json?lat=%f&lng=%f", MainActivity.weatherUrl, location.getLatitude(), location.getLongitude() );

        Connect3Class cc = new Connect3Class(url, this, "weatherGeocodeLoaded");

        cc.inputCookie = true;
        cc.contentType = "application/json";
        cc.outputClass = JSONObject.class;
        cc.contentType = "application/x-www-form-urlencoded";

        cc.option = location;

        cc.request();
    }

    /**
     * Succeeds only when success is a true boolean and data is a non-empty string; then weatherAdd
     * is sent and the counter is cleared. Any other outcome, including a null response, counts as
     * one failure.
     */
    public void weatherGeocodeLoaded(JSONObject json, Object option) {
        boolean validFlag = false;

        if( json != null ) {
            Map<String, Object> map;
            Gson gson = new Gson();
            map = gson.fromJson(json.toString(), HashMap.class);
            if( map != null ) {
                // success must be a JSON boolean. Gson maps it to Boolean, and any other JSON type
                // fails this cast.
                Boolean success = (Boolean)map.get("success");
                if( success != null && success ) {
                    String placeName = (String)map.get("data");
                    if( placeName != null && placeName instanceof String && placeName.length() > 0) {
                        this.weatherAdd((Location)option, placeName);
                        geocodeCnt = 0;
                        validFlag = true;
                    }
                }
            }
        }

        if( !validFlag ) {
            // Counter values 0 through 9 each trigger a retry, so a place name gets up to eleven
            // lookups in all: the first plus ten retries.
            if( geocodeCnt < 10 ) {
                weatherGeocode((Location)option);
                geocodeCnt++;
            } else {
                // With the retries spent the save is reported as failed, which also ends the
                // progress dialog.
                weatherAddLoaded(null);
            }
        }
    }

    /**
     * Builds the form fields for a weather notification from the fields set by initWeather, the
     * fix and the place name, then posts them; weatherAddLoaded reports the result. LinkedHashMap
     * keeps the fields in insertion order.
     */
    private void weatherAdd(final Location location,String locationData) {
        String url;

        Map<String, Object> params = new LinkedHashMap<>();

        // set allow times
        String time = String.format("%02d:%02d", this.selectHour, this.selectMinute);
        // Local notify time as HH:mm; hour 7 and minute 5 give 07:05.
        params.put("data[time]", time);

        TimeZone tz = TimeZone.getDefault();
        Date dt;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.set(Calendar.HOUR_OF_DAY,this.selectHour);
        cal.set(Calendar.MINUTE,this.selectMinute);
        dt = cal.getTime();
        // Converts today's local notify time to its UTC time of day by subtracting the raw offset,
        // then the DST saving if the shifted instant is in daylight time. With a raw offset of +9h
        // and no DST, 07:00 becomes 22:00. With -5h and a one-hour saving in effect, 07:00 becomes
        // 12:00 and then 11:00.
        dt = new Date( dt.getTime() - tz.getRawOffset() );
        if( tz.inDaylightTime(dt) ) {
            Date dstDate = new Date( dt.getTime() - tz.getDSTSavings() );
            // The saving is subtracted only when the instant one saving earlier is still in
            // daylight time, so an instant just after the switch-on point is not shifted by it.
            if( tz.inDaylightTime(dstDate) ) {
                dt = dstDate;
            }
        }
        cal.setTime(dt);

        // cal uses the default zone, so these fields show the shifted instant as local wall time,
        // which is the UTC time of day computed above.
        time = String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        params.put("data[time_utc]", time);

        // set allow locations
        params.put("data[lat]", String.format("%f",location.getLatitude()));
        params.put("data[lng]", String.format("%f",location.getLongitude()));
        // BooleanUtils.toInteger maps true to 1 and false to 0.
        int showLocation = BooleanUtils.toInteger(this.positionValidFlag);
        params.put("data[show_location]", String.format("%d", showLocation));

        // set allow types
        if( this.quakeScale > 0 ) {
            // Only a scale above zero sends the seismic extras; distance is sent as stored, even
            // when it is zero.
            params.put("data[type]", "seismic");
            params.put("data[extra][seismic][distance]", String.format("%d", this.quakeDistance));
            params.put("data[extra][seismic][scale]", String.format("%d", this.quakeScale));
        } else {
            params.put("data[type]", "");
        }

        // set location Name
        params.put("data[location]", locationData);

        // build url
        url = String.format("%sweathers/add.json",MainActivity.chalkUrl);

        // The handler named here, weatherAddLoaded, takes only the response, and no option is set.
        Connect3Class cc = new Connect3Class(url, this, "weatherAddLoaded");
        cc.inputCookie = true;
        cc.contentType = "application/json";
        cc.outputClass = JSONObject.class;
        cc.postMap = params;
        cc.contentType = "application/x-www-form-urlencoded";

        cc.request();
    }

    /**
     * Reports the save in a dialog whose title depends on whether success was true. A null
     * response, as passed after the geocode retries run out, reports failure. The dialog appears
     * only when a context and the weather fragment both exist, and its button clears the
     * fragment's weatherJson flag. The progress dialog is dismissed either way.
     */
    public void weatherAddLoaded(JSONObject json) {
        boolean flag = false;
        String message;

        flag = false;
        if( json != null ) {
            Map<String, Object> map;
            Gson gson = new Gson();
            map = gson.fromJson(json.toString(), HashMap.class);
            if( map != null ) {
                Boolean success = (Boolean)map.get("success");
                if( success != null && success ) {
                    flag = true;
                }
            }
        }

        if( flag ) {
            message = "設定しました";
        } else {
            message = "設定できませんでした";
        }

        if( mContext != null && weatherParamFragment != null ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(message);
            builder.setNegativeButton("はい", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if( weatherParamFragment != null ) {
                        weatherParamFragment.weatherJson = false;
                    }
                }
            });
            builder.create().show();
        }

        if( progressDialog != null ) {
            progressDialog.dismiss();
        }
    }
    /**
     * Requests the forecast for the fix; no option is set, and weatherGetLoaded receives only the
     * response.
     */
    private void weatherGet(final Location location) {
        String url;

        url = String.format("%sforecast.json?lat=%f&lng=%f", MainActivity.weatherUrl, location.getLatitude(), location.getLongitude() );

        Connect3Class cc = new Connect3Class(url, this, "weatherGetLoaded");
        cc.inputCookie = true;
        cc.contentType = "application/json";
        cc.outputClass = JSONObject.class;
        cc.contentType = "application/x-www-form-urlencoded";

        cc.request();
    }

    /**
     * Builds the dialog text line by line from the forecast map, with each present key adding one
     * labelled line. A false success leaves the text empty; a null response or malformed data adds
     * a short failure marker.
     */
    public void weatherGetLoaded(JSONObject json) {
        StringBuffer sb = new StringBuffer();

        if( json != null ) {
            Map<String, Object> map;
            Gson gson = new Gson();
            map = gson.fromJson(json.toString(), HashMap.class);
            if( map != null ) {
                Boolean success = (Boolean)map.get("success");
                if( success != null && success ) {
                    // Gson maps nested JSON objects to LinkedTreeMap, so data must be a JSON
                    // object for this cast; a string there fails the cast.
                    LinkedTreeMap data = (LinkedTreeMap)map.get("data");
                    if( data != null && data instanceof LinkedTreeMap ) {
                        // 天気予報情報
                        if (data.containsKey("datetime")) {
                            // The timestamp must match yyyy-MM-dd HH:mm:ss. Parse and format use
                            // the same formatter, so both use the device's default zone.
                            SimpleDateFormat inputsdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
                            Date date = null;
                            try {
                                date = inputsdf.parse((String)data.get("datetime"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            Calendar calendar;
                            calendar=Calendar.getInstance();
                            calendar.setTime(date);
                            // The displayed issue time is three hours before the received
                            // timestamp: 12:00:00 is shown as 09:00:00, and 01:00:00 as 22:00:00
                            // of the day before.
                            calendar.add(Calendar.HOUR, -3);
                            sb.append(String.format("発表時刻 %s\n" , inputsdf.format(calendar.getTime())));

                            if (data.containsKey("place")) {
                                sb.append(String.format("場所 %s\n", data.get("place")));
                            }

                            if (data.containsKey("weather")) {
                                sb.append(String.format("天気 %s\n", data.get("weather")));
                            }

                            if (data.containsKey("high_temperature")) {
                                sb.append(String.format("最高気温 %s\n", data.get("high_temperature")));
                            }

                            if (data.containsKey("low_temperature")) {
                                sb.append(String.format("最低気温 %s\n", data.get("low_temperature")));
                            }

                            if (data.containsKey("humidity")) {
                                sb.append(String.format("湿度 %s\n", data.get("humidity")));
                            }

                            if (data.containsKey("wind_direction")) {
                                sb.append(String.format("風向 %s\n", data.get("wind_direction")));
                            }

                            if (data.containsKey("wind")) {
                                sb.append(String.format("風速 %s\n", data.get("wind")));
                            }

                            if (data.containsKey("wind_type")) {
                                sb.append(String.format("風種別 %s\n", data.get("wind_type")));
                            }
                        } else {
                            sb.append("失敗1");
                        }
                    } else {
                        sb.append("失敗2");
                    }
                } else {
                    // 天気予報情報なしの場合
                }
            }
        } else {
            sb.append("失敗3");
        }

        // The dialog is shown even when the text is empty, so a result always appears when a
        // context exists.
        if( mContext != null ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("天気情報");
            builder.setMessage(sb);
            builder.setNegativeButton("はい", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            builder.create().show();
        }

        if( progressDialog != null ) {
            progressDialog.dismiss();
        }
    }

    /**
     * Sends the same geocode request as weatherGeocode, but the place name only goes to a
     * confirmation dialog, with no retry and no save.
     */
    private void weatherPos(final Location location) {
        String url;

        url = String.format("%sgeocode.json?lat=%f&lng=%f", MainActivity.weatherUrl, location.getLatitude(), location.getLongitude() );

        Connect3Class cc = new Connect3Class(url, this, "weatherPosLoaded");
        cc.inputCookie = true;
        cc.contentType = "application/json";
        cc.outputClass = JSONObject.class;
        cc.contentType = "application/x-www-form-urlencoded";

        cc.request();
    }

    /**
     * A true success shows data as text and a false one shows a failure marker. A null response or
     * map leaves the text empty, and the dialog still appears when a context exists.
     */
    public void weatherPosLoaded(JSONObject json) {
        StringBuffer sb = new StringBuffer();

        if( json != null ) {
            Map<String, Object> map;
            Gson gson = new Gson();
            map = gson.fromJson(json.toString(), HashMap.class);
            if( map != null ) {
                Boolean success = (Boolean)map.get("success");
                if( success != null && success ) {
                    sb.append(String.format("%s\n",(String)map.get("data")));
                } else {
                    sb.append("失敗");
                }

            }
        }

        if( mContext != null ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("位置確認");
            builder.setMessage(sb);
            builder.setNegativeButton("はい", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            builder.create().show();
        }

        if( progressDialog != null ) {
            progressDialog.dismiss();
        }
    }

    /**
     * Posts the schedule notification settings with the fix. It sends the local time only, without
     * the UTC conversion done in weatherAdd, plus two 1/0 flags from pushValidFlag and
     * rokuyouValidFlag.
     */
    private void scheduleAdd(final Location location) {
        String url;

        Map<String, Object> params = new LinkedHashMap<>();

        // set allow times
        String time = String.format("%02d:%02d", this.selectHour, this.selectMinute);
        params.put("data[time]", time);

        // set allow locations
        params.put("data[lat]", String.format("%f",location.getLatitude()));
        params.put("data[lng]", String.format("%f",location.getLongitude()));

        // set allow types
        int type = BooleanUtils.toInteger(this.pushValidFlag);
        // with_schedule follows pushValidFlag, which initSchedule read from schedulePushValid.
        params.put("data[with_schedule]", String.format("%d", type));
        type = BooleanUtils.toInteger(this.rokuyouValidFlag);
        params.put("data[with_about_date]", String.format("%d", type));

        // build url
        url = String.format("%sschedule_settings/add.json",MainActivity.chalkUrl);

        Connect3Class cc = new Connect3Class(url, this, "scheduleAddLoaded");
        cc.inputCookie = true;
        cc.contentType = "application/json";
        cc.outputClass = JSONObject.class;
        cc.postMap = params;
        cc.contentType = "application/x-www-form-urlencoded";

        cc.request();
    }

    /**
     * Handles the result like weatherAddLoaded, but the dialog needs the schedule fragment and its
     * button clears scheduleJson.
     */
    public void scheduleAddLoaded(JSONObject json) {
        boolean flag = false;
        String message;

        flag = false;
        if( json != null ) {
            Map<String, Object> map;
            Gson gson = new Gson();
            map = gson.fromJson(json.toString(), HashMap.class);
            if( map != null ) {
                Boolean success = (Boolean)map.get("success");
                if( success != null && success ) {
                    flag = true;
                }
            }
        }

        if( flag ) {
            message = "設定しました";
        } else {
            message = "設定できませんでした";
        }

        if( mContext != null && scheduleParamFragment != null ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(message);
            builder.setNegativeButton("はい", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if( scheduleParamFragment != null ) {
                        scheduleParamFragment.scheduleJson = false;
                    }
                }
            });
            builder.create().show();
        }

        if( progressDialog != null ) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows a title with no message; the OK button only closes the dialog.
     */
    private void alert_show (Context selContext, String title) {
        alert_show (selContext, title, null );
    }

    /**
     * msg may be null, which gives a title-only alert, as the two-argument overload does.
     */
    private void alert_show (Context selContext, String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(selContext);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }
}
