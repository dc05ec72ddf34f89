/*
 * Drives one Bockl on a meadow grid of WIESE_WIDTH by WIESE_HEIGHT: initBock picks its random
 * head, headwear and dirt, then each tick runs a small walk/graze state machine, lets the inner
 * BockFace advance its queued face animations, maps the meadow position to screen position, scale
 * and hit shapes in MakeWorldPos, and picks sprite indices in MakeGFX. Washing is a two-step
 * protocol: trySeifing accepts only a fully dirty Bockl and lowers dreckLevel by one, after which
 * each tryWash hit lowers it further until zero awards points and sends it fleeing. A tryWash hit
 * on the head ellipse instead knocks the headwear off. BockFace reads and writes outer fields such
 * as stopBock, flipped and scale, so the walking logic and the face animations steer each other.
 */
package com.bellavio.bockwash.entities;

import com.bellavio.bockwash.BockWash;
import com.bellavio.bockwash.MediaLib;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscLINQ;
import com.bellavio.helpers.math.Misc2D;
import com.bellavio.helpers.math.Vector2D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.List;

public class Bockl extends Entity {

	public static final int MAX_PHJOCKS = 10;

	/**
	 * Period, in ticks, of the shake countdown used for headwear 6.
	 */
	private static final int TECHNO_LOOP_LENGTH = 30;

	/**
	 * The headwear jitters only during the last this-many ticks of each period, and the sound
	 * starts when the countdown reaches this value.
	 */
	private static final int TECHNO_LOOP_SHAKE = 5;

	/**
	 * Meadow bounds; tick pushes any position outside them back by one unit per tick.
	 */
	private static final int WIESE_WIDTH = 1500;

	private static final int WIESE_HEIGHT = 500;

	public static final Color SHADOW = new Color(0, 0, 0, 70);

	public static final Color COLOR_PLOET = new Color(200, 10, 10);

	public enum HeadType {
		Sheep(20, false),
		Obelix(15, false),
		Goat(15, false),
		Metal(8),
		Blackmetal(6),
		Punk(5),
		Techno(8),
		Cool(8),
		Rasta(7),
		Nerd(9),
		Timmy(0);

		/**
		 * Weight used by getRandom; Timmy's 0 means the weighted pick never returns it, so
		 * initBock has to set it directly.
		 */
		public final int Likeliness;

		/**
		 * When true and not in hat-shot mode, initBock uses the head's ordinal as the headwear
		 * index, so reordering the constants changes which headwear image each head gets.
		 */
		public final boolean HasMatchingHeadwear;

		private HeadType(int likeliness) {
			this(likeliness, true);
		}

		private HeadType(int likeliness, boolean hasMatchingHeadwear) {
			Likeliness = likeliness;
			HasMatchingHeadwear = hasMatchingHeadwear;
		}

		/**
		 * Cached because values() builds a new array on every call.
		 */
		private static final HeadType[] Values = values();

		/**
		 * Weighted pick over a total of 101: a draw of 40 leaves 20 after Sheep and 5 after
		 * Obelix, then goes to -10 at Goat, so Goat is returned.
		 */
		private static HeadType getRandom() {
			int all = 0;
			for (HeadType headType : Values) {
				all += headType.Likeliness;
			}

			all = Misc.getRandomInt(all);
			for (HeadType headType : Values) {
				all -= headType.Likeliness;
				if (all < 0)
					return headType;
			}

			// Reached only if the draw is not below the total weight.
			throw new IllegalStateException("Could not get a random head");
		}
	}

	protected HeadType kopf;
	/**
	 * Wool variant; render draws wolle[6 + typeWolle * 7].
	 */
	private int typeWolle;

	/**
	 * Dirt variant; it sets dreckMax and the first column of the dirt overlay in MakeGFX.
	 */
	private int typeDreck;
	/**
	 * Headwear index, or -1 for none; contains and tryWash test the head ellipse only while it is
	 * not -1, and value 6 drives the shake and sound in tick.
	 */
	private int Kopfbedeckung;

	private int _dreckGFX;
	private int _augeGFX;
	private int _hjufGFX;

	/**
	 * Random start so several Bockl do not shake or play their loop in the same ticks.
	 */
	private int shake = Misc.getRandomInt(TECHNO_LOOP_LENGTH);

	private final Point headwearShake = new Point();

	private final Point bodyShake = new Point();

	private final Vector2D wiesePos = new Vector2D();

	private final Vector2D help = new Vector2D();

