/*
 * Provides the shared plumbing for handlers that receive call requests from page JavaScript. A
 * Gson instance first reads the request into an ActionBaseCall to get the action number, and a
 * subclass then picks a RootChaynsCall type for it. executeCall parses the request into that type
 * and runs the wrapped call's call(this). Unknown calls and failures go to the registered error
 * listener, if one is set. Setting a listener also swaps the parser for one that checks fields
 * with CallAnnotationDeserializer, so field validation is active only while a listener is set.
 */
package com.Renrivo.android.chayns.calls;

import com.Renrivo.android.chayns.calls.action.base.ActionBaseCall;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.RegisterErrorListenerCall;
import com.Renrivo.android.chayns.calls.action.base.RootChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.CallAnnotationDeserializer;
import com.Renrivo.android.chayns.calls.action.base.validation.ChaynsCallException;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.ICallsWebview;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

public abstract class BaseCallsInterface {

    private All callInterface;
    private ICallsWebview webView;

    private Callback<RegisterErrorListenerCall.RegisterErrorListenerCallResponse> errorListener;

    /**
     * Not final: setErrorListener replaces it each time it runs, and getJSONString and both parse
     * methods use whichever instance is current.
     */
    private Gson gson;

    public BaseCallsInterface(All callInterface, ICallsWebview webView) {
        this.callInterface = callInterface;
        this.webView = webView;
        this.gson = new Gson();
    }

    public All getCallInterface() {
        return callInterface;
    }

    public ICallsWebview getWebView() {
        return webView;
    }

    public String getJSONString(Object _object) {
        return gson.toJson(_object);
    }

    public Callback<RegisterErrorListenerCall.RegisterErrorListenerCallResponse> getErrorListener() {
        return errorListener;
    }

    public void setErrorListener(Callback<RegisterErrorListenerCall.RegisterErrorListenerCallResponse> errorListener) {
        this.errorListener = errorListener;

        // While a listener exists, RootChaynsCall parsing goes through CallAnnotationDeserializer,
        // whose ChaynsCallException reaches the listener. Passing null restores a plain Gson, so
        // requests with missing fields are no longer rejected.
        if (this.errorListener != null) {
            gson = new GsonBuilder()
                    .registerTypeAdapter(RootChaynsCall.class, new CallAnnotationDeserializer<>())
                    .create();
        } else {
            gson = new Gson();
        }
    }

    /**
     * Only the numeric action field matters here; Gson ignores the request's other keys for this
     * class.
     */
    protected ActionBaseCall getBaseCall(String json) {
        ActionBaseCall baseAction = gson.fromJson(json, ActionBaseCall.class);
        return baseAction;
    }

    /**
     * type must describe a RootChaynsCall of T, chosen by the subclass from the action number,
     * because the result is cast to RootChaynsCall before getValue is called.
     */
    protected <T extends BaseChaynsCall> void executeCall(ActionBaseCall call, String json, Type type) {
        try {

            T value = ((RootChaynsCall<T>) gson.fromJson(json, type)).getValue();
            // A request whose value did not parse is reported as UNKOWN_CALL. The action is
            // reported as its General ordinal, or -1 when no ActionBaseCall was passed.
            if (value != null) {
                value.call(this);
            } else if (errorListener != null) {
                errorListener.callback(new RegisterErrorListenerCall.RegisterErrorListenerCallResponse(json, call != null ? call.getAction().ordinal() : -1, RegisterErrorListenerCall.ErrorCodes.UNKOWN_CALL, String.format(RegisterErrorListenerCall.MESSAGE_UNKOWN_CALL, call != null ? call.getAction().ordinal() : -1)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (getErrorListener() != null) {
                // A ChaynsCallException keeps its own code, such as MISSING_VARIABLE from the
                // deserializer; any other exception is reported as UNKNOWN_ERROR with its message.
                if (e instanceof ChaynsCallException) {
                    ChaynsCallException exception = (ChaynsCallException) e;
                    getErrorListener().callback(new RegisterErrorListenerCall.RegisterErrorListenerCallResponse(json, call != null ? call.getAction().ordinal() : -1, exception.getErrorCode(), exception.getMessage()));
                } else {
                    getErrorListener().callback(new RegisterErrorListenerCall.RegisterErrorListenerCallResponse(json, call != null ? call.getAction().ordinal() : -1, RegisterErrorListenerCall.ErrorCodes.UNKNOWN_ERROR, e.getMessage()));
                }
            }
        }
    }

    protected void injectJavascript(final String _value) {
        // With no WebView this does nothing; otherwise the load is posted to the WebView's thread,
        // not run on the caller's.
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    getWebView().loadUrl(_value);
                }
            });
        }
    }

    /**
     * Entry point for one raw request JSON string; each subclass decides how its action maps to a
     * call type.
     */
    public abstract void call(String requestJson);
}
