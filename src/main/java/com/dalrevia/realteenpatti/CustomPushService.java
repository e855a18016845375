/*
 * Receives push messages through the push library's GCM intent service and turns them into system
 * notifications while the app is in the background. onMessage logs the payload, sets up Helper's
 * shared static state with initContext, records stats, then calls generateNotification.
 * generateNotification reads the intent extras, fetches optional banner and large-icon images
 * through Helper's file cache, builds the notification and posts it. The built notification is
 * kept in the mNotification field, and the add methods change that shared field, so they only work
 * after build() has assigned it. The registration, deletion and error callbacks only log and then
 * pass on to the library.
 */
package com.dalrevia.realteenpatti;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.arellomobile.android.push.PushGCMIntentService;
import com.arellomobile.android.push.preference.SoundType;
import com.arellomobile.android.push.preference.VibrateType;
import com.arellomobile.android.push.utils.GeneralUtils;
import com.arellomobile.android.push.utils.PreferenceUtils;

@SuppressLint("NewApi")
public class CustomPushService extends PushGCMIntentService {

	private static final String TAG = Globals.TAG;
	/**
	 * Holds the most recent notification built by generateNotification. It is null until the first
	 * message arrives, so addLED, addCancel and addSoundAndVibrate throw NullPointerException if
	 * they run before a build.
	 */
	public Notification mNotification = null;

	protected void onRegistered(Context context, String id) {
		Helper.Log(TAG,"Registering Device message");
		super.onRegistered(context, id);
	}

