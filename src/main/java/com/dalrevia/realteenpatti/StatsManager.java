/*
 * Builds a statistics record for a received push message and posts it to a stats endpoint.
 * logPushStats calls fetchPushInfo, which fills a MessageStats from Helper's user, network and
 * device ids, the telephony type and the JSON string in the intent's "u" extra, then serialises
 * it. doPostStats form-encodes that JSON with a tag and hands the URL and body to a RequestTask. A
 * null record from toJson stops the post. Missing or unparsable payload fields leave empty strings
 * rather than aborting the record.
 */
package com.dalrevia.realteenpatti;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsManager {

	private static final String TAG = Globals.TAG;

	/**
	 * Holds the fields of a join-game invite; only gType and pgame feed back into the stats
	 * record.
	 */
	class InviteMsg {
		public String cid;
		public String fname;
		public String gType;
		public String gid;
		public String invitedPic;
		public String lname;
		public Boolean pgame;

	}

	class InviteMsgData {
		public String[] invites;
	}

	/**
	 * One row of push statistics; the field names match the JSON keys that toJson writes.
	 */
	private class MessageStats {
		
		public String category;
		public String channel;
		public int client_id;
		public String date;
		public String device_id;
		public String family;
		public int game_id;
		public String genus;		
		public int sn_id;
		public String subcategory;
		public String user_id;
		
		/**
		 * Returns null if any put throws, which logPushStats treats as an incomplete record.
		 */
		public JSONObject toJson()
		{
			JSONObject json = new JSONObject();
			try
			{
				json.put("user_id", this.user_id);
				json.put("sn_id", this.sn_id);
				json.put("client_id", this.client_id);
				json.put("game_id", this.game_id);
				json.put("date", this.date);
				json.put("family", this.family);
				json.put("genus", this.genus);
				json.put("channel", this.channel);
				json.put("category", this.category);
				json.put("subcategory", this.subcategory);
				json.put("device_id", this.device_id);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Helper.Log(TAG, ""+e.getMessage());
				json = null;
			}
			
			return json;
		}
	}



	/**
	 * Starts from a record whose ids, client type, channel and family "received" are already
	 * filled, so every return path carries at least those fields; category, subcategory, date and
	 * genus come from the "u" payload when it is present.
	 */
	private JSONObject fetchPushInfo(Context context, Intent intent) {
		
		Helper.PushMessage msgType = Helper.PushMessage.PUSH_MSG_NONE;
		MessageStats msgLog = new MessageStats();
		msgLog.user_id = Helper.getuserId();
		msgLog.sn_id = Helper.getSnId();
		msgLog.device_id = Helper.getDeviceId();
		
		msgLog.game_id = Globals.GAME_ID;
		
	
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		// devices without telephony get a separate client id
		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			msgLog.client_id = 2;
		} else {
			msgLog.client_id = 1;
		}
		
		
		
		msgLog.channel = Globals.CHANNEL; // push channel selected
		msgLog.category="";
		msgLog.subcategory="";	    // dump creative id here
		msgLog.date = "";		// timestamp of the message from the server
		msgLog.family = "received";
		msgLog.genus = "";		// the type of the game
	
		
		
		Bundle myBundle = intent.getExtras();		
	
        Helper.Log(TAG, "printing local bundle" + myBundle.toString());
		
		// load all the data from the message into json object for parsing later on. 
		if (!myBundle.containsKey("u"))
		{			
			// Without a "u" extra, category, subcategory, date and genus stay empty.
			return msgLog.toJson();
		}
		else
		{
			JSONObject js = null;
			
			try
			{
				// The "u" extra is cast to String, so it must hold the payload as JSON text; a
				// parse failure returns the base record unchanged.
				js = new JSONObject((String) myBundle.get("u"));

			}
			catch (JSONException e)
			{
				e.printStackTrace();							
				Helper.Log(TAG, e.getMessage());
				
				return msgLog.toJson();
			}
			
			Helper.Log(TAG, "userdata : " + js.toString());
			
		
			try
			{
				// has() guards each key, so a missing key gives "" without an exception; the catch
				// resets category to "" if reading the value fails.
				msgLog.category = ( (js.has("affiliate") ) ? js.getString("affiliate") : "" );
				
			} catch (JSONException e) { 
				e.printStackTrace();
				Helper.Log(TAG, "affiliate not found");
				msgLog.category = "";
			}

			try
			{
				msgLog.subcategory = ( (js.has("creative") ) ? js.getString("creative") : "" );

			} catch (JSONException e) { 
				e.printStackTrace();
				Helper.Log(TAG, "creative not found");
				msgLog.subcategory = "";			
			}
			
			try
			{
				msgLog.date = ( (js.has("sent_date") ) ? js.getString("sent_date") : "" );
				
			} catch (JSONException e) {
				e.printStackTrace();
				Helper.Log(TAG, "sent_date not found");
				msgLog.date = "";
			}		

			
			
			try
			{
				// An absent "msg" is passed to fromInteger as 0; only PUSH_JOIN_GAME changes the
				// record further.
				msgType = Helper.PushMessage.fromInteger((js.has("msg") ) ? js.getInt("msg") : 0 );
				
				if (Helper.PushMessage.PUSH_JOIN_GAME == msgType)
				{
					// The invite details arrive as a JSON string nested in "data" and are parsed a
					// second time; an absent "data" gives "", whose parse throws and skips all
					// invite fields, leaving the affiliate and creative values in place.
					String udata = ( (js.has("data") ) ? js.getString("data") : "" );
					
					Log.i(TAG, udata);
					
					JSONObject data = new JSONObject(udata);
					
					// msg { "cid": "<cid>", "fname": "<fname>", "gid": "<gid>", "gType": "instant", "invitedPic": "<pic>",
					// "lname": "<lname>", "pgame": false }
					InviteMsg invitemsg = new InviteMsg();
					
					invitemsg.cid = (data.has("cid"))? (data.getString("cid")) : "";
					invitemsg.fname = (data.has("fname"))? (data.getString("fname")) : "";
					invitemsg.gid = (data.has("gid"))? (data.getString("gid")) : "";
					// An absent gType counts as "cgp"; a gType equal to GAME_INSTANT_TYPE also
					// gives "cgp", and any other value gives "variation".
					invitemsg.gType = (data.has("gType"))? ( (Globals.GAME_INSTANT_TYPE.equals(data.getString("gType")))?"cgp": "variation"):"cgp";
					invitemsg.invitedPic = (data.has("invitedPic"))? (data.getString("invitedPic")) : "";
					invitemsg.lname = (data.has("lname"))? (data.getString("lname")) : "";
					invitemsg.pgame = (data.has("pgame"))? (data.getBoolean("pgame")) : false;
					
					// For invites, the affiliate and creative values read above are overwritten:
					// category becomes "invite" and subcategory "private" or "regular" by pgame.
					msgLog.category = "invite";
					
					msgLog.subcategory = (invitemsg.pgame) ? "private" :  "regular" ;	
					
					msgLog.genus = invitemsg.gType; // type of game
					
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
				Helper.Log(TAG, "msg not-found/error");
			}
			
		
			// Only logs; a record with empty fields is still returned and posted.
			if ( ("".equals(msgLog.category)) || ("".equals(msgLog.subcategory)) || ("".equals(msgLog.date)) )
			{
				// message is sent without affiliate, creative or date
				Log.i(TAG, "unable to fetch the affiliate or creative");
			}
			

							
		
			return msgLog.toJson();
		}
		

	}

	

	/**
	 * Posts only when fetchPushInfo yields a JSON object; a null result is logged and dropped.
	 */
	public void logPushStats(Context context,Intent intent)
	{
		JSONObject jsonObj = fetchPushInfo(context,intent);
		 
		 	if (jsonObj == null)
		 	{
				Helper.Log(TAG, "Intent data is not complete");
			 
		 	}
		 	else
		 	{
		 		Helper.Log(TAG, "json Obj being passed to stats post call " + jsonObj.toString());
		 	
		 		doPostStats(jsonObj.toString(),Globals.TAG_MESSAGE);
		 	}
		
		 	
		 
	}
	
		/**
		 * Sends the JSON and tag as an &-separated, percent-encoded body to the logstatsbasic
		 * method through a RequestTask.
		 */
		private void doPostStats(String json,String tag)
	{
		Helper.Log(TAG, json);
		String posturl = "https://teenpatti.example/";
		String method = "logstatsbasic";
		String urlParameters = "";
		TreeMap<String, Object> postData = new TreeMap<String, Object>();
		
		
		postData.put("json", json);
		postData.put("tag", tag);
		
		
		
		// TreeMap orders keys, so "json" always precedes "tag" and the string starts with "&".
		// Values are percent-encoded: json {"a":1} with tag mysql.message gives
		// &json=%7B%22a%22%3A1%7D&tag=mysql.message.
		for (Map.Entry<String, Object> item : postData.entrySet()) {
			String data = item.getKey() + "=" + Uri.encode(item.getValue().toString());
			urlParameters += "&" + data;
		}
		

		RequestTask requestTask = new RequestTask();
        // The method name is appended directly to the base URL, which already ends in a slash, and
        // the encoded body goes as the second argument.
        requestTask.execute(posturl + method, urlParameters);

		
			
		
	}
}
