/*
 * Provides angle and 2D geometry helpers: turning toward a target angle the shorter way,
 * field-of-view tests, line intersection, lead aiming and packing angles into a byte or char. Most
 * angle methods compare getAngle(a, b) with getAngle(b, a), the normalized turn each way, and take
 * the smaller one to choose a direction.
 */
package com.bellavio.helpers.math;

import com.bellavio.helpers.Misc;

import java.util.concurrent.ThreadLocalRandom;

public final class Misc2D 
{
	private Misc2D() {}
	
	public static final double DEG2RAD = Math.PI / 180.0d;
	public static final double RAD2DEG = 180.0d / Math.PI;
	
	public static final double HALFPI=Math.PI/2.0d;
	public static final double TWOPI=Math.PI*2.0d;
	public static final double THIRDPI=Math.PI/3.0d;
	public static final double QUARTPI=Math.PI/4.0d;
	public static final double SIXTHPI=Math.PI/6.0d;
	
	public static final double LOG2 = Math.log(2.0d);
	
	public static double getAngle(double angle1, double angle2)
	{
		return normalizeRotation(angle2 - angle1);
	}
	
	/**
	 * Returns a signed step, positive when the turn from rotation to target is the shorter way and
	 * negative otherwise; it is shrunk to the remaining angle so it never overshoots.
	 */
	public static double rotateStep(double rotation, double target, double step) 
	{
		double an1 = getAngle(rotation, target);
		double an2 = getAngle(target, rotation);
		
		boolean positiveTurn = an1 < an2;
		
		if(an1 < step || an2 < step)
		{
			step = positiveTurn ? an1 : an2;
		}
		
		step *= (positiveTurn ? 1.0f : -1.0f);
		
		return step;
	}

	/**
	 * Snaps exactly to target once it is within one step; otherwise it adds step in the shorter
	 * direction, and the result is not normalized.
	 */
	public static double rotateTo(double rotation, double target, double step)
	{
		double an1 = getAngle(rotation, target);
		double an2 = getAngle(target, rotation);
		
		if(an1 < step || an2 < step)
			rotation = target;
		else {
			rotation += step * (an1 < an2 ? 1f : -1f);
		}
		
		return rotation;
	}
	
	public static boolean compareRotationsByDegrees(double rot1, double rot2)
	{
		// Both angles are floored to whole degrees, so 10.2° and 10.9° compare equal, while 10.9°
		// and 11.1° do not.
		final int deg1 = (int) Math.floor(normalizeRotation(rot1) * RAD2DEG);
		final int deg2 = (int) Math.floor(normalizeRotation(rot2) * RAD2DEG);
		
		if(deg1 == deg2) return true;
		
		return false;
	}
	
	public static double positionsToRotation(double x1, double y1, double x2, double y2) 
	{
		return Math.atan2(y2 - y1, x2 - x1);
	}
	
	public static double randomRotation() {
		return ThreadLocalRandom.current().nextDouble(TWOPI);
	}
	
	public static double normalizeRotation(double rotation)
	{
		return Misc.modNegToPos(rotation, TWOPI);
	}
	
	public static double getDistance(double x1, double y1, double x2, double y2) {
		return Math.sqrt(getDistanceSq(x1, y1, x2, y2));
	}
	
	public static double getDistanceSq(double x1, double y1, double x2, double y2) {
		final double dX = x2 - x1;
		final double dY = y2 - y1;
		return dX * dX + dY * dY;
	}
		
	/**
	 * Dividing by 255 rather than 256 makes network value 255 decode to a full turn, TWOPI.
	 */
	private static final double byteToRotation = (Misc2D.TWOPI/255.0d);
	private static final double shortToRotation = (Misc2D.TWOPI/65535.0d);
	
	public static int rotationNetworked1(double rotation) {
		return (int)(normalizeRotation(rotation)/byteToRotation);
	}
	
	public static double rotationDenetworked1(int net) {
		return net*byteToRotation;
	}
	
	public static char rotationNetworked2(double rotation) {
		return (char)(normalizeRotation(rotation)/shortToRotation);
	}
	
	public static double rotationDenetworked2(char net) {
		return net*shortToRotation;
	}	

	public static double interpolateRotation(double rot, double newRot, double progress) 
	{
		final double angle = getAngle(rot, newRot);
		final double angle2 = getAngle(newRot, rot);
		
		// Progress 0 returns rot and progress 1 returns rot plus the shorter signed arc, so
		// results can fall outside one normalized turn.
		return rot + progress * (angle < angle2 ? angle : -angle2);
	}
	
	public static double interpolateRotationSegment(double rot, double newRot) 
	{		
		final double angle = getAngle(rot, newRot);
		final double angle2 = getAngle(newRot, rot);
		
		return angle < angle2 ? angle : -angle2;
	}
	
	public static double convergeTo(double value, double target, double maxChange) 
	{
		if (value < target) 
		{
			value += maxChange;
			// Clamped so the value never passes target: moving 3 toward 5 by 4 gives 7, which is
			// clamped to 5; equal values come back unchanged.
			if (value > target) 
				value = target;
		} 
		else if (value > target) 
		{
			value -= maxChange;
			if (value < target) 
				value = target;
		}
		
		return value;
	}
	
