/*
 * Posts form-encoded name/value pairs over HttpURLConnection and wraps the outcome in an RO that
 * holds a numeric code, a message and the response body. It also checks whether the device has an
 * active network. postData builds the body with getQuery, writes it as UTF-8 and then reads the
 * whole reply with readIt.
 */
package com.Renrivo.android.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.Renrivo.android.ReturnObjects.RO;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class InternetConnector {
    private static final String TAG = InternetConnector.class.getName();

    /**
     * Code 0 means HTTP 200, and 104000 means any other status that still gives a readable body,
     * e.g. 201. Code 141007 means an IOException. HttpURLConnection also throws one from
     * getInputStream for statuses of 400 and above, so those come back with the exception message
     * and a null body.
     */
    public RO<String> postData(String requestURL, List<NameValuePair> postData) {
        Log.v(TAG, "postData", new LogData().add("url", requestURL));


        // The empty-URL and null-data checks run only while the app context exists, because their
        // messages come from its string resources.
        if (requestURL.length() <= 0 && SlitteApp.Companion.getAppContext() != null) {
            return new RO<String>(104005, SlitteApp.Companion.getAppContext().getString(R.string.called_url_is_empty), null);
        }
        if (postData == null && SlitteApp.Companion.getAppContext() != null) {
            return new RO<String>(104006, SlitteApp.Companion.getAppContext().getString(R.string.called_name_value_is_null), null);
        }
        URL uRL;
        HttpURLConnection conn;
        int responseCode;
        String responseString;
        InputStream is = null;
        try {
            uRL = new URL(requestURL);

            conn = (HttpURLConnection) uRL.openConnection();


            conn.setDoInput(true);
            // Enabling output makes HttpURLConnection send the request as a POST.
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(getQuery(postData));
            writer.flush();
            writer.close();
            os.close();

            conn.connect();

            is = conn.getInputStream();
            responseString = this.readIt(is, 2000);

            responseCode = conn.getResponseCode();
            String responseMessage = conn.getResponseMessage();
            Integer code = responseCode == 200 ? 0 : 104000;
            return new RO<String>(code, responseMessage, responseString);


        } catch (IOException e) {
            return new RO<String>(141007, e.getMessage(), null);
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True when the active network is connected or still connecting; false when there is no active
     * network at all.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null) {
            return netInfo.isConnectedOrConnecting();
        }
        return false;
    }

    /**
     * Joins URL-encoded pairs with &; for example, (a, "x y") and (b, "1") give a=x+y&b=1, and an
     * empty list gives an empty string.
     */
    private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params) {
            if (first) first = false;
            else result.append("&");

            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * len only sizes the read buffer, with a minimum of 1 char. The loop reads to the end of the
     * stream whatever its length, so a 5000-char body with len 2000 is still returned whole.
     */
    public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
        Reader reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[Math.max(len, 1)];
        StringBuilder result = new StringBuilder();
        int read;
        while ((read = reader.read(buffer)) != -1) {
            result.append(buffer, 0, read);
        }
        return result.toString();
    }
}
