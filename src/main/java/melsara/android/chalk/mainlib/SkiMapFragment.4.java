package melsara.android.chalk.mainlib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Map fragment for resorts, plot logs and location recording; the shared selection lives in
 * MainActivity.skiCommonData.
 */
public class SkiMapFragment extends Fragment implements OnMapReadyCallback
{
	private Activity mActivity;
	private Gson maGson;
	SharedPreferences mPreferences;
	SharedPreferences.Editor mEditor;
	private GoogleMap gMap;
	LatLngBounds saveRegion;

	private DateFormat formatter2;
	private DateFormat formatter3;
	private DateFormat formatter5;
	private final ActivityResultLauncher<String[]> plotRequestPermissionsLauncher;
	private FusedLocationProviderClient fusedLocationClient;
	private LocationCallback plotLocationCallback;

	private SkiOfflineMap offlineMap;
	private Button recordButton;
	private boolean recordFirst;
	private boolean recording;
	private boolean network;

	/**
	 * Marks every calendar day found in the given collection with a circle background.
	 */
	public class BackgroundDecorator implements DayViewDecorator
	{
		private final Drawable drawable_2;
		private final HashSet<CalendarDay> dates;

		public BackgroundDecorator(Context context, Collection<CalendarDay> dates)
		{
			drawable_2 = ContextCompat.getDrawable(context, R.drawable.circle_background);
			// Copied into a HashSet so lookups are constant time and later changes to the caller's
			// collection have no effect.
			this.dates = new HashSet<>(dates);
		}

		@Override
		public boolean shouldDecorate(@NonNull CalendarDay day)
		{
			return dates.contains(day);
		}

		@Override
		public void decorate(@NonNull DayViewFacade view)
		{
			// getDrawable can return null; those days are then left undecorated.
			if (drawable_2 != null) {
				view.setBackgroundDrawable(drawable_2);
			}
		}
	}