	/**
	 * Non-null while this Bockl claims a grazing spot; GoToGrassingPos steers other Bockl away
	 * from it.
	 */
	private Vector2D grassingPos;

	/**
	 * Counts down from dreckMax: trySeifing takes the first step, tryWash the rest, and 0 means
	 * clean.
	 */
	private int dreckLevel;

	private int dreckMax;

	private State state = State.SPAWNED;

	private final Vector2D target = new Vector2D();

	private BockFace bockFace = new BockFace();

	private double speed;

	private double currentSpeed;

	private double frame;

	private double baseSpeed = 0.5 + Misc.random(0.3);

	private int suspecting;

	/**
	 * Ticks since trySeifing reset it, counted only while partly washed; it sets the early bonus
	 * in tryWash.
	 */
	private int timeSinceWashStart;

	/**
	 * Turn delay for changing facing while walking; the starting value of -1 lets the first turn
	 * happen at once.
	 */
	private int tillFlip = -1;

	protected double scale = 1.0;

	protected boolean isCool;

	protected boolean flipped;

	private boolean wasHit;

	private boolean oldFlip;

	private boolean stopBock;

	private boolean wasHitBySchlauch;

	private boolean seifedByPlayer2;

	/**
	 * Hit shapes in unscaled, unmirrored sprite coordinates; MakeWorldPos derives collEll and
	 * collHead from them each tick.
	 */
	private Ellipse2D.Double collEllReal = new Ellipse2D.Double(35, 5, 150, 80);

	private Ellipse2D.Double collHeadReal = new Ellipse2D.Double(10, 10, 44, 44);

	private Ellipse2D.Double collEll = new Ellipse2D.Double();

	private Ellipse2D.Double collHead = new Ellipse2D.Double();

	public void initBock() {
		if (_map.isHatshot()) {
			// larger head hitbox in hat shooting mode
			collHeadReal.x -= 3;
			collHeadReal.y -= 3;
			collHeadReal.width += 6;
			collHeadReal.height += 6;
		}

		isCool = false;

		dreckMax = 5;

		Kopfbedeckung = -1;

		kopf = HeadType.getRandom();
		// Either condition turns the head into Timmy after the weighted pick.
		if ((_map.isHatshot() && Misc.randomBool(25)) || Misc.randomBool(200)) {
			kopf = HeadType.Timmy;
		}

		typeWolle = Misc.getRandomInt(5);

		typeDreck = Misc.getRandomInt(3);

		// These heads force their own dirt variant, which the hat-shot branch below may override
		// again.
		switch (kopf) {
			case Metal:
			case Blackmetal:
				typeDreck = 4;
				break;
			case Punk:
				typeDreck = 3;
				break;
			case Timmy:
				typeDreck = 5;
				break;
			default:
				break;
		}

		if (_map.isHatshot()) {
			Kopfbedeckung = Misc.getRandomInt(10);
			if (Misc.randomBool(20)) {
				Kopfbedeckung = 10;
			}

			typeDreck = Misc.getRandomInt(5);
			if (Misc.randomBool(50)) {
				typeDreck = 5;
			}
		} else if (kopf.HasMatchingHeadwear) {
			Kopfbedeckung = kopf.ordinal();
		} else if (Misc.randomBool(5)) {
			Kopfbedeckung = Misc.getRandomInt(3);
		}

		// Dirt variant 0 gives six washing steps, variant 1 four, and every other variant keeps
		// the default of five.
		if (typeDreck == 0) {
			dreckMax = 6;
		} else if (typeDreck == 1) {
			dreckMax = 4;
		}

		if (_map.isHatshot()) {
			isCool = Misc.randomBool(3);
		} else if (kopf == HeadType.Rasta || kopf == HeadType.Cool || (!kopf.HasMatchingHeadwear && Misc.randomBool(3))) {
			isCool = true;
		}

		// Starts fully dirty, which is the only state trySeifing accepts.
		dreckLevel = dreckMax;

		// Spawns near the right edge, where FleeScreen also sends Bockl before they despawn.
		wiesePos.X = 1300 + Misc.getRandomInt(200);
		wiesePos.Y = 10 + Misc.getRandomInt(450);

		bockFace.init();

		// Filled in here so render has a valid position and valid sprite indices before the first
		// tick.
		MakeWorldPos();
		MakeGFX();
	}

