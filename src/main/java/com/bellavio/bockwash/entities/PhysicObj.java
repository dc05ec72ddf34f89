/*
 * PhysicObj gives an entity gravity and ground collision against a floor height chosen at random
 * for each object. Each tick first deletes an object that has aufloeser set once its X passes
 * 1400, calling onAufloeser just before. Otherwise it adds gravity and moves in small steps, so a
 * fast object can't skip past the floor.
 */
package com.bellavio.bockwash.entities;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.math.Vector2D;

public abstract class PhysicObj extends Entity {
	protected final Vector2D vel;
	protected double reibung, gewicht;
	protected final double groundPos;
	protected boolean physics, touchedGround, aufloeser;
	
	public PhysicObj() {
		vel=new Vector2D();
		reibung=gewicht=1d;
		// The floor is drawn once for each object, so objects come to rest at slightly different
		// heights.
		groundPos=670d+Misc.getRandomInt(31);
		physics=true;
	}
	
	protected boolean collisionOK(double x, double y) {
		return (y<groundPos-getHeight());
	}
	
	protected void onAufloeser() { }
	
	protected void tick() {
		Vector2D pos=getPos();
		if (aufloeser && pos.X>1400) {
			onAufloeser();
			delete();
			return;
		}
		touchedGround=false;
		super.tick();
		
		if (physics) {
			vel.Y=Math.min(20d, vel.Y+0.1d*gewicht);
		
			double dx, dy, dis=vel.getLength();
			// Steps are at most one unit long: a velocity of (3,4) has length 5, which gives 5
			// steps of (0.6,0.8).
			int iC=(int)Math.ceil(dis);
			
			if (iC>0) {
				dx=vel.X/iC;
				dy=vel.Y/iC;
				for (int i=0; i<iC; ++i) {
					if (!collisionOK(pos.X+dx, pos.Y+dy)) {
						// Because collisionOK here tests only y, this branch is taken whenever the
						// current y is clear. A hit slides the object sideways, scales vel.X by
						// 0.8*reibung and bounces vel.Y back at half its size.
						if (collisionOK(pos.X+dx, pos.Y)) {
							setPos(pos.X+dx, pos.Y);
							touchedGround=true;
							vel.X*=0.8d*reibung;
							vel.Y*=-0.5d;
							break;
						} else if (collisionOK(pos.X, pos.Y+dy)) {
							setPos(pos.X, pos.Y);
							vel.X*=-0.9d;
							vel.Y*=0.4d;
							break;
						} else {
							vel.X*=-0.4d;
							vel.Y*=-0.4d;
							break;
						}
					} else
						setPos(pos.X+dx, pos.Y+dy);
				}
			}
		}
		
		doCollbox();
	}
	
	public void setVel(double vx, double vy) {
		vel.put(vx, vy);
	}
	
	public void setVelPolar(double polarRot, double polarDist) {
		vel.putFromRot(polarRot, polarDist);
	}
}
