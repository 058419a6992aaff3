// Stand-in for Google Pay (com.google.android.gms:play-services-wallet), which no registry serves here: only the
// members the app calls. There is no payment service: no payment data ever arrives in a result intent.
package com.google.android.gms.wallet;

public class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;
}
