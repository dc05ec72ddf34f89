/*
 * Vogel is a bird that moves in a straight line from a start point to a target, with a sine bob
 * added, and deletes itself within 4 units of the target. setupVogel makes a hitable bird that
 * starts off the right edge, heads to x -300 and carries a box it creates through the map; the box
 * is placed under the bird each tick. setupZenVogel makes a bird that can't be hit, crosses the
 * screen around x 600 from either side, and grows or shrinks each tick. hitWater handles a hit: it
 * plays a sound, passes the hit to the box or drops it, and throws out feathers.
 */
package com.bellavio.bockwash.entities;

import com.bellavio.bockwash.GameMode;
import com.bellavio.bockwash.MediaLib;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.math.Misc2D;
import com.bellavio.helpers.math.Vector2D;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;

public class Vogel extends Entity {
	protected double sinus, sinusSpeed, sinusVary, speed, scale, scaleGain;
	protected int frame, counter, wingSpeed, extraWing;
	protected boolean _schlauch, hitable;
	protected Droppable myDrop;
	protected final Vector2D realPos=new Vector2D(), tarPos=new Vector2D(), goVec=new Vector2D(), vel=new Vector2D();
	protected final Ellipse2D.Double collEll=new Ellipse2D.Double(0d, 34d, 100d, 35d);
	
	public Vogel() {
		counter=Misc.getRandomInt(60);
		scale=scaleGain=1d;
		wingSpeed=5+Misc.getRandomInt(5);
		setSize(100d, 85d);
	}
	
	public boolean isHitable() { return hitable; }
	
	private void commonVogel() {
		extraWing=Misc.getRandomInt(4);
		sinusSpeed=0.02d+Misc.random(0.08d);
		sinusVary=3d+Misc.random(40d);
	}
	
	public void setupVogel(boolean schlauch) {
		hitable=true;
		commonVogel();
		
		GameMode.EDifficulty difficulty=_map.getDifficulty();
		speed=(difficulty==GameMode.EDifficulty.EASY?1.4d:1.8d)+Misc.random(0.4d);
		// In hardcore mode _schlauch is false even when a hose box is created, so the first hit
		// drops that box instead of passing the hit to it.
		_schlauch=!_map.GameMode.Hardcore && schlauch;
		
		myDrop=_map.createObj(schlauch?GartenschlauchBox.class:WaschmittelBox.class);
		myDrop.setVogel(this);
		myDrop.spawn();
		
		double x=1300d+Misc.random(100d), y=Misc.random(100d);
		setCenterPos(x, y);
		realPos.put(x, y);
		tarPos.put(-300d, Misc.random(200d));
		
		makeBoxPos();
	}
	
	public void setupZenVogel() {
		hitable=false;
		commonVogel();
		sinusSpeed*=0.4d;
		sinusVary*=0.5d;
		
		double dist;
		if (Misc.randomBool()) {
			scale=2d+Misc.random(6d);
			// A large bird shrinks a little each tick, and in zen mode its speed follows its
			// scale, so it slows as it shrinks and is deleted once the scale falls below 0.01.
			scaleGain=1d-Misc.random(0.01d);
			dist=1600d;
		} else {
			scale=0.05d+Misc.random(0.2d);
			scaleGain=1d+Misc.randomCenterRange(0.0001d);
			dist=700d;
		}
		int mul=Misc.randomBool()?1:-1;
		
		realPos.put(600d+mul*dist, 50d+Misc.random(300d));
		setCenterPos(realPos);
		
		tarPos.put(600d-mul*dist, 50d+Misc.random(300d));
	}
	
	private void makeBoxPos() {
		// goVec is this tick's movement step, so the box is placed one step ahead, offset by
		// (20,58) from the bird's centre.
		myDrop.setCenterPos(centerPos.X+goVec.X+20d, centerPos.Y+goVec.Y+58d);
	}
	
	public void slowDown() {
		speed*=0.7d;
	}
	
