/*
 * A Volley GET request that returns the raw response bytes with caching turned off.
 * parseNetworkResponse stores the response headers in a public field before deliverResponse passes
 * the bytes to the listener.
 */
package in.mellavo;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

class VolleyFileRequest extends Request<byte[]>
{
	public Map<String, String> responseHeaders;
	private final Response.Listener<byte[]> mListener;
	private Map<String, String> mParams;

	public VolleyFileRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener, HashMap<String, String> params)
	{
		super(Method.GET, url, errorListener);
		setShouldCache(false);
		mListener = listener;
		mParams = params;
	}

	protected Map<String, String> getParams()
	{
		return mParams;
	}

	@Override
	protected void deliverResponse(byte[] response)
	{
		mListener.onResponse(response);
	}

	@Override
	protected Response<byte[]> parseNetworkResponse(NetworkResponse response)
	{

		// Saved before the success result is returned, so the headers are already set when the
		// listener runs.
		responseHeaders = response.headers;
		return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
	}
}
