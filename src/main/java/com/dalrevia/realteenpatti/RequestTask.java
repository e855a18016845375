/*
 * Sends one form-encoded POST in the background and logs the server's reply. doInBackground takes
 * the URL as the first argument and an already-encoded body as the second, and returns the UTF-8
 * response text, or null after logging any IOException. onPostExecute then logs that result, null
 * included, on the main thread.
 */
package com.dalrevia.realteenpatti;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a parameter string to a URL in the background: execute(url, urlParameters).
 */
public class RequestTask extends AsyncTask<String, Void, String> {

	private static final String TAG = Globals.TAG;

	@Override
	protected String doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(params[0]).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = connection.getOutputStream();
			os.write(params[1].getBytes("UTF-8"));
			os.close();

			InputStream is = connection.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int count;
			while ((count = is.read(data)) != -1)
				bos.write(data, 0, count);
			is.close();
			return bos.toString("UTF-8");
		} catch (IOException e) {
			Helper.Log(TAG, "Exception while posting stats : " + e.getMessage());
			return null;
		} finally {
			// Disconnecting in finally releases the connection on the success path and the failure
			// path alike.
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(String response) {
		Helper.Log(TAG, "stats post response : " + response);
	}
}
