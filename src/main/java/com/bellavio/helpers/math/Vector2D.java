package com.bellavio.helpers.math;

import com.bellavio.helpers.Misc;

public final class Vector2D
{
	public static final double HeuristicSqrt2 = Math.sqrt(2);
	/**
	 * √2-2 ≈ -0.586 turns valX+valY into an octile distance, e.g. (3,1) gives 4 - 0.586 = 2 + √2.
	 */
	public static final double HeuristicDiagonalMultiplier = Math.sqrt(2.0d)-2d;
	
	/**
	 * These shared instances have public mutable fields, so put or any *Self call on them changes
	 * them for every user.
	 */
	public static final Vector2D Zero = new Vector2D(0, 0);
    public static final Vector2D X1 = new Vector2D(1, 0);
    public static final Vector2D Y1 = new Vector2D(0, 1);
	
	public double X;
	
	public double Y;
	
	public Vector2D()
	{
		this.X = 0;
		this.Y = 0;
	}
	
	public Vector2D(double x, double y)
	{
		this.X = x;
		this.Y = y;
	}
	
	public Vector2D(Vector2D v) 
	{
		this.X = v.X;
		this.Y = v.Y;
	}
	
	/**
	 * Angle 0 points along +x, and distance is the resulting length.
	 */
	public static Vector2D fromRot(double r, double distance) {
		return new Vector2D(Math.cos(r)*distance, Math.sin(r)*distance);
	}
	
	
	public final void put(Vector2D v) 
	{
		this.X = v.X;
		this.Y = v.Y;
	}
	
	public final void put(double x, double y) 
	{
		this.X = x;
		this.Y = y;
	}
	
	public final void putFromRot(double r, double distance) {
		this.X = Math.cos(r)*distance;
		this.Y = Math.sin(r)*distance;
	}

	//This behaves differently than addFromRot
	public final void addSelfFromRot(double r, double distance) {
		this.X += Math.cos(r)*distance;
		this.Y += Math.sin(r)*distance;
	}
	
	/**
	 * Returns a new vector and leaves this one unchanged.
	 */
	public final Vector2D addFromRot(double r, double distance) {
		final Vector2D v = new Vector2D(X, Y);
		v.addSelfFromRot(r, distance);
		return v;
	}
	
	//Gets the current vector's length
	public final double getLength()
	{
		return Math.sqrt(X * X + Y * Y);
	}
	
	//Gets the current vector's squared length
	public final double getSqLength()
	{
		return X * X + Y * Y;
	}
	
	//Gets the distance between the current vector and another vector
	public final double getDist(Vector2D v)
	{
		return getDist(v.X, v.Y);
	}
	
	//Gets the distance between the current vector and another vector
	public final double getDist(double vx, double vy)
	{
		return Math.sqrt(getSqDist(vx, vy));
	}
	
	//Gets the squared distance between the current vector and another vector
	public final double getSqDist(Vector2D v)
	{
		return getSqDist(v.X, v.Y);
	}
	
	//Gets the squared distance between the current vector and another vector
	public final double getSqDist(double vx, double vy)
	{
		double dx, dy;
		dx = vx-this.X;
		dy = vy-this.Y;
		return dx*dx+dy*dy;
	}
	
	//Add another vector to the current vector, the current vector is the same
	public final Vector2D add(Vector2D v)
	{
		return new Vector2D(this.X + v.X, this.Y + v.Y);
	}
	
	//Add another vector to the current vector
	public final void addSelf(Vector2D v)
	{
		this.X += v.X;
		this.Y += v.Y;
	}
	
	//Add another vector to the current vector
	public final void addSelf(double x, double y)
	{
		this.X += x;
		this.Y += y;
	}
	
	//Subtract another vector from the current vector, returned in a new vector, the current vector is the same
	public final Vector2D sub(Vector2D v)
	{
		return new Vector2D(this.X - v.X, this.Y - v.Y);
	}
	
