// Stand-in for Google Play services Nearby (not served by any registry): proximity UUID, major and minor of an iBeacon message.
package com.google.android.gms.nearby.messages;

import java.nio.ByteBuffer;
import java.util.UUID;

public class IBeaconId {
    private final UUID proximityUuid;
    private final int major;
    private final int minor;

    IBeaconId(UUID proximityUuid, int major, int minor) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    /** Reads the id from an iBeacon message's content (16 bytes UUID, 2 bytes major, 2 bytes minor). */
    public static IBeaconId from(Message message) {
        ByteBuffer buffer = ByteBuffer.wrap(message.getContent());
        return new IBeaconId(new UUID(buffer.getLong(), buffer.getLong()), buffer.getShort() & 0xFFFF, buffer.getShort() & 0xFFFF);
    }

    Message toMessage() {
        byte[] content = ByteBuffer.allocate(20)
                .putLong(proximityUuid.getMostSignificantBits()).putLong(proximityUuid.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).array();
        return new Message(content, Message.RESERVED_NAMESPACE, Message.TYPE_I_BEACON_ID);
    }

    public UUID getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public String toString() {
        return "IBeaconId(" + proximityUuid + ", " + major + ":" + minor + ")";
    }
}