	public void hitWater(double angle, Vector2D at, boolean byPlayer2) {
		// A null box also counts as a non-hose box here, so a bird that has lost its box caws at
		// full volume.
		playKrah(myDrop instanceof GartenschlauchBox?0.4f:1f);
		if (myDrop!=null) {
			if (_schlauch) {
				myDrop.hitWater(angle, byPlayer2);
			} else {
				myDrop.onDrop(vel.X, vel.Y, byPlayer2);
				loseBox();
			}
		} else {
			getAchievementsMgr().Ach_Tontaube.unlock();
		}
		
		final int n=10;
		// Index 0 gets the direction angle minus 35 degrees and index 9 gets angle plus 35
		// degrees, in steps of 70/9 degrees, so the feathers fan out around the hit direction.
		final double spawnAngleDegrees=70d, spawnAngle=spawnAngleDegrees/180d*Math.PI,
				angleDif=n>1?spawnAngle/(n-1d):0d, halfAngle=spawnAngle/2d;
		double dist, distAngl;
		for (int i : getGame().prepareParticles(n)) {
			dist=Misc.random(10d); distAngl=Misc2D.randomRotation();
			_map.createObj(Particle.class)
			.spawn(Particle.TYPE_FEATHERS, at.addFromRot(distAngl, dist),
					angle-halfAngle+angleDif*i, Misc.random(2d));
		}
	}
	
	@Override public boolean contains(double x, double y) {
		Vector2D pos=getPos();
		return collEll.contains(x-pos.X, y-pos.Y);
	}
	
	public void loseBox() {
		myDrop=null;
		if (_schlauch) speed*=2d; else speed*=1.3d;
	}
	
	private void playKrah(float volume) {
		Vector2D pos=getPos();
		// The stereo pan is 0 at x 600 and 1 at x 1400.
		MediaLib.playBirb(volume, (float)(pos.X-600d)/800f);
	}
	
	protected void tick() {
		super.tick();
		
		scale*=scaleGain;
		if (_map.isZen()) {
			if (Misc.randomBool(1000d)) {
				playKrah(Misc.clamp((float)scale, 0.1f, 1f));
			}
			speed=scale*2d;
			
			if (scale<0.01d) {
				delete();
				return;
			}
		}
		
		sinus=Misc2D.normalizeRotation(sinus+sinusSpeed);
		
		// frame = counter/wingSpeed runs 0 to 5 as 0,1,2,3,2,1 and then holds 0 for extraWing more
		// periods. With wingSpeed 5 and extraWing 2, the cycle lasts 40 ticks and counters 30 to
		// 39 show frame 0.
		if (++counter>=wingSpeed*(6+extraWing)) counter=0;
		frame=counter/wingSpeed;
		if (frame==4) frame=2; else if (frame==5) frame=1; else if (frame>5) frame=0;  
		
		double dist=realPos.getDist(tarPos);
		if (dist<4d) {
			delete();
			
		} else {
			goVec.X=tarPos.X-realPos.X;
			goVec.Y=tarPos.Y-realPos.Y;
			goVec.normalizeSelf();
			goVec.mulSelf(speed);
			
			realPos.X+=goVec.X; realPos.Y+=goVec.Y;
			setPos(realPos.X, realPos.Y+Math.sin(sinus)*sinusVary);
			
			if (myDrop!=null) makeBoxPos();
			vel.put(goVec);
		}
	}
	
	@Override protected void onRemoving() {
		super.onRemoving();
		if (myDrop!=null) {
			myDrop.delete();
			myDrop=null;
		}
	}
	
	public void render(Graphics2D g) {
		// The negative x scale mirrors the sprite while the bird moves right.
		g.scale(vel.X>0d?-scale:scale, scale);
		g.drawImage(MediaLib.Img.vogel[frame], 0, 0, null);
	}
	
	public int getLayer() { return LAYER_VOGEL; }
	
}
