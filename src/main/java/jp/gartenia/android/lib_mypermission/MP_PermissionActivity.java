/*
 * Leads the user through the permissions that the launching intent switches on, one step at a
 * time, and opens a target activity once none is missing. onCreate reads flags, texts and the
 * target class from extras, and sets the layout only if MpPermissionUtil.needsPermission reports a
 * gap. onResume repeats that check and either rebuilds the steps through bindViews or launches the
 * target and finishes. Each step's click handler restarts MP_PermissionAutobackService with an
 * extra naming that permission, then opens a settings screen or a runtime request. Static fields
 * keep the target class and last launch time across instances.
 */
package jp.gartenia.android.lib_mypermission;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.airbnb.lottie.LottieAnimationView;

import permission.MpPermissionUtil;

/**
 * Holds one switch, one description and one set of row views per permission kind. The switches
 * decide which rows exist, and a fixed order decides which missing permission becomes the single
 * active step.
 */
public class MP_PermissionActivity extends AppCompatActivity {
	/**
	 * Per-permission switches, copied from intent extras in onCreate. False hides that row in
	 * bindViews and is passed as false to every needsPermission check, so that permission is never
	 * asked for.
	 */
	boolean notificationEnabled = false;
	boolean overlayEnabled = false;
	boolean usageEnabled = false;
	boolean systemEnabled = false;
	boolean accessEnabled = false;
	boolean bluetoothEnabled = false;
	boolean manageStorageEnabled = false;
	/**
	 * Lottie animations, one per row. bindViews plays only the active row's animation and makes
	 * the others INVISIBLE, so they keep their space in the layout.
	 */
	LottieAnimationView overlayAnim;
	LottieAnimationView usageAnim;
	LottieAnimationView systemAnim;
	LottieAnimationView accessAnim;
	LottieAnimationView notificationAnim;
	LottieAnimationView bluetoothAnim;
	LottieAnimationView manageStorageAnim;
	/**
	 * Clickable row containers. A row is hidden with GONE when its permission is switched off;
	 * otherwise it is enabled only while it is the active step.
	 */
	LinearLayout notificationRipple;
	LinearLayout overlayRipple;
	LinearLayout usageRipple;
	LinearLayout systemRipple;
	LinearLayout accessRipple;
	LinearLayout bluetoothRipple;
	LinearLayout storageRipple;
	LinearLayout locationRipple;
	LinearLayout manageStorageRipple;
	/**
	 * Step-number badges. bindViews writes the running count of switched-on rows into each one,
	 * then restyles the active badge with mp_textColor and mp_rounded_textview and every other
	 * badge with mp_textColor16 and mp_rounded_textview2.
	 */
	TextView notificationText;
	TextView overlayText;
	TextView usageText;
	TextView systemText;
	TextView accessText;
	TextView bluetoothText;
	TextView storageText;
	TextView locationText;
	TextView manageStorageText;
	/**
	 * Row title views, looked up in bindViews; this class sets no text on them.
	 */
	TextView overlayTitle;
	TextView usageTitle;
	TextView systemTitle;
	TextView accessTitle;
	TextView notificationTitle;
	TextView bluetoothTitle;
	TextView manageStorageTitle;
	TextView storageTitle;
	TextView locationTitle;
	/**
	 * Description views that receive the matching description strings in bindViews.
	 */
	TextView overlayDescView;
	TextView usageDescView;
	TextView systemDescView;
	TextView accessDescView;
	TextView notificationDescView;
	/**
	 * Description texts from the *_desc extras. The empty defaults are replaced in onCreate by
	 * getStringExtra, which returns null when an extra is absent.
	 */
	String notificationDesc = "";
	String overlayDesc = "";
	String usageDesc = "";
	String systemDesc = "";
	String accessDesc = "";
	/**
	 * Body text for the dialog shown before the access settings open, read from the
	 * access_desc_dialog extra.
	 */
	String accessDialogMessage = "";
	/**
	 * Package name passed to MpPermissionUtil for the access check and the settings screen, and
	 * forwarded to the autoback service as access_package. It may be null when the extra is
	 * missing.
	 */
	String accessPackage = "";
	String bluetoothDesc = "";
	String manageStorageDesc = "";
	/**
	 * Same role as the switches above, for the storage and location rows.
	 */
	boolean storageEnabled = false;
	boolean locationEnabled = false;
	String storageDesc = "";
	String locationDesc = "";
	TextView bluetoothDescView;
	TextView manageStorageDescView;
	TextView storageDescView;
	TextView locationDescView;
	LottieAnimationView storageAnim;
	LottieAnimationView locationAnim;
	/**
	 * Obtained only when the overlay watcher is first registered in requestOverlayPermission.
	 * onOpChanged and onDestroy reuse it to stop watching.
	 */
	AppOpsManager appOpsManager;
	/**
	 * Latest access dialog. The OK and Cancel listeners dismiss it through this field, and each
	 * showAccessDialog call replaces it.
	 */
	AlertDialog dialog;
	Button okButton;
	Button cancelButton;
	TextView accessDialogText;
	/**
	 * Opened with the name mp in onCreate and reopened in onRequestPermissionsResult. It holds the
	 * *_syokaizumi flags that the runtime-permission click handlers read.
	 */
	private SharedPreferences prefs = null;
	/**
	 * Static, so the value read by the most recent onCreate is shared by every instance; it
	 * becomes null when the latest intent has no class_name extra.
	 */
	static String targetClassName = "";
	/**
	 * Resolved with Class.forName from targetClassName. It keeps its old value when a later intent
	 * has no class name or the lookup fails, so a target from an earlier launch can still be
	 * started.
	 */
	static Class<?> targetClass;
	/**
	 * Wall-clock time in milliseconds of the last target launch, shared by all instances. onCreate
	 * and onResume skip a new launch when it is less than 100 ms old.
	 */
	static long lastLaunchTime;