	@Override
	protected void tick() {
		super.tick();

		// Worked trace: at shake 5 the loop plays; shaky 0 gives offset (1,0); shake 4 gives shaky
		// -1, and since Java's % keeps the sign, the offset is (2,-1); shake 3 gives (3,0); at 0
		// it resets to the full period.
		if (Kopfbedeckung == 6) {
			shake--;
			if (shake <= TECHNO_LOOP_SHAKE) {
				if (shake == TECHNO_LOOP_SHAKE) { // play loop
					// Volume falls off with distance from (-100,450): 200 units away gives 1, 1200
					// units gives 0, and the result is clamped to that range.
					double perc = 1 - (wiesePos.getDist(-100, 450) - 200) / 1000;
					MediaLib.SoundTechnoLoop.play(Misc.clamp01((float) perc));
				}

				int shaky = shake - TECHNO_LOOP_SHAKE;
				headwearShake.x = 1 - shaky % 3;
				headwearShake.y = shaky % 2;

				if (shake <= 0) {
					shake = TECHNO_LOOP_LENGTH;
					headwearShake.setLocation(0, 0);
				}
			}
		}

		if (dreckLevel > 0 && dreckLevel < dreckMax) {
			timeSinceWashStart += 1;
		}

		// A Bockl that is out of bounds only moves back inward this tick and skips the state
		// machine.
		boolean posOK = true;

		if (wiesePos.X < 0) {
			wiesePos.X += 1;
			posOK = false;
		}

		if (wiesePos.X >= WIESE_WIDTH) {
			wiesePos.X -= 1;
			posOK = false;
		}

		if (wiesePos.Y < 0) {
			wiesePos.Y += 1;
			posOK = false;
		}

		if (wiesePos.Y >= WIESE_HEIGHT) {
			wiesePos.Y -= 1;
			posOK = false;
		}

		if (posOK) {
			switch (state) {
				case SPAWNED:
					GoToGrassingPos();
					// Must come after GoToGrassingPos, which sets speed to baseSpeed, so the first
					// walk runs two to three times faster.
					speed = baseSpeed * (2 + Misc.random(1.0));
					break;

				case WALKING:
					double len = wiesePos.getDist(target);

					// Slows down when held by a face action or when closer than ten ticks of
					// travel; otherwise it eases toward speed.
					if (stopBock || len < currentSpeed * 10)
						currentSpeed *= 0.9;
					else
						currentSpeed = BockWash.convergeTo(currentSpeed, speed, 0.02);

					if (wiesePos.X > target.X) {
						flipped = false;
					} else {
						if (wiesePos.X < target.X)
							flipped = true;
					}

					// Turning delay: tillFlip is 20 after a moving tick, so the next 9 ticks keep
					// the old facing, ticks down to 1 show the new one, and at 0 the turn is
					// committed; the break pauses movement the whole time.
					if (flipped != oldFlip) {
						tillFlip--;

						if (tillFlip > 10)
							flipped = oldFlip;
						else
							if (tillFlip <= 0)
								oldFlip = flipped;

						break;
					}

					moveHjuflz(currentSpeed);

					// Snapping onto the target when within one step makes the next tick's len
					// exactly 0, which is what ends the walk.
					if (len == 0) {
						currentSpeed = 0;

						OnWalkDone();
					} else
						if (len <= currentSpeed) {
							wiesePos.X = target.X;
							wiesePos.Y = target.Y;
						} else {
							wiesePos.X += (target.X - wiesePos.X) / len * currentSpeed;
							wiesePos.Y += (target.Y - wiesePos.Y) / len * currentSpeed;
						}
					tillFlip = 20;
					break;
				case GRASSING:
					// Once the Grasen action finishes, a Bockl that was just hit always moves on;
					// otherwise the random check decides between moving on and grazing again.
					if (bockFace.grasenFertig) {
						if (wasHit || !Misc.randomBool(3)) {
							wasHit = false;
							bockFace.nachmGrasen();
							grassingPos = null;

							GoToGrassingPos();
						} else
							bockFace.startGrasen();
					}
					break;
				case SUSPECT:
					suspecting--;
					if (suspecting <= 0)
						state = State.GRASSING;
					break;
			}
		}

		// The face ticks first because MakeWorldPos rotates the head hitbox by the headRot it
		// updates.
		bockFace.tick();
		MakeWorldPos();
		MakeGFX();
	}

	/**
	 * frame grows by 1.5 per unit walked and wraps at 40, so frame / 10 gives leg sprites 0 to 3;
	 * at speed 1 one cycle takes about 27 ticks.
	 */
	private void moveHjuflz(double distance) {
		frame += distance * 1.5;

		frame %= 40;
	}

