/*
 * Receives VolleyManager results: raw text or JSON with its endpoint, or an error message.
 */
package com.cylalin.volley;

import org.json.JSONObject;

public interface VolleyResponseHandler {
	public void jSonArrayResponseString(String response,String endPoint);
	public void jSonArrayResponseNew(JSONObject response,String endPoint);
	public void onError(String message);
	
}
