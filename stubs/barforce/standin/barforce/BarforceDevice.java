// Stand-in for a Barforce bon printer with its customer display (hardware no registry serves): keeps the printed
// jobs, the display's storage slots and what the display shows.
package standin.barforce;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BarforceDevice {

    public static final int STATUS_READY = 0;

    private static final BarforceDevice INSTANCE = new BarforceDevice();

    private final List<String> m_printed = new ArrayList<>();
    private final Map<Integer, String> m_storage = new TreeMap<>();
    private final Map<Integer, String> m_storageContent = new TreeMap<>();
    private String m_display;
    private int m_brightness = 100;

    public static BarforceDevice getInstance() {
        return INSTANCE;
    }

    public synchronized int print(String content) {
        m_printed.add(content);
        return STATUS_READY;
    }

    public synchronized List<String> getPrinted() {
        return new ArrayList<>(m_printed);
    }

    public synchronized int getPrinterStatus() {
        return STATUS_READY;
    }

    public synchronized void store(int index, String identifier, String content) {
        m_storage.put(index, identifier);
        m_storageContent.put(index, content);
    }

    /** shows a stored slot (content null), new content or a color; false when the slot is empty */
    public synchronized boolean show(Integer index, String content, int brightness) {
        if (content == null) {
            if (index == null || !m_storageContent.containsKey(index)) {
                return false;
            }
            content = m_storageContent.get(index);
        }
        m_display = content;
        m_brightness = brightness;
        return true;
    }

    public synchronized String getDisplay() {
        return m_display;
    }

    public synchronized Map<Integer, String> getStorage() {
        return new TreeMap<>(m_storage);
    }
}