	private void MakeGFX() {
		if (dreckLevel == 0)
			_dreckGFX = -1;
		else {
			// Each washing step moves 7 entries along; for example, variant 2 with dreckMax 5 and
			// dreckLevel 3 gives 2 + 2 * 7 = 16.
			_dreckGFX = typeDreck + (dreckMax - dreckLevel) * 7;

			if (typeDreck == 0 && dreckLevel == 1) {
				_dreckGFX = 29;
			}
		}

		_hjufGFX = (int) frame / 10;
		if (state == State.WALKING) {
			if (stopBock) {
				_hjufGFX = 0;
			} else
				if (_hjufGFX == 0) {
					_hjufGFX = 2;
				}
		}

		_augeGFX = bockFace.getAugeGFX();

		bodyShake.x = 0;
		// Over one 0 to 40 frame cycle the body bobs through one sine period of at most 2 pixels.
		bodyShake.y = (int) (2 * Math.sin(frame / 20 * Math.PI));
	}

	/**
	 * Tries up to 20 random spots, scoring each by its deepest intrusion into the 200-unit circle
	 * around another Bockl's spot, for example 50 at a distance of 150. It stops at the first spot
	 * with no intrusion and otherwise keeps the least bad one.
	 */
	private void GoToGrassingPos() {
		final int RANGE = 200;

		List<Bockl> restBockl = MiscLINQ.toList(_map
				.enumerateEnts(Bockl.class, x -> x != Bockl.this && x.grassingPos != null));

		int safeLock = 0;

		double bestBad = 0;
		Vector2D best = null;

		grassingPos = new Vector2D();

		while (true) {
			double bad = 0;

			grassingPos.X = 50 + Misc.getRandomInt(850);
			grassingPos.Y = Misc.getRandomInt(WIESE_HEIGHT - 50);

			for (Bockl bockl : restBockl) {
				double dist = bockl.grassingPos.getDist(grassingPos);

				if (dist < RANGE) {
					double intrusion = RANGE - dist;
					if (intrusion > bad)
						bad = intrusion;
				}
			}

			if (best == null) {
				// Copied because grassingPos is overwritten by the next candidate.
				best = new Vector2D(grassingPos);
				bestBad = bad;
			} else
				if (bestBad > bad) {
					bestBad = bad;
					best.put(grassingPos);
				}

			if (bad == 0)
				break;

			safeLock++;

			if (safeLock >= 20)
				break;

		}

		grassingPos.put(best);

		speed = baseSpeed;
		GoTo(best.X, best.Y);
	}

	private void GoTo(double x, double y) {
		target.put(x, y);

		state = State.WALKING;
	}

	private void OnWalkDone() {
		// A dirty Bockl grazes on arrival, but in hat-shot mode only while it still wears
		// headwear. Otherwise it despawns if it is within 200 units of the right edge, or else it
		// first flees into that band.
		if (dreckLevel != 0 && (!_map.isHatshot() || Kopfbedeckung != -1)) {
			state = State.GRASSING;
			frame = Misc.getRandomInt(10);
			bockFace.startGrasen();
		} else
			if (wiesePos.X >= WIESE_WIDTH - 200) {
				_map.onBockDespawn();
				delete();
			} else
				FleeScreen();
	}

	private void FleeScreen() {
		speed = baseSpeed * 2.3;

		GoTo(WIESE_WIDTH - 200 + Misc.getRandomInt(200), Misc.getRandomInt(WIESE_HEIGHT));
	}

	/**
	 * Scale and screen point come from the map; the 190 by 100 sprite box is anchored with that
	 * point at its bottom middle, and help is reused as scratch afterwards.
	 */
	private void MakeWorldPos() {
		scale = _map.makeSidePosByWiesenPos(wiesePos, help);

		setPos(help.X - 95 * scale, help.Y - 100 * scale);

		setSize(190 * scale, 100 * scale);

		collEll.x = collEllReal.x * scale;
		collEll.y = collEllReal.y * scale;

		collEll.width = collEllReal.width * scale;
		collEll.height = collEllReal.height * scale;

		collHead.x = collHeadReal.x * scale;
		collHead.y = collHeadReal.y * scale;

		collHead.width = collHeadReal.width * scale;
		collHead.height = collHeadReal.height * scale;

		if (flipped) {
			// Mirroring inside the box: at scale 1, a head at x 10 with width 44 moves to 190 - 10
			// - 44 = 136.
			collEll.x = getWidth() - collEll.x - collEll.width;
			collHead.x = getWidth() - collHead.x - collHead.width;
		}

		help.X = collHead.x + collHead.width / 2;
		help.Y = collHead.y + collHead.height / 2;

		// Rotates the head centre around the same pivot render uses, so the hitbox follows the
		// head tilt.
		help.rotateSelf((flipped ? -1 : 1) * bockFace.headRot, 93 * scale, 63 * scale);

		collHead.x = help.X - collHead.width / 2;
		collHead.y = help.Y - collHead.height / 2;
	}

