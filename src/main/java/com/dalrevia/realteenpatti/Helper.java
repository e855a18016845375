/*
 * Static state and utilities shared by the push service and the handler activity. initContext must
 * run first: it stores the context and preferences, reads the user, device and sn ids, and
 * prepares the pn folder under the app's files directory along with an in-memory list of cached
 * file names. tryToGetBitmapFromInternet uses that list as its cache index, keyed by an MD5 hex of
 * the URL. On a miss it downloads into the folder, and it always decodes the stored file.
 * GetMessageTypeFromPn maps the JSON under key u to a PushMessage.
 */
package com.dalrevia.realteenpatti;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Helper {

	private static final String TAG = Globals.TAG;

	/**
	 * These fields live for the whole process. Each initContext call overrides them from
	 * preferences when the matching keys exist.
	 */
	private static String userId  = "" ;
	private static String deviceId ="" ;
	private static int snId = -1 ;
	private static Context context ;
	private static SharedPreferences pref  ;
	private static List<String> imageList = new ArrayList<String>();

	private static String pnImagePath="";

	public static void initContext(Context c)
	{
		
		Helper.Log(TAG, "initializing Context message" + " param context recieved in pn message");
		context = c ;
		
		try
		{
			pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		}
		catch( Exception e )
		{
			e.printStackTrace() ;
			Helper.Log(TAG, e.getMessage());
		}
		
		if( "" == deviceId  )
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)  ;

		// Stored preference values win over the current ones, while a missing key leaves the value
		// unchanged. For example, without device_id the ANDROID_ID read above is kept.
		userId = pref.contains("user_id") ? pref.getString("user_id", userId) : userId ;
		deviceId = pref.contains("device_id") ? pref.getString("device_id", deviceId) : deviceId ;
		snId = pref.contains("sn_id") ? pref.getInt("sn_id", snId) : snId ;

		// Ends with a slash so folder names can be appended directly.
		pnImagePath=context.getApplicationContext().getFilesDir().toString()+"/" ;
		dirChecker(Globals.PN_IMAGE_PATH);
		loadImageList();

	}

	public enum PushMessage
	{

		PUSH_MSG_NONE,
		PUSH_DAILY_BONUS,
		PUSH_VARIATION_WEEK,
		PUSH_CUSTOM_MSG,
		PUSH_BUDDY_ONLINE,
		PUSH_BUDDY_JOINED,
		PUSH_JOIN_GAME,
		PUSH_UPGRADE_GAME,
		PUSH_REDIRECT_URI ;

		/**
		 * Maps the numeric msg field to a constant by position. Any value outside 0 to 8 becomes
		 * PUSH_MSG_NONE.
		 */
		public static PushMessage fromInteger(int x) {
			switch( x ) {
			case 0:
				return PUSH_MSG_NONE;
			case 1:
				return PUSH_DAILY_BONUS;
			case 2:
				return PUSH_VARIATION_WEEK;
			case 3:
				return PUSH_CUSTOM_MSG;
			case 4:
				return PUSH_BUDDY_ONLINE;
			case 5:
				return PUSH_BUDDY_JOINED;
			case 6:
				return PUSH_JOIN_GAME;
			case 7:
				return PUSH_UPGRADE_GAME;
			case 8:
				return PUSH_REDIRECT_URI;
			}
			return PUSH_MSG_NONE ;
		}
	}

	
	/**
	 * Only PUSH_UPGRADE_GAME or PUSH_REDIRECT_URI are ever returned as themselves. Every other
	 * type gives PUSH_MSG_NONE, as do a missing u key, invalid JSON or a non-integer msg. For
	 * example, msg 8 gives PUSH_REDIRECT_URI and msg 3 gives PUSH_MSG_NONE.
	 */
	public static PushMessage GetMessageTypeFromPn(Context c , Intent i)
	{
		PushMessage msg = PushMessage.PUSH_MSG_NONE ;
		PushMessage type ;
		Bundle pushBundle = i.getExtras();
		Helper.Log(TAG,"printing local bundle"+pushBundle.toString());
		
		if( !pushBundle.containsKey("u") ) {
			Helper.Log(TAG, "Error : Unable to Find User Data in Intent Bundle" );
			return msg ;
		}
		
		JSONObject userdata = null ;
		try {
			userdata = new JSONObject((String) pushBundle.get("u"));
		} catch (JSONException e) {
			e.printStackTrace() ;
			Helper.Log(TAG, "Exception : failed to fetch userdata from bundle " + e.getMessage() );
			return msg ;
		}
		Helper.Log(TAG,"userdata : "+userdata.toString());
		
		try { 
			
			// A missing msg key counts as 0.
			type = PushMessage.fromInteger(userdata.has("msg") ? userdata.getInt("msg") : 0);
			if( type == PushMessage.PUSH_UPGRADE_GAME || type == PushMessage.PUSH_REDIRECT_URI ) return type ;
			
		} catch( Exception e ) {
			Helper.Log(TAG, "Exception : Failed to fetch the message type from bundle" );
		}
		
		return msg ;
	}
	
	
	/**
	 * Rebuilds imageList from the file names in the pn folder. Cache lookups compare against these
	 * names, not against the disk.
	 */
	private static void loadImageList()
	{
		String[] files = null ;
		File f = new File(pnImagePath+Globals.PN_IMAGE_PATH);
		if( f.isDirectory() )
			files = f.list();

		Helper.Log(TAG,"List of files in files/pn ["+ pnImagePath + Globals.PN_IMAGE_PATH + "] folder : " + Arrays.toString(files));
		// copied into a modifiable list so the cache can be cleared later
		imageList = new ArrayList<String>(Arrays.asList(files))  ;
	}

	/**
	 * Builds the cache file name stem from the MD5 digest of the string by appending each digest
	 * byte in hex.
	 */
	private static String getHashCode(String s)
	{
		String hashCode = "";

		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(s.getBytes());
			byte[] digest = messageDigest.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < digest.length; i++)
			{
				hexString.append(Integer.toHexString(0xFF & digest[i]));
			}
			hashCode = hexString.toString();
		} catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		return hashCode;
	}

	public static String getuserId()
	{
		return userId;
	}

	public static String getDeviceId()
	{
		return deviceId ;
	}

	public static int getSnId()
	{
		return snId ;
	}

	public static SharedPreferences getPrefs()
	{
		return pref;
	}

	public static void Log(String tag , String message)
	{
		// Logs at info level, and only when LOGGER_ON is true.
		if(Globals.LOGGER_ON) Log.i(tag,message) ;
	}

	/**
	 * Chooses the small icon in order of precedence: a drawable named iconName, then a drawable
	 * named pw_notification, then the app icon. Names that resolve to id 0 are skipped.
	 */
	public static int tryToGetIconFromStringOrGetFromApplication(String iconName, Context context)
	{
		int smallIcon = context.getApplicationInfo().icon;
		int iconResourceInt = context.getResources().getIdentifier("pw_notification", "drawable", context.getPackageName());
		if (iconResourceInt != 0) smallIcon = iconResourceInt;

		if (iconName != null)
		{
			iconResourceInt = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
			if (iconResourceInt != 0) smallIcon = iconResourceInt;
		}

		return smallIcon;
	}

	/**
	 * A URL counts as cached only when its hashed file name with .jpg appears in imageList.
	 */
	private static boolean IsBitMapAvailableLocally(String url)
	{
		if( imageList.contains(getHashCode(url)+ ".jpg") ) return true ;
		else  return false ;
	}

	/**
	 * Returns null for a null URL or when any step throws. On a cache miss, it streams the URL
	 * into the pn folder. In both cases the file is then read fully into memory and decoded at
	 * full size, because inSampleSize stays 1.
	 */
	@SuppressWarnings("deprecation")
	public static Bitmap tryToGetBitmapFromInternet(String urlString, Context context, int multFactorForHeight)
	{
		Bitmap bitmap = null;

		if (urlString != null)
		{
			InputStream inputStream = null;
			try
			{
				String localFilePath = pnImagePath + Globals.PN_IMAGE_PATH + "/" +getHashCode(urlString)+ ".jpg";
				if( ! IsBitMapAvailableLocally(urlString) )
				{
					// The folder and list are emptied before the new download. With the limit of
					// 10, a miss while 11 names are listed wipes them all.
					if(imageList.size() > Globals.PN_MAX_FILES_STORED) {
						deletePnFiles() ;
						imageList.clear();
					}
					
					Helper.Log(TAG,"The URL is not found in cache, so fetching from url connection stream."+ urlString );
					URL url = new URL(urlString);
					URLConnection ucon = url.openConnection();
					ucon.connect();
					InputStream is = ucon.getInputStream();
					OutputStream os = new FileOutputStream(localFilePath);
					byte data[] = new byte[1024];
					int count;
					try {
						while ((count = is.read(data)) != -1) 
							os.write(data, 0, count);
					} catch (IOException e) {
						// Removes the partial file so a truncated image is never read later. The
						// exception still reaches the outer catch.
						new File(localFilePath).delete();
						throw e;
					} finally {
						is.close();
						os.flush();
						os.close();
					}
				} 
				Helper.Log(TAG,"Start Reading from file : "+ localFilePath);
				inputStream = new FileInputStream(localFilePath);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] b = new byte[63];	
				int bytesRead ;

				while( (bytesRead = inputStream.read(b))  != -1 ) {
					bos.write(b, 0, bytesRead);
				}
				inputStream.close();
				bos.close() ;
				b =	bos.toByteArray();
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode only fills in the dimensions; the second pass decodes the
				// pixels.
				options.inJustDecodeBounds = true;

				Helper.Log(TAG,"Completed Reading from file : "+ localFilePath);

				BitmapFactory.decodeByteArray(b, 0, b.length, options);
				int scale = 1;

				options.inJustDecodeBounds = false;
				options.inSampleSize = scale;

				bitmap = BitmapFactory.decodeByteArray(b, 0, b.length, options);
				

			} catch( Exception e ){
				Helper.Log(TAG, "Exception while reading bitmap files : "+ e.getMessage() )  ;
			} finally {
				if (inputStream != null)
					try {
						inputStream.close();
					} catch (IOException e) {

					}
				System.gc();
			}

		}
		return bitmap;
	}
	
	/**
	 * Scales the bitmap to a height of size density-independent pixels while keeping the aspect
	 * ratio. For example, size 64 at density 2.0 gives a height of 128, so a 200x100 bitmap
	 * becomes 256x128.
	 */
	public static Bitmap getScaleBitmap(Bitmap bitmap, int size, Context context) {
		float multiplier = context.getResources().getDisplayMetrics().density;
		size = (int)(size * multiplier); 
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		int w = width * size / height;
		bitmap = Bitmap.createScaledBitmap(bitmap, w, size, true);
		return bitmap;
	}

	/**
	 * Non-empty text is parsed as HTML so tags in push titles render styled. Null or empty input
	 * is returned unchanged.
	 */
	public static CharSequence getContent(String content)
	{
		if (!TextUtils.isEmpty(content))
		{
			return Html.fromHtml(content);
		} else
		{
			return content;
		}
	}

	/**
	 * Creates the folder and any parents under pnImagePath when it is not already a directory.
	 */
	private static void dirChecker(String dir) {

		File f = new File(pnImagePath+dir);

		if(!f.isDirectory()) {
			f.mkdirs();
		}
	}

	/**
	 * Deletes every file in the pn folder. The caller clears imageList separately to keep the two
	 * in step.
	 */
	private static void deletePnFiles() {
		Helper.Log(TAG,"triggered Deleting PN files");
		File[] files;
		File f = new File(pnImagePath+Globals.PN_IMAGE_PATH);
		if(f.isDirectory()) {
			files = f.listFiles();
			Helper.Log(Globals.PN_IMAGE_PATH,"No of Files At this point : "+ files.length);
			for (File fl: files)
			{ 
				Helper.Log(TAG,"Deleting Old Image f = "+fl.getName());
				fl.delete();
			}
		}
	}

}
