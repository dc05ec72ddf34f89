/*
 * Static helpers for rotations in radians and 2D geometry. Rotations are wrapped through
 * normalizeRotation, and the shorter way round is found by comparing getAngle(a, b) with
 * getAngle(b, a). The same comparison drives stepping, interpolation, aim offsets and
 * field-of-view checks. Rotations can also be packed into a char or an int for sending, and the
 * file solves line crossings and a simple lead-aim heading.
 */
package com.bellavio.helpers;

import java.util.concurrent.ThreadLocalRandom;

public final class Misc2D {
    
    private Misc2D() {
    }
    
    public static final double DEG2RAD = Math.PI / 180.0;
    public static final double RAD2DEG = 180.0 / Math.PI;
    public static final double HALFPI = Math.PI / 2;
    public static final double TWOPI = Math.PI * 2;
    public static final double THIRDPI = Math.PI / 3; // 60degrees
    public static final double SIXTHPI = Math.PI / 6; // 30degrees
    
    // Size of one step when a rotation is packed into a byte
    private static final double byteToRotation = 0.024639942381096416;
    
    /**
     * The difference target minus own, wrapped by normalizeRotation. Callers compare it with the
     * reverse call: the smaller of the two is the shorter arc.
     */
    public static double getAngle(double myRot, double targetRot) {
        return normalizeRotation(targetRot - myRot);
    }
    
    /**
     * Returns a signed step, positive when the shorter arc runs from myRot toward targetRot. When
     * either arc is under amt, the step is cut to the shorter arc. For example, arcs of 0.1 and
     * 2π-0.1 with amt 0.5 give 0.1. Equal arcs (exactly opposite) turn negative.
     */
    public static double rotateStep(final double myRot, final double targetRot, double amt) {
        final double an1 = getAngle(myRot, targetRot);
        final double an2 = getAngle(targetRot, myRot);
        boolean positiveTurn = an1 < an2;
        if(an1 < amt || an2 < amt) amt = positiveTurn ? an1 : an2;
        amt *= positiveTurn ? 1 : -1;
        return amt;
    }
    
    /**
     * Snaps to targetRot once within amt, so repeated calls stop exactly on the target. Otherwise
     * the result is not wrapped and can leave the normalized range.
     */
    public static double rotateTo(double myRot, final double targetRot, double amt) {
        final double an1 = getAngle(myRot, targetRot);
        final double an2 = getAngle(targetRot, myRot);
        if(an1 < amt || an2 < amt) myRot = targetRot;
        else myRot += (an1 < an2 ? 1.0 : -1.0)*amt;

        return myRot;
    }
    
    /**
     * Equal when both normalized values fall in the same whole degree after flooring. 359.9° and
     * 0.1° therefore compare unequal.
     */
    public static boolean compareRotationsByDegrees(final double a, final double b) {
        final int degA = (int)Math.floor(normalizeRotation(a)*RAD2DEG);
        final int degB = (int)Math.floor(normalizeRotation(b)*RAD2DEG);
        return degA == degB;
    }
    
    public static double positionsToRotation(final double x, final double y,
                                             final double tx, final double ty) {
        
        // atan2 gives the heading from (x, y) toward (tx, ty) in the range -π to π.
        return Math.atan2(ty - y, tx - x);
    }
    
    public static double randomRotation() {
        // Uniform in [0, TWOPI).
        return ThreadLocalRandom.current().nextDouble(TWOPI);
    }
    
    public static double normalizeRotation(final double r) {
        return Misc.modNegToPos(r, TWOPI);
    }
    
    public static double getDistance(final double x1, final double y1, final double x2, final double y2) {
        final double dX = x2 - x1, dY = y2 - y1;
        return Math.sqrt(dX*dX + dY*dY);
    }
    
    public static char rotationNetworked2(final double rotation) {
        // Scales a normalized rotation onto 0..65535 and truncates. For example, π gives 65535 ×
        // 0.5 = 32767.5, stored as 32767.
        return (char)(65535 * (normalizeRotation(rotation) / TWOPI));
    }
    
    public static double rotationDenetworked2(final char rotation) {
        // Reverses rotationNetworked2. The truncation lost under one step, so π comes back
        // slightly below π.
        return (rotation / 65535.0) * 2 * Math.PI;
    }
    
    // Reduces precision and range
    public static int rotationNetworked1(final double rotation) {
        // Counts whole byteToRotation steps in the normalized rotation; the remainder is dropped.
        return (int)(normalizeRotation(rotation) / byteToRotation);
    }
    
    public static double rotationDenetworked1(final int rotation) {
        return rotation * byteToRotation;
    }
    