	public static double getAimAngle(Vector2D pos1, Vector2D pos2, double baseRotation) 
	{
		double angle = pos1.getAngle(pos2);
		
		final double angle1 = getAngle(angle, baseRotation);
		final double angle2 = getAngle(baseRotation, angle);
		
		// Gives the signed turn from baseRotation to the direction from pos1 to pos2, taken the
		// shorter way; positive means the turn is made by adding.
		angle = angle1 < angle2 ? -angle1 : angle2;
		
		return angle;
	}
	
	public static boolean isInFoV(double baseX, double baseY, double rotation, double x, double y, double fov) 
	{
		double angle = positionsToRotation(baseX, baseY, x, y);

		final double angle1 = getAngle(angle, rotation);
		final double angle2 = getAngle(rotation, angle);
		
		// fov is a half-angle: with QUARTPI, points up to 45° to either side of rotation pass,
		// which is a 90° cone.
		return (angle1 < angle2) ? angle1 <= fov : angle2 <= fov;
	}
	
	public static boolean getLineCrossing(Vector2D pos1, Vector2D pos2, Vector2D dir1, Vector2D dir2, Vector2D results) 
	{
		return getLineCrossing(pos1.X, pos1.Y, pos2.X, pos2.Y, dir1.X, dir1.Y, dir2.X, dir2.Y, results);
	}
	
	//If there's no crossing point, or the two lines are the same, return false, otherwise, return true
	public static boolean getLineCrossing(double pos1x, double pos1y, double pos2x, double pos2y, double dir1x, double dir1y, double dir2x, double dir2y, Vector2D results)
	{
		// Parameters are reused as scratch: pos1x becomes the x offset from pos1 to pos2, and
		// pos2x becomes the determinant of the two directions.
		pos1x = pos2x-pos1x;
		pos2x = dir1y*dir2x-dir2y*dir1x;
		
		//The lines are parallel
		if(pos2x == 0)
			return false;
		
		pos1y = pos2y-pos1y;
		
		// X holds t on line 1 (pos1 + t*dir1) and Y holds u on line 2 (pos2 + u*dir2). If dir2x is
		// 0, dir2y cannot be 0, because the determinant is nonzero.
		results.X = (pos1y*dir2x-pos1x*dir2y)/pos2x;
		
		if (dir2x == 0)
			results.Y = (dir1y*results.X-pos1y)/dir2y;
		else
			results.Y = (dir1x*results.X-pos1x)/dir2x;
		
		return true;
	}
	
	//If there's no crossing point, or the two lines are the same, return false, otherwise, return true
	public static boolean getLineCrossingPoint(Vector2D pos1, Vector2D pos2, Vector2D dir1, Vector2D dir2, Vector2D results) 
	{
		if(!getLineCrossing(pos1, pos2, dir1, dir2, results))
			return false;
		
		// Both parameters must lie in [0,1], so only the segments pos1..pos1+dir1 and
		// pos2..pos2+dir2 count; on false, results keeps the raw parameters.
		if(results.X < 0 || results.Y < 0 || results.X > 1 || results.Y > 1)
			return false;
		
		double t = results.X;
		// results is overwritten with dir1 before pos1 is added, so it must not be the same object
		// as pos1.
		results.put(dir1);
		results.mulSelf(t);
		results.addSelf(pos1);
		return true;
	}
	
	public static double simpleLeadTarget(Vector2D pos1, Vector2D pos2, Vector2D vel1, Vector2D vel2, double bulletSpeed)
	{		
		return simpleLeadTarget(pos2.X - pos1.X, pos2.Y - pos1.Y, vel2.X - vel1.X, vel2.Y - vel1.Y, bulletSpeed, 10);
	}

	public static double simpleLeadTarget(double offsetX, double offsetY, double velX, double velY, double bulletSpeed, int maxIterations)
	{
        double tarX = offsetX;
        double tarY = offsetY;
        
        // With bulletSpeed zero or less the loop is skipped, and the angle points straight at the
        // current offset.
        if(bulletSpeed > 0)
        	for (int i = 0; i < maxIterations; i++)
        	{
        		double dist = getDistance(0, 0, tarX, tarY);
        		double time = dist / bulletSpeed;
        		double prevTarX = tarX;
        		double prevTarY = tarY;
        		tarX = offsetX + velX * time;
        		tarY = offsetY + velY * time;
        		// Stops once the aim point moves less than one unit. Example: offset (10,0),
        		// velocity (0,5) and speed 10 give (10,5), then (10,5.59), a squared move of about
        		// 0.35, so the loop stops.
        		if (getDistanceSq(tarX, tarY, prevTarX, prevTarY) < 1)
        			break;
        	}
                    
        return Math.atan2(tarY, tarX);
	}

	public static int taxiDistance(int x1, int y1, int x2, int y2) {
		return Math.abs(x2-x1)+Math.abs(y2-y1);
	}
}
