/*
 * Particle is a short-lived effect particle whose type code picks its physics, its fade timing,
 * its spin and its sprite. A caller uses one of the spawn overloads, which runs init, sets the
 * centre and a polar velocity, then calls spawn(). init(type) picks a random variation and hands
 * it to init(type, vari), which sets gewicht, reibung, the fade-in and either an immediate doFade
 * or a waitForFade delay. Each tick runs PhysicObj's motion, then turns the sprite and counts down
 * any delayed fade. render draws the sprite found from the type and variation.
 */
package com.bellavio.bockwash.entities;

import com.bellavio.bockwash.MediaLib;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.math.Misc2D;
import com.bellavio.helpers.math.Vector2D;

import java.awt.Graphics2D;

public class Particle extends PhysicObj {
	/**
	 * Each type code selects one case in init and one sprite table in render; render throws for
	 * any other value.
	 */
	public static final int TYPE_WATER=0, TYPE_BLUBBER=1,
	TYPE_PULVER=2, TYPE_FEATHERS=3, TYPE_FETZEN=4, TYPE_BLUBBGROSS=5,
	TYPE_DRECK=6, TYPE_BOMBE=7, TYPE_GRAS=8, TYPE_BOMBE_RED=9, TYPE_HEADWEAR=10;
	
	protected int _type, _variation;
	/**
	 * Ticks left before tick starts the fade; in init only water (other than variation -2),
	 * feathers and grass set it.
	 */
	protected int waitForFade;
	/**
	 * rotating is added to the rotation each tick while rotater is set; _scale is applied to the
	 * graphics in render.
	 */
	protected double rotating, _scale;
	/**
	 * rotater spins the sprite at a fixed rate and rotater2 points it along the flight direction;
	 * tick checks rotater first, so it wins if both are set.
	 */
	protected boolean rotater, rotater2, blubber;
	
	public Particle() {
		reibung=0d; gewicht=4d;
		setSize(2d, 2d);
		_scale=1d;
		rotater=rotater2=blubber=false;
		aufloeser=true;
	}
	
	/**
	 * Headwear and unknown codes match no case and keep variation 0.
	 */
	public void init(int type) {
		int vari=0;
		switch (type) {
		case TYPE_WATER: case TYPE_BLUBBER: case TYPE_PULVER: vari=Misc.getRandomInt(8); break;
		case TYPE_FEATHERS: case TYPE_FETZEN: case TYPE_BLUBBGROSS: case TYPE_DRECK:
		case TYPE_BOMBE: case TYPE_BOMBE_RED: vari=Misc.getRandomInt(5); break;
		case TYPE_GRAS: vari=Misc.getRandomInt(4); break;
		}
		init(type, vari);
	}
	
	public void init(int type, int vari) {
		_type=type; _variation=vari;
		switch (type) {
		case TYPE_WATER:
			// A variation of -2 asks for an early fade: a real variation is drawn and the 20-tick
			// fade starts now, with no waitForFade delay.
			if (_variation==-2) { 
				_variation=Misc.getRandomInt(8);
				doFade(20);
			} else
				waitForFade=10;
			
			reibung=0d; gewicht=1d;
			rotater2=true;
			setFadeIn(10);
			break;
			
		case TYPE_BLUBBER:
			reibung=0d;
			doFade(150+Misc.getRandomInt(100));
			// PhysicObj adds 0.1*gewicht to vel.Y each tick, so this negative value lowers vel.Y
			// by 0.002 per tick and the bubble drifts upward.
			gewicht=-0.02d;
			blubber=true;
			setRotation(Misc2D.randomRotation());
			rotating=Misc.randomCenterRange(0.06d);
			rotater=true;
			setFadeIn(20);
			break;
		
		case TYPE_PULVER:
			reibung=0d;
			doFade(120+Misc.getRandomInt(30));
			gewicht=0.1d;
			setRotation(Misc2D.randomRotation());
			rotating=Misc.randomCenterRange(0.06d);
			rotater=true;
			setFadeIn(10);
			break;
		
		case TYPE_FEATHERS:
			reibung=0d;
			waitForFade=20+Misc.getRandomInt(10);
			gewicht=0.01d;
			setRotation(Misc2D.randomRotation());
			rotating=Misc.randomCenterRange(0.3d);
			rotater=true;
			setFadeIn(20);
			break;
		
		case TYPE_FETZEN:
			reibung=0d;
			doFade(120+Misc.getRandomInt(20));
			gewicht=0.8d;
			rotating=Misc.randomCenterRange(0.4d);
			rotater=true;
			setFadeIn(15);
			break;
		
		case TYPE_BLUBBGROSS:
			reibung=0d;
			doFade(250+Misc.getRandomInt(100));
			gewicht=-0.1d;
			setRotation(Misc2D.randomRotation());
			rotating=Misc.randomCenterRange(0.06d);
			blubber=rotater=true;
			setFadeIn(30);
			break;
		
		case TYPE_DRECK:
			reibung=0d;
			doFade(170+Misc.getRandomInt(40));
			gewicht=0.5d;
			setRotation(Misc2D.randomRotation());
			rotating=Misc.randomCenterRange(0.1d);
			rotater=true;
			setFadeIn(10);
			break;
		
		case TYPE_BOMBE:
		case TYPE_BOMBE_RED:
			reibung=0d;
			doFade(100+Misc.getRandomInt(20));
			gewicht=0.5d;
			rotating=Misc.randomCenterRange(0.2d);
			rotater=true;
			setFadeIn(15);
			break;
		
		case TYPE_GRAS:
			reibung=0d;
			waitForFade=50+Misc.getRandomInt(10);
			gewicht=0.5d;
			setRotation(Misc2D.randomRotation());
			rotating=Misc.randomCenterRange(0.08d);
			rotater=true;
			setFadeIn(5);
			break;
			
		case TYPE_HEADWEAR:
			setSize(8d, 8d);
			reibung=0.5d;
			gewicht=2d;
			doFade(70+Misc.getRandomInt(20));
			setRotation(Misc.randomCenterRange(2d));
			rotating=Misc.randomCenterRange(0.1d);
			rotater=true;
			setFadeIn(10);
			break;
		}
	}

