/*
 * Sends form-encoded POST requests through one Volley queue that every instance shares. Each
 * successful response body is passed on to the game-specific handler. setContext must be called
 * before the first request, because the queue is built from that static context. Each instance has
 * one fixed target uri, and the controller and action names only label log lines.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import in.mellavo.GameSpecific;

import java.util.HashMap;
import java.util.Map;

/**
 * The base controller class to send HTTP POST requests.
 * 
 */
public class Controller {
	private static Context context = null;
	private static RequestQueue queue = null;
	
	/**
	 * Set by the constructor and used as the POST target for every request from this instance.
	 */
	private String uri = null;

	public Controller(String uri) {
		this.uri = uri;
	}

	public static void setContext(Context context) {
		Controller.context = context;
	}

	/**
	 * The game server's address: the system property "wordtrip.server", else the one the code
	 * names.
	 */
	public static String getServerUrl() {
		return System.getProperty("wordtrip.server", "https://api.example:11000/rest");
	}

	/**
	 * The first call creates the RequestQueue and later calls share it. Errors are only logged and
	 * never passed to processResponse.
	 */
	public void sendHttpRequest(final String controller, final String action,
								final HashMap<String, String> params) {
		try{
			if (queue == null) queue = Volley.newRequestQueue(context);

			StringRequest postRequest = new StringRequest(Request.Method.POST, uri,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							Log.i("WordTrip", "Controller:" + controller + ";Action:"
									+ action + " success response" + response);
							processResponse(response);
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.i("WordTrip", "Controller:" + controller + ";Action:"
							+ action + " error response:" + error.getMessage());
				}
			}) {
				@Override
				protected Map<String, String> getParams() {
					// Volley calls this to build the body, so the caller's map is URL-encoded as
					// key=value pairs joined by &.
					return params;
				}

				@Override
				public Map<String, String> getHeaders() {
					// Declares the body as form-encoded, which matches how Volley encodes the
					// getParams map.
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("Content-Type", "application/x-www-form-urlencoded");

					return headers;
				}
			};

			queue.add(postRequest);
		}
		catch(Exception e){
			Analytics.logException(e);
		}
	}


	/**
	 * Overridable. By default every successful body goes to GameSpecific.processResponse, on the
	 * thread where Volley delivers responses, which is the main thread by default.
	 */
	public void processResponse(String response) {

		GameSpecific.processResponse(response);
	}
}