	@Override
	public boolean contains(double x, double y) {
		Vector2D pos = getPos();

		// Tests are relative to the entity position, and the head counts only while headwear is
		// worn.
		if (Kopfbedeckung != -1 && collHead.contains(x - pos.X, y - pos.Y)) {
			return true;
		}

		return collEll.contains(x - pos.X, y - pos.Y);
	}

	@Override
	public void render(Graphics2D g) {
		final int offX = 23;
		final int offY = -7;

		g.scale(scale, scale);

		if (flipped) {
			// Maps x to 190 - x in unscaled coordinates, which matches the mirroring in
			// MakeWorldPos.
			g.scale(-1, 1);
			g.translate(-190, 0);
		}

		g.drawImage(MediaLib.Img.hjuflz[_hjufGFX], offX, offY + 60, null);
		g.drawImage(MediaLib.Img.wolle[6 + typeWolle * 7], offX + bodyShake.x, offY + bodyShake.y, null);

		if (_dreckGFX > -1)
			g.drawImage(MediaLib.Img.wolle[_dreckGFX], offX + bodyShake.x, offY + bodyShake.y, null);

		// Kopf
		g.rotate(bockFace.headRot, 93, 63);
		// The face rows used are 0, 2, 3, 4 and 5, and row 1 holds the headwear drawn below.
		g.drawImage(MediaLib.Img.koepfe[bockFace.getFaceGFX()][kopf.ordinal()], offX - 40, offY - 20, null);

		// Augen
		g.drawImage(MediaLib.Img.augen[_augeGFX], offX + 5, offY + 25, null);

		if (Kopfbedeckung > -1)
			g.drawImage(MediaLib.Img.koepfe[1][Kopfbedeckung], offX - 40 + headwearShake.x, offY - 20 + headwearShake.y,
					null);
	}

	@Override
	protected boolean hasShadow() {
		return true;
	}

	@Override
	public void renderShadow(Graphics2D g) {
		int w = (int) getWidth();
		int h = (int) getHeight();

		g.setColor(SHADOW);
		// The oval starts at 80% of the box height and is 30% tall, so it reaches below the box.
		g.fillOval(0, (int) (h * 0.8), w, (int) (h * 0.3));
	}

	private enum State {
		SPAWNED,
		WALKING,
		GRASSING,
		SUSPECT;
	}