	//Subtract another vector to the current vector, result stored in the current vector
	public final void subSelf(double x, double y)
	{
		this.X -= x;
		this.Y -= y;
	}
	
	//Subtract another vector to the current vector, result stored in the current vector
	public final void subSelf(Vector2D v)
	{
		this.X -= v.X;
		this.Y -= v.Y;
	}
	
	//Multiply the current vector by a number, returned in a new vector, the current vector is the same
	public final Vector2D mul(double d)
	{
		return new Vector2D(this.X * d, this.Y * d);
	}
	
	//Multiply the current vector by a number, result stored in the current vector
	public final void mulSelf(double d)
	{
		this.X *= d;
		this.Y *= d;
	}
	
	//Multiply two aspects of this vector by separate numbers
	public final void mulSelf(double dx, double dy)
	{
		this.X *= dx;
		this.Y *= dy;
	}
	
	//Multiply this vector by another
	public final void mulSelf(Vector2D v)
	{
		this.X *= v.X;
		this.Y *= v.Y;
	}
	
	//Divide the current vector by a number, result stored in the current vector
	public final void divSelf(double d)
	{
		this.X /= d;
		this.Y /= d;
	}	
	
	//Divide the current vector by a number, returned in a new vector, the current vector is the same
	public final Vector2D div(double d)
	{
		return new Vector2D(this.X / d, this.Y / d);
	}
	
	//Returns the dot product of this vector and another
	public final double dot(Vector2D v)
	{
		return this.X * v.X + this.Y * v.Y;
	}
	
	//Lets assume Z = 0 
	//the end result would result with X = 0 and Y = 0
	//Returns the cross product Z of this vector and another
	public final double cross(Vector2D v)
	{
		return this.X * v.Y - this.Y * v.X;
	}
	
	//Returns this vector but orthogonal (like half pi turn)
	public final Vector2D getOrtho() 
	{
		// Quarter turn toward +y: (1,0) becomes (0,1).
		return new Vector2D(-Y, X);
	}
	
	//Returns the normalized version of this vector as a new vector
	public final Vector2D normalize()
	{
		return div(getLength());
	}
	
	//Normalizes the current vector so its length is now 1 
	public final void normalizeSelf()
	{
		double l = getLength();
		// A zero-length vector is left as is.
		if(l != 0)
		{
			this.X /= l;
			this.Y /= l;
		}
	}
	
	//Causes the length of this vector to never exceed the maxLength parameter.
    //If the vector's length exceeds maxLength, the vector will be scaled
    //to maxLength.
	public final void limitSelf(double maxLength)
	{
		double l = getLength();

		if(l != 0)
		{
			if(l > maxLength)
			{
				// Example: (3,4) limited to 2.5 gives w = 0.5 and the result (1.5,2).
				double w = maxLength / l;
				this.X = this.X * w;
				this.Y = this.Y * w;
			}
		}
	}
	
	//Gets the cosin of the angle between these 2 vectors
	public final double getCos(Vector2D v)
	{
		return dot(v) / Math.sqrt(getSqLength() * v.getSqLength());
	}
	
	//Gets the sin of the angle between these 2 vectors
	public final double getSin(Vector2D v)
	{	
		// Positive when v lies counterclockwise from this vector, in the same sense as getOrtho.
		return cross(v) / Math.sqrt(getSqLength() * v.getSqLength());
	}
	
	//Gets the angle of this vector in radians (relative to 0, 0)
	public final double getAngle() 
	{
		return Math.atan2(this.Y, this.X);
	}
	
	//Gets the angle of the direction from this vector to another in radians
	public final double getAngle(Vector2D v) 
	{
		return Math.atan2(v.Y - this.Y, v.X - this.X);
	}
	
	//Gets the angle of the direction from this vector to another in radians
	public final double getAngle(double x, double y) 
	{
		return Math.atan2(y - this.Y, x - this.X);
	}
	
