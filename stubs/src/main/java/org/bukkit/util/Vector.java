// Stand-in for the Paper API: a mutable 3D vector, as Minecraft's maths uses it.
package org.bukkit.util;

import java.util.Locale;

/**
 * Equality is by identity here, unlike Bukkit's Vector, which compares coordinates.
 */
public class Vector implements Cloneable {
    private double x;
    private double y;
    private double z;

    public Vector() {}

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector setY(double y) { this.y = y; return this; }

    public Vector add(Vector other) { x += other.x; y += other.y; z += other.z; return this; }
    public Vector subtract(Vector other) { x -= other.x; y -= other.y; z -= other.z; return this; }
    public Vector multiply(double factor) { x *= factor; y *= factor; z *= factor; return this; }
    public double dot(Vector other) { return x * other.x + y * other.y + z * other.z; }
    public double length() { return Math.sqrt(dot(this)); }

    /** A zero vector becomes NaN, as in Minecraft. */
    public Vector normalize() { return multiply(1.0 / length()); }

    @Override
    public Vector clone() { return new Vector(x, y, z); }

    /**
     * Bukkit's Vector prints the bare coordinates joined by commas instead.
     */
    @Override
    public String toString() { return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", x, y, z); }
}
