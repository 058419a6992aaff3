/*
 * Turns the three possible outcomes of an upload into one shape: a retrofit2 response, an older
 * Retrofit error, or any other throwable. Each is reduced to a status code, a status message and,
 * for retrofit2 responses, the body text.
 */
package com.Renrivo.android.slitte.data.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import okhttp3.ResponseBody;

import retrofit.RetrofitError;

import retrofit2.Response;

public class FileUploadResponse
{
  private int statusCode;
  private String statusMessage;
  private String data;

  public FileUploadResponse(Response<ResponseBody> response) {
    statusCode = response.code();
    statusMessage = response.message();
    ResponseBody body = null;
    // A successful response with a body uses that body; otherwise the error body is read, if there
    // is one.
    if (response.isSuccessful() && response.body() != null) {
      body = response.body();
    }
    else if (response.errorBody() != null) {
      body = response.errorBody();
    }
    if (body != null) {
      StringBuilder result = new StringBuilder();
      BufferedReader br = new BufferedReader(new InputStreamReader(body.byteStream()));
      String sCurrentLine;
      try {
        // readLine removes line breaks, so the lines are joined with nothing between them; for
        // example a body of "a\nb" gives "ab".
        while ((sCurrentLine = br.readLine()) != null) {
          result.append(sCurrentLine);
        }
        data = result.toString();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  public FileUploadResponse(RetrofitError exc) {
    // An error with no HTTP response leaves the code at 0 and the message null.
    if (exc.getResponse() != null) {
      statusCode = exc.getResponse().getStatus();
      statusMessage = exc.getResponse().getReason();
    }
  }

  public FileUploadResponse(Throwable throwable) {
    // Any other failure is reported with a fixed status of 400 and the throwable's message.
    statusCode = 400;
    statusMessage = throwable.getMessage();
  }
}
