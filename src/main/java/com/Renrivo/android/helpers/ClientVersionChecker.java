/*
 * Asks a remote endpoint whether the installed app version may keep running, then reacts to the
 * answer. checkVersion gathers device, locale, version and site values into form pairs and posts
 * them through InternetConnector. It parses the plain-text response by searching for marker
 * substrings such as RESULT=, TEXT=, INTROTEXT= and INTROTEXTTS=. Each outcome is mapped to an
 * eVersionCheckStati value and passed to handleResult, which shows a dialog on the current
 * SlitteActivity only for WARNING and STOP.
 */
package com.Renrivo.android.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.ReturnObjects.RO;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.renrivo.utilities.logger.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ClientVersionChecker {

    private static final String TAG = ClientVersionChecker.class.getName();

    /**
     * Outcome of a check; handleResult acts only on WARNING and STOP, so OK, ERROR and UNKNOWN
     * produce no visible effect there.
     */
    public enum eVersionCheckStati {
        OK, WARNING, STOP, ERROR, UNKNOWN
    }

    /**
     * Sends the request and parses the answer on the calling thread, and each path ends in at most
     * one handleResult call.
     */
    public void checkVersion(Context pContext) {
        Log.v(TAG, "checkVersion");

        boolean isOnline = InternetConnector.isOnline(pContext);

        // Without connectivity no request is made and the result is UNKNOWN, which handleResult
        // ignores.
        if (!isOnline) {
            handleResult(eVersionCheckStati.UNKNOWN, "");
            return;
        }

        String deviceIdentifier = DeviceIdentifier.getDeviceIdentifier(pContext);

        // An empty string is sent when the configuration has no locale; the value is copied into a
        // final variable and used for both the lang and language fields.
        Configuration lConf = new Configuration();
        String tempCurrentLocale = "";

        if(lConf.locale != null) {
            tempCurrentLocale = lConf.locale.toString();
        }

        final String currentLocale = tempCurrentLocale;

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("appname", pContext.getString(R.string.location_name)));
        nameValuePairs.add(new BasicNameValuePair("vintern", String.valueOf(StaticMethods.getVersionCode(pContext))));
        // A null device identifier is sent as "not_from_market", so the id field is always
        // present.
        nameValuePairs.add(new BasicNameValuePair("id", deviceIdentifier != null ? deviceIdentifier : "not_from_market"));
        nameValuePairs.add(new BasicNameValuePair("lang", currentLocale));
        nameValuePairs.add(new BasicNameValuePair("language", currentLocale));
        nameValuePairs.add(new BasicNameValuePair("sysver", Build.VERSION.RELEASE));
        nameValuePairs.add(new BasicNameValuePair("sysname", "Android"));
        // The site id joins two string resources with a hyphen, e.g. "12" and "34" give "12-34".
        nameValuePairs.add(new BasicNameValuePair("siteid", pContext.getString(R.string.site_id1) + "-" + pContext.getString(R.string.site_id2)));
        nameValuePairs.add(new BasicNameValuePair("appenv", "distribution"));

        InternetConnector dic = new InternetConnector();
        // postData returns an RO whose ok flag marks success and whose object holds the response
        // text parsed below.
        RO ro = dic.postData("https://updates.example/iphonerep/versioncheck/versioncheck.aspx", nameValuePairs);

        // Transport failures map to ERROR with a localized message, but only when the application
        // context is available to resolve it; otherwise nothing is reported.
        if (!ro.ok) {
            if (SlitteApp.Companion.getAppContext() != null)
            handleResult(eVersionCheckStati.ERROR, SlitteApp.Companion.getAppContext().getString(R.string.postdata_failed));
            return;
        }

        String result = (String) ro.getObject();

        // Markers are tested with contains in the order OK, STOP, WARNING, so a response holding
        // several markers is handled as the first match in that order; anything else is an ERROR.
        if (result.contains("RESULT=OK")) {
            // A plain OK without an INTROTEXT= field needs nothing more and is passed on with no
            // text.
            if (result.length() <= 0 || !result.contains("INTROTEXT="))
                handleResult(eVersionCheckStati.OK, null);
            else if (result.length() > 0 && result.contains("INTROTEXTTS=")) {
                // The intro text runs from just after "INTROTEXT=" (10 characters) up to "#END",
                // and the timestamp from after "INTROTEXTTS=" (12 characters) to the end, trimmed;
                // e.g. "RESULT=OK INTROTEXT=Hallo#END INTROTEXTTS=42" gives "Hallo" and "42". A
                // missing "#END" yields empty intro text, reported as ERROR below.
                int introEnd = result.indexOf("#END");
                String introtexttmp = introEnd < 0 ? "" : result.substring(result.indexOf("INTROTEXT=") + 10, introEnd);
                String introTimeStamp = result.substring(result.indexOf("INTROTEXTTS=") + 12, result.length()).trim();
                String introtext = ReplaceHTMLCharacters(introtexttmp);
                introTimeStamp = ReplaceHTMLCharacters(introTimeStamp);
                if (introtext.length() == 0) {
                    if (SlitteApp.Companion.getAppContext() != null)
                    handleResult(eVersionCheckStati.ERROR, SlitteApp.Companion.getAppContext().getString(R.string.result_ok_but_no_text));
                } else if (introTimeStamp.length() == 0) {
                    if (SlitteApp.Companion.getAppContext() != null)
                    handleResult(eVersionCheckStati.ERROR, SlitteApp.Companion.getAppContext().getString(R.string.result_ok_but_no_timestamp));
                } else
                        {
                            try {
                                handleResult(eVersionCheckStati.OK, introtext);
                            } catch (NumberFormatException e) {
                                if (SlitteApp.Companion.getAppContext() != null)
                                handleResult(eVersionCheckStati.ERROR, SlitteApp.Companion.getAppContext().getString(R.string.result_ok_but_no_timestamp));
                            }
                        }
            } else {
                // INTROTEXT= is present but the INTROTEXTTS= field is not, which gets its own
                // ERROR message.
                if (SlitteApp.Companion.getAppContext() != null)
                    handleResult(eVersionCheckStati.ERROR, SlitteApp.Companion.getAppContext().getString(R.string.result_ok_but_no_timestampfield));
            }
        } else if (result.contains("RESULT=STOP")) {
            if (result.length() <= 0 || !result.contains("TEXT=")) {
                if (SlitteApp.Companion.getAppContext() != null)
                handleResult(eVersionCheckStati.ERROR, SlitteApp.Companion.getAppContext().getString(R.string.result_stop_but_no_textfield));
            } else {
                // The text is everything after the first "TEXT=" (5 characters) to the end of the
                // response; for "RESULT=STOP TEXT=Bitte aktualisieren" that is "Bitte
                // aktualisieren".
                String text = ReplaceHTMLCharacters(result.substring(result.indexOf("TEXT=") + 5));
                if (text.length() == 0) {
                    if (SlitteApp.Companion.getAppContext() != null)
                    handleResult(eVersionCheckStati.ERROR, SlitteApp.Companion.getAppContext().getString(R.string.result_stop_but_no_text));
                } else
                    handleResult(eVersionCheckStati.STOP, text);
            }
        } else if (result.contains("RESULT=WARNING")) {
            if (result.length() <= 0 || !result.contains("TEXT=")) {
                if (SlitteApp.Companion.getAppContext() != null)
                handleResult(eVersionCheckStati.ERROR, SlitteApp.Companion.getAppContext().getString(R.string.result_warning_but_no_textfield));
            } else {
                // Same extraction as in the STOP branch; a non-empty text becomes a WARNING
                // dialog.
                String text = ReplaceHTMLCharacters(result.substring(result.indexOf("TEXT=") + 5));
                if (text.length() == 0) {
                    if (SlitteApp.Companion.getAppContext() != null)
                    handleResult(eVersionCheckStati.ERROR, SlitteApp.Companion.getAppContext().getString(R.string.result_warning_but_no_text));
                } else
                    handleResult(eVersionCheckStati.WARNING, text);
            }
        } else {
            // Unrecognised answers append the raw response to the localized error message.
            if (SlitteApp.Companion.getAppContext() != null)
                handleResult(eVersionCheckStati.ERROR, SlitteApp.Companion.getAppContext().getString(R.string.unknown_fullversionchecker_answer) + result);
        }
    }

    /**
     * Replaces a fixed set of named entities for German umlauts, plus "&zslig;", with literal
     * characters; replaceAll treats each pattern as a regex, but none contains special characters,
     * so they match literally. Other entities pass through unchanged.
     */
    private String ReplaceHTMLCharacters(String pText) {
        Log.v(TAG, "ReplaceHTMLCharacters");

        return pText.replaceAll("&auml;", "ä")
                .replaceAll("&Auml;", "Ä")
                .replaceAll("&ouml;", "ö")
                .replaceAll("&Ouml;", "Ö")
                .replaceAll("&uuml;", "ü")
                .replaceAll("&Uuml;", "Ü")
                .replaceAll("&zslig;", "ß");
    }

    /**
     * Does nothing when status is null or no SlitteActivity instance exists; the posted lambdas
     * look the activity up again when they run rather than capturing it.
     */
    private void handleResult(eVersionCheckStati status, final String text) {
        Log.v(TAG, "handleResult");

        if (status == null || SlitteActivity.getInstance() == null)
            return;
        if (status == eVersionCheckStati.WARNING) {
            SlitteActivity.runOnUI(() -> DialogManager.showOkDialog(SlitteActivity.getInstance(),
                    text, null, true));
        } else if (status == eVersionCheckStati.STOP) {
            // The STOP dialog passes false and a listener that finishes the current activity when
            // invoked, while WARNING passes true and no listener.
            SlitteActivity.runOnUI(() -> DialogManager.showOkDialog(SlitteActivity.getInstance(),
                    text, view -> SlitteActivity.getInstance().finish(), false));
        }
    }
}
