/*
 * Runs one slingshot shooter each tick. It turns mouse or arrow keys into a requested pull-back,
 * lift and aim angle, then steps a state machine through shooting, reloading and the water-hose
 * mode. The shown pose eases toward the state machine's targets, and tick derives the hand and
 * band geometry that render draws. setup links a BigBock; without one, hjorn1 and hjorn2 keep
 * their old values. shoot and spritzen spawn projectiles through _map, and the aim trace in render
 * repeats shoot's launch formula.
 */
package com.bellavio.bockwash.entities;

import com.bellavio.bockwash.BockWash;
import com.bellavio.bockwash.GameState;
import com.bellavio.bockwash.MediaLib;
import com.bellavio.bockwash.Settings;
import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.Stopwatch;
import com.bellavio.helpers.math.Misc2D;
import com.bellavio.helpers.math.Vector2D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

public class Muemmel extends Entity {

	public static final double BACKNESS_LENGTH = 150;
	public static final double UPNESS_LENGTH = 150;

	/**
	 * ANGLE_BOTTOM and ANGLE_TOP bound a band of aim angles that setTargetness will not accept.
	 * MID_ANGLE splits that band to choose which edge an angle snaps to.
	 */
	private static final double ANGLE_BOTTOM = Misc2D.normalizeRotation(Misc2D.positionsToRotation(75 * 2, 275 * 2, 150 * 2, 300 * 2));
	private static final double ANGLE_TOP = Misc2D.normalizeRotation(Misc2D.positionsToRotation(75 * 2, 275 * 2, 85 * 2, 0));
	private static final double MID_ANGLE = (ANGLE_TOP + ANGLE_BOTTOM) / 2;

	/**
	 * Rest positions of both hands for one body frame.
	 */
	public static class HandCoord {
		private final Vector2D hand1;
		private final Vector2D hand2;

		public HandCoord(double x1, double y1, double x2, double y2) {
			hand1 = new Vector2D(x1, y1);
			hand2 = new Vector2D(x2, y2);
		}
	}

	/**
	 * Positions relative to the entity origin: hjorn1/2 are the band anchors, hand1/2 the current
	 * hands, shoot1/2 the hands when firing began, hjS/haS the anchor and hand midpoints taken
	 * then, and spritzPunkt the hose pivot.
	 */
	protected final Vector2D
			vec = new Vector2D(), hjorn1 = new Vector2D(), hjorn2 = new Vector2D(),
			hand1 = new Vector2D(), hand2 = new Vector2D(),
			shoot1 = new Vector2D(), shoot2 = new Vector2D(),
			haS = new Vector2D(), hjS = new Vector2D(), spritzPunkt = new Vector2D(43, 69);

	/**
	 * user* hold the requested pose, target* what the state machine asks for, and the underscore
	 * fields the shown values eased toward the targets each tick.
	 */
	protected double userBackness, userWinkel, _winkel, userUpness, _upness = 1, targetUpness = 1, _backness = 0, targetBackness = 0;

	protected BigBock myBock;
	// Before the first shot, shot and the counters stand as after one, so leaving READY for the
	// hose rests the hands on the anchors.
	protected boolean loaded = true, shot = true, player2;

	protected double _length, shootDist1, shootDist2, rot1, rot2, rot3, length1, length2, length3, vol1, vol2, vol3;

	/**
	 * Indexed by bodyFrame, which is clamped to 0..5, so there must be six entries.
	 */
	protected HandCoord[] handCoords = new HandCoord[]{
			new HandCoord(142 / 2.0, 166 / 2.0, 126 / 2.0, 160 / 2.0),
			new HandCoord(134 / 2.0, 154 / 2.0, 116 / 2.0, 148 / 2.0),
			new HandCoord(124 / 2.0, 150 / 2.0, 108 / 2.0, 144 / 2.0),
			new HandCoord(126 / 2.0, 140 / 2.0, 110 / 2.0, 132 / 2.0),
			new HandCoord(122 / 2.0, 132 / 2.0, 104 / 2.0, 128 / 2.0),
			new HandCoord(116 / 2.0, 128 / 2.0, 100 / 2.0, 122 / 2.0)
	};