	/**
	 * Item ids 0 to 3 must stay in step with the switch in the click listener below.
	 */
	private void shareAction(View view)
	{
		if (MainActivity.skiCommonData.selectedDate != null) {
			try {
				Date dt = formatter3.parse(MainActivity.skiCommonData.selectedDate);
				String dateText = formatter2.format(dt);
			} catch (ParseException e) {
			}
		}
		// When no date is selected, media from every date qualify; stored dates use formatter5's
		// pattern and are compared in formatter3's form.
		ArrayList uploadArray = new ArrayList();
		String keyText = String.format("pictures");
		String json = mPreferences.getString(keyText, null);
		ArrayList medias;
		if (json != null) {
			medias = maGson.fromJson(json, ArrayList.class);
		} else {
			medias = new ArrayList();
		}
		for (int i = 0; i < medias.size(); i++) {
			HashMap map = (HashMap) medias.get(i);
			Date date2 = null;
			try {
				date2 = formatter5.parse((String) map.get("date"));
			} catch (ParseException e) {
			}
			String dateText = formatter3.format(date2);
			if (MainActivity.skiCommonData.selectedDate == null ||
					(MainActivity.skiCommonData.selectedDate != null && dateText.equals(MainActivity.skiCommonData.selectedDate))) {
				if (!map.containsKey("upload")) {
					uploadArray.add(map);
				}
			}
		}

		PopupMenu popup = new PopupMenu(mActivity, view);
		if (MainActivity.skiCommonData.selectedDate != null) {
			Iterator iterator = getPlotList().iterator();
			boolean upload = false;
			boolean others = false;
			while (iterator.hasNext()) {
				HashMap map = (HashMap) iterator.next();
				// Only the first plot entry for the selected date counts; later entries with the
				// same date are ignored.
				if (map.get("date").equals(MainActivity.skiCommonData.selectedDate)) {
					if (map.containsKey("upload")) {
						upload = true;
					}
					if (map.containsKey("others")) {
						others = true;
					}
					break;
				}
			}
			popup.getMenu().add(Menu.NONE, 0, Menu.NONE, "端末の移動ログ削除");
			// Entries flagged "others" can only be deleted from the device; publish and stop items
			// are left out.
			if (!others) {
				if (upload) {
					popup.getMenu().add(Menu.NONE, 1, Menu.NONE, "滑走ログの上書き公開");
					popup.getMenu().add(Menu.NONE, 2, Menu.NONE, "滑走ログの公開停止");
				} else {
					popup.getMenu().add(Menu.NONE, 1, Menu.NONE, "滑走ログの公開");
				}
			}
		}
		// The bulk publish item needs a selected date and at least one media entry without
		// "upload".
		if (MainActivity.skiCommonData.selectedDate != null && uploadArray.size() > 0) {
			String title = String.format("未公開投稿%d件の公開", uploadArray.size());
			popup.getMenu().add(Menu.NONE, 3, Menu.NONE, title);
		}
		popup.show();
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				switch (id) {
					case 0:
						plotDeleteAction();
						break;
					case 1:
						plotUploadAction();
						break;
					case 2:
						plotServerDeleteAction();
						break;
					case 3 : {
						AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
						ad.setTitle("本当に公開しますか？");
						ad.setNegativeButton("いいえ", null);
						ad.setPositiveButton("はい", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								upload_indicator(true);
								// Item 3 is added only when uploadArray is non-empty, so get(0)
								// has an entry; the full list goes along with the first entry.
								media_upload1((HashMap) uploadArray.get(0), uploadArray);
							}
						});
						ad.create().show();
					}
				}
				return true;
			}
		});
	}


	private void plotUploadAction()
	{
		// A null "cookies" entry means the user is not logged in, so nothing is sent.
		SharedPreferences preferences = mActivity.getSharedPreferences("chalk.share", Context.MODE_PRIVATE);
		String cookies = preferences.getString("cookies", null);
		if (cookies == null) {
			AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
			ad.setTitle("ログインしてください。");
			ad.setNegativeButton("閉じる", null);
			ad.create().show();
			return;
		}
		String title = null;
		int plotId = -1;
		ArrayList plotList =getPlotList();
		Iterator iterator = plotList.iterator();
		while (iterator.hasNext()) {
			HashMap map = (HashMap) iterator.next();
			if (map.get("date").equals(MainActivity.skiCommonData.selectedDate)) {
				if (map.containsKey("upload")) {
					// The "upload" value must be a decimal string; anything else throws
					// NumberFormatException. A value of 0 or more means the log is already
					// published.
					plotId = Integer.parseInt((String) map.get("upload"));
				}
				break;
			}
		}

		if (plotId < 0) {
			// If the date fails to parse, title stays null and the dialog shows no title.
			try {
				Date dt = formatter3.parse(MainActivity.skiCommonData.selectedDate);
				title = String.format("%sの滑走ログを公開しますか？", formatter2.format(dt));
			} catch (ParseException e) {
			}
			AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
			ad.setTitle(title);
			ad.setNegativeButton("いいえ", null);
			ad.setPositiveButton("はい", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Both branches upload the same way; only the confirmation text differs.
					plots_upload("Down");
				}
			});
			ad.create().show();
		} else {
			try {
				Date dt = formatter3.parse(MainActivity.skiCommonData.selectedDate);
				title = String.format("公開中の%sの滑走ログを上書き公開しますか？", formatter2.format(dt));
			} catch (ParseException e) {
			}
			AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
			ad.setTitle(title);
			ad.setNegativeButton("いいえ", null);
			ad.setPositiveButton("上書き", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					plots_upload("Down");
				}
			});
			ad.create().show();
		}
	}


	/**
	 * Offered only for a published log; stopping it takes two confirmations before
	 * plots_server_delete runs.
	 */
	private void plotServerDeleteAction()
	{
		SharedPreferences preferences = mActivity.getSharedPreferences("chalk.share", Context.MODE_PRIVATE);
		String cookies = preferences.getString("cookies", null);
		if (cookies == null) {
			AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
			ad.setTitle("ログインしてください。");
			ad.setNegativeButton("閉じる", null);
			ad.create().show();
			return;
		}
		String title = null;
		int plotId = -1;
		ArrayList plotList =getPlotList();
		Iterator iterator = plotList.iterator();
		while (iterator.hasNext()) {
			HashMap map = (HashMap) iterator.next();
			if (map.get("date").equals(MainActivity.skiCommonData.selectedDate)) {
				if (map.containsKey("upload")) {
					plotId = Integer.parseInt((String) map.get("upload"));
				}
				break;
			}
		}
		if (plotId >= 0) {
			// The listener needs an effectively final copy because plotId is reassigned in the
			// loop.
			final int finalPlotId = plotId;

			try {
				Date dt = formatter3.parse(MainActivity.skiCommonData.selectedDate);
				title = String.format("公開中の%sの滑走ログを公開停止しますか？", formatter2.format(dt));
			} catch (ParseException e) {
			}
			AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
			ad.setTitle(title);
			ad.setNegativeButton("いいえ", null);
			ad.setPositiveButton("公開停止", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
					ad.setTitle("本当に公開停止しますか？");
					ad.setNegativeButton("いいえ", null);
					ad.setPositiveButton("はい", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							plots_server_delete(finalPlotId);
						}
					});
					ad.create().show();
				}
			});
			ad.create().show();
		}
	}


	/**
	 * Leaves the selected resort and returns to the all-resorts view; the camera always moves to
	 * saveRegion, which must be non-null.
	 */
	private void areaAction()
	{
		if (MainActivity.skiCommonData.selectedResort != 0) {
			if (MainActivity.skiCommonData.selectedDate == null) {
				// With no resort there is no per-resort day view, so an empty date becomes today.
				Date date = new Date();
				MainActivity.skiCommonData.selectedDate = formatter3.format(date);
				updateDayLabel();
			}

			mEditor.remove("selected_resort");
			mEditor.apply();
			// Recording is stopped before the resort is cleared.
			if (recording) {
				recordingOff();
			}
			updateShowPinMode(false);
			MainActivity.skiCommonData.selectedResort = 0;
			offlineMap = null;
			// Offline maps need a resort, so the map is forced back online.
			if (!network) {
				network = true;
				updateNetworkStatus();
				skiSettingChangeMap();
			}
			drawResorts();
			updateNavigationTitle();
			MainActivity.skiCommonData.allDayPlots = getPlotLog();
			drawPlots();
		}
		gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(saveRegion, 0));
	}


	private void dayAction(View view)
	{
		List<CalendarDay> plots = new ArrayList<>();
		ArrayList plotList = getPlotList();
		if (plotList != null) {
			Iterator iterator = plotList.iterator();
			while (iterator.hasNext()) {
				HashMap map = (HashMap) iterator.next();
				Date date = null;
				try {
					date = formatter3.parse((String) map.get("date"));
				} catch (ParseException e) {
				}
				// Both branches add the day, so the user's own and "others" logs get the same
				// marker.
				if (map.containsKey("others")) {
					plots.add(CalendarDay.from(date));
				} else {
					plots.add(CalendarDay.from(date));
				}
			}
		}

		final Dialog dialog = new Dialog(mActivity);
		dialog.setContentView(R.layout.dialog_calendar);

		MaterialCalendarView calendarView = (MaterialCalendarView) dialog.findViewById(R.id.calendarView);
		calendarView.addDecorator(new BackgroundDecorator(mActivity, plots));

		Button alldaysButton = (Button) dialog.findViewById(R.id.alldaysButton);
		alldaysButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null selectedDate means all days are shown.
				MainActivity.skiCommonData.selectedDate = null;
				updateDayLabel();
				MainActivity.skiCommonData.allDayPlots = getPlotLog();
				drawPlots();
				branchMedias(false);
				dialog.dismiss();
			}
		});

		Button calendarButton = (Button) dialog.findViewById(R.id.calendarButton);
		calendarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CalendarDay day = calendarView.getSelectedDate();
				Date date = day.getDate();
				MainActivity.skiCommonData.selectedDate = formatter3.format(date);
				updateDayLabel();
				MainActivity.skiCommonData.allDayPlots = getPlotLog();
				drawPlots();
				branchMedias(false);
				dialog.dismiss();
			}
		});
		dialog.show();
	}


	private void networkAction(View view)
	{
		// This check runs only while online, so the user can always switch back from offline.
		if (MainActivity.skiCommonData.selectedResort <= 0 && network) {
			AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
			ad.setTitle("スキー場を選択してください。");
			ad.setMessage("オフライン地図はスキー場を選択した時のみ有効です。");
			ad.setNegativeButton("閉じる", null);
			ad.create().show();
			return;
		}
		PopupMenu popup = new PopupMenu(mActivity, view);
		popup.getMenu().add(Menu.NONE, 0, Menu.NONE, "オンライン地図");
		popup.getMenu().add(Menu.NONE, 1, Menu.NONE, "オフライン地図");
		// Deleting the map is offered only while offline.
		if (!network) {
			popup.getMenu().add(Menu.NONE, 2, Menu.NONE, "地図削除");
		}
		popup.show();
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				switch (id) {
					case 0:
						changeNetwork(true);
						break;
					case 1:
						changeNetwork(false);
						break;
					case 2:
						offlineMap.deleteMap();
						break;
				}
				return true;
			}
		});
	}


	private void pinAction(View view)
	{
		PopupMenu popup = new PopupMenu(mActivity, view);
		popup.getMenu().add(Menu.NONE, 0, Menu.NONE, "経路ピンを表示しない");
		popup.getMenu().add(Menu.NONE, 1, Menu.NONE, "経路ピンを表示する");
		popup.show();
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				switch (id) {
					case 0:
						updateShowPinMode(false);
						drawPlots();
						break;
					case 1:
						updateShowPinMode(true);
						drawPlots();
						break;
				}
				return true;
			}
		});
	}


	private void onRecordingConfirmed(DialogInterface dialog, int which)
	{
		recordingStart();
	}


	private void recordingOn()
	{
		// The request is launched only when neither permission is granted; in that case recording
		// does not start here.
		if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			plotRequestPermissionsLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
		} else {
			recordingStart();
		}
	}


	/**
	 * No permission check here; a SecurityException is caught and logged instead.
	 */
	@SuppressLint("MissingPermission")
	private void getDeviceLocation()
	{
		try {
			// Updates every 1000 ms at high accuracy, delivered on the main looper so
			// update_plot_location runs on the UI thread.
			LocationRequest.Builder locationRequest = new LocationRequest.Builder(1000);
			locationRequest.setWaitForAccurateLocation(true);
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			plotLocationCallback = new LocationCallback() {
				@Override
				public void onLocationResult(LocationResult locationResult) {
					Location location = locationResult.getLastLocation();
					CommonClass.log("onLocationResult");
					update_plot_location(location);
				}
			};
			fusedLocationClient.requestLocationUpdates(locationRequest.build(), plotLocationCallback, Looper.getMainLooper());

		} catch (SecurityException e) {
			Log.e("Exception: %s", e.getMessage(), e);
		}
	}


	private void recordingStart()
	{
		// The battery warning is shown only in mode 0, the one-second high-accuracy mode.
		if (MainActivity.skiCommonData.purposeToggleSelect == 0 ) {
			boolean noAsk = mPreferences.getBoolean("battery_no_ask", false);
			if (!noAsk) {
				PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
				if (!pm.isIgnoringBatteryOptimizations(mActivity.getPackageName())) {
					AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
					ad.setTitle("アプリのバッテリー使用量に制限があります。");
					ad.setMessage("正確な滑走ログを記録したい場合は、設定画面でアプリのバッテリー使用量＞制限なしにしてください");
					ad.setPositiveButton("設定に移動", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + mActivity.getPackageName()));
							mActivity.startActivity(intent);
						}
					});
					ad.setNeutralButton("再度尋ねない", (dialog, which) -> {
						mEditor.putBoolean("battery_no_ask", true);
						mEditor.apply();
					});
					ad.setNegativeButton("このまま続行", null);
					// The dialog does not block; recording starts below whatever the user picks.
					ad.create().show();
				}
			} else {
				mEditor.putBoolean("battery_no_ask", false);
				mEditor.apply();
			}
		}
		recording = true;
		recordFirst = false;
		// Persisted so the recording state survives a restart of the screen.
		mEditor.putBoolean("recording", true);
		mEditor.apply();
		Intent intent = new Intent(mActivity, SkiPlotLocationService.class);
		if (MainActivity.skiCommonData.purposeToggleSelect == 0) {
			// 100 and 102 match LocationRequest's high-accuracy and balanced-power priorities, so
			// mode 0 samples every second and other modes every 15 seconds.
			intent.putExtra("interval", 1000);
			intent.putExtra("priority", 100);
		} else {
			intent.putExtra("interval", 15000);
			intent.putExtra("priority", 102);
		}
		// startForegroundService exists only from API 26, so the service is started only on O and
		// later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mActivity.startForegroundService(intent);
		}
		// Either permission is enough; setMyLocationEnabled throws SecurityException when neither
		// is granted.
		if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			gMap.setMyLocationEnabled(true);
			gMap.getUiSettings().setMyLocationButtonEnabled(true);
		}
		recordButton.setText("記録中");
		recordButton.setBackgroundColor(Color.MAGENTA);
	}
}
