// Stand-in for Google Play services Nearby (not served by any registry): a message found nearby; iBeacons are reserved-namespace messages.
package com.google.android.gms.nearby.messages;

public class Message {
    static final String RESERVED_NAMESPACE = "__reserved_namespace";
    static final String TYPE_I_BEACON_ID = "__i_beacon_id";

    private final byte[] content;
    private final String namespace;
    private final String type;

    Message(byte[] content, String namespace, String type) {
        this.content = content;
        this.namespace = namespace;
        this.type = type;
    }

    public byte[] getContent() {
        return content;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getType() {
        return type;
    }
}