    // progress is from 0 to 1.0
    public static double interpolateRotation(final double fromRot, final double toRot, final double progress) {
        final double a1 = getAngle(fromRot, toRot), a2 = getAngle(toRot, fromRot);
        return fromRot + progress*(a1 < a2 ? a1 : -a2);
    }
    
    // Returns the signed shortest change in rotation
    // If add this to from you get to
    public static double interpolateRotationSegment(final double fromRot, final double toRot) {
        final double a1 = getAngle(fromRot, toRot), a2 = getAngle(toRot, fromRot);
        return a1 < a2 ? a1 : -a2;
    }
    
    /**
     * Moves value toward goal by howMuch without overshooting. For example, value 3, goal 4 and
     * howMuch 2 give 4. An equal value is returned as is.
     */
    public static double convergeTo(double value, final double goal, final double howMuch) {
        if(value < goal) {
            value += howMuch;
            if(value > goal) value = goal;
        } else if(value > goal) {
            value -= howMuch;
            if(value < goal) value = goal;
        }
        return value;
    }

    /**
     * Returns the direction to targetPos minus targetAimRotation, taken as the shorter signed arc.
     */
    public static double getAimAngle(final Vector2D pos, final Vector2D targetPos, final double targetAimRotation) {
        double angle = pos.getAngle(targetPos);
        double a1 = getAngle(angle, targetAimRotation), a2 = getAngle(targetAimRotation, angle);
        return a1 < a2 ? -a1 : a2;
    }
    
    public static boolean isInFoV(final double myX, final double myY, final double myLookRot,
                                  final double targetX, final double targetY, final double halfTargetSlice) {
        double angle = positionsToRotation(myX, myY, targetX, targetY);
        double a1 = getAngle(angle, myLookRot), a2 = getAngle(myLookRot, angle);
        // Compares the shorter arc between the look rotation and the direction to the target with
        // halfTargetSlice, edge included.
        return a1 < a2 ? (a1 <= halfTargetSlice) : (a2 <= halfTargetSlice);
    }
    
    public static boolean getLineCrossing(final Vector2D a, final Vector2D b, final Vector2D c, final Vector2D d, 
                                          final Vector2D result) {
        return getLineCrossing(a.x, a.y, b.x, b.y, c.x, c.y, d.x, d.y, result);
    }

    /**
     * Solves a + t·c = b + s·d. The result's x receives t, measured along c from a, and its y
     * receives s, measured along d from b.
     */
    public static boolean getLineCrossing(final double ax, final double ay, final double bx, final double by,
                                          final double cx, final double cy, final double dx, final double dy,
                                          final Vector2D result) {
        
        final double offsetX = bx - ax;
        // Cross product of the two directions; zero means they are parallel and no crossing is
        // written.
        final double denominator = cy*dx - dy*cx;
        if(0 == denominator) return false;

        final double offsetY = by - ay;
        result.x = (offsetY*dx - offsetX*dy)/denominator;
        // s is taken from whichever component of d is nonzero. Both cannot be zero here, since
        // that would have made the denominator zero.
        if(dx == 0) {
            result.y = (cy*result.x - offsetY) / dy;
        } else {
            result.y = (cx*result.x - offsetX) / dx;
        }
        return true;
    }
    
    // a = pos, b=pos2, c=dir, d=dir 2
    public static boolean getLineCrossingPoint(final Vector2D a, final Vector2D b, final Vector2D c, final Vector2D d, 
                                               final Vector2D result) {
        
        if(!getLineCrossing(a, b, c, d, result)) return false;
        // Both parameters must lie in [0, 1], so c and d act as segment spans starting at a and b.
        if(result.x < 0 || result.y < 0 || result.x > 1 || result.y > 1) return false;
        
        // The result is rebuilt from c, t and a as the crossing point itself.
        final double dist = result.x;
        result.put(c);
        result.mulSelf(dist);
        result.addSelf(a);
        return true;
    }
    
    /**
     * (sx, sy) is the target position relative to the shooter and (vx, vy) its velocity. Each pass
     * predicts where the target is after the flight time to the last guess. Passes stop early once
     * the guess moves under 1 unit. With 0 iterations the heading points at the current position.
     */
    public static double simpleLeadTarget(final double sx, final double sy, final double vx, final double vy, 
                                          final double speed, final int iterations) {
        
        double tx = sx;
        double ty = sy;
        for(int i = 0;i < iterations;i++) {
            final double dist = getDistance(0, 0, tx, ty), eta = dist/speed; // get esimated hit time
            final double lastX = tx, lastY = ty;
            tx = sx + vx*eta;
            ty = sy + vy*eta;
            final double accuracy = getDistance(tx, ty, lastX, lastY);
            if(accuracy < 1) break; // 1m accuracy
        }

        return Math.atan2(ty, tx);
    }
}
