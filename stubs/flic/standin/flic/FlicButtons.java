// Stand-in for Flic smart buttons (hardware no registry serves): the buttons in pairing mode near the device and the
// ones paired with it. No button advertises unless one is put into pairing mode (advertise).
package standin.flic;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FlicButtons {

    private static final FlicButtons INSTANCE = new FlicButtons();

    private final Set<String> m_advertising = new LinkedHashSet<>();
    private final Set<String> m_paired = new LinkedHashSet<>();

    public static FlicButtons getInstance() {
        return INSTANCE;
    }

    /** a button near the device is put into pairing mode */
    public synchronized void advertise(String buttonId) {
        m_advertising.add(buttonId);
    }

    /** pairs the button with this id, or the first advertising one when id is null; null when none advertises */
    public synchronized String pair(String buttonId) {
        for (String id : m_advertising) {
            if (buttonId == null || buttonId.equals(id)) {
                m_advertising.remove(id);
                m_paired.add(id);
                return id;
            }
        }
        return null;
    }

    public synchronized boolean unpair(String buttonId) {
        return m_paired.remove(buttonId);
    }

    public synchronized List<String> getPairedButtons() {
        return new ArrayList<>(m_paired);
    }
}
