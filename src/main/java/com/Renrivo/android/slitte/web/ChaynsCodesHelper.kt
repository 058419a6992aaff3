/*
 * Delivers a scanned code to a web page's chayns scanner callback by running generated JavaScript
 * in an IChaynsWebView. Both entry points post to the main thread, fill a script template with
 * URLs for the chayns API, its language resources and the codes API, and evaluate it. The scripts
 * add the chayns API and then the codes API as script tags only when the page lacks them. They
 * keep pending loads in window promises so that overlapping runs share one load.
 */
package com.Renrivo.android.slitte.web

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.utils.Preferences
import com.google.gson.Gson

class ChaynsCodesHelper {
    companion object {
        const val CHAYNS_CODES_RESOLVE_URL = "https://webapi.example/ChaynsCodeAdministration/v1.0/Chaynscode/"

        private val TAG = ChaynsCodesHelper::class.java.name

        @JvmStatic
        fun forwardChaynsCode(context: Context, webview: IChaynsWebView, value: Any) {
            // Gson turns a ChaynsCallReturn holding null and the value into JSON, which the string
            // overload then inserts as the argument of the page's callback.
            val jsonCode = Gson().toJson(BaseChaynsCall.ChaynsCallReturn(null, value))
            forwardChaynsCode(context, webview, jsonCode)
        }

        /**
         * Posting through this main-looper handler runs every script evaluation on the main
         * thread, whichever thread the caller is on.
         */
        private val mainLooper = Handler(Looper.getMainLooper())

        @JvmStatic
        fun forwardChaynsCode(context: Context, webview: IChaynsWebView, code: String) {
            mainLooper.post {
                // Placeholders fill in order: chayns API source, language resource source, codes
                // API source, then code, which is inserted unquoted as a JavaScript expression. If
                // the chayns API had to be loaded, the script first nulls
                // qrCodeScannerChaynsCallback, which forces the codes API to load again.
                val chaynsCodesScript = String.format(
                    CHAYNS_CODES_SCRIPT,
                    getChaynsAPIURL(context),
                    getChaynsLangResUrl(context),
                    getChaynsCodesAPIUrl(context),
                    code
                )

                webview.evaluateJavascript(chaynsCodesScript) { }
            }
        }

        @JvmStatic
        fun getChaynsAPIURL(context: Context): String {
            return context.resources.getString(
                R.string.chaynsapi_url_live
            )
        }

        fun getChaynsLangResUrl(context: Context): String {
            return context.resources.getString(
                R.string.chaynslangres_url
            )
        }

        fun getChaynsCodesAPIUrl(context: Context): String {
            // When the CHAYNS_CODE_LIVE_URL lookup, called with true as its third argument, yields
            // true, the live scanner callback URL is used, otherwise the debug one. The lookup
            // uses the application context, not the given one.
            return if (Preferences.getPreference(SlitteApp.getAppContext(), "CHAYNS_CODE_LIVE_URL", true)) {
                context.resources.getString(
                    R.string.qrscanner_callback_url_live
                )
            } else {
                context.resources.getString(
                    R.string.qrscanner_callback_url_debug
                )
            }
        }

        @JvmStatic
        fun prepareCodesAPI(context: Context, webview: IChaynsWebView) {
            // Runs the same loading steps without delivering a code, so a later forwardChaynsCode
            // can find the callback present and skip the codes load. This template takes only the
            // three URLs.
            mainLooper.post {
                val chaynsCodesPrepareScript = String.format(
                    CHAYNS_CODES_PREPARE_SCRIPT,
                    getChaynsAPIURL(context),
                    getChaynsLangResUrl(context),
                    getChaynsCodesAPIUrl(context)
                )

                webview.evaluateJavascript(chaynsCodesPrepareScript) { }
            }
        }
        
        /**
         * Keeps one pending load in window.chaynsAPIReady so overlapping calls share a single
         * script tag. It resolves true only if window.chayns exists and its ready value is truthy,
         * false on a load error, and it clears the cache either way so later calls can retry. It
         * must stay declared above the script templates, since companion properties initialize in
         * declaration order.
         */
        private val CHAYNS_API_INJECTION_FUNCTION = """
            async function prepareChaynsAPI() {
                if (!window.chaynsAPIReady) {
                    window.chaynsAPIReady = new Promise(((resolve, reject) => {       
                        var script = document.createElement('script');
                        script.setAttribute('type', 'text/javascript');
                        document.body.appendChild(script);
                        script.onload = async () => {
                            resolve(!!(window.chayns && await window.chayns.ready))
                            window.chaynsAPIReady = null
                        }
                        script.onerror = () => {
                            resolve(false)
                            window.chaynsAPIReady = null
                        }
                        script.src = '%s'
                    }))
                }
                return window.chaynsAPIReady
            };""".trimIndent()

        /**
         * Reads window.chayns.utils, so it needs the chayns API loaded first, which both scripts
         * check. The language script is added without being awaited, and the promise settles on
         * the codes script alone: true only if that script defined
         * window.qrCodeScannerChaynsCallback.
         */
        private val CHAYNS_CODES_INJECTION_FUNCTION = """
            async function prepareCodesAPI() {
                if (!window.codesAPIReady) {
                    window.codesAPIReady = new Promise(((resolve, reject) => {
                        if (!window.chayns.utils.lang) {
                            var langResScript = document.createElement('script');
                            langResScript.setAttribute('type', 'text/javascript');
                            document.body.appendChild(langResScript);
                            langResScript.src = '%s'
                        }
    
                        var script = document.createElement('script');
                        script.setAttribute('type', 'text/javascript');
                        document.body.appendChild(script);
                        script.onload = () => {
                            resolve(!!window.qrCodeScannerChaynsCallback)
                            window.codesAPIReady = null
                        }
                        script.onerror = () => {
                            resolve(false)
                            window.codesAPIReady = null
                        }
                        script.src = '%s'
                    }))
                }
                return window.codesAPIReady
            };""".trimIndent()

        // Loads the chayns API and then the codes API into the page, if they are missing
        private val CHAYNS_CODES_PREPARE_SCRIPT =
            """
            (async () => {
                $CHAYNS_API_INJECTION_FUNCTION
            
                $CHAYNS_CODES_INJECTION_FUNCTION
            
                if ((window.chayns && await window.chayns.ready) || await prepareChaynsAPI())
                    prepareCodesAPI();  
            })();
        """.trimIndent()

        // Ensures both APIs are loaded and hands the code to the scanner callback of the page
        private val CHAYNS_CODES_SCRIPT =
            """
            (async () => {
                $CHAYNS_API_INJECTION_FUNCTION
            
                $CHAYNS_CODES_INJECTION_FUNCTION
    
                if (!window.chayns || !(await window.chayns.ready)) {
                    if (!(await prepareChaynsAPI()))
                        return 'No chayns environment found. Offline?'
                        
                    window.qrCodeScannerChaynsCallback = null
                }
    
                if (!window.qrCodeScannerChaynsCallback && !(await prepareCodesAPI()))
                    return 'Unable to append codes api. Offline?'
    
                qrCodeScannerChaynsCallback(%s)
            })();
        """.trimIndent()
    }
}