	protected double[] lengths = new double[handCoords.length - 1];

	protected Settings.Control controls;
	/**
	 * True while single-player input steers with the mouse, false while arrow keys steer.
	 */
	private boolean _singleplayerSwitchToMouseMove = true;

	protected int bodyFrame, feetFrame, shooting = -1;

	protected enum State {
		READY, SHOOTING, GOTORELOAD, RELOADING,
		GOTOWASSERSCHLAUCH, GETWASSERSCHLAUCH, WASSERSCHLAUCHING, PUTAWAYWASSERSCHLAUCH
	};
	protected State state = State.READY;
	/**
	 * Per-state tick counters: reloading for RELOADING, getWasserschlauch for fetching and putting
	 * away the hose, and nextWasserschlauch for the delay between sprays.
	 */
	protected int maxShooting = -1, reloading, getWasserschlauch, nextWasserschlauch, schlauchAni;

	public Muemmel() {
		setSize(80, 130);
		setPos(0, 500);
	}

	private boolean hadTrace = false;
	private boolean showTrace = false;
	private boolean traceFrozen;
	private static final Color COLOR_TRACE = new Color(100, 100, 100, 100);
	private final Vector2D traceFreezePos = new Vector2D();
	private final Vector2D traceHjS = new Vector2D();
	private final Vector2D traceHaS = new Vector2D();
	private final Vector2D tracePos = new Vector2D();
	private final Vector2D traceVel = new Vector2D();

	public boolean hadTrace() {
		return hadTrace;
	}

	public void setControls(Settings.Control controls) {
		this.controls = controls;
	}

	public void setup(BigBock bock, boolean isPlayer2) {
		myBock = bock;
		player2 = isPlayer2;
	}

	/**
	 * Angles strictly between ANGLE_BOTTOM and ANGLE_TOP snap to the nearer edge: a value above
	 * MID_ANGLE becomes ANGLE_TOP, any other value in the band becomes ANGLE_BOTTOM.
	 */
	public void setTargetness(double back, double up, double winkel) {

		userBackness = back;
		userUpness = up;
		userWinkel = winkel;
		if (userWinkel < ANGLE_TOP && userWinkel > ANGLE_BOTTOM) {
			userWinkel = userWinkel > MID_ANGLE ? ANGLE_TOP : ANGLE_BOTTOM;
		}
	}

	/**
	 * Stops looping sounds, so the hose loop does not outlive the entity.
	 */
	@Override
	protected void unload() {
		super.unload();
		MediaLib.stopLoops();
	}

	/**
	 * hadTrace stays true once the aim line has been switched on, even after it is turned off.
	 */
	public void setAimLine(boolean on) {
		showTrace = on;
		if (on) {
			hadTrace = true;
		}
	}