	/**
	 * A head hit takes priority over washing; both tests use the washing object's centre relative
	 * to this entity.
	 */
	public boolean tryWash(WashingObj wb) {
		Vector2D pos = getPos();

		boolean schlauchwasser = wb instanceof WasserschlauchWasser;

		if (Kopfbedeckung != -1 && collHead.contains(wb.centerPos.X - pos.X, wb.centerPos.Y - pos.Y)) {

			getAchievementsMgr().Ach_Washthe.unlock();

			Particle p = _map.createObj(Particle.class);

			p.init(Particle.TYPE_HEADWEAR, Kopfbedeckung);
			p.scale(scale);

			p.setCenterPos(pos.X + collHead.x + collHead.width / 2,
					pos.Y + collHead.y + collHead.height * 0.2);

			p.setVelPolar(Math.PI * 1.5 + Misc.randomCenterRange(2), 4 + Misc.random(2.0));

			p.spawn();

			Kopfbedeckung = -1;

			bockFace.onHeadwearShot();
			// Makes the next finished grazing end with a move to a new spot.
			wasHit = true;

			if (!_map.isHatshot())
				_map.onGoodShot();

			UIText text = _map.createObj(UIText.class);

			text.setText(getGame().Strings.getPloet(kopf), COLOR_PLOET, false);
			text.setPos(centerPos.X - (flipped ? -60 : 60), centerPos.Y - 50);
			text.spawn();

			if (_map.isHatshot()) {
				if (!_map.isGameOver()) {
					int hatStreak = _map.getHatStreak();
					// In hat-shot mode the points grow with the streak: a streak of 2 gives 300.
					_map.getPoints(centerPos.X + 10, centerPos.Y, 100 + 100 * hatStreak, 10 + hatStreak);
				}

				boolean whichzhick = Misc.randomBool();

				if (whichzhick)
					_map.onGoodShot();

				_map.onBockWashed(!whichzhick, schlauchwasser);
				FleeScreen();
				bockFace.onSauber();

				_map.onHatHit();
			}

			return true;
		} else
			if (dreckLevel > 0 && dreckLevel < dreckMax && contains(wb.centerPos.X, wb.centerPos.Y)) {
				if (schlauchwasser)
					wasHitBySchlauch = true;

				wasHit = true;

				dreckLevel--;

				MediaLib.SoundWaschen.play();

				if (dreckLevel == 0) {
					getAchievementsMgr().Ach_Firstwash.unlock();

					if (kopf == HeadType.Timmy)
						getAchievementsMgr().Ach_TimmyWash.unlock();

					if (!_map.isZen() && !_map.isGameOver()) {
						final int EXTRA_TIME = 40;
						final int EXTRA_DIV = 7;

						// Finishing within 15 * TICKS_PER_SECOND ticks of soaping earns spec 2,
						// within 40 * TICKS_PER_SECOND ticks spec 1, and later gives no bonus.
						final int EarlyBonus = ((EXTRA_TIME * BockWash.TICKS_PER_SECOND) - timeSinceWashStart) / EXTRA_DIV;

						int spec = 0;
						int extraPoints = EarlyBonus;

						if (EarlyBonus <= 0) {
							extraPoints = 0;
							spec = 0;
						} else if (EarlyBonus >= (EXTRA_TIME - 15) * BockWash.TICKS_PER_SECOND / EXTRA_DIV)
							spec = 2;
						else
							spec = 1;

						final int points = 100 + extraPoints;

						if (!wasHitBySchlauch && points >= 300)
							getAchievementsMgr().Ach_BlitzWash.unlock();

						if (points >= 400)
							getAchievementsMgr().Ach_Overwash.unlock();

						if (seifedByPlayer2 && schlauchwasser)
							getAchievementsMgr().Ach_Coopwash.unlock();

						_map.getPoints(centerPos.X + 10, centerPos.Y, points, spec);
					}

					_map.onBockWashed(true, schlauchwasser);
					FleeScreen();
					bockFace.onSauber();
				} else
					bockFace.onWashed();

				// Each hit makes later walks 10% faster; for example, 0.6 becomes 0.66.
				baseSpeed *= 1.1;

				for (int particleNum : getGame().prepareParticles(10)) {
					Particle p = _map.createObj(Particle.class);

					p.init(Particle.TYPE_DRECK);

					// Each number from prepareParticles is used as a horizontal offset step.
					p.setCenterPos(pos.X + 20 + particleNum * 15 * scale,
							centerPos.Y - 5 + Misc.random(30 * scale));
					p.scale(scale);
					p.setVelPolar(Math.PI * 1.5 + Misc.randomCenterRange(0.4), Misc.random(3.5));

					p.spawn();
				}

				for (int particleNum : getGame().prepareParticles(20)) {
					Particle p = _map.createObj(Particle.class);
					p.init(Particle.TYPE_BLUBBER);

					p.setCenterPos(pos.X + 20 + particleNum * 8 * scale,
							centerPos.Y - 5 + Misc.random(30 * scale));
					p.scale(scale);
					p.setVelPolar(Math.PI * 1.5 + Misc.randomCenterRange(2), Misc.random(1.5));

					p.spawn();
				}

				for (int particleNum : getGame().prepareParticles(10)) {
					Particle p = _map.createObj(Particle.class);
					p.init(Particle.TYPE_BLUBBGROSS);

					p.setCenterPos(pos.X + 20 + particleNum * 15 * scale,
							centerPos.Y - 5 + Misc.random(30 * scale));
					p.scale(scale);
					p.setVelPolar(Math.PI * 1.5 + Misc.randomCenterRange(2), Misc.random(2.5));

					p.spawn();
				}

				return true;
			}

		return false;
	}

	public boolean trySeifing(Seifable ws) {
		// Only a fully dirty Bockl can be soaped, so repeated calls fail; this call resets the
		// wash timer and makes tryWash apply.
		if (dreckLevel != dreckMax)
			return false;

		seifedByPlayer2 = ws.isFromPlayer2();

		MediaLib.SoundPulver.play();

		timeSinceWashStart = 0;
		dreckLevel--;

		return true;
	}

	/**
	 * Runs one FaceAction at a time from a queue; a queued action starts only on a tick when none
	 * is current, and an action may finish on the same tick it runs.
	 */
	private class BockFace {
		private static final int AUGE_UP = 0;
		private static final int AUGE_DOWN = 1;

