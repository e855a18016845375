/*
 * Handles taps on push notifications by checking the message type in the payload. For upgrade and
 * redirect types, it parses the JSON under key u, opens its uri value with an ACTION_VIEW intent
 * and finishes itself. Every other type, and any parse or launch failure, goes to the push
 * library's handler activity.
 */
package com.dalrevia.realteenpatti;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.arellomobile.android.push.PushHandlerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class HandleNotificationActivity extends PushHandlerActivity {

	private static final String TAG = Globals.TAG;

	@Override
	protected void onNewIntent(Intent intent) {

		Bundle pushBundle = intent.getExtras();
		
		Helper.PushMessage msg = Helper.GetMessageTypeFromPn(getApplicationContext() , intent) ;
		
		if( Helper.PushMessage.PUSH_REDIRECT_URI == msg || Helper.PushMessage.PUSH_UPGRADE_GAME == msg )
		{
			JSONObject userdata;
			try {
				userdata = new JSONObject((String) pushBundle.get("u"));
			} catch (JSONException e) {
				e.printStackTrace() ;
				Helper.Log(TAG, "Exception : failed to fetch userdata from bundle " + e.getMessage() );
				super.onNewIntent(intent);
				return ;
			}
			Helper.Log(TAG,"userdata : "+userdata.toString());
			// uri stays empty when the JSON has no uri key. If starting the viewer then throws,
			// the catch below falls back to the library's handling.
			String uri=""  ;

			try
			{
				if( userdata.has("uri") )
				{
					uri = userdata.getString("uri");
				}

				Uri address = Uri.parse(uri);
				Intent redirectIntent = new Intent(Intent.ACTION_VIEW,address);
				
				startActivity(redirectIntent);
				finish();

				Helper.Log(TAG, "Redirecting to URL : " + uri );
			}
			catch(Exception e)
			{
				e.printStackTrace() ;
				Helper.Log(TAG, "Exception : failed to redirect uri from bundle " + e.getMessage() );
				super.onNewIntent(intent);
				return ;
			}

		}
		else 
		{
			
			// setIntent makes later getIntent calls in the base class see this tap's intent rather
			// than the one that first started the activity.
			setIntent(intent);
			super.onNewIntent(intent);
		}

	}

}