	protected void onUnregistered(Context context, String id) {
		Helper.Log(TAG,"Unregistering device");
		super.onUnregistered(context, id);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Helper.Log(TAG,"Received message");
		Helper.Log(TAG,"Param Context" + context.getPackageCodePath() + "\n" + context.getPackageName() + "\n" + context.getPackageResourcePath() + "\n" + context.getPackageManager());
		Helper.Log(TAG,"param context : " + context.toString());
		// Requires the intent to carry extras, because getExtras() is dereferenced here before the
		// try block below.
		Helper.Log(TAG,"param intent value : " + intent.describeContents() +"\n " + intent.getAction() +"\n" + intent.getDataString()+"\n" + intent.getExtras().getString("message"));
		Helper.Log(TAG,"param Intent : " + intent.toString() + "\n" + intent.getExtras().toString());
		// Must run before generateNotification, because the image helpers build file paths from
		// the pnImagePath and image list that initContext sets up.
		Helper.initContext(context);
		StatsManager stats = new StatsManager();
		stats.logPushStats(context,intent);
		
		// Any failure while building or posting the notification is caught and logged, so the
		// service callback still returns normally.
		try {
			generateNotification(context, intent);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, e.getMessage());
		}
	}

	protected void onDeletedMessages(Context context, int total) {
		Helper.Log(TAG,"Received deleted messages notification");
		super.onDeletedMessages(context, total);
	}

	protected void onError(Context context, String errorId) {
		Helper.Log(TAG,"Messaging registration error: " + errorId);
		super.onError(context, errorId);
	}

	protected boolean onRecoverableError(Context context, String errorId) {
		Helper.Log(TAG,"Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	public PendingIntent getPendingIntent() {
		// With request code 0 and flags 0, repeated calls return the existing matching
		// PendingIntent instead of creating a distinct one.
		return PendingIntent.getActivity(this, 0, new Intent(this, HandleNotificationActivity.class), 0);
	}

	public NotificationManager getNotificationManager() {
		return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	/**
	 * Only acts when push is true. It sets a white LED that blinks 100 ms on and 1000 ms off on
	 * the current mNotification.
	 */
	public void addLED(boolean push) {
		if (push) {
			mNotification.ledARGB = 0xFFFFFFFF;
			mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
			mNotification.ledOnMS = 100;
			mNotification.ledOffMS = 1000;
		}
	}

	/**
	 * Uses the raw resource whose name matches soundName and builds an android.resource URI from
	 * its numeric id. A null, empty or unknown name leaves resId at 0 and falls back to the system
	 * default sound flag.
	 */
	private static void addPushNotificationSound(Context context,
			Notification notification, String soundName) {
		int resId = 0;

		if (soundName != null && soundName.length() != 0) {
			resId = context.getResources().getIdentifier(soundName, "raw",
					context.getPackageName());
		}

		if (resId != 0) {
			notification.sound = Uri.parse("android.resource://"
					+ context.getPackageName() + "/" + resId);
		} else {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
	}

	/**
	 * Returns true only when the package holds the VIBRATE permission. Any exception from the
	 * check is logged and treated as not granted.
	 */
	private static boolean phoneHaveVibratePermission(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			int res = pm.checkPermission(Manifest.permission.VIBRATE,
					context.getPackageName());
			if (res == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		} catch (Exception er) {
			Helper.Log(TAG,"error in checking vibrate permission");
		}
		return false;
	}

	/**
	 * Applies the push library's stored sound and vibrate preferences to mNotification. ALWAYS
	 * applies without condition, while DEFAULT_MODE follows the ringer mode. For example, with
	 * DEFAULT_MODE sound and the ringer in vibrate mode, no sound is added but DEFAULT_MODE
	 * vibration is.
	 */
	public void addSoundAndVibrate(Context c, Bundle bundle) {
		SoundType sound_type = PreferenceUtils.getSoundType(c);
		VibrateType vibrateType = PreferenceUtils.getVibrateType(c);
		// The extra under key s is passed on as the raw resource name. When it is missing, the
		// default sound is used.
		String soundNameJSON = (String) bundle.get("s");
		AudioManager am = (AudioManager) c
				.getSystemService(Context.AUDIO_SERVICE);

		if (sound_type == SoundType.ALWAYS
				|| (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && sound_type == SoundType.DEFAULT_MODE)) {
			addPushNotificationSound(c, mNotification, soundNameJSON);
		}

		if (vibrateType == VibrateType.ALWAYS
				|| (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE && vibrateType == VibrateType.DEFAULT_MODE)) {
			if (phoneHaveVibratePermission(c)) {
				mNotification.defaults |= Notification.DEFAULT_VIBRATE;
			}
		}
	}

	/**
	 * Auto-cancel removes the notification once the user taps it.
	 */
	public void addCancel() {
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
	}

	/**
	 * Returns false without posting anything when the app is in the foreground, and true after
	 * posting otherwise.
	 */
	private boolean generateNotification(Context context, Intent intent) {
		String bannerUrl, title, header;
		String contentIcon;
		NotificationManager notificationManager;
		Bitmap contentImage, largeIconImage;
		int smallIcon,largeIcon;
		// Big picture style is only used from API 16 on. Older devices always get the big text
		// style.
		boolean isSupportedBigPictureNotification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

		if (GeneralUtils.isAppOnForeground(context)) {
			return false;
		}

		Bundle b = intent.getExtras();
		Helper.Log(TAG,b.toString());
		title = (String) b.get("title");
		header = (String) b.get("header");

		Intent notificationIntent = new Intent(context, HandleNotificationActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		
		// The whole push bundle travels under pushBundle so the handler activity can read the
		// payload when tapped.
		notificationIntent.putExtra("pushBundle", b);

		// Without a header extra, the application label becomes the title, or an empty label if
		// none exists.
		if (header == null) {
			CharSequence applicationName = context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
			if (applicationName == null) {
				applicationName = "";
			}
			header = applicationName.toString();
		}

		notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

		contentImage = null;
		// A URL under key b is downloaded or read from the cache. If that fails, contentImage
		// stays null and the big text branch is used.
		bannerUrl = (String) b.get("b");
		if (bannerUrl != null) {
			Helper.Log(TAG,"Getting the Banner Image.");
			contentImage = Helper.tryToGetBitmapFromInternet(bannerUrl,
					context,1);
		}

		largeIcon=0;
		largeIconImage = null;
		contentIcon =  b.getString("ci");
		if (contentIcon != null) {
			// The platform's large-icon height dimension, in pixels and truncated to int, is what
			// gets passed as the helper's third argument.
			float scale = context.getResources().getDimension(
					android.R.dimen.notification_large_icon_height);
			Helper.Log(TAG,"Large Icon scale:" + Float.toString(scale));
			largeIcon = (int) scale;
			largeIconImage = Helper.tryToGetBitmapFromInternet(
					contentIcon, context, largeIcon);
		}

		// The resource named by key i takes priority over the default icon choices.
		smallIcon = Helper.tryToGetIconFromStringOrGetFromApplication(b.getString("i"), context);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setContentTitle(Helper.getContent(header));
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setSmallIcon(smallIcon);
		if(largeIconImage != null) mBuilder.setLargeIcon(largeIconImage);
		
		if (null == contentImage
				|| !isSupportedBigPictureNotification) {
			mBuilder.setContentText(Helper.getContent(title));
			mBuilder.setStyle(new NotificationCompat.BigTextStyle()
					.bigText(Helper.getContent(title)));
		} else {
			mBuilder.setContentText(Helper.getContent(title));
			mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
					.bigPicture(contentImage)
					.setSummaryText(Helper.getContent(title)));
		}

		mNotification = mBuilder.build();

		addSoundAndVibrate(context, b);
		addCancel();

		// smallIcon serves as both the PendingIntent request code and the notification id. Every
		// push that resolves to the same icon therefore replaces the previous notification.
		// FLAG_CANCEL_CURRENT replaces the old PendingIntent so a tap carries the newest bundle.
		PendingIntent contentIntent = PendingIntent.getActivity(context, smallIcon,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		mNotification.contentIntent = contentIntent;
		notificationManager.notify(smallIcon, mNotification);
		return true;
	}
}