	/**
	 * Builds and shows the access confirmation dialog from the mp_access_dialog layout. Only its
	 * OK button goes on to the autoback service and the settings screen; Cancel just closes it.
	 */
	void showAccessDialog(Context context) {
		View dialogView = LayoutInflater.from(context).inflate(R.layout.mp_access_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		okButton = dialogView.findViewById(R.id.ok_btn);
		cancelButton = dialogView.findViewById(R.id.cancel_btn);
		accessDialogText = dialogView.findViewById(R.id.access_text);
		accessDialogText.setText(accessDialogMessage);
		builder.setView(dialogView);
		dialog = builder.create();
		// Clears the dialog window's own background, so only the inflated layout is drawn.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// A back press closes the dialog the same way Cancel does, without starting the service.
		dialog.setCancelable(true);
		dialog.show();
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				dialog.dismiss(); // ダイアログを閉じる

				// Stops any running autoback service before starting it again, so the new start
				// carries the access extras. A failure in either step is caught and dropped, and
				// the settings screen still opens.
				try {
					stopService(new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class));
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
					Intent i = new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class);
					// The service receives the access flag and the package name as extras.
					i.putExtra("access", true);
					i.putExtra("access_package", accessPackage);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startService(i);
				} catch (Exception e) {
					e.getStackTrace();
				}