		private static final int AUGE_PANIC_ALT = 2;
		private static final int AUGE_PANIC = 3;

		private static final int AUGE_HALF = 4;
		private static final int AUGE_CLOSED = 5;

		private static final int FACE_STANDARD = 0;

		private static final int FACE_UNHAPPY = 2;
		private static final int FACE_PANIC = 3;

		private static final int FACE_KAUEN = 4;
		private static final int FACE_MOUTHHALF = 5;

		private FaceAction currentAction;
		private final List<FaceAction> actions = new ArrayList<>();

		private boolean grasenFertig;

		protected double targetHeadRot;
		protected double headRot = 0;

		private int face;

		private int nextBlinzl = 100;

		protected int auge = AUGE_DOWN;

		public void tick() {
			if (currentAction != null) {
				if (currentAction.isDone()) {
					currentAction.onDone();
					currentAction = null;
				} else {
					currentAction.tick();
					if (currentAction.isDone()) {
						currentAction.onDone();
						currentAction = null;
					}
				}
			} else if (!actions.isEmpty()) {
				currentAction = actions.remove(0);
				currentAction.onStart();
			}

			nextBlinzl--;
			if (nextBlinzl <= 0) {
				nextBlinzl = 240 + Misc.getRandomInt(200);
				addAction(new Blinzeln());
			}

			// Moves the head at most 0.01 per tick toward the target; Grasen and NachmGrasen wait
			// until it is reached.
			headRot = Misc2D.rotateTo(headRot, targetHeadRot, 0.01);
		}

		private abstract class FaceAction {
			/**
			 * interrupt only sets this flag, and only Grasen checks it.
			 */
			protected boolean done = false;

			protected boolean interrupted = false;

			public void interrupt() {
				interrupted = true;
			}

			public void onStart() {}

			public void onDone() {}

			public void tick() {}

			public boolean isDone() {
				return done;
			}
		}

		private class Blinzeln extends FaceAction {
			private int _frame;

			@Override
			public void onDone() {
				auge = isCool ? AUGE_HALF : AUGE_DOWN;
			}

			@Override
			public void tick() {
				// Ticks 10 to 29 show closed eyes and the rest half-open ones, but at tick 20 a
				// coin flip can jump to 30 and halve the closed time; at 40 it ends.
				_frame++;
				if (_frame == 20 && Misc.randomBool()) {
					_frame = 30;
				} else if (_frame >= 40)
					done = true;

				switch (_frame / 10) {
					case 1:
					case 2:
						auge = AUGE_CLOSED;
						break;

					default:
						auge = AUGE_HALF;
						break;
				}
			}
		}

		/**
		 * Never sets done, so once started it stays current and no queued action starts after it.
		 */
		private class Flee extends FaceAction {
			@Override
			public void onStart() {
				targetHeadRot = 0;
				face = FACE_PANIC;
				auge = Misc.randomBool() ? AUGE_PANIC : AUGE_PANIC_ALT;

				if (_map.isHatshot())
					playBock();
				else
					MediaLib.SoundEmobock.play((float) Misc.random(0.5));
			}
		}

		private class Grasen extends FaceAction {
			private static final int STATE_HEADDOWN = 0;
			private static final int STATE_RUPF = 1;
			private static final int STATE_EATING = 2;

			private int state = STATE_HEADDOWN;

			private int _frame = -1;

			private int eatingRepeat = 1 + Misc.getRandomInt(3);

			@Override
			public void onStart() {
				// Fixed tilt target for this phase; render rotates the head by headRot around
				// (93,63).
				targetHeadRot = Misc2D.normalizeRotation(-0.56548667764616278);
				auge = AUGE_DOWN;

				_frame = 0;
			}

			@Override
			public void onDone() {
				grasenFertig = true;
			}

