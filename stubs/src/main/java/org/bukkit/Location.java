// Stand-in for the server's API, not the real thing: where a player stands.
package org.bukkit;

public class Location {
    private final double x;
    private final double y;
    private final double z;

    public Location(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** "X Y Z", whole numbers without a decimal point. */
    @Override
    public String toString() {
        return format(x) + " " + format(y) + " " + format(z);
    }

    private static String format(double coordinate) {
        return coordinate == Math.rint(coordinate) ? String.valueOf((long) coordinate) : String.valueOf(coordinate);
    }
}
