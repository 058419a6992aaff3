/*
 * Sends account requests to a JSON-over-HTTP service and hands the parsed results to an
 * AccountDataInterface listener. Each public call starts an AsyncTask. Its background work
 * serializes the request and posts it through sendRequest to the production or QA base URL plus a
 * route name. It then wraps the reply in a response model and reports it. When a listener is set,
 * it gets one callback per call, with null whenever a step fails or the status is not a success.
 */
package com.Renrivo.android.sdk.account.network;

import android.os.AsyncTask;

import com.Renrivo.android.sdk.account.interfaces.AccountDataInterface;
import com.Renrivo.android.sdk.account.models.AccountData;
import com.Renrivo.android.sdk.account.models.request.AccountDataBookingsRequest;
import com.Renrivo.android.sdk.account.models.request.AccountDataRequest;
import com.Renrivo.android.sdk.account.models.response.AccountDataBookingsResponse;
import com.Renrivo.android.sdk.account.models.response.AccountDataResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class AccountNet
{
	/**
	 * The two roots differ only in the qa segment. sendRequest appends the route, so BASE_URL plus
	 * Bookings gives .../api/AccountData/Bookings.
	 */
	private static final String BASE_URL_DEBUG = "https://account-api.example/qa/api/AccountData/";
	private static final String BASE_URL = "https://account-api.example/api/AccountData/";
	
	/**
	 * May be null; results are then computed and dropped.
	 */
	private AccountDataInterface m_interface;
	
	public AccountNet(AccountDataInterface _interface)
	{
		this.m_interface = _interface;
	}
	
	/**
	 * Get account-information (infos and balance).
	 * @param _request		AccountDataRequest
	 * @param _debug		Use the debug endpoint
	 */
	public void getAccountData(final AccountDataRequest _request, final boolean _debug)
	{
		// doInBackground runs on a worker thread, so the listener is called there and not on the
		// main thread; the listener must post any UI work back itself.
		new AsyncTask<String, String, Void>()
		{
			@Override
			protected Void doInBackground(String... params)
			{
				AccountData accountData = null;
				
				try
				{
					JSONObject jsonObject = sendRequest(_request.toJson(), "Get", _debug);

					if(jsonObject != null)
					{
						AccountDataResponse response = new AccountDataResponse(jsonObject);
						// Data is passed on only when isSuccess accepts the status. An unknown
						// code was already mapped to Error by AccountResponseBase.
						if(response.getStatusCode() != null && response.getStatusCode().isSuccess())
						{
							accountData = response.getData();
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				// Reached after success and after a caught failure alike, so the listener hears
				// once, with data or with null.
				if(m_interface != null)
				{
					m_interface.onAccountData(accountData);
				}
				
				return null;
			}
		}.execute("");
	}

	/**
	 * Get bookings from account.
	 * @param _request		AccountDataBookingsRequest
	 * @param _debug		Use the debug endpoint
	 */
	public void getAccountBookings(final AccountDataBookingsRequest _request, final boolean _debug)
	{
		// Same flow as getAccountData, but on the Bookings route. It passes on the whole response,
		// so the caller gets both lists and the last-page flag.
		new AsyncTask<String, String, Void>()
		{
			@Override
			protected Void doInBackground(String... params)
			{
				AccountDataBookingsResponse responseData = null;
				
				try
				{
					JSONObject jsonObject = sendRequest(_request.toJson(), "Bookings", _debug);

					if(jsonObject != null)
					{
						AccountDataBookingsResponse response = new AccountDataBookingsResponse(jsonObject);
						if(response.getStatusCode() != null && response.getStatusCode().isSuccess())
						{
							responseData = response;
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				if(m_interface != null)
				{
					m_interface.onAccountBookings(responseData);
				}
				
				return null;
			}
		}.execute("");
	}
	
	/**
	 * Posts the JSON body and returns the parsed reply. It returns null on a bad URL, an I/O
	 * failure, a non-200 status, an empty body or unparseable JSON. Caught errors are printed, not
	 * rethrown.
	 */
	private JSONObject sendRequest(JSONObject _jsonObject, String _path, boolean _debug)
	{
		HttpURLConnection conn = null;
		InputStream is = null;
		BufferedReader bufferedReader = null;
		String requestRoute = _debug ? BASE_URL_DEBUG : BASE_URL;
		JSONObject jsonObject = null;

	    try
	    {
    		// build url
	    	URL url = new URL(requestRoute + _path);
	    	
    		// request
	        conn = (HttpURLConnection) url.openConnection();
	        
	        conn.setDoOutput(true);
			conn.setDoInput(true);

			conn.setRequestMethod("POST");
			// Asking for gzip means the body may arrive compressed; the Content-Encoding check
			// below unwraps it.
			conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
			conn.setRequestProperty("Content-Type","application/json");
			conn.setRequestProperty("Connection","Keep-Alive");

			// 120000 ms, two minutes each for connecting and for waiting on data.
			conn.setConnectTimeout(120000);
			conn.setReadTimeout(120000);

			// Getting the output stream opens the connection and sends the body as UTF-8. The
			// later connect() call then has no further effect.
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(_jsonObject.toString());
			writer.flush();
			writer.close();
			os.close();

			// connect
			conn.connect();
			
			// Any other status, other 2xx codes included, leaves jsonObject null and reads no
			// error body.
			if(conn.getResponseCode() == 200)
			{
				// connection
				is = conn.getInputStream();
				String contentEncodingHeader = conn.getHeaderField("Content-Encoding");
				
				// decoding gzip
				boolean isGZip = contentEncodingHeader != null && contentEncodingHeader.equalsIgnoreCase("gzip");
		        // Only gzip is unwrapped, and the header is matched ignoring case.
		        if (isGZip)
		            is = new GZIPInputStream(is);
		        
		        // reader
		        bufferedReader = new BufferedReader(new InputStreamReader(is));
		        
		        // dataRead
		        StringBuilder sb = new StringBuilder();
	            String line;
	            // readLine strips line breaks. Joining the lines without them does not change the
	            // JSON, because raw newlines there can only be whitespace.
	            while ((line = bufferedReader.readLine()) != null)
	            {
	                sb.append(line);
	            }
	            
	            // An empty 200 body returns null instead of being parsed.
	            if(sb.length() > 0)
	            {
		            try
		            {
		            	// create jsonobject from string
		            	jsonObject = new JSONObject(sb.toString());
		            }
		            catch(Throwable cause)
		            {
		            	cause.printStackTrace();
		            }
	            }
			}
	    }
	    catch (MalformedURLException e)
	    {
	        e.printStackTrace();
	    }
	    catch (UnsupportedEncodingException e)
	    {
	    	e.printStackTrace();
	    }
	    catch (ProtocolException e)
	    {
	    	e.printStackTrace();
	    }
	    catch (IOException e)
	    {
	        e.printStackTrace();
	    }
	    finally
	    {
			// Runs on every path, including a non-200 reply, where neither stream was opened and
			// both stay null.
			if(is != null)
	    	{
		    	try
		    	{
		    		is.close();
		    	}
		    	catch(IOException e)
		    	{
		    		e.printStackTrace();
		    	}
	    		is = null;
	    	}
			
	    	if(bufferedReader != null)
	    	{
		    	try
		    	{
		    		bufferedReader.close();
		    	}
		    	catch(IOException e)
		    	{
		    		e.printStackTrace();
		    	}
	    		bufferedReader = null;
	    	}
	    }
	    
	    return jsonObject;
	}
}