			@Override
			public void tick() {
				switch (state) {
					case STATE_HEADDOWN:
						if (interrupted) {
							targetHeadRot = headRot;
							done = true;
						} else
							if (targetHeadRot == headRot) {
								state = STATE_RUPF;
								face = FACE_PANIC;
								_frame = 0;
							}
						break;
					// Plucks for 30 ticks, spawning grass particles at tick 12, then restarts the
					// counter at -30 for eating.
					case STATE_RUPF: {
						if (interrupted) {
							done = true;
							break;
						}

						_frame++;

						if (_frame == 12) {
							Vector2D pos = getPos();
							for (int i = getGame().getNumParticles(5); i > 0; i--) {
								Particle p = _map.createObj(Particle.class);

								p.init(Particle.TYPE_GRAS);

								p.setCenterPos(
										pos.X + Misc.randomCenterRange(10) * scale
												+ (flipped ? getWidth() - 10 : 10) * scale,
										pos.Y + Misc.randomCenterRange(10) * scale
												+ getHeight()
												- 5 * scale);

								p.scale(scale);

								p.setVelPolar(Math.PI * 1.5 + Misc.randomCenterRange(0.4), 1.5 + Misc.random(1.0));

								p.spawn();
							}
						}

						switch (_frame / 10) {
							case 0:
								face = FACE_PANIC;
								break;

							case 1:
								face = FACE_MOUTHHALF;
								break;

							case 2:
								face = FACE_KAUEN;
								break;
							case 3:
								state = STATE_EATING;
								_frame = -30;
								break;
						}

						break;
					}
					case STATE_EATING: {
						if (interrupted) {
							done = true;
							break;
						}

						_frame++;

						// Java division truncates toward zero, so ticks -29 to -10 keep the
						// chewing face, ticks -9 to 9 show a half-open mouth, 10 to 19 chew and 20
						// to 29 show the standard face; each repeat restarts at -1.
						switch (_frame / 10) {
							case 0:
								face = FACE_MOUTHHALF;
								break;
							case 1:
								face = FACE_KAUEN;
								break;
							case 2:
								face = FACE_STANDARD;
								break;
						}

						if (_frame == 29) {
							eatingRepeat -= 1;

							if (eatingRepeat <= 0) {
								done = true;
								break;
							}

							_frame = -1;
						}

						break;
					}
				}
			}
		}

		/**
		 * Holds walking through stopBock until the head is back level, which delays the walk that
		 * GoToGrassingPos has just started.
		 */
		private class NachmGrasen extends FaceAction {
			@Override
			public void onStart() {
				stopBock = true;
				targetHeadRot = 0;

				if (_map.isZen() && Misc.randomBool(5))
					playBock();
			}

			@Override
			public void onDone() {
				stopBock = false;
			}

			@Override
			public void tick() {
				if (headRot == targetHeadRot) {
					face = FACE_STANDARD;
					auge = kopf == HeadType.Rasta ? AUGE_HALF : AUGE_DOWN;
					done = true;
				}
			}
		}

		private class LookStupid extends FaceAction {
			/**
			 * Example: starting at -10, the eyes change after 10 ticks, the sound plays one tick
			 * later, and the action ends at 60, holding the Bockl for 70 ticks.
			 */
			private int frame = -10 - Misc.getRandomInt(40);

			@Override
			public void onStart() {
				face = FACE_UNHAPPY;
				stopBock = true;
			}

			@Override
			public void onDone() {
				stopBock = false;
			}

			@Override
			public void tick() {
				frame++;

				switch (frame) {
					case 0:
						auge = kopf == HeadType.Rasta ? AUGE_HALF : AUGE_UP;
						break;

					case 1:
						playBock();
						break;
					case 60:
						done = true;
						break;
				}

			}
		}

		public void startGrasen() {
			addAction(new Grasen());

			// Cleared after queuing so the GRASSING state waits until this Grasen's onDone sets it
			// again.
			grasenFertig = false;
		}

		public void nachmGrasen() {
			addAction(new NachmGrasen());
		}

		public void init() {}

		public void onWhatwasthat() {
			// Placed at the head of the queue, so it runs right after the current action finishes.
			forceAsNextAction(new LookStupid());
		}

		public void onSauber() {
			// Interrupts the current action and replaces everything queued with Flee.
			setAction(new Flee());
		}

		public void onWashed() {
			onWhatwasthat();
		}

		private void setAction(FaceAction action) {
			if (currentAction != null)
				currentAction.interrupt();

			setNextAction(action);
		}

		private void addAction(FaceAction action) {
			actions.add(action);
		}

		private void setNextAction(FaceAction action) {
			// Set so a Bockl in GRASSING does not wait on a Grasen action that this call discards.
			grasenFertig = true;
			actions.clear();
			addAction(action);
		}

		private void forceAsNextAction(FaceAction action) {
			actions.add(0, action);
		}

		public void onHeadwearShot() {
			// Replaces the queue but does not interrupt the current action.
			setNextAction(new LookStupid());
		}

		public int getAugeGFX() {
			return auge;
		}

		public int getFaceGFX() {
			return face;
		}

	}

	protected void playBock() {
		MediaLib.playBock(kopf.ordinal());
	}

	@Override
	public int getLayer() {
		return LAYER_BOCKLZ;
	}

}
