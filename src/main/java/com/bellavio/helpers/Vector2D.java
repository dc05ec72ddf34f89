/*
 * Mutable 2D vector of doubles that serves both as a point and as a direction. Methods named
 * ...Self change this instance in place, while add, sub, mul, div, normalize and rotate return a
 * new Vector2D and leave this one unchanged. Angles are in radians, as Math.cos, Math.sin and
 * Math.atan2 use them.
 */
package com.bellavio.helpers;

// Class that works like a vector but also a point
public final class Vector2D
{
    public double x;
    public double y;


    // Constructors

    public Vector2D() { x = 0; y = 0; }
    public Vector2D(double x, double y) { this.x = x; this.y = y; }
    public Vector2D(Vector2D v) { x = v.x; y = v.y; }

    public void put(Vector2D v) { this.x = v.x; this.y = v.y; }
    public void put(double x, double y) { this.x = x; this.y = y; }

    /**
     * Resets to the origin first, so r = π/2 with distance 2 gives about (0, 2).
     */
    public void fromRot(double r, double distance)
    {
        // Cast an origin vector from a point with distance away in a direction r
        put(0, 0);
        addSelfFromRot(r, distance);
    }

    public void addSelfFromRot(double r, double distance)
    {
        // Moves the vector by the given distance in direction r
        // Set up a right angle triangle from original coordinates
        // Set length as hypotenus
        // Translate sides of triangles according to given angle to new coordinates
        x += Math.cos(r) * distance;
        y += Math.sin(r) * distance;
    }
    public Vector2D addFromRot(double r, double distance)
    {
        // Same as addSelfFromRot, but returns a new vector and leaves this one unchanged
        Vector2D v = new Vector2D(x, y);
        v.addSelfFromRot(r, distance);
        return v;
    }


    // Length

    public double getLength(){ return Math.sqrt(x * x + y * y); }
    /**
     * Skips the square root, which is enough for comparing lengths because squaring keeps their
     * order.
     */
    public double getSqLength() { return x * x + y * y; }


    // Distance calculations

    public double getDist(Vector2D v) { return getDist(v.x, v.y); }
    public double getDist(double vx, double vy) { return Math.sqrt(getSqDist(vx, vy)); }
    public double getSqDist(Vector2D v) { return getSqDist(v.x, v.y); }

    /**
     * For this = (1, 1) and (4, 5): dx = 3 and dy = 4, giving 25, and getDist returns 5.
     */
    public double getSqDist(double vx, double vy)
    {
        double dx = (vx - x);
        double dy = (vy - y);
        return (dx * dx + dy * dy);
    }


    // Normal Maths Functions

    public Vector2D add(Vector2D v) { return new Vector2D(x + v.x, y + v.y); }
    public void addSelf(Vector2D v) { x += v.x; y += v.y; }
    public void addSelf(double x, double y) { this.x += x; this.y += y; }

    public Vector2D sub(Vector2D v) { return new Vector2D(x - v.x, y - v.y); }
    public void subSelf(double x, double y) { this.x -= x; this.y -= y; }
    public void subSelf(Vector2D v) { x -= v.x; y -= v.y; }

    public Vector2D mul(double d) { return new Vector2D(x * d, y * d); }
    public void mulSelf(double d) { x *= d; y *= d; }
    public void mulSelf(double x, double y) { this.x *= x; this.y *= y; }
    public void mulSelf(Vector2D v) { x *= v.x; y *= v.y; }
    public void divSelf(double d) { x /= d; y /= d; }
    public Vector2D div(double d) { return new Vector2D(x / d, y / d); }

    public double dot(Vector2D v) { return x * v.x + y * v.y; }
    /**
     * Z component of the 3D cross product: positive when v lies counterclockwise of this, for
     * example eX.cross(eY) = 1, and zero for parallel vectors.
     */
    public double cross(Vector2D v) { return x * v.y - y * v.x; }


    // Extra maths functions

    public Vector2D getOrtho() { return new Vector2D(-y, x); }
    /**
     * Unlike normalizeSelf there is no zero check, so for (0, 0) both components become 0/0, which
     * is NaN.
     */
    public Vector2D normalize() { return div(getLength()); }
    public void normalizeSelf()
    {
        double l = getLength();
        if(l != 0)
        {
            x /= l;
            y /= l;
        }
    }

    /**
     * Shrinks to maxLength keeping the direction and never lengthens; for (6, 8) with maxLength 5,
     * l = 10 and w = 0.5, giving (3, 4).
     */
    public void limitSelf(double maxLength)
    {
        double l = getLength();
        if(l != 0 && l > maxLength)
        {
            double w = maxLength/l;
            x *= w;
            y *= w;
        }
    }

    /**
     * Takes a single square root of the product of squared lengths; if either vector has zero
     * length the result is NaN.
     */
    public double getCos(Vector2D v) { return dot(v) / Math.sqrt(getSqLength() * v.getSqLength()); }
    public double getSin(Vector2D v) { return cross(v) / Math.sqrt(getSqLength() * v.getSqLength()); }
    public double getAngle() { return Math.atan2(y, x); }

    /**
     * Direction from this point towards v, in the range -π to π that atan2 returns.
     */
    public double getAngle(Vector2D v) { return Math.atan2(v.y - y, v.x - x); }
    public double getAngle(double x, double y) { return Math.atan2(y - this.y, x - this.x); }

    public static final Vector2D zero = new Vector2D(0, 0);
    public static final Vector2D eX = new Vector2D(1, 0);
    public static final Vector2D eY = new Vector2D(0, 1);


    @Override
    public String toString() { return "("+x+","+y+")"; }

    @Override
    public boolean equals(Object other) {
        // Compares with ==, so 0.0 equals -0.0, and a vector with a NaN component is not equal
        // even to itself.
        if (other == null || !(other instanceof Vector2D)) return false;
        return x == ((Vector2D)other).x && y == ((Vector2D)other).y;
    }

    @Override
    public int hashCode() {
        // Adding 0.0 turns -0.0 into 0.0, which equals treats as the same value.
        return Double.hashCode(x + 0.0)*31 + Double.hashCode(y + 0.0);
    }
    // Rotation

    public Vector2D rotate(double rotation)
    {
        Vector2D newVec = new Vector2D(x, y);
        newVec.rotateSelf(rotation);
        return newVec;
    }

    /**
     * Rotates about the centre (cX, cY): (2, 0) turned by π/2 about (1, 0) becomes about (1, 1).
     */
    public Vector2D rotate(double rotation, double cX, double cY)
    {
        Vector2D v = new Vector2D(x - cX, y - cY);
        v.rotateSelf(rotation);
        v.x += cX;
        v.y += cY;
        return v;
    }

    public void rotateSelf(double rotation)
    {
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);

        // The old coordinates are copied because x is overwritten before y is computed; (1, 0)
        // rotated by π/2 gives about (0, 1).
        double dx = x;
        double dy = y;

        x = dx*cos - dy*sin;
        y = dx*sin + dy*cos;
    }

    public void rotateSelf(double rotation, double cX, double cY)
    {
        x -= cX;
        y -= cY;
        rotateSelf(rotation);
        x += cX;
        y += cY;
    }

    public boolean isInDistance(Vector2D pos, double radius)
    {
        double dx = pos.x - x;
        double dy = pos.y - y;

        // A bounding-box test rejects far points before any squaring; the circle check is
        // inclusive, so an offset of (3, 4) with radius 5 returns true.
        if ((dx > radius || dy > radius) || (dx < -radius || dy < -radius))
            return false;

        else if (radius * radius >= dx * dx + dy * dy)
            return true;

        return false;
    }
}