				// The settings screen is opened last, after the service was started, so the
				// service is already running when the user leaves this screen.
				MpPermissionUtil.openAccessSettings(MP_PermissionActivity.this, accessPackage);

			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss(); // ダイアログを閉じる
			}
		});
	}

	/**
	 * Rebuilds the step list on each onResume: it looks up all rows, fills descriptions, hides
	 * switched-off rows, numbers the rest, then marks at most one row as active. The active row is
	 * the first switched-on, still-missing permission in the order overlay, usage, system,
	 * storage, location, bluetooth, manage storage, access, notification. If none matches, styles
	 * and listeners stay as they were.
	 */
	void bindViews() {
		this.overlayRipple = this.findViewById(R.id.ripple1);
		this.overlayText = this.findViewById(R.id.text1);
		this.overlayAnim = this.findViewById(R.id.anim1);
		this.usageRipple = this.findViewById(R.id.ripple2);
		this.usageText = this.findViewById(R.id.text2);
		this.usageAnim = this.findViewById(R.id.anim2);
		this.systemRipple = this.findViewById(R.id.ripple3);
		this.systemText = this.findViewById(R.id.text3);
		this.systemAnim = this.findViewById(R.id.anim3);
		this.accessRipple = this.findViewById(R.id.ripple4);
		this.accessText = this.findViewById(R.id.text4);
		this.accessAnim = this.findViewById(R.id.anim4);
		this.overlayTitle = this.findViewById(R.id.text1_title);
		this.usageTitle = this.findViewById(R.id.text2_title);
		this.systemTitle = this.findViewById(R.id.text3_title);
		this.accessTitle = this.findViewById(R.id.text4_title);
		this.overlayDescView = this.findViewById(R.id.text1_setsumei);
		this.usageDescView = this.findViewById(R.id.text2_setsumei);
		this.systemDescView = this.findViewById(R.id.text3_setsumei);
		this.accessDescView = this.findViewById(R.id.text4_setsumei);
		// The description values may be null when an extra was missing; TextView shows null as
		// empty text.
		this.overlayDescView.setText(this.overlayDesc);
		this.usageDescView.setText(this.usageDesc);
		this.systemDescView.setText(this.systemDesc);
		this.accessDescView.setText(this.accessDesc);
		this.storageRipple = this.findViewById(R.id.ripple6);
		this.storageText = this.findViewById(R.id.text6);
		this.storageAnim = this.findViewById(R.id.anim6);
		this.storageTitle = this.findViewById(R.id.text6_title);
		this.storageDescView = this.findViewById(R.id.text6_setsumei);
		this.storageDescView.setText(this.storageDesc);
		this.locationRipple = this.findViewById(R.id.ripple7);
		this.locationText = this.findViewById(R.id.text7);
		this.locationAnim = this.findViewById(R.id.anim7);
		this.locationTitle = this.findViewById(R.id.text7_title);
		this.locationDescView = this.findViewById(R.id.text7_setsumei);
		this.locationDescView.setText(this.locationDesc);
		this.bluetoothRipple = this.findViewById(R.id.ripple8);
		this.bluetoothText = this.findViewById(R.id.text8);
		this.bluetoothAnim = this.findViewById(R.id.anim8);
		this.bluetoothTitle = this.findViewById(R.id.text8_title);
		this.bluetoothDescView = this.findViewById(R.id.text8_setsumei);
		this.bluetoothDescView.setText(this.bluetoothDesc);
		this.manageStorageRipple = this.findViewById(R.id.ripple9);
		this.manageStorageText = this.findViewById(R.id.text9);
		this.manageStorageAnim = this.findViewById(R.id.anim9);
		this.manageStorageTitle = this.findViewById(R.id.text9_title);
		this.manageStorageDescView = this.findViewById(R.id.text9_setsumei);
		this.manageStorageDescView.setText(this.manageStorageDesc);
		this.notificationRipple = this.findViewById(R.id.ripple10);
		this.notificationText = this.findViewById(R.id.text10);
		this.notificationAnim = this.findViewById(R.id.anim10);
		this.notificationTitle = this.findViewById(R.id.text10_title);
		this.notificationDescView = this.findViewById(R.id.text10_setsumei);
		this.notificationDescView.setText(this.notificationDesc);
		// Switched-off rows become GONE so they take no space; switched-on rows keep the
		// visibility the layout gives them.
		if (this.overlayEnabled == false) {
			this.overlayRipple.setVisibility(View.GONE);
		}
		if (this.usageEnabled == false) {
			this.usageRipple.setVisibility(View.GONE);
		}
		if (this.systemEnabled == false) {
			this.systemRipple.setVisibility(View.GONE);
		}
		if (this.accessEnabled == false) {
			this.accessRipple.setVisibility(View.GONE);
		}
		if (this.storageEnabled == false) {
			this.storageRipple.setVisibility(View.GONE);
		}
		if (this.locationEnabled == false) {
			this.locationRipple.setVisibility(View.GONE);
		}
		if (this.bluetoothEnabled == false) {
			this.bluetoothRipple.setVisibility(View.GONE);
		}
		if (this.manageStorageEnabled == false) {
			this.manageStorageRipple.setVisibility(View.GONE);
		}
		if (this.notificationEnabled == false) {
			this.notificationRipple.setVisibility(View.GONE);
		}
		// Numbers the switched-on rows in the same order used to pick the active step, so the
		// badges count up with no gaps. For example, with overlay, storage and notification on,
		// overlay shows 1, storage 2 and notification 3.
		int enableCount = 0;
		if (this.overlayEnabled) {
			enableCount++;
			this.overlayText.setText(String.valueOf(enableCount));
		}
		if (this.usageEnabled) {
			enableCount++;
			this.usageText.setText(String.valueOf(enableCount));
		}
		if (this.systemEnabled) {
			enableCount++;
			this.systemText.setText(String.valueOf(enableCount));
		}
		if (this.storageEnabled) {
			enableCount++;
			this.storageText.setText(String.valueOf(enableCount));
		}
		if (this.locationEnabled) {
			enableCount++;
			this.locationText.setText(String.valueOf(enableCount));
		}
		if (this.bluetoothEnabled) {
			enableCount++;
			this.bluetoothText.setText(String.valueOf(enableCount));
		}
		if (this.manageStorageEnabled) {
			enableCount++;
			this.manageStorageText.setText(String.valueOf(enableCount));
		}
		// Access is counted after manage storage and before notification, matching the order of
		// the branches below; with all nine switched on it shows 8.
		if (this.accessEnabled) {
			enableCount++;
			this.accessText.setText(String.valueOf(enableCount));
		}
		if (this.notificationEnabled) {
			enableCount++;
			this.notificationText.setText(String.valueOf(enableCount));
		}
		// 権限リクエスト===============================================================
		if (this.overlayEnabled && MpPermissionUtil.canDrawOverlays(this) == false && (MpPermissionUtil.overlayGranted == false || MpPermissionUtil.overlayChangedTime + 20000 < System.currentTimeMillis())) {
			// Overlay step: taken when it is switched on, canDrawOverlays is false, and no grant
			// was recorded by onOpChanged in the last 20 seconds. A grant seen at 1,000,000 ms
			// gives overlayChangedTime + 20000 = 1,020,000. A resume at 1,005,000 therefore skips
			// this branch, while one at 1,025,000 takes it again. When overlayGranted is false,
			// the time window does not matter.
			this.overlayAnim.setVisibility(View.VISIBLE);
			this.overlayAnim.playAnimation();
			// Only the active row animates. The others become INVISIBLE rather than GONE, so the
			// rows keep their size.
			this.usageAnim.setVisibility(View.INVISIBLE);
			this.systemAnim.setVisibility(View.INVISIBLE);
			this.storageAnim.setVisibility(View.INVISIBLE);
			this.locationAnim.setVisibility(View.INVISIBLE);
			this.bluetoothAnim.setVisibility(View.INVISIBLE);
			this.manageStorageAnim.setVisibility(View.INVISIBLE);
			this.notificationAnim.setVisibility(View.INVISIBLE);
			this.accessAnim.setVisibility(View.INVISIBLE);
			// The active row is enabled and highlighted. Every other row is disabled and greyed,
			// so a row completed earlier stays visible but cannot be tapped.
			this.overlayRipple.setEnabled(true);
			// The theme-aware getColor overload exists only from API 23 (M); older devices use the
			// single-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.overlayText.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
			} else {
				this.overlayText.setTextColor(getResources().getColor(R.color.mp_textColor));
			}
			this.overlayText.setBackgroundResource(R.drawable.mp_rounded_textview);
			this.usageRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.usageText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.usageText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.usageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.systemRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.systemText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.systemText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.systemText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.storageRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.storageText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.storageText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.storageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.locationRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.locationText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.locationText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.locationText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.bluetoothRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.bluetoothText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.bluetoothText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.bluetoothText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.manageStorageRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.manageStorageText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.manageStorageText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.manageStorageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.notificationRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.notificationText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.notificationText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.notificationText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.accessRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.accessText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.accessText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.accessText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			// The listener is attached only to the active row. Disabled rows deliver no clicks, so
			// listeners left on them from earlier passes stay inert.
			this.overlayRipple.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onOverlayClick(v);
				}
			});
		} else if (this.usageEnabled && MpPermissionUtil.hasUsageAccess(this) == false) {
			// Usage step: reached only when the overlay step is not active, and taken while usage
			// is switched on but MpPermissionUtil.hasUsageAccess reports it missing.
			this.usageAnim.setVisibility(View.VISIBLE);
			this.usageAnim.playAnimation();
			this.overlayAnim.setVisibility(View.INVISIBLE);
			this.systemAnim.setVisibility(View.INVISIBLE);
			this.storageAnim.setVisibility(View.INVISIBLE);
			this.locationAnim.setVisibility(View.INVISIBLE);
			this.bluetoothAnim.setVisibility(View.INVISIBLE);
			this.manageStorageAnim.setVisibility(View.INVISIBLE);
			this.notificationAnim.setVisibility(View.INVISIBLE);
			this.accessAnim.setVisibility(View.INVISIBLE);
			// Same styling as the overlay branch, with the usage row as the only enabled one.
			this.usageRipple.setEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.usageText.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
			} else {
				this.usageText.setTextColor(getResources().getColor(R.color.mp_textColor));
			}
			this.usageText.setBackgroundResource(R.drawable.mp_rounded_textview);
			this.overlayRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.overlayText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.overlayText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.overlayText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.systemRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.systemText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.systemText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.systemText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.storageRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.storageText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.storageText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.storageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.locationRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.locationText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.locationText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.locationText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.bluetoothRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.bluetoothText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.bluetoothText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.bluetoothText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.manageStorageRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.manageStorageText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.manageStorageText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.manageStorageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.notificationRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.notificationText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.notificationText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.notificationText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.accessRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.accessText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.accessText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.accessText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			// Tapping restarts the service and opens the usage-access list through onUsageClick.
			this.usageRipple.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onUsageClick(v);
				}
			});
		} else if (this.systemEnabled && MpPermissionUtil.canWriteSettings(this) == false) {
			// System-settings step: overlay and usage need nothing, and
			// MpPermissionUtil.canWriteSettings is false.
			this.systemAnim.setVisibility(View.VISIBLE);
			this.systemAnim.playAnimation();
			this.overlayAnim.setVisibility(View.INVISIBLE);
			this.usageAnim.setVisibility(View.INVISIBLE);
			this.storageAnim.setVisibility(View.INVISIBLE);
			this.locationAnim.setVisibility(View.INVISIBLE);
			this.bluetoothAnim.setVisibility(View.INVISIBLE);
			this.manageStorageAnim.setVisibility(View.INVISIBLE);
			this.notificationAnim.setVisibility(View.INVISIBLE);
			this.accessAnim.setVisibility(View.INVISIBLE);
			// The system row is highlighted; the other eight rows are disabled and greyed.
			this.systemRipple.setEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.systemText.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
			} else {
				this.systemText.setTextColor(getResources().getColor(R.color.mp_textColor));
			}
			this.systemText.setBackgroundResource(R.drawable.mp_rounded_textview);
			this.overlayRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.overlayText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.overlayText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.overlayText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.usageRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.usageText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.usageText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.usageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.storageRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.storageText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.storageText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.storageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.locationRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.locationText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.locationText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.locationText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.bluetoothRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.bluetoothText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.bluetoothText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.bluetoothText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.manageStorageRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.manageStorageText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.manageStorageText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.manageStorageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.notificationRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.notificationText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.notificationText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.notificationText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.accessRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.accessText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.accessText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.accessText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			// Tapping leads to the write-settings screen for this package.
			this.systemRipple.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSystemClick(v);
				}
			});
		} else if (this.storageEnabled && MpPermissionUtil.hasStoragePermission(this) == false) {
			// Storage step. Whether tapping shows the runtime dialog or the app details screen is
			// decided in onStorageClick.
			this.storageAnim.setVisibility(View.VISIBLE);
			this.storageAnim.playAnimation();
			this.overlayAnim.setVisibility(View.INVISIBLE);
			this.usageAnim.setVisibility(View.INVISIBLE);
			this.systemAnim.setVisibility(View.INVISIBLE);
			this.locationAnim.setVisibility(View.INVISIBLE);
			this.bluetoothAnim.setVisibility(View.INVISIBLE);
			this.manageStorageAnim.setVisibility(View.INVISIBLE);
			this.notificationAnim.setVisibility(View.INVISIBLE);
			this.accessAnim.setVisibility(View.INVISIBLE);
			// The storage row is highlighted; the other eight rows are disabled and greyed.
			this.storageRipple.setEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.storageText.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
			} else {
				this.storageText.setTextColor(getResources().getColor(R.color.mp_textColor));
			}
			this.storageText.setBackgroundResource(R.drawable.mp_rounded_textview);
			this.overlayRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.overlayText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.overlayText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.overlayText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.usageRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.usageText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.usageText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.usageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.systemRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.systemText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.systemText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.systemText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.locationRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.locationText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.locationText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.locationText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.bluetoothRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.bluetoothText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.bluetoothText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.bluetoothText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.manageStorageRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.manageStorageText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.manageStorageText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.manageStorageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.notificationRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.notificationText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.notificationText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.notificationText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.accessRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.accessText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.accessText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.accessText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			// Tapping goes to onStorageClick, which may end in request code 100.
			this.storageRipple.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onStorageClick(v);
				}
			});
		} else if (this.locationEnabled && MpPermissionUtil.hasLocationPermission(this) == false) {
			// Location step, taken when MpPermissionUtil.hasLocationPermission is false and every
			// earlier step needs nothing.
			this.locationAnim.setVisibility(View.VISIBLE);
			this.locationAnim.playAnimation();
			this.overlayAnim.setVisibility(View.INVISIBLE);
			this.usageAnim.setVisibility(View.INVISIBLE);
			this.systemAnim.setVisibility(View.INVISIBLE);
			this.storageAnim.setVisibility(View.INVISIBLE);
			this.bluetoothAnim.setVisibility(View.INVISIBLE);
			this.manageStorageAnim.setVisibility(View.INVISIBLE);
			this.notificationAnim.setVisibility(View.INVISIBLE);
			this.accessAnim.setVisibility(View.INVISIBLE);
			// The location row is highlighted; the other eight rows are disabled and greyed.
			this.locationRipple.setEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.locationText.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
			} else {
				this.locationText.setTextColor(getResources().getColor(R.color.mp_textColor));
			}
			this.locationText.setBackgroundResource(R.drawable.mp_rounded_textview);
			this.overlayRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.overlayText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.overlayText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.overlayText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.usageRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.usageText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.usageText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.usageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.systemRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.systemText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.systemText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.systemText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.storageRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.storageText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.storageText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.storageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.bluetoothRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.bluetoothText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.bluetoothText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.bluetoothText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.manageStorageRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.manageStorageText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.manageStorageText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.manageStorageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.notificationRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.notificationText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.notificationText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.notificationText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.accessRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.accessText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.accessText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.accessText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			// Tapping goes to onLocationClick, which may end in request code 101.
			this.locationRipple.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onLocationClick(v);
				}
			});
		} else if (this.bluetoothEnabled && MpPermissionUtil.hasBluetoothPermission(this) == false) {
			// Bluetooth step, checked through MpPermissionUtil.hasBluetoothPermission after
			// location.
			this.bluetoothAnim.setVisibility(View.VISIBLE);
			this.bluetoothAnim.playAnimation();
			this.overlayAnim.setVisibility(View.INVISIBLE);
			this.usageAnim.setVisibility(View.INVISIBLE);
			this.systemAnim.setVisibility(View.INVISIBLE);
			this.storageAnim.setVisibility(View.INVISIBLE);
			this.locationAnim.setVisibility(View.INVISIBLE);
			this.manageStorageAnim.setVisibility(View.INVISIBLE);
			this.notificationAnim.setVisibility(View.INVISIBLE);
			this.accessAnim.setVisibility(View.INVISIBLE);
			// The bluetooth row is highlighted; the other eight rows are disabled and greyed.
			this.bluetoothRipple.setEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.bluetoothText.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
			} else {
				this.bluetoothText.setTextColor(getResources().getColor(R.color.mp_textColor));
			}
			this.bluetoothText.setBackgroundResource(R.drawable.mp_rounded_textview);
			this.overlayRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.overlayText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.overlayText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.overlayText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.usageRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.usageText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.usageText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.usageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.systemRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.systemText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.systemText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.systemText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.storageRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.storageText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.storageText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.storageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.locationRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.locationText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.locationText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.locationText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.manageStorageRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.manageStorageText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.manageStorageText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.manageStorageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.notificationRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.notificationText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.notificationText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.notificationText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.accessRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.accessText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.accessText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.accessText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			// Tapping goes to onBluetoothClick, which may end in request code 102.
			this.bluetoothRipple.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBluetoothClick(v);
				}
			});
		} else if (this.manageStorageEnabled && MpPermissionUtil.hasManageStoragePermission(this) == false) {
			// Manage-storage step, checked through MpPermissionUtil.hasManageStoragePermission; it
			// comes after the ordinary storage step.
			this.manageStorageAnim.setVisibility(View.VISIBLE);
			this.manageStorageAnim.playAnimation();
			this.overlayAnim.setVisibility(View.INVISIBLE);
			this.usageAnim.setVisibility(View.INVISIBLE);
			this.systemAnim.setVisibility(View.INVISIBLE);
			this.storageAnim.setVisibility(View.INVISIBLE);
			this.locationAnim.setVisibility(View.INVISIBLE);
			this.bluetoothAnim.setVisibility(View.INVISIBLE);
			this.notificationAnim.setVisibility(View.INVISIBLE);
			this.accessAnim.setVisibility(View.INVISIBLE);
			// The manage-storage row is highlighted; the other eight rows are disabled and greyed.
			this.manageStorageRipple.setEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.manageStorageText.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
			} else {
				this.manageStorageText.setTextColor(getResources().getColor(R.color.mp_textColor));
			}
			this.manageStorageText.setBackgroundResource(R.drawable.mp_rounded_textview);
			this.overlayRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.overlayText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.overlayText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.overlayText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.usageRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.usageText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.usageText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.usageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.systemRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.systemText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.systemText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.systemText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.storageRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.storageText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.storageText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.storageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.locationRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.locationText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.locationText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.locationText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.bluetoothRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.bluetoothText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.bluetoothText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.bluetoothText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.notificationRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.notificationText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.notificationText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.notificationText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.accessRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.accessText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.accessText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.accessText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			// Tapping opens the all-files-access screen through onManageStorageClick.
			this.manageStorageRipple.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onManageStorageClick(v);
				}
			});
		} else if (this.accessEnabled && MpPermissionUtil.isAccessEnabled(this, accessPackage) == false) {
			// Access step, checked for accessPackage through MpPermissionUtil.isAccessEnabled; it
			// can only become active once all seven earlier steps need nothing.
			this.accessAnim.setVisibility(View.VISIBLE);
			this.accessAnim.playAnimation();
			this.overlayAnim.setVisibility(View.INVISIBLE);
			this.usageAnim.setVisibility(View.INVISIBLE);
			this.systemAnim.setVisibility(View.INVISIBLE);
			this.storageAnim.setVisibility(View.INVISIBLE);
			this.locationAnim.setVisibility(View.INVISIBLE);
			this.bluetoothAnim.setVisibility(View.INVISIBLE);
			this.manageStorageAnim.setVisibility(View.INVISIBLE);
			this.notificationAnim.setVisibility(View.INVISIBLE);
			// The access row is highlighted; the other eight rows are disabled and greyed.
			this.accessRipple.setEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.accessText.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
			} else {
				this.accessText.setTextColor(getResources().getColor(R.color.mp_textColor));
			}
			this.accessText.setBackgroundResource(R.drawable.mp_rounded_textview);
			this.overlayRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.overlayText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.overlayText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.overlayText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.usageRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.usageText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.usageText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.usageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.systemRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.systemText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.systemText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.systemText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.storageRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.storageText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.storageText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.storageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.locationRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.locationText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.locationText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.locationText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.bluetoothRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.bluetoothText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.bluetoothText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.bluetoothText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.manageStorageRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.manageStorageText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.manageStorageText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.manageStorageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.notificationRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.notificationText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.notificationText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.notificationText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			// Tapping opens the explanation dialog first, instead of going straight to settings.
			this.accessRipple.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onAccessClick(v);
				}
			});
		} else if (this.notificationEnabled && MpPermissionUtil.hasNotificationPermission(this) == false) {
			// Notification step comes last, so it becomes active only after every other
			// switched-on permission is present.
			this.notificationAnim.setVisibility(View.VISIBLE);
			this.notificationAnim.playAnimation();
			this.overlayAnim.setVisibility(View.INVISIBLE);
			this.usageAnim.setVisibility(View.INVISIBLE);
			this.systemAnim.setVisibility(View.INVISIBLE);
			this.storageAnim.setVisibility(View.INVISIBLE);
			this.locationAnim.setVisibility(View.INVISIBLE);
			this.bluetoothAnim.setVisibility(View.INVISIBLE);
			this.manageStorageAnim.setVisibility(View.INVISIBLE);
			this.accessAnim.setVisibility(View.INVISIBLE);
			// The notification row is highlighted; the other eight rows are disabled and greyed.
			this.notificationRipple.setEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.notificationText.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
			} else {
				this.notificationText.setTextColor(getResources().getColor(R.color.mp_textColor));
			}
			this.notificationText.setBackgroundResource(R.drawable.mp_rounded_textview);
			this.overlayRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.overlayText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.overlayText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.overlayText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.usageRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.usageText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.usageText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.usageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.systemRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.systemText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.systemText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.systemText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.storageRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.storageText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.storageText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.storageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.locationRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.locationText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.locationText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.locationText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.bluetoothRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.bluetoothText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.bluetoothText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.bluetoothText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.manageStorageRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.manageStorageText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.manageStorageText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.manageStorageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			this.accessRipple.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.accessText.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				this.accessText.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			this.accessText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			// Tapping goes to onNotificationClick, whose path depends on the API level.
			this.notificationRipple.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onNotificationClick(v);
				}
			});
		}
	}

	// オーバーレイ権限の設定画面を開く
	public void requestOverlayPermission() {
		// When the permission is already present, only the shared overlayGranted flag is set to
		// true and no screen opens.
		try {
			if (MpPermissionUtil.canDrawOverlays(this)) {
				MpPermissionUtil.overlayGranted = true;
			} else {
				// Registers the op-change watcher at most once per instance, because the field is
				// never set back to null. Passing a null package to startWatchingMode reports
				// changes for every package, which onOpChanged filters.
				if (opChangedListener == null) {
					appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
					MpPermissionUtil.overlayGranted = MpPermissionUtil.canDrawOverlays(this);
					opChangedListener = new AppOpsManager.OnOpChangedListener() {
						@Override
						public void onOpChanged(String op, String packageName) {
							MP_PermissionActivity.this.onOpChanged(op, packageName);
						}
					};
					appOpsManager.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, null, opChangedListener);
				}
				// Reset to false right before leaving, so the first overlay change that
				// onOpChanged sees toggles it to true.
				MpPermissionUtil.overlayGranted = false;
				try {
					// Restarts the autoback service with the overlay extra before the settings
					// screen takes over.
					stopService(new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class));
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
					Intent i = new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class);
					i.putExtra("overlay", true);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startService(i);
				} catch (Exception e) {
					e.getStackTrace();
				}

				try {
					// Opens the system overlay screen scoped to this package. If it cannot be
					// started, the exception is dropped and the user stays on this screen.
					final Intent intent = new Intent(
							Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" + getPackageName()));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	// オーバーレイ権限の変更通知
	private void onOpChanged(String op, String packageName) {
		// Changes for other packages are ignored; this check is needed because the watcher was
		// registered without a package filter.
		if (!getPackageName().equals(packageName)) return;
		// The ^= both toggles overlayGranted and yields the new value, so the body runs only when
		// the flag flips to true. After requestOverlayPermission set it to false, the first
		// overlay change makes it true, stamps overlayChangedTime for the 20-second window in
		// bindViews, and stops watching. The && short circuit skips the toggle for other op names.
		if (AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW.equals(op) && (MpPermissionUtil.overlayGranted ^= true)) {
			MpPermissionUtil.overlayChangedTime = System.currentTimeMillis();
			appOpsManager.stopWatchingMode(opChangedListener);
		}
	}

	/**
	 * Set once in requestOverlayPermission. Non-null means this instance registered a watcher,
	 * which onDestroy releases.
	 */
	private AppOpsManager.OnOpChangedListener opChangedListener = null;

	/**
	 * Reads the configuration from the intent and chooses between showing the step screen and
	 * forwarding straight to the target. onResume runs the same decision again, and only there are
	 * the rows filled.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The click handlers read the *_syokaizumi flags from this field, so it has to be set
		// before any row can be tapped.
		this.prefs = this.getSharedPreferences("mp", Context.MODE_MULTI_PROCESS);

		Intent intent = getIntent();
		if (intent != null) {
			// Each switch defaults to false when its extra is absent, while each text becomes
			// null.
			this.notificationEnabled = intent.getBooleanExtra("notification", false);
			this.notificationDesc = intent.getStringExtra("notification_desc");
			this.overlayEnabled = intent.getBooleanExtra("overlay", false);
			this.overlayDesc = intent.getStringExtra("overlay_desc");
			this.usageEnabled = intent.getBooleanExtra("usage", false);
			this.usageDesc = intent.getStringExtra("usage_desc");
			this.systemEnabled = intent.getBooleanExtra("system", false);
			this.systemDesc = intent.getStringExtra("system_desc");
			this.accessEnabled = intent.getBooleanExtra("access", false);
			this.accessDesc = intent.getStringExtra("access_desc");
			this.accessDialogMessage = intent.getStringExtra("access_desc_dialog");
			this.accessPackage = intent.getStringExtra("access_package");
			this.storageEnabled = intent.getBooleanExtra("storage", false);
			this.storageDesc = intent.getStringExtra("storage_desc");
			this.locationEnabled = intent.getBooleanExtra("location", false);
			this.locationDesc = intent.getStringExtra("location_desc");
			this.bluetoothEnabled = intent.getBooleanExtra("bluetooth", false);
			this.bluetoothDesc = intent.getStringExtra("bluetooth_desc");
			this.manageStorageEnabled = intent.getBooleanExtra("manage_external_storage", false);
			this.manageStorageDesc = intent.getStringExtra("manage_external_storage_desc");
			// クラス名を取得
			targetClassName = intent.getStringExtra("class_name");
			// クラス名が空でない場合クラスを読み込む
			if (targetClassName != null && !targetClassName.equals("")) {
				try {
					// Class.forName uses this class's loader. If the name is not found, the trace
					// is printed and targetClass keeps its earlier value.
					targetClass = Class.forName(targetClassName);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		} else {
			// finish() does not end this method, so the permission check below still runs, with
			// every switch still false.
			finish();
		}
		// The layout is inflated only when a permission is still missing; otherwise the activity
		// finishes without showing content.
		if (MpPermissionUtil.needsPermission(this, this.overlayEnabled, this.usageEnabled, this.systemEnabled, this.storageEnabled, this.locationEnabled, this.bluetoothEnabled,
				this.manageStorageEnabled, this.accessEnabled, this.accessPackage, this.notificationEnabled)) {
			setContentView(R.layout.mp_activity_permission);
		} else {
			// Launches the target at most once per 100 ms across instances. With lastLaunchTime at
			// 5,000, a call at 5,050 sees 5,000 < 4,950 as false and skips; a call at 5,200
			// launches and stores 5,200. finish() runs either way.
			if (MP_PermissionActivity.lastLaunchTime < System.currentTimeMillis() - 100) {
				MP_PermissionActivity.lastLaunchTime = System.currentTimeMillis();

				// With no resolved target class, nothing is launched and the activity simply
				// finishes.
				if (MP_PermissionActivity.targetClass != null) {
					Intent i = new Intent(this, MP_PermissionActivity.targetClass);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}
			}
			finish();
		}


	}

	/**
	 * Releases the overlay watcher registered by this instance. appOpsManager is non-null whenever
	 * the listener is, because both are set in the same block.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (opChangedListener != null) {
			appOpsManager.stopWatchingMode(opChangedListener);
		}
	}

	/**
	 * Records that a runtime request was made, keyed by request code: 100 storage, 101 location,
	 * 102 bluetooth, 103 notification. The flag is written whatever the grant result. The click
	 * handlers combine it with shouldShowRequestPermissionRationale to choose between asking again
	 * and opening app details.
	 */
	@Override
	public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
		if (permsRequestCode == 100) {
			this.prefs = getSharedPreferences("mp", Context.MODE_MULTI_PROCESS);
			// apply() writes to disk in the background, but the new value is visible at once to
			// later reads through the same preferences object.
			SharedPreferences.Editor editor = this.prefs.edit();
			editor.putBoolean("storage_syokaizumi", true);
			editor.apply();
		} else if (permsRequestCode == 101) {
			this.prefs = getSharedPreferences("mp", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = this.prefs.edit();
			editor.putBoolean("location_syokaizumi", true);
			editor.apply();
		} else if (permsRequestCode == 102) {
			this.prefs = getSharedPreferences("mp", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = this.prefs.edit();
			editor.putBoolean("bluetooth_syokaizumi", true);
			editor.apply();
		} else if (permsRequestCode == 103) {
			this.prefs = getSharedPreferences("mp", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = this.prefs.edit();
			editor.putBoolean("notification_syokaizumi", true);
			editor.apply();
		} else {
			return;
		}
	}

	/**
	 * Runs after onCreate and after each return from a settings screen or permission dialog, so
	 * every return re-evaluates which step is active.
	 */
	protected void onResume() {
		super.onResume();

		try {
			// The autoback service is stopped whenever this screen comes back to the front; the
			// click handlers start it again before leaving.
			Intent i = new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class);
			stopService(i);
		} catch (Exception e) {
			e.getStackTrace();
		}

		// Same decision as in onCreate. bindViews looks up views in the layout that onCreate set
		// under the same condition.
		if (MpPermissionUtil.needsPermission(this, this.overlayEnabled, this.usageEnabled, this.systemEnabled, this.storageEnabled, this.locationEnabled, this.bluetoothEnabled,
				this.manageStorageEnabled, this.accessEnabled, this.accessPackage, this.notificationEnabled)) {
			bindViews();
		} else {
			// Same 100 ms guard as in onCreate, so a launch made there a moment ago is not
			// repeated here.
			if (MP_PermissionActivity.lastLaunchTime < System.currentTimeMillis() - 100) {
				MP_PermissionActivity.lastLaunchTime = System.currentTimeMillis();

				if (MP_PermissionActivity.targetClass != null) {
					Intent i = new Intent(this, MP_PermissionActivity.targetClass);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}
			}
			finish();
		}
	}

	/**
	 * Delegates entirely to requestOverlayPermission, which also handles the already-granted case.
	 */
	private void onOverlayClick(View v) {
		requestOverlayPermission();
	}

	private void onUsageClick(View v) {
		// Stops the autoback service, then restarts it with only the usage extra, so it runs with
		// that single pending permission.
		try {
			stopService(new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class));
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			Intent i = new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class);
			i.putExtra("usage", true);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(i);
		} catch (Exception e) {
			e.getStackTrace();
		}

		try {
			// This settings action carries no package URI, so the screen is the general
			// usage-access list rather than this app's entry.
			Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	private void onSystemClick(View v) {
		// Same stop-then-start of the autoback service, with the system extra.
		try {
			stopService(new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class));
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			Intent i = new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class);
			i.putExtra("system", true);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(i);
		} catch (Exception e) {
			e.getStackTrace();
		}

		try {
			// Opens the write-settings screen for this package through a package: URI.
			Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
			intent.setData(Uri.parse("package:" + getPackageName()));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	private void onStorageClick(View v) {
		// Restarts the autoback service with the storage extra before leaving for a dialog or
		// settings.
		try {
			stopService(new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class));
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			Intent i = new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class);
			i.putExtra("storage", true);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(i);
		} catch (Exception e) {
			e.getStackTrace();
		}

		// App details open only when a request was made before and no rationale is due, which is
		// the state once the system stops showing the dialog. First tap: the flag is false, so the
		// runtime request runs. After an ordinary denial the rationale is true, so it asks again.
		// After a permanent denial both conditions hold, so app details open.
		if (this.prefs.getBoolean("storage_syokaizumi", false) && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
			try {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", getPackageName(), null);
				intent.setData(uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.getStackTrace();
			}
		} else {
			try {
				// The result arrives in onRequestPermissionsResult as code 100, which sets
				// storage_syokaizumi.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
	}

	private void onLocationClick(View v) {
		// Restarts the autoback service with the location extra.
		try {
			stopService(new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class));
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			Intent i = new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class);
			i.putExtra("location", true);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(i);
		} catch (Exception e) {
			e.getStackTrace();
		}

		// Same choice as for storage, using ACCESS_FINE_LOCATION and the location_syokaizumi flag.
		if (this.prefs.getBoolean("location_syokaizumi", false) && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) == false) {
			try {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", getPackageName(), null);
				intent.setData(uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.getStackTrace();
			}
		} else {
			try {
				// The result arrives as code 101, which sets location_syokaizumi.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
	}

	private void onBluetoothClick(View v) {
		// Restarts the autoback service with the bluetooth extra.
		try {
			stopService(new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class));
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			Intent i = new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class);
			i.putExtra("bluetooth", true);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(i);
		} catch (Exception e) {
			e.getStackTrace();
		}

		// Same choice as for storage, using BLUETOOTH_CONNECT and the bluetooth_syokaizumi flag.
		if (this.prefs.getBoolean("bluetooth_syokaizumi", false) && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT) == false) {
			try {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", getPackageName(), null);
				intent.setData(uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.getStackTrace();
			}
		} else {
			try {
				// The result arrives as code 102, which sets bluetooth_syokaizumi.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 102);
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
	}

	private void onManageStorageClick(View v) {
		// Restarts the autoback service with the manage_external_storage extra. This handler has
		// no runtime-request path and always goes to settings.
		try {
			stopService(new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class));
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			Intent i = new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class);
			i.putExtra("manage_external_storage", true);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(i);
		} catch (Exception e) {
			e.getStackTrace();
		}

		try {
			// Opens the all-files-access screen for this package, built with Uri.fromParts.
			Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
			Uri uri = Uri.fromParts("package", getPackageName(), null);
			intent.setData(uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);

		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * Goes through the dialog; the service start and the settings screen happen only when OK is
	 * pressed.
	 */
	private void onAccessClick(View v) {
		showAccessDialog(MP_PermissionActivity.this);
	}

	private void onNotificationClick(View v) {
		// Restarts the autoback service with the notification extra.
		try {
			stopService(new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class));
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			Intent i = new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class);
			i.putExtra("notification", true);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(i);
		} catch (Exception e) {
			e.getStackTrace();
		}

		// POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); below that, the
		// handler goes straight to the app details screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Same choice as for storage, using the notification_syokaizumi flag.
			if (this.prefs.getBoolean("notification_syokaizumi", false) && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS) == false) {
				try {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", getPackageName(), null);
					intent.setData(uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				} catch (Exception e) {
					e.getStackTrace();
				}
			} else {
				try {
					// The result arrives as code 103, which sets notification_syokaizumi.
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 103);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		} else {
			try {
				// Before API 33 there is no runtime request for notifications, so app details is
				// the only path.
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", getPackageName(), null);
				intent.setData(uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
	}
}
