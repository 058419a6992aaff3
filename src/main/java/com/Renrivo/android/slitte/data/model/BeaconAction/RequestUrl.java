/*
 * Beacon action that reports a detected beacon to a configured URL. execute builds a JSON body
 * with the beacon id and the logged-in person id. On a new thread it POSTs that body with Volley,
 * adding a bearer web token when useChaynsAuth is set, and waits up to ten seconds for the reply.
 * The response body is not used. Outcomes reach only the log, with the URL, elapsed time and HTTP
 * status gathered in one LogData.
 */
package com.Renrivo.android.slitte.data.model.BeaconAction;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestUrl extends BeaconAction {
    private static final String TAG = RequestUrl.class.getSimpleName();

    private String url;
    private boolean useChaynsAuth;

    public RequestUrl(){

    }

    public RequestUrl(String url,boolean useChaynsAuth){
        this.url = url;
        this.useChaynsAuth = useChaynsAuth;
    }

    public String getUrl() {
        return url;
    }

    public boolean isUseChaynsAuth() {
        return useChaynsAuth;
    }


    /**
     * Returns right after starting the thread, so callers get no result and no error.
     */
    public void execute(String beaconId){


        LogData ld = new LogData();
        ld.add("url",url);

        try {
            // generate content

            String personID = LoginManager.Companion.getInstance().getPersonID();

            // Declared final so the worker thread can read it.
            final JSONObject jsonBody = new JSONObject();
            jsonBody.put("beaconId", beaconId);
            jsonBody.put("personId", personID);

            new Thread(){
                public void run(){
                    try {
                        long execStartTs = System.currentTimeMillis();
                        RequestQueue queue = null;

                        try {
                            // A new queue per call, stopped in finally so its dispatcher threads
                            // end.
                            queue = Volley.newRequestQueue(SlitteApp.Companion.getAppContext());
                            RequestFuture<JSONObject> future = RequestFuture.newFuture();

                            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                                    url, jsonBody,
                                    future, future){
                                // Volley asks for headers when it sends the request, so the token
                                // is read at send time, not when execute is called.
                                public Map<String, String> getHeaders() {
                                    HashMap<String, String> headers = new HashMap<String, String>();

                                    // chayns web token auth used?
                                    if(useChaynsAuth)
                                        headers.put("Authorization","Bearer "+LoginManager.Companion.getInstance().getWebToken());

                                    return headers;
                                }
                            };

                            queue.add(request);

                            // Blocks only the worker thread; a timeout surfaces as
                            // TimeoutException and lands in the generic catch.
                            future.get(10, TimeUnit.SECONDS); // get = wait until response has come
                        } catch (ExecutionException e) {

                            Throwable cause = e.getCause();
                            // Measured from the thread start, so queue creation is included.
                            long execTime = System.currentTimeMillis()-execStartTs;

                            ld.add("execTimeErr",execTime+" ms");

                            // extract http error code
                            if(cause!=null && VolleyError.class.isAssignableFrom(cause.getClass())){
                                VolleyError ve = (VolleyError)cause;
                                if(ve.networkResponse!=null){

                                    int statusCode=ve.networkResponse.statusCode;
                                    ld.add("httpStatusCode",statusCode);
                                    // 401, 403 and 503 are logged as short warnings without the
                                    // stack trace and end the thread; other statuses fall through
                                    // to the full log.
                                    if(statusCode==401 || statusCode==403){ // unauthorized
                                        Log.w(TAG, "unauthorized", ld);
                                        return;
                                    }
                                    if(statusCode==503){ // service unavailable
                                        Log.w(TAG, "server is unavailable (can't exec auth)", ld);
                                        return;
                                    }
                                }
                            }


                            Log.w(TAG, e, "authenticateUser error", ld);

                        } catch (Exception e) {
                            Log.w(TAG, e, "authenticateUser error", ld);
                        } finally {
                            // Null when queue creation itself threw.
                            if (queue != null)
                                queue.stop();
                        }
                    } catch (Exception ex) {
                        Log.w(TAG, ex, "authenticateUser error , unhandled exception", ld);
                    }

                }
            }.start();

        }catch(JSONException ex){
            // JSONException can come only from the put calls, before any thread is started.
            Log.w(TAG, ex, "sendDetectedBeacons, parse json failed", ld);
        } catch (Exception e) {
            Log.w(TAG, e, "request failed", ld);
        }
    }

}
