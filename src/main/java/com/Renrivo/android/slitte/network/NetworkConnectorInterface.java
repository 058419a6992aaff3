package com.Renrivo.android.slitte.network;

import com.Renrivo.android.slitte.data.FileManager;
import com.renrivo.utilities.logger.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base of the data connectors: loads images into the app's files; a running transfer can be asked to stop.
 */
public abstract class NetworkConnectorInterface {

    private static final String TAG = NetworkConnectorInterface.class.getSimpleName();

    /**
     * volatile so a stop set on another thread is seen by the loading thread.
     */
    protected volatile boolean m_bStopDataTransfer = false;

    public void stopDataTransfer() {
        m_bStopDataTransfer = true;
    }

    /**
     * Downloads the image at url into the file filePath (blocking).
     * @return true if the image was stored; false on an error or after stopDataTransfer()
     */
    protected boolean loadImageFromServer(String url, String filePath) {
        // Checked only before connecting. A download that has already started runs to its end.
        if (m_bStopDataTransfer) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            try (InputStream in = new BufferedInputStream(connection.getInputStream())) {
                return FileManager.saveFile(filePath, in);
            }
        } catch (Exception e) {
            Log.w(TAG, e, "loadImageFromServer " + url);
            return false;
        } finally {
            if (connection != null) {
                // Disconnects on every path, including errors and answers other than 200.
                connection.disconnect();
            }
        }
    }
}
