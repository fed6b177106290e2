/*
 * Sends HTTP requests through Volley and reports the results to a VolleyResponseHandler. Each
 * instance is bound to one URL, method and service code given at construction.
 * JsonObjectRequestFilter sends name/value pairs as a JSON body and delivers a parsed JSONObject,
 * while stringVolleyManagerRequest posts them as form parameters and delivers the raw text. Both
 * paths return the service code with each success and turn failures into a message string for
 * onError. All instances share one static RequestQueue created on first use, and cancelRequest
 * cancels the requests this instance last issued.
 */
package com.cylalin.volley;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class VolleyManager {

    private Activity activity;
    private String url;
    /**
     * A Volley Request.Method constant; only the JSON request uses it, since the string request
     * always posts.
     */
    private int methodType;
    private VolleyResponseHandler volleyResponseHandler;
    private int index = -1;
    private LinearLayout linearLayout;
    private TextView textview;
    private RequestQueue requestQueue;
    private JsonObjectRequest jsonObjectRequest;
    private JsonArrayRequest jsonArrayRequest;
    private StringRequest stringObjectRequest;
    private JSONArray jRequestObj;
    private JSONObject jRequestObjnew;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Passed back as the endPoint argument of every success callback, so the handler can tell
     * which call answered.
     */
    private String serviceCode;
    /**
     * Static, so one queue serves every instance; getRequestQueue creates it on first use.
     */
    private static RequestQueue sharedRequestQueue;

    public VolleyManager(VolleyResponseHandler volleyResponseHandler, Activity activity, String url, int methodType, String serviceCode) {
        this.volleyResponseHandler = volleyResponseHandler;
        this.activity = activity;
        this.url = url;
        this.methodType = methodType;
        this.serviceCode = serviceCode;
    }

    public void JsonObjectRequestFilter(final List<NameValuePair> values) {
        requestQueue = getRequestQueue(activity);
        jsonObjectRequest = new JsonObjectRequest(methodType, url, jRequestObjnew,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        volleyResponseHandler.jSonArrayResponseNew(response, serviceCode);

                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                // Defaults to the error's string form; it is replaced only if the server body
                // parses as JSON with a "message" field, and kept if that parsing throws.
                String message = String.valueOf(error);
                if (response != null && response.data != null) {
                    try {
                        JSONObject jError = new JSONObject(new String(response.data));

                        message = jError.getString("message");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                volleyResponseHandler.onError(message);
            }


        }) {

            @Override
            protected Map<String, String> getParams() {
                // A null list yields an empty map; a repeated name keeps only its last value.
                Map<String, String> fillParam = new HashMap<String, String>();
                if (values != null) {
                    for (final NameValuePair value : values) {

                        fillParam.put(value.getName(), value.getValue());
                    }
                }
                return fillParam;
            }

            @Override
            public byte[] getBody() {
                // With values present, the body is the params as a JSON object, so the pair (id,
                // 7) becomes {"id":"7"}; otherwise the default body is used.
                return values != null ? new JSONObject(getParams()).toString().getBytes() : super.getBody();
            }
        };
        // A 10 000 ms timeout, one retry and a backoff multiplier of 1.0 give at most two attempts
        // of 10 seconds each.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                1,
                1.0f));
        requestQueue.add(jsonObjectRequest);
    }

    public void stringVolleyManagerRequest(final List<NameValuePair> values) {
        requestQueue = getRequestQueue(activity);
        // Always POST; Volley form-encodes the map from getParams into the body by default.
        StringRequest stringReq = new StringRequest(Request.Method.POST,
                url, new com.android.volley.Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.e("Response", url);
                Log.e("Response", response);
                volleyResponseHandler.jSonArrayResponseString(response, serviceCode);

            }
        }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Error.Response", String.valueOf(error));
                volleyResponseHandler.onError(String.valueOf(error));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> fillParam = new HashMap<String, String>();
                if (values != null) {
                    for (final NameValuePair value : values) {

                        fillParam.put(value.getName(), value.getValue());

                    }
                }
                return fillParam;
            }
        };
        stringReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                1,
                1.0f));
        // Kept so cancelRequest can reach it; each call overwrites the previous reference.
        stringObjectRequest = stringReq;
        requestQueue.add(stringReq);
    }

    public void cancelRequest() {
        if (requestQueue != null) {
            // Drops queued requests tagged with this instance; each stored request is then
            // cancelled directly.
            requestQueue.cancelAll(this);
        }
        if (jsonArrayRequest != null) {
            jsonArrayRequest.cancel();
        }
        if (jsonObjectRequest != null) {
            jsonObjectRequest.cancel();
        }
        if (stringObjectRequest != null) {
            stringObjectRequest.cancel();
        }
    }

    private static RequestQueue getRequestQueue(Activity activity) {
        if (sharedRequestQueue == null) {
            // The application context keeps the long-lived shared queue from referencing any
            // activity.
            sharedRequestQueue = Volley.newRequestQueue(activity.getApplicationContext());
        }
        return sharedRequestQueue;
    }


}