	@Override
	protected void tick() {
		super.tick();

		// Mouse/Keys abfragen:
		Vector2D pos = getPos();
		if (controls == null || controls == Settings.Control.Mouse) {

			double x = _map.getMouseX();
			double y = _map.getMouseY();

			// Cursor maps linearly onto 0..1, e.g. x = 95 gives (170-95)/150 = 0.5 and y = 595
			// gives 0.5. x at 170 or more gives 0, x at 20 or less gives 1.
			double backness = Misc.clamp01((170.0 - x) / BACKNESS_LENGTH);
			double upness = Misc.clamp01((670.0 - y) / UPNESS_LENGTH);

			if (controls == null) {
				// Singleplayer: zwischen Maus- und Tastatursteuerung umschalten
				if (backness > 0 && backness < 1 && upness > 0 && upness < 1) {
					if (!_singleplayerSwitchToMouseMove) {
						Log.App.info("Switching to mouse move");
						_singleplayerSwitchToMouseMove = true;
					}
				} else if (_singleplayerSwitchToMouseMove && (_map.isKey(GameState.KEY_LEFT, controls) || _map.isKey(GameState.KEY_RIGHT, controls) ||
				                                              _map.isKey(GameState.KEY_UP, controls) || _map.isKey(GameState.KEY_DOWN, controls))
				) {
					Log.App.info("Switching to keyboard move");
					_singleplayerSwitchToMouseMove = false;
				}
			}

			if (controls != null || _singleplayerSwitchToMouseMove) {
				// Aim angle points from the hose pivot in world space to the cursor.
				userWinkel = Misc2D.normalizeRotation(Misc2D.positionsToRotation(pos.X + spritzPunkt.X, pos.Y + spritzPunkt.Y, x, y));
				setTargetness(backness, upness, userWinkel);
			}
		}
		// Keyboard steering starts from the shown pose, so each held key nudges it per tick. Left
		// adds 0.01 back-pull, and up adds 0.04 lift while turning the angle by -0.03.
		if (controls == null ? !_singleplayerSwitchToMouseMove : controls != Settings.Control.Mouse) {
			userBackness = _backness;
			userUpness = _upness;
			userWinkel = _winkel;
			if (_map.isKey(GameState.KEY_LEFT, controls)) {
				userBackness += 1.0 / 100;
			}
			if (_map.isKey(GameState.KEY_RIGHT, controls)) {
				userBackness -= 1.0 / 100;
			}
			if (_map.isKey(GameState.KEY_UP, controls)) {
				userUpness += 1.0 / 25;
				userWinkel -= 0.03;
			}
			if (_map.isKey(GameState.KEY_DOWN, controls)) {
				userUpness -= 1.0 / 25;
				userWinkel += 0.03;
			}

			userBackness = Misc.clamp01(userBackness);
			userUpness = Misc.clamp01(userUpness);
			setTargetness(userBackness, userUpness, Misc2D.normalizeRotation(userWinkel));
		}

		// Controls bearbeiten:
		boolean isKeyFire;
		switch (state) {
			case READY:

				// Only the first player switches to the hose. Targets of 0 send the pose down
				// before the hose is fetched.
				if (_map.getWasserschlauch() > 0 && !player2) {
					state = State.GOTOWASSERSCHLAUCH;
					targetBackness = 0;
					targetUpness = 0;
					loaded = false;
					break;
				}

				targetBackness = userBackness;
				targetUpness = userUpness;

				traceFrozen = false;
				// Firing records the hand-to-anchor distances, the hand positions and both
				// midpoints. shoot later launches along these, and the frozen trace keeps showing
				// this pull.
				if (_map.isKey(GameState.KEY_SHOOT, controls)) {

					MediaLib.SoundShoot.play();
					traceFrozen = true;
					state = State.SHOOTING;
					shooting = 0;
					shootDist1 = hand1.getDist(hjorn1);
					shootDist2 = hand2.getDist(hjorn2);
					maxShooting = 20 + Misc.getRandomInt(7);
					shoot1.put(hand1);
					shoot2.put(hand2);
					shot = false;

					hjS.X = (hjorn1.X + hjorn2.X) / 2;
					hjS.Y = (hjorn1.Y + hjorn2.Y) / 2;
					haS.X = (hand1.X + hand2.X) / 2;
					haS.Y = (hand1.Y + hand2.Y) / 2;

				}
				break;

			case SHOOTING:

				// Targeting the current values holds the pose still during the release.
				targetUpness = _upness;
				targetBackness = _backness;

				shooting++;

				if (shooting >= maxShooting) {

					shooting = maxShooting;
					state = State.GOTORELOAD;
				}

				break;

			case GOTORELOAD:

				if (_map.getWasserschlauch() > 0 && !player2) {
					state = State.GOTOWASSERSCHLAUCH;
					targetBackness = 0;
					targetUpness = 0;
					loaded = false;
					break;
				}
				targetUpness = 1;
				targetBackness = 0;
				// Exact equality: reloading begins only once the eased values land exactly on
				// upness 1 and backness 0.
				if (targetUpness == _upness && targetBackness == _backness) {

					schlauchAni = 0;
					state = State.RELOADING;
					reloading = 0;
					MediaLib.SoundNachladen.play();
				}

				break;

			case RELOADING:

				targetUpness = 1;
				targetBackness = 0;

				// If already loaded, the reload animation is skipped.
				if (loaded) {
					state = State.READY;
					break;
				}
				reloading++;
				// Frames advance every 9 ticks: reloading 45..49 gives 5, which render treats as
				// finished and shows the body again. At 50 the shooter is loaded and READY.
				schlauchAni = reloading / 9;
				if (schlauchAni < 0) schlauchAni = 0;

				if (reloading >= 50) {
					state = State.READY;
					loaded = true;
				}
				break;

			case GOTOWASSERSCHLAUCH: {

				targetUpness = 0;
				targetBackness = 0;

				if (targetUpness == _upness && targetBackness == _backness) {

					state = State.GETWASSERSCHLAUCH;
					MediaLib.SoundSchlauchboxGet.play();
					schlauchAni = 0;

				}

				// Reset on every waiting tick, so GETWASSERSCHLAUCH counts from zero.
				getWasserschlauch = 0;
				break;

			}

			case GETWASSERSCHLAUCH:

				getWasserschlauch++;

				// Timeline: at tick 10 the lift target returns to 1. From 20 the fetch frame is
				// (n-20)/10 capped at 3, e.g. 45 gives 2. At 60 hose mode starts, with a 10-tick
				// wait before the first spray.
				if (getWasserschlauch == 10) {

					targetUpness = 1;
				}
				else if (getWasserschlauch >= 20) {


					schlauchAni = (getWasserschlauch - 20) / 10;
					if (schlauchAni > 3) schlauchAni = 3;

					if (getWasserschlauch >= 60) {

						state = State.WASSERSCHLAUCHING;
						nextWasserschlauch = 10;
					}
				}
				break;


			case WASSERSCHLAUCHING:

				// Once the hose supply runs out, the loop sound stops, the hose key is consumed,
				// and the put-away starts from frame 3.
				if (_map.getWasserschlauch() <= 0) {

					MediaLib.WasserschlauchLoop.setPlaying(false);
					getWasserschlauch = 0;
					state = State.PUTAWAYWASSERSCHLAUCH;
					schlauchAni = 3;
					targetUpness = 1;
					targetBackness = 0;
					_map.usedKey(GameState.KEY_SHOOT_SCHLAUCH, controls);
					break;
				}
				// While the key is held, a spray sets the counter to 2, and two decrementing ticks
				// bring it back to 0, so sprays fall every third tick.
				if (nextWasserschlauch <= 0) {

					isKeyFire = _map.isKey(GameState.KEY_SHOOT_SCHLAUCH, controls);
					MediaLib.WasserschlauchLoop.setPlaying(isKeyFire);
					if (isKeyFire) {
						_map.drainWasserschlauch();
						nextWasserschlauch = 2;
						spritzen();
					}
					break;
				}
				nextWasserschlauch--;

				break;

			case PUTAWAYWASSERSCHLAUCH:

				getWasserschlauch++;
				// The frame counts down from 3: n = 30..39 gives 0. At n = 40 the value is -1, but
				// the state has already left PUTAWAYWASSERSCHLAUCH, so render never draws that
				// frame.
				schlauchAni = 3 - getWasserschlauch / 10;
				if (getWasserschlauch >= 40) {
					state = State.GOTORELOAD;
				}
				break;
		}

		_map.usedKey(GameState.KEY_SHOOT, controls);

		// Ani erleichtern:
		_backness = BockWash.convergeTo(_backness, targetBackness, 1.0 / 100);
		_upness = BockWash.convergeTo(_upness, targetUpness, 1.0 / 10);

		_winkel = Misc2D.rotateTo(_winkel, userWinkel, 1.0 / 10);

		// Animation:
		feetFrame = (int) (_backness * 4 * 4) % 4;
		// Lift 0.5 gives frame 3. Lift 1.0 gives 6, which is clamped to 5.
		bodyFrame = Misc.clamp((int) (_upness * 6), 0, 5);

		// Arme:
		if (state == State.READY) {

			hand1.put(handCoords[bodyFrame].hand1);
			hand2.put(handCoords[bodyFrame].hand2);

		} else {

			// distQuot = cos(3πq)·cos(πq/2). q = 0 gives 1, with the hands at their firing
			// positions. It first drops below zero just after q = 1/6, which releases the bomb. At
			// q = 1 it is 0, so the hands sit on the anchors, which is also where shooting =
			// maxShooting leaves them in every other state.
			double shootQuot = (double) shooting / maxShooting;
			double distQuot = Math.cos(shootQuot * Math.PI * 2 * 1.5) * Math.cos(shootQuot * Math.PI * 0.5);
			hand1.X = hjorn1.X - distQuot * (hjorn1.X - shoot1.X);
			hand1.Y = hjorn1.Y - distQuot * (hjorn1.Y - shoot1.Y);
			hand2.X = hjorn2.X - distQuot * (hjorn2.X - shoot2.X);
			hand2.Y = hjorn2.Y - distQuot * (hjorn2.Y - shoot2.Y);

			// shot keeps this to one bomb per pull.
			if (!shot && distQuot < 0.0) {
				shot = true;
				loaded = false;
				shoot();
			}
		}

		if (feetFrame == 3) feetFrame = 1;

		// Heavy stuff:

		if (myBock != null) {
			// Position follows the bock at the current back-pull. The anchors come back in world
			// space and are made local by subtracting the position.
			myBock.getCurrentPosNRot(vec, _backness);
			setPos(-50 + vec.X, 505 + vec.Y - 120);

			myBock.putHjornlz(hjorn1, hjorn2);

			hjorn1.subSelf(pos);
			hjorn2.subSelf(pos);
		}

		length1 = hand1.getDist(hjorn1);
		length2 = hand2.getDist(hjorn2);
		length3 = hand2.getDist(hand1);

		// Bands thin as they stretch: a length of 0 gives a thickness of 8 for band one, and a
		// length of 250 gives 2.
		vol1 = 2 + 6 * (1 - length1 / 250);
		vol2 = 2 + 5 * (1 - length2 / 250);
		vol3 = 8; //3D - Effekt

		rot1 = hand1.getAngle(hjorn1);
		rot2 = hand2.getAngle(hjorn2);
		rot3 = hand2.getAngle(hand1);
	}

