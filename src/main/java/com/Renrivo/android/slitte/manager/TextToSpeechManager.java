/*
 * Wraps one TextToSpeech engine created with the application context. The engine initializes
 * asynchronously and reports back through onInit. On success it switches to the device's default
 * locale when the engine fully supports it, then runs the init callback. setInitCallback also runs
 * the callback immediately if init has already succeeded, so the caller is notified whichever
 * happens first.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.renrivo.utilities.logger.Log;

import java.util.Locale;

public class TextToSpeechManager implements TextToSpeech.OnInitListener {

    private final static String TAG = TextToSpeechManager.class.getName();

    private static TextToSpeechManager m_instance = null;
    private TextToSpeech m_text2Speech = null;

    private Context m_context = null;
    private boolean m_isInitialized;
    private ICallback m_initializedCallback;

    /**
     * The constructor is public, so each instance built outside getInstance creates its own
     * engine.
     */
    public TextToSpeechManager(Context context) {
        Log.v(TAG, "TextToSpeechManager");
        this.m_context = context;
        m_text2Speech = new TextToSpeech(m_context.getApplicationContext(), this);
    }

    /**
     * The context is used only on first creation; later calls ignore it.
     */
    public static TextToSpeechManager getInstance(Context context) {
        if (m_instance == null) {
            m_instance = new TextToSpeechManager(context);
        }
        return m_instance;
    }

    public void setInitCallback(ICallback callback) {
        m_initializedCallback = callback;

        if (m_isInitialized && m_initializedCallback != null) {
            m_initializedCallback.callback();
        }
    }

    @Override
    public void onInit(int status) {
        Log.v(TAG, "onInit");
        if (status == TextToSpeech.SUCCESS) {
            m_isInitialized = true;
            if (m_text2Speech != null) {
                // Only an exact LANG_AVAILABLE result switches the language. Country- or
                // variant-level results differ from it, so in those cases the engine keeps its own
                // default.
                if (m_text2Speech.isLanguageAvailable(Locale.getDefault()) == TextToSpeech.LANG_AVAILABLE) {
                    m_text2Speech.setLanguage(Locale.getDefault());
                }
            }

            if (m_initializedCallback != null) {
                m_initializedCallback.callback();
            }
        }
    }

    public void speakMessage(String message) {
        Log.v(TAG, "speakMessage");
        // QUEUE_ADD places the message behind any speech already playing instead of interrupting
        // it.
        m_text2Speech.speak(message, TextToSpeech.QUEUE_ADD, null);
    }

    /**
     * Builds a locale from a bare language code such as "de". The engine's result code is not
     * checked.
     */
    public void setLanguage(String newLanguage) {
       Locale newLocale = new Locale(newLanguage);
        m_text2Speech.setLanguage(newLocale);
    }
}