	@Override
	public String toString()
	{
		return new StringBuilder("(").append(this.X).append(",").append(this.Y).append(")").toString();
	}
	
	@Override
	public boolean equals(Object other)
	{
		// Components are compared with exact double equality, with no tolerance.
		if (other == null || (!(other instanceof Vector2D)) || X != ((Vector2D)other).X || Y != ((Vector2D)other).Y)
			return false;
		
		return true;
	}
	
	@Override
	public int hashCode() {
		// Adding 0.0 turns -0.0 into 0.0, which equals treats as the same component.
		return Double.hashCode(X + 0.0) * 31 + Double.hashCode(Y + 0.0);
	}
	
	public final Vector2D rotate(double rotation) 
	{
		final Vector2D newVec = new Vector2D(X, Y);
		newVec.rotateSelf(rotation);
		return newVec;
	}
	
	//Rotate this vector around a world position as center
	public final Vector2D rotate(double rotation, double cX, double cY) 
	{
		final Vector2D v = new Vector2D(X - cX, Y - cY);
		v.rotateSelf(rotation);
		v.X += cX;
		v.Y += cY;
		return v;
	}
	
	public final void rotateSelf(double rotation) 
	{
		final double cos = Math.cos(rotation);
		final double sin = Math.sin(rotation);
		
		// Copies keep the original x for the y computation.
		final double dx = X, dy = Y;
		
		X = dx*cos-dy*sin;
		Y = dx*sin+dy*cos;
	}
	
	//Rotate this vector around a world position as center
	public final void rotateSelf(double rotation, double cX, double cY) 
	{
		X -= cX;
		Y -= cY;
		
		rotateSelf(rotation);
		
		X += cX;
		Y += cY;
	}
	
	public final boolean isInDistance(Vector2D pos, double radius) 
	{
		final double dx = (pos.X - X);
		final double dy = (pos.Y - Y);

		// The per-axis test rejects points outside the bounding square without multiplying. The
		// squared test then decides, and the boundary counts as inside.
		if(dx > radius || dy > radius || dx < -radius || dy < -radius)
			return false;
		
		if((radius * radius) < (dx * dx + dy * dy))
			return false;
		
		return true;
	}
	
	/**
	 * radiusSq must be radius*radius; it is passed in so callers can compute it once.
	 */
	public final boolean isInDistance(Vector2D pos, double radius, double radiusSq) 
	{
		final double dx = (pos.X - X);
		final double dy = (pos.Y - Y);

		if(dx > radius || dy > radius || dx < -radius || dy < -radius)
			return false;
		
		if((radiusSq) < (dx * dx + dy * dy))
			return false;
		
		return true;
	}
	
	public final double getTaxiDistance(Vector2D pos)
	{
		return Math.abs(X-pos.X)+Math.abs(Y-pos.Y);
	}
	
	public final double getTaxiDistanceWithDiagonal(Vector2D pos, boolean diagonalSameCostAsCardinal)
	{
		final double valX = Math.abs(X-pos.X);
		final double valY = Math.abs(Y-pos.Y);

		// With diagonalSameCostAsCardinal the factor -1 gives max(valX, valY), e.g. (3,1) gives 3.
		return valX + valY + Math.min(valX, valY) * (diagonalSameCostAsCardinal ? -1 : HeuristicDiagonalMultiplier);
	}
	
	//90 degrees is 1 turn
	public final void rotateSelf90DegreeSteps(int steps) {
		// The step count is reduced with Misc.modNegToPos by 4 before matching. Case 1 turns (1,0)
		// into (0,-1), and case 3 turns it into (0,1).
		switch(Misc.modNegToPos(steps, 4)) {
		case 1:
		{
			double t = X;
			X = Y;
			Y = -t;
			break;
		}
		case 2:
		{
			X = -X;
			Y = -Y;
			break;
		}
		case 3:
		{
			double t = X;
			X = -Y;
			Y = t;
			break;
		}
		default:
			break;
		}
	}
}