	/**
	 * Launches from the anchor midpoint along the hand-to-anchor vector. Power rises with pull
	 * length as 1 + sin(length/200·π/2): 100 gives about 1.71, and 200 gives 2. The result is then
	 * divided by a divisor near 7.
	 */
	public void shoot() {

		Wasserbombe wb = _map.createObj(Wasserbombe.class);
		wb.setDark(player2);
		Vector2D pos = getPos();
		wb.setCenterPos(pos.X + hjS.X, pos.Y + hjS.Y);

		double length = haS.getDist(hjS);

		double ac = 1;
		double power = 1 + Math.sin(length / 200 * Math.PI * 0.5);
		double speedDiv = 7 + Misc.random(0.2);

		wb.setVel((hjS.X - haS.X) * ac * power / speedDiv, (hjS.Y - haS.Y) * ac * power / speedDiv);

		wb.spawn();
	}

	public void spritzen() {

		WasserschlauchWasser wb = _map.createObj(WasserschlauchWasser.class);

		// The nozzle offset is rotated with the aim, so water leaves the pivot at the nozzle tip.
		// Horizontal speed is twice the vertical scale, and the angle gets a small random spread.
		Vector2D nozzleOffset = new Vector2D(26, 1);
		nozzleOffset.rotateSelf(_winkel);

		Vector2D pos = getPos();
		wb.setCenterPos(pos.X + spritzPunkt.X + nozzleOffset.X, pos.Y + spritzPunkt.Y + nozzleOffset.Y);

		double power = 10;
		double thisWinkel = _winkel - Misc.random(0.02);

		wb.setVel(Math.cos(thisWinkel) * power * 2, Math.sin(thisWinkel) * power);

		wb.spawn();
	}

