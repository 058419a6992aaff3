// Stand-in for Google Play services Nearby (not served by any registry): estimated distance to a message's source.
package com.google.android.gms.nearby.messages;

public class Distance {
    private final double meters;

    Distance(double meters) {
        this.meters = meters;
    }

    public double getMeters() {
        return meters;
    }

    @Override
    public String toString() {
        return "Distance(" + meters + " m)";
    }
}
