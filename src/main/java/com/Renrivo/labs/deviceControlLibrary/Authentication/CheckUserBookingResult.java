/*
 * Holds the validation response; Gson fills only the success flag, which stays false when the
 * field is absent.
 */
package com.renrivo.labs.deviceControlLibrary.Authentication;

import com.google.gson.annotations.SerializedName;

public class CheckUserBookingResult {

    @SerializedName("success")
    private boolean success;



    public boolean isSuccess() {
        return success;
    }



    public String getLogString() {
        return "success = " + success;
    }
 }
