/*
 * Runs the app's main settings screen and ties together three flows. Launch first sends users to
 * Intro until "introDone" is set. After that, checkPermissions asks for contacts, phone-state and
 * call-log access (request 102), then overlay access through system settings (request 101), with a
 * dialog explaining why. A billing connection loads one product's details into skuDetailsMap and
 * the owned purchases into the "proVer" flag. The Pro button and a RESULT_OK from caller info
 * start the purchase, and onPurchasesUpdated acknowledges it and queries purchases again. Ads and
 * the Pro row stay visible only while "proVer" is false.
 */
package com.syvovo.madcallerinfo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Preferences extends AppCompatActivity implements PurchasesUpdatedListener {

	SharedPreferences prefs;

	/**
	 * Set once runtime permissions have been requested, so a later check with them granted goes
	 * straight to overlay settings instead of the dialog.
	 */
	private boolean overlayRequested = false;
	private int sdkVersion;
	/**
	 * Holds 39 chars: 0 to 9, then a to z, with the last three left as char zero.
	 */
	private final char[] digits = new char[26 + 10 + 3];
	private BillingClient billingClient;
	/**
	 * Product id to SkuDetails, filled by querySkuDetails and read by launchPurchase; it stays
	 * empty until billing setup and the query have finished.
	 */
	private HashMap skuDetailsMap;

	/**
	 * Last dialog shown; being non-null also tells checkPermissions the explanation has been seen
	 * once.
	 */
	AlertDialog permissionsDialog;

	public Preferences(){
		// For example, i=3 gives '3' and i=10 gives 'a'.
		for (int i = 0; i < 10; i++) {
			digits[i] = (char) (i + '0');
		}
		for (int i = 10; i < 10 + 26; i++) {
			digits[i] = (char) (i + 'a' - 10);
		}
	}

	/**
	 * Only the "permissions" type inflates a layout. Each button is wired only if the layout has
	 * it, and the positive one re-runs the permission check.
	 */
	private void showDialog(final String type, final String text, @Nullable Map extras) {

		final View contentView;
		AlertDialog.Builder ab = new AlertDialog.Builder(this, R.style.DialogTheme);

		if (type.equals("permissions"))
			contentView = LayoutInflater.from(this).inflate(R.layout.dialog_permissions, null);
		else
			contentView = null;

		ab.setView(contentView);
		permissionsDialog = ab.create();
		permissionsDialog.show();

		WindowManager.LayoutParams params = permissionsDialog.getWindow().getAttributes();
		// Dims the screen to 0.7 behind the dialog, darker than the 0.4 used for the activity
		// itself.
		params.dimAmount = 0.7f;
		permissionsDialog.getWindow().setAttributes(params);

		TextView dialogText = contentView.findViewById(R.id.dialogText);
		if(dialogText!=null)
			dialogText.setText(text);

		Button positiveButton = (Button) contentView.findViewById(R.id.dialogPositive);
		if(positiveButton!=null) {
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					permissionsDialog.dismiss();
					// Once the dialog has been shown, permissionsDialog is non-null, so this pass
					// opens overlay settings if runtime permissions are granted.
					checkPermissions();
				}
			});
		}

		Button exitButton = (Button) contentView.findViewById(R.id.dialogExit);
		if(exitButton!=null) {
			exitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					permissionsDialog.dismiss();
					finish();
				}
			});
		}

		Button laterButton = (Button) contentView.findViewById(R.id.dialogLater);
		if(laterButton!=null) {
			laterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					permissionsDialog.dismiss();
				}
			});
		}

		Button negativeButton = (Button) contentView.findViewById(R.id.dialogNegative);
		if(negativeButton!=null) {
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					permissionsDialog.dismiss();
				}
			});
		}
	}

	public void onClickCallerInfo(View v) {
		// Request code 100; onActivityResult starts the purchase when this returns RESULT_OK.
		startActivityForResult(new Intent(getBaseContext(),
				PrefCallerInfo.class), 100);
	}

	public void onClickClose(View v) {
		finish();
	}

	public void onClickInfo(View v) {
		Intent i = new Intent(getBaseContext(), PrefInfo.class);

		// On API 16 and up, the info screen scales up from the bounds of the tapped view.
		if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
			startActivity(
					i,
					ActivityOptions.makeScaleUpAnimation(v, 0, 0,
							v.getWidth(), v.getHeight()).toBundle()
			);
		} else {
			startActivity(i);
		}

	}

	public void onClickPro(View v) {
		launchPurchase();
	}

	@Override
		public void onCreate(Bundle savedInstanceState) {

			// Ads and billing start before the intro check, so they start even when this activity
			// finishes at once.
			MobileAds.initialize(this, initializationStatus -> onAdsInitialized(initializationStatus));

        setupBillingClient();

			prefs = getSharedPreferences("com.syvovo.madcallerinfo", MODE_PRIVATE);

			sdkVersion = Build.VERSION.SDK_INT;
			super.onCreate(savedInstanceState);
			// The title feature is requested before setContentView, which the window requires.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			// Until the intro has been completed, this hands off to Intro and returns before any
			// layout or version text is set.
			if (!prefs.getBoolean("introDone", false)) {
				startActivity(new Intent(getBaseContext(), Intro.class));
				finish();
				return;
			} else {
				checkPermissions();
			}
			setContentView(R.layout.preferences);
			showVersion();

			// Only non-pro users get a loaded ad and the Pro row.
			if (!prefs.getBoolean("proVer", false)) {
				AdView mAdView = (AdView) findViewById(R.id.adView);
				AdRequest adRequest = new AdRequest.Builder().build();
				mAdView.loadAd(adRequest);
				mAdView.setVisibility(View.VISIBLE);
				findViewById(R.id.settingLayoutPro).setVisibility(View.VISIBLE);
			}
		}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 100:
				if (resultCode == Activity.RESULT_OK) {
					launchPurchase();
				}
				break;
			case 101:
					// Returning from overlay settings, the check waits one second and shows the
					// dialog again if overlay access is still missing.
					if (sdkVersion >= Build.VERSION_CODES.M) {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (!Settings.canDrawOverlays(Preferences.this)) {
									showDialog("permissions",getResources().getString(R.string.permissionsNeeded), null);
								}
							}
						}, 1000);
					}
			default:
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);
		// A cancelled prompt gives empty arrays, so the loop is skipped and checkPermissions asks
		// again. Any denied entry shows the dialog instead.
		switch (requestCode) {
		case 102: {
			// If request (User prompt) is cancelled, result arrays are empty.
			for (int grantResult : grantResults) {
				if (grantResult == PackageManager.PERMISSION_GRANTED) {
					continue;
				} else {
					showDialog("permissions", getResources().getString(R.string.permissionsNeeded), null);
					return;
				}
			}
			checkPermissions();
			return;
		}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Overlay access is handled only after the three runtime permissions are granted, and only on
	 * API 23 and up. The first time it shows the dialog. Once a dialog exists or a runtime request
	 * has been made, it opens the overlay settings page for this package.
	 */
	private void checkPermissions() {

		/*
		 * Request the following Permissions: READ_CONTACTS, READ_PHONE_STATE,
		 * SYSTEM_ALERT_WINDOW, READ_CALL_LOG
		 */

		if ((ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_CONTACTS)
				== PackageManager.PERMISSION_GRANTED)
				&& (ContextCompat.checkSelfPermission(this,
						Manifest.permission.READ_PHONE_STATE)
						== PackageManager.PERMISSION_GRANTED)
				&& (ContextCompat.checkSelfPermission(this,
						Manifest.permission.READ_CALL_LOG)
						== PackageManager.PERMISSION_GRANTED)) {

			if (sdkVersion >= Build.VERSION_CODES.M)
				if (!Settings.canDrawOverlays(this)) {
					if ((permissionsDialog != null) || (overlayRequested == true)) {
						if(permissionsDialog!=null)
							permissionsDialog.dismiss();
						@SuppressLint("InlinedApi")
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
								Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, 101);
					} else {
						showDialog("permissions", getResources().getString(R.string.permissionsNeeded), null);
					}
				}
		} else {
			// Marks the request so the next check with everything granted skips the dialog.
			overlayRequested = true;
			ActivityCompat.requestPermissions(this, new String[] {
							Manifest.permission.READ_CONTACTS,
							Manifest.permission.READ_PHONE_STATE,
							Manifest.permission.READ_CALL_LOG }, 102);
		}
	}

	/**
	 * Asks for details of the one in-app product, whose id is stored reversed and turned back by
	 * reverseString. A non-null response replaces the whole map, and a null one leaves it as it
	 * was.
	 */
	private void querySkuDetails() {

		List<String> skuList = new ArrayList<>();
		skuList.add(reverseString("34243_saffd_erf.543.v_p"));
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
		billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List skuDetailsList) {

				if (skuDetailsList != null) {
					skuDetailsMap.clear();
					for (Object obj : skuDetailsList) {
						SkuDetails skuDetails = (SkuDetails) obj;
						skuDetailsMap.put(skuDetails.getSku(), skuDetails);
					}
				}
			}
		});
	}

	/**
	 * A purchased item not yet acknowledged is acknowledged, and the callback, whatever its
	 * result, re-queries purchases so processPurchases can set "proVer". Pending purchases only
	 * show a notice.
	 */
	private void handlePurchase(Purchase purchase) {
		// Grant entitlement to the user.

		AcknowledgePurchaseResponseListener consumeListener = new AcknowledgePurchaseResponseListener() {
			@Override
			public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
				queryPurchases();
			}
		};

		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			if (!purchase.isAcknowledged()) {
				AcknowledgePurchaseParams acknowledgePurchaseParams =
						AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build();
				billingClient.acknowledgePurchase(acknowledgePurchaseParams,consumeListener);
			}
		}
		else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
			Toast.makeText(this,getResources().getString(R.string.purchasePending), Toast.LENGTH_LONG).show();
		}
	}

	private static void onAdsInitialized(final InitializationStatus initializationStatus){}

	/**
	 * The flag is committed synchronously before the UI changes. The class-name check is true only
	 * for this exact class, and errors while hiding views are ignored.
	 */
	private void unlockProFeatures(){
		prefs.edit().putBoolean("proVer",true).commit();
		Toast.makeText(this,getResources().getString(R.string.proUnlocked), Toast.LENGTH_LONG).show();
		try {
			if (Preferences.this.getClass().getSimpleName().equals("Preferences")) {
				Preferences.this.findViewById(R.id.settingLayoutPro).setVisibility(View.GONE);
				Preferences.this.findViewById(R.id.adView).setVisibility(View.GONE);
			}
		} catch (Exception ex) {}
	}

	/**
	 * Does nothing until the product details have loaded. The flow's outcome arrives in
	 * onPurchasesUpdated, not through the discarded response code.
	 */
	private void launchPurchase(){

		Object skuObject = skuDetailsMap.get(reverseString("34243_saffd_erf.543.v_p"));
		if(skuObject!=null) {
			BillingFlowParams billingFlowParams = BillingFlowParams
					.newBuilder()
					.setSkuDetails((SkuDetails)skuObject)
					.build();
			billingClient.launchBillingFlow(Preferences.this, billingFlowParams).getResponseCode();
		}
	}

	@Override
	public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List purchases) {
		// An OK result with a null list reaches the last branch and shows the error toast. Cancel
		// and already-owned results stay silent.
		if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
				&& (purchases != null)) {
			for (Object purchase : purchases) {
				handlePurchase((Purchase)purchase);
			}
		} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
		} else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			Toast.makeText(Preferences.this,getResources().getString(R.string.purchaseError), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only purchased, acknowledged items with the product id set "proVer" to true, and only when
	 * it is not already set. A null or empty list resets it to false.
	 */
	private void processPurchases(BillingResult billingResult, List purchasesList) {
		if (purchasesList != null && purchasesList.size() >= 1) {
			for (int x = 0; x < purchasesList.size(); x++) {
				ArrayList skus = ((Purchase)purchasesList.get((int)x)).getSkus();
				if ((((Purchase)purchasesList.get((int)x)).getPurchaseState() == Purchase.PurchaseState.PURCHASED)
						&& (((Purchase)purchasesList.get((int)x)).isAcknowledged())) {
					if (skus.contains(reverseString("34243_saffd_erf.543.v_p"))
							&& !prefs.getBoolean("proVer",false)) {
						prefs.edit().putBoolean("proVer",true).apply();
						// The flag is applied first, and unlockProFeatures then runs on the UI
						// thread because it touches views.
						runOnUiThread(() -> unlockProFeatures());
					}
				} else if (((Purchase)purchasesList.get((int)x)).getPurchaseState() == Purchase.PurchaseState.PENDING) {
					Toast.makeText(Preferences.this,getResources().getString(R.string.purchasePending), Toast.LENGTH_LONG).show();
				}
			}
		} else {
			prefs.edit().putBoolean("proVer",false).apply();
		}
	}

	private void queryPurchases() {
		billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,(billingResult, purchasesList) -> processPurchases(billingResult,purchasesList));
	}

	/**
	 * Reverses character order, for example "abc" becomes "cba".
	 */
	static String reverseString(String str) {
		return new StringBuilder(str).reverse().toString();
	}

	private void showVersion() {
		// Uses the same 0.4 dimming as the other settings screens.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.dimAmount = 0.4f;
		getWindow().setAttributes(params);

		String versionString = "";

		// The text is the version label, a space and the version name; if the lookup fails, the
		// field is shown empty.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionString = getResources().getString(R.string.version)
					+ " " + pInfo.versionName;
		} catch (Exception e) {
		}

		TextView version = (TextView) findViewById(R.id.settingVersion);
		version.setText(versionString);
	}

	/**
	 * Creates the map before connecting, so lookups made before setup finishes find no entry. Only
	 * a successful setup triggers the two queries, and a disconnect does nothing.
	 */
	private void setupBillingClient() {
		skuDetailsMap = new HashMap();

		billingClient = BillingClient.newBuilder(this)
				.setListener(this)
				.enablePendingPurchases()
				.build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					querySkuDetails();
					queryPurchases();
				}
			}
			@Override
			public void onBillingServiceDisconnected() {}
		});
	}
}