	@Override
	public void render(Graphics2D g) {

		// Draw order: body and feet, back band, bomb if loaded, front band, hand strip, then any
		// reload or hose overlay. The body is hidden during reload frames 0..4 and while the hose
		// is out or fetched.
		MediaLib.MumImg imgs = MediaLib.MumImgs[player2 ? 1 : 0];
		if (state != State.RELOADING || schlauchAni >= 5) {

			if (state != State.WASSERSCHLAUCHING && (state != State.GETWASSERSCHLAUCH || getWasserschlauch < 20) && state != State.PUTAWAYWASSERSCHLAUCH) {

				g.drawImage(imgs.Muemmele[3 + bodyFrame], 0, 0, null);
				g.drawImage(imgs.Muemmele[feetFrame], 0, 0, null);
			}
		}

		// The transform is restored after each rotation so rotations do not stack.
		AffineTransform t = g.getTransform();

		g.rotate(rot2, hand2.X, hand2.Y);
		g.drawImage(imgs.Gummi, (int) (hand2.X), (int) (hand2.Y - vol2 / 2), (int) length2, (int) vol2, null);
		g.setTransform(t);

		if (loaded) {

			g.rotate(rot3, hand2.X, hand2.Y);
			g.drawImage(MediaLib.Img.bombe[player2 ? 3 : 0], (int) (hand2.X) - 10, (int) (hand2.Y - vol3 / 2) - 20, 30, 30, null);
			g.setTransform(t);
		}

		g.rotate(rot1, hand1.X, hand1.Y);
		g.drawImage(imgs.Gummi, (int) (hand1.X), (int) (hand1.Y - vol1 / 2), (int) length1, (int) vol1, null);
		g.setTransform(t);

		g.rotate(rot3, hand2.X, hand2.Y);
		g.drawImage(imgs.GummiHand, (int) (hand2.X) - 5, (int) (hand2.Y - vol3 / 2), (int) length3 + 8, (int) vol3 + 4, null);
		g.setTransform(t);


		if (state == State.RELOADING && schlauchAni < 5) {

			g.drawImage(imgs.MumLadeAni[schlauchAni], -4, -10, null);
		}
		else if (state == State.GETWASSERSCHLAUCH && getWasserschlauch >= 20 || state == State.PUTAWAYWASSERSCHLAUCH) {

			g.drawImage(imgs.MumSchlauchAni[schlauchAni], 0, 0, null);
		}
		else if (state == State.WASSERSCHLAUCHING) {

			g.rotate(_winkel, 43, 69);
			g.drawImage(imgs.SchlauchmumHand, 36, 59, null);
			g.setTransform(t);
			g.drawImage(imgs.Schlauchmum, 0, 0, null);
		}

		// While frozen, the midpoints and position from the firing tick are kept, so the line
		// shows the launched path. It steps the launch formula 100 times with gravity 0.25 and
		// fall speed capped at 20, using a fixed divisor instead of shoot's random one.
		if (showTrace) {
			final Vector2D pos = getPos();
			g.translate(-pos.X, -pos.Y);
			Stopwatch.start();
			g.setColor(COLOR_TRACE);

			if (!traceFrozen) {
				traceHjS.X = (hjorn1.X + hjorn2.X) / 2;
				traceHjS.Y = (hjorn1.Y + hjorn2.Y) / 2;
				traceHaS.X = (hand1.X + hand2.X) / 2;
				traceHaS.Y = (hand1.Y + hand2.Y) / 2;
				traceFreezePos.put(pos);
			}

			final double length = traceHaS.getDist(traceHjS);
			final double power = 1 + Math.sin(length / 200 * Math.PI * 0.5);
			final double speedDiv = 7.1;

			tracePos.X = traceFreezePos.X + traceHjS.X;
			tracePos.Y = traceFreezePos.Y + traceHjS.Y;
			traceVel.X = ((traceHjS.X - traceHaS.X) * power) / speedDiv;
			traceVel.Y = ((traceHjS.Y - traceHaS.Y) * power) / speedDiv;

			for (int i = 0; i < 100; i++) {
				traceVel.Y = Math.min(20, traceVel.Y + 0.25);
				tracePos.X += traceVel.X;
				tracePos.Y += traceVel.Y;
				g.fillOval((int)tracePos.X - 3, (int)tracePos.Y - 3, 6, 6);
			}
		}

	}

	@Override
	public int getLayer() {
		return LAYER_SHOOTER;
	}

}
