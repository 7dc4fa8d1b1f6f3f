package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph request. It is sent over HTTP with its method (GET unless
 * set), on a thread of its own, to the base URL in the system property "facebook.graph.url" (the
 * Graph servers can't be reached here), with its parameters and the access token in the query;
 * the callback gets the response on the main thread. No server, or an answer that is not a
 * success, gives a response whose error is set.
 */
public class GraphRequest
{
	public interface Callback
	{
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback
	{
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken m_AccessToken;
	private final String m_Path;
	private final Callback m_Callback;
	private Bundle m_Parameters = new Bundle();
	private HttpMethod m_Method = HttpMethod.GET;

	private GraphRequest(AccessToken accessToken, String path, Callback callback)
	{
		m_AccessToken = accessToken;
		m_Path = path;
		m_Callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback)
	{
		return new GraphRequest(accessToken, "me", response -> callback.onCompleted(response.getJSONObject(), response));
	}

	public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback)
	{
		return new GraphRequest(accessToken, graphPath, callback);
	}

	public void setParameters(Bundle parameters)
	{
		m_Parameters = parameters;
	}

	public void setHttpMethod(HttpMethod method)
	{
		m_Method = method;
	}

	/**
	 * Returns nothing here; the SDK's executeAsync returns the task it starts.
	 */
	public void executeAsync()
	{
		final Handler mainThread = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			final GraphResponse response = execute();
			mainThread.post(() -> m_Callback.onCompleted(response));
		}).start();
	}

	private GraphResponse execute()
	{
		String baseUrl = System.getProperty("facebook.graph.url");
		if (baseUrl == null) {
			return new GraphResponse(null, new FacebookException("No Graph server: facebook.graph.url is not set"));
		}
		Uri.Builder uri = Uri.parse(baseUrl).buildUpon().appendEncodedPath(m_Path.replaceFirst("^/", ""));
		// Parameters always go in the query, even for POST; the SDK sends a POST's parameters in
		// the request body.
		for (String name : m_Parameters.keySet()) {
			uri.appendQueryParameter(name, String.valueOf(m_Parameters.get(name)));
		}
		if (m_AccessToken != null) {
			uri.appendQueryParameter("access_token", m_AccessToken.getToken());
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
			connection.setRequestMethod(m_Method.name());
			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int len; in != null && (len = in.read(buf)) > 0; ) {
				body.write(buf, 0, len);
			}
			connection.disconnect();
			JSONObject object = new JSONObject(body.toString("UTF-8"));
			return new GraphResponse(object, code < 400 ? null : new FacebookException("HTTP " + code + ": " + object));
		} catch (IOException | JSONException e) {
			return new GraphResponse(null, new FacebookException(e.toString()));
		}
	}
}
