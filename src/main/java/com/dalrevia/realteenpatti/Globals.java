/*
 * Constants shared by the other classes. TAG is the log tag for all of them, LOGGER_ON gates
 * Helper.Log, and PN_IMAGE_PATH and PN_MAX_FILES_STORED set the folder name and size limit of
 * Helper's push image cache.
 */
package com.dalrevia.realteenpatti;

/**
 * 
 * Holds all global values as constants 
 *
 */
public class Globals {

	/******* Game Details **********/

	public static final Boolean LOGGER_ON = true ;
	public static final int GAME_ID = 1 ;
	public static final String GAME_INSTANT_TYPE = "instant";

	public static final String GAME_REST_ENDPOINT = "https://cardgame.example/";
	public static final String GAME_WS_ENDPOINT = "cardgame.example/";


	/********** application general details **********/

	public static final String PREF_FILE = "";
	public static final String PACKAGE = "com.dalrevia.realteenpatti";
	public static final String CHANNEL = "push_notif";
	public static final String TAG = "TeenPattiIntentService";
	public static final String TAG_MESSAGE = "mysql.message";

	/******* application specific details ***********/

	public static final String PN_IMAGE_PATH = "pn" ;
	/**
	 * Helper clears the cache only once more than this many names are listed, so a wipe happens on
	 * a miss while 11 are present.
	 */
	public static final int PN_MAX_FILES_STORED = 10 ;

}
