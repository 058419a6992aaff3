// Stand-in for the Spotify app that the app remote-controls (no registry serves its SDK): holds the connection,
// the player (current track, queue, play state), the user's library and the offline lists.
package standin.spotify;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class SpotifyApp {

    private static final SpotifyApp INSTANCE = new SpotifyApp();

    private String m_clientId;
    private String m_token;
    private String m_currentUri;
    private boolean m_playing;
    private long m_fadeDuration;
    private final List<String> m_queue = new ArrayList<>();
    private final Set<String> m_library = new LinkedHashSet<>();
    private final Set<String> m_offline = new LinkedHashSet<>();

    public static SpotifyApp getInstance() {
        return INSTANCE;
    }

    /** connects the client and returns its access token */
    public synchronized String connect(String clientId, String redirectUri) {
        if (clientId == null || redirectUri == null) {
            return null;
        }
        m_clientId = clientId;
        m_token = UUID.randomUUID().toString();
        return m_token;
    }

    public synchronized boolean isConnected() {
        return m_token != null;
    }

    public synchronized String renewToken() {
        if (m_clientId != null) {
            m_token = UUID.randomUUID().toString();
        }
        return m_token;
    }

    public synchronized void disconnect() {
        m_clientId = null;
        m_token = null;
        m_playing = false;
    }

    public synchronized void play(String uri) {
        m_currentUri = uri;
        m_playing = true;
    }

    public synchronized void resume() {
        if (m_currentUri == null && !m_queue.isEmpty()) {
            m_currentUri = m_queue.remove(0);
        }
        m_playing = m_currentUri != null;
    }

    public synchronized void pause() {
        m_playing = false;
    }

    public synchronized void queue(String uri, boolean clear) {
        if (clear) {
            m_queue.clear();
        }
        m_queue.add(uri);
    }

    public synchronized void setFadeDuration(long fadeDuration) {
        m_fadeDuration = fadeDuration;
    }

    public synchronized void addToLibrary(List<String> uris) {
        m_library.addAll(uris);
    }

    public synchronized void removeFromLibrary(List<String> uris) {
        m_library.removeAll(uris);
    }

    public synchronized List<String> getLibrary() {
        return new ArrayList<>(m_library);
    }

    public synchronized void setOffline(List<String> offline, List<String> online) {
        m_offline.addAll(offline);
        m_offline.removeAll(online);
    }

    public synchronized boolean isPlaying() {
        return m_playing;
    }

    public synchronized String getCurrentUri() {
        return m_currentUri;
    }
}