	public void scale(double scale) {
		_scale=scale;
	}
	
	/**
	 * Length of the fade that starts when waitForFade runs out; types that never set waitForFade
	 * get 1.
	 */
	public int getFaderz() {
		switch (_type) {
		case TYPE_WATER: return 10+Misc.getRandomInt(40);
		case TYPE_FEATHERS: return 70+Misc.getRandomInt(20);
		case TYPE_GRAS: return 30+Misc.getRandomInt(20);
		default: return 1;
		}
	}
	
	protected void tick() {
		super.tick();
	
		if (rotater)
			setRotation(Misc2D.normalizeRotation(getRotation()+rotating));
		else if (rotater2) {
			// align with the direction of flight
			setRotation(Math.atan2(vel.Y, vel.X)-Math.PI/2d);
		}
		
		// The countdown runs only while the value is positive, so the fade starts once: water's 10
		// reaches 0 on the tenth tick and then fades over 10 plus Misc.getRandomInt(40) ticks.
		if (waitForFade>0) if (--waitForFade==0) {
			doFade(getFaderz());
		}
	}
	
	public void render(Graphics2D g) {
		
		// The scale is set before drawing, so the draw offsets below scale with the sprite.
		if (_scale!=1d) g.scale(_scale, _scale);
		
		MediaLib.Img img=MediaLib.Img;
		// Each sprite index is a base offset for the type plus _variation; the two bomb types both
		// use partikel2, with bases 20 and 30.
		switch (_type) {
		case TYPE_WATER: 
			g.drawImage(img.partikel1[8+_variation], -4, -4, null);
			break;
		case TYPE_BLUBBER: 
			g.drawImage(img.partikel1[_variation], -4, -4, null);
			break;
		case TYPE_PULVER: 
			g.drawImage(img.partikel1[16+_variation], -4, -4, null);
			break;
			
		case TYPE_FEATHERS: 
			g.drawImage(img.partikel2[5+_variation], -19, -19, null);
			break;
		case TYPE_FETZEN:
			g.drawImage(img.partikel2[_variation], -19, -19, null);
			break;
		case TYPE_BLUBBGROSS:
			g.drawImage(img.partikel2[10+_variation], -19, -19, null);
			break;
		case TYPE_DRECK:
			g.drawImage(img.partikel2[15+_variation], -19, -19, null);
			break;
		case TYPE_BOMBE:
			g.drawImage(img.partikel2[20+_variation], -19, -19, null);
			break;
		case TYPE_BOMBE_RED:
			g.drawImage(img.partikel2[30+_variation], -19, -19, null);
			break;
			
		case TYPE_GRAS: 
			g.drawImage(img.partikelGras[_variation], -12, -9, null);
			break;
			
		case TYPE_HEADWEAR:
			g.drawImage(img.koepfe[1][_variation], -41, -41, null);
			break;
			
		default: throw new RuntimeException("Unknown particle '"+_type+"'");
		}
	}
	
	public int getLayer() {
		return _type==TYPE_GRAS?LAYER_BOCKLZ:LAYER_EFFECTS;
	}
	
	/**
	 * Each of the four overloads runs init, setCenterPos, setVelPolar and spawn() in that order;
	 * the overloads with no vari draw a random one.
	 */
	public void spawn(int type, int vari, Vector2D pos, double polarRot, double polarDist) {
		init(type, vari);
		setCenterPos(pos);
		setVelPolar(polarRot, polarDist);
		spawn();
	}
	
	public void spawn(int type, Vector2D pos, double polarRot, double polarDist) {
		init(type);
		setCenterPos(pos);
		setVelPolar(polarRot, polarDist);
		spawn();
	}
	
	public void spawn(int type, double px, double py, double polarRot, double polarDist) {
		init(type);
		setCenterPos(px, py);
		setVelPolar(polarRot, polarDist);
		spawn();
	}
	
	public void spawn(int type, int vari, double px, double py, double polarRot, double polarDist) {
		init(type, vari);
		setCenterPos(px, py);
		setVelPolar(polarRot, polarDist);
		spawn();
	}
}
