/*
 * Runs one battle as a state machine that update() drives and paint() draws. In state 1 it builds
 * the tanks, the seeded random generator, the terrain and the clouds, then sends a network packet
 * and starts the sync thread before waiting in state 5. State 2 is play, 7 is a short pause once
 * fewer than two tanks remain, 3 is the final score table, and 6 is the teardown that hands
 * control to a LoadingScreen. The class is reached through the static instance, which Projectile
 * uses to read and change the tank, powerup and camera fields. Turns pass round-robin through
 * nextTank, which also redraws the wind and may drop a powerup, while the camera trails
 * focusTarget as it moves between the active tank and falling powerups.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class BattleScreen extends Screen {

	/**
	 * Fixed-point fall speed of 3 whole units, shifted by Sprite.bitShift and added to a falling
	 * powerup's fixedY on each update.
	 */
	public static final int FALL_SPEED = 3 << Sprite.bitShift;

	/**
	 * A non-forced spawn happens only when a draw from 0 to 99 exceeds this value, so 70 gives 29
	 * chances in 100.
	 */
	public static int spawnChance = 70;

	/**
	 * Starting x of each tank, filled by createTanks in tank order.
	 */
	public static int[] tankXs;

	/**
	 * Scores carried into this battle, indexed like the tanks; createTanks reads one entry per
	 * tank, so it needs at least tankCount entries.
	 */
	public static int[] previousScores;

	/**
	 * Current battle screen instance.
	 */
	public static BattleScreen instance = null;

	/**
	 * General random generator. Reset by {@link BattleScreen#resetCamera()}.
	 */
	public static Random random;

	/**
	 * Tanks taking part in the battle.
	 */
	public Vector tanks = new Vector();

	/**
	 * Projectiles that are falling on the map and haven't hit the ground, yet.
	 */
	public Vector fallingPowerups = new Vector();

	/**
	 * Projectiles that have landed on the map.
	 */
	public Vector powerups = new Vector();

	/**
	 * Tank at localIndex; Projectile's loader shows only while a different tank is active.
	 */
	public Fortress leadTank;

	/**
	 * Tank whose turn it is, at activeIndex; the HUD in paint reads its angle, power, shortName,
	 * gold and weapon.
	 */
	public Fortress activeTank;

	/**
	 * Sprite the camera trails; it must be non-null before resetCamera or updateCamera runs.
	 */
	public Sprite focusTarget = null;

	public Frame groundSprite;

	public Frame topTexture;

	public Frame[] tankSprites;

	public Frame[] shotSprites;

	public Frame[] explosionSprites;

	public Frame[] bigExplosionSprites;

	public Frame treeSprite;

	public Frame[] shrapnelSprites;

	public Frame[] powerupSprites;

	public Frame[] cloudSprites;

	/**
	 * Seed for the shared random generator.
	 */
	public static long seed = 0;

	/**
	 * Global map.
	 */
	public Map terrain = null;

	public static int localIndex = 0;

	public static int[] goldRewards;

	/**
	 * Number of powerups that spawnInitialPowerups forces onto the map.
	 */
	public static int initialPowerups = 4;

	public static int tankHealth = 100;

	/**
	 * Cap on landed powerups; falling ones are not counted against it.
	 */
	public static int maxPowerups = 8;

	/**
	 * Set on entering state 7 to time the pause before the score table.
	 */
	public long stateStartTime;

	public int cameraX = 0;

	public int cameraY = 0;

	/**
	 * Target camera location on screen, follows the X coordinate of the focus target.
	 */
	public int targetX;
	
	/**
	 * Target camera location on screen, follows the Y coordinate of the focus target.
	 */
	public int targetY;	

	/**
	 * Fixed-point horizontal drift redrawn each turn; clouds take it as their speed.
	 */
	public int wind = 0;

	public int activeIndex = 0;

	public int mode = 0;

	public int tankCount = 0;

	public int levelIndex = 0;

	/**
	 * Current phase: 1 setup, 5 sync screen, 2 play, 7 end pause, 3 scores, 6 teardown, 4 torn
	 * down.
	 */
	public int state;

	/**
	 * Tanks still active with health above zero, recounted by nextTank.
	 */
	public int aliveCount;

	/**
	 * Counts updates spent in state 6; the teardown runs on the second one.
	 */
	public int loadingStep = 0;

	/**
	 * Horizontal camera shift from the aim keys, kept within plus or minus Map.width and eased
	 * back toward zero by 6 per update when neither key is held.
	 */
	public int aimOffset = 0;

	public boolean showScores = false;

	/**
	 * Stores the battle setup in fields and statics, registers itself as instance and starts in
	 * state 1, so tanks and terrain are built on the first update rather than here. Sprite loading
	 * errors are only printed, so a missing image leaves that frame and every later one unset.
	 */
	public BattleScreen(int mode, int tankCount, long seed, int levelIndex,
			int firstIndex, int localIndex) {
		super();
		this.activeIndex = firstIndex;
		this.levelIndex = levelIndex;
		this.mode = mode;
		this.tankCount = tankCount;
		BattleScreen.seed = seed;
		BattleScreen.localIndex = localIndex;
		instance = this;
		state = 1;

		try {
			loadSprites();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Linear search by ownerId; it returns 0 both for the first tank and when no tank matches, so
	 * callers cannot tell the two cases apart.
	 */
	public int indexOfTank(int ownerId) {
		for (int t = 0; t < tanks.size(); t++) {
			if (((Fortress) tanks.elementAt(t)).ownerId == ownerId) {
				return t;
			}
		}
		return 0;
	}

	/**
	 * Builds tankCount tanks from the MgsClient player tables. It needs at least two tanks, since
	 * the spacing divides by tankCount - 1; with a Map.width of 240 and 3 tanks the spacing is 100
	 * and the tanks stand at 20, 120 and 220, clamped to the map.
	 */
	public void createTanks() {
		tanks = new Vector(tankCount);

		aliveCount = tankCount;

		tankXs = new int[tankCount];
		int spacing = (Map.width - 40) / (tankCount - 1);
		for (int i = 0; i < tankCount; i++) {
			// space units evenly
			tankXs[i] = Math.min(Map.width - 1, Math.max(0, 20 + (spacing * i)));

			Fortress tank = new Fortress(this, tankSprites, 10, tankXs[i]);
			tank.frameIndex = MgsClient.playerValues[i];
			tank.tankType = MgsClient.playerValues[i];
			tank.ownerId = MgsClient.playerIds[i];
			tank.name = MgsClient.playerNames[i];
			// On canvases narrower than 128 pixels, names longer than five characters are cut to
			// five characters plus two dots.
			if ( tank.name.length() > 5 && MgsClient.canvasWidth < 128 ) {
				tank.shortName = tank.name.substring(0,5) + "..";
			} else {
				tank.shortName = tank.name;
			}
			 
			// Only the first tank keeps the default angle; all others start at 135.
			if (i != 0) {
				tank.angle = 135;
			}
			tank.health = tankHealth;
			// Static, so each tank overwrites it, but every tank writes the same value.
			Fortress.maxHealth = tankHealth;
			
			tank.previousScore = previousScores[i];
			tanks.addElement(tank);
		}
		leadTank = (Fortress) tanks.elementAt(localIndex);

		activeTank = (Fortress) tanks.elementAt(activeIndex);
		// The first active tank starts with one ammo; later turns add one in nextTank.
		activeTank.ammo = 1;
		focusTarget = activeTank;
	}

	/**
	 * Ends a turn: it redraws the wind, recounts live tanks, and either enters the end pause or
	 * passes the turn round-robin. The next tank is taken even if it is dead; update then calls
	 * nextTank again once no units are in flight, so dead tanks are skipped over several updates.
	 */
	public void nextTank() {
		// Java's % keeps the sign, so the draw runs from -4 to 4 whole units; for example -3
		// becomes -3 << bitShift, then is halved to -1.5 units in fixed point.
		wind = (random.nextInt() % 5) << Sprite.bitShift;
		wind /= 2;
		aliveCount = 0;
		for (int t = 0; t < tanks.size(); t++) {
			Fortress tank = (Fortress) tanks.elementAt(t);
			if (tank.active && tank.health > 0) {
				aliveCount++;
			}
		}
		if (aliveCount < 2) {
			stateStartTime = System.currentTimeMillis();
			state = 7;
			// Clears held keys so a key still down does not dismiss the score table at once.
			game.keyState = 0;
		} else {
			activeIndex++;
			if (activeIndex >= tanks.size()) {
				activeIndex = 0;
			}
			activeTank = (Fortress) tanks.elementAt(activeIndex);
			activeTank.ammo++;
			focusTarget = activeTank;
			// Each turn may drop one more powerup, subject to the cap and the spawn chance.
			spawnPowerup(false);
		}

	}

	/**
	 * Enters play and forces initialPowerups drops; each one takes the camera focus in turn, so
	 * the last one ends up focused.
	 */
	public void spawnInitialPowerups() {
		state = 2;
		for (int i = 0; i < initialPowerups; i++) {
			spawnPowerup(true);
		}
	}

	/**
	 * Drops one powerup at a random x above the map; force skips the chance roll but not the
	 * maxPowerups cap.
	 */
	public void spawnPowerup(boolean force) {
		if (powerups.size() < maxPowerups
				&& (force || Math.abs(random.nextInt()) % 100 > spawnChance)) {
			int px = 0;
			int iterations = 0;
			// Tries up to 50 x positions, rejecting any that is closer than an object's width to a
			// tank, a landed powerup or a falling one; if all 50 fail, the last x drawn is used
			// anyway.
			while (++iterations <= 50) {
				px = Math.abs(random.nextInt()) % (Map.width - 1);
				boolean bad = false;
				for (int t = 0; t < tanks.size(); t++) {
					Fortress part = (Fortress) tanks.elementAt(t);
					if (Math.abs(px - part.x) < part.width) {
						bad = true;
					}
				}
				for (int t = 0; t < powerups.size(); t++) {
					Projectile part = (Projectile) powerups.elementAt(t);
					if (Math.abs(px - part.x) < part.width) {
						bad = true;
					}
				}
				for (int t = 0; t < fallingPowerups.size(); t++) {
					Projectile part = (Projectile) fallingPowerups.elementAt(t);
					if (Math.abs(px - part.x) < part.width) {
						bad = true;
					}
				}
				if (!bad) {
					break;
				}
			}

			// Starts above the top edge; Projectile only tests the terrain once y is positive.
			int py = -100;

			// Draws a kind until one is allowed: a continue inside the switch restarts this while
			// loop, rejecting kind 4 while HEALTH_BONUS is -1 and kind 5 while GOLD_BONUS is -1.
			while (true) {
				int powerup = Math.abs(random.nextInt()) % powerupSprites.length;
				switch(powerup) {
					case 4:
					{
						if ( Projectile.HEALTH_BONUS == -1 ) {
							continue;
						}
					}
					break;
					case 5:
					{
						if ( Projectile.GOLD_BONUS == -1 ) {
							continue;
						}
					}
					break;
				}
				Projectile shot = new Projectile(this, powerupSprites, 25, px, py,
					1);
				shot.powerupKind = powerup;
				shot.speedY = FALL_SPEED;
				fallingPowerups.addElement(shot);
				// The camera follows the drop until Projectile lands it or it leaves the map, and
				// either event sets the focus back to the active tank.
				focusTarget = shot;
				break;
			}
		}
	}

	/**
	 * Loads every image frame this screen uses, by file name; the powerup and tank arrays are
	 * indexed by powerup kind and tank type.
	 */
	public void loadSprites() throws Exception {

		this.bigExplosionSprites = new Frame[2];
		bigExplosionSprites[0] = new Frame("big.explosion." + (0) + ".png");
		bigExplosionSprites[1] = new Frame("big.explosion." + (1) + ".png");
		this.cloudSprites = new Frame[1];
		cloudSprites[0] = new Frame("cloud1.png");
		this.explosionSprites = new Frame[3];
		explosionSprites[0] = new Frame("explosion." + 0 + ".png");
		explosionSprites[1] = new Frame("explosion." + 1 + ".png");
		explosionSprites[2] = new Frame("explosion." + 2 + ".png");
		groundSprite = new Frame("ground.png");
		this.powerupSprites = new Frame[6];
		for (int i = 0; i < powerupSprites.length; i++) {
			powerupSprites[i] = new Frame("powerup" + i + ".png");
		}
		shotSprites = new Frame[1];
		shotSprites[0] = new Frame("shot.png");
		shrapnelSprites = new Frame[1];
		shrapnelSprites[0] = new Frame("shrapnel.png");
		tankSprites = new Frame[4];
		for (int i = 0; i < tankSprites.length; i++) {
			tankSprites[i] = new Frame("tank" + i + ".png");
		}
		
		topTexture = new Frame("top.texture.png");
		treeSprite = new Frame("tree.png");

		MainMidlet.closeStream();

	}

	/**
	 * Reseeds random from the shared seed and builds a fresh Map, so the random draws after this
	 * repeat for the same seed. It needs focusTarget, so createTanks must run first, as it does in
	 * update.
	 */
	public void resetCamera() {
		cameraX = 0;
		cameraY = 0;
		random = new Random(seed);
		terrain = null;
		terrain = new Map();
		// Places the camera target on the focus sprite at once, without easing.
		targetX = focusTarget.x - focusTarget.offsetX;
		targetY = focusTarget.y - focusTarget.offsetY;		
	}

	/**
	 * Per-frame step: applies pending changes, advances the current state, then repaints
	 * synchronously.
	 */
	public void update() {
		applyChanges();

		switch (state) {
		case 1:
			createTanks();
			resetCamera();
			// Six clouds at a random x and a y from 0 to 49; only the constructor's side effects
			// are wanted, so no reference is kept.
			for (int i = 0; i < 6; i++) {
				Projectile cloud = new Projectile( this, cloudSprites, 30,
					Math.abs(random.nextInt()) % Map.width,
					Math.abs(random.nextInt()) % 50, 4 );
			}
			groundSprite = null;
			topTexture = null;
			treeSprite = null;
			Projectile loading = new Projectile (
					this, SplashScreen.hourglass,
					100, MgsClient.canvasWidth / 2, MgsClient.canvasHeight / 2, 2 );
			try {
				// Writes one byte to a packet, queues it and starts the sync thread.
				Packet packet = new Packet(2, NetworkSync.instance.requestId, 1);
				packet.writeByte(58);
				NetworkSync.instance.enqueue(packet);
			} catch (Exception e) {
				e.printStackTrace();
			}
			NetworkSync.instance.startThread();
			state = 5;
			break;
		case 7:
			// Once 1300 ms have passed the state becomes 3, and the case falls through into the
			// play logic within the same update.
			if (state == 7
					&& System.currentTimeMillis() - stateStartTime > 1300l) {
				state = 3;
			}
			// ----- control state
		case 2:
			// When the active tank is inactive or dead, the turn passes only after no tank has
			// units left in flight; states 7 and 3 skip this so turns stop after the game has
			// ended.
			if ((!activeTank.active || activeTank.health <= 0) && state != 7
					&& state != 3) {
				boolean lastShot = true;
				for (int i = 0; i < tanks.size(); i++) {
					if (((Fortress) tanks.elementAt(i)).units.size() != 0) {
						lastShot = false;
					}
				}
				if (lastShot) {
					nextTank();
				}
			}
			// Bits 0x200 and 0x100 shift aimOffset by 6 per update in opposite directions, within
			// plus or minus Map.width.
			if ((game.keyState & 0x200) != 0) {
				aimOffset -= 6;
				aimOffset = Math.max( aimOffset, -Map.width );
			} else if ((game.keyState & 0x100) != 0) {
				aimOffset += 6;
				aimOffset = Math.min( aimOffset, Map.width );
			} else if ( aimOffset < 0 ) {
				aimOffset += 6;
			} else if ( aimOffset > 0 ){
				aimOffset -= 6;
			}

			// Bit 0x40 opens the game menu; keyState is cleared first so the same press is not
			// handled again.
			if ((game.keyState & 0x40) != 0) {
				Screen.game.keyState = 0;
				Screen.game.display.setCurrent(MgsClient.gameMenu);
			}
			
			// The score overlay shows only while bit 0x1000 is held.
			showScores = false;
			if ((game.keyState & 0x1000) != 0) {
				showScores = true;
			}

			// Each sprite's per-frame logic runs in setState, which is passed the sprite's current
			// state back.
			for (int i = 0; i < objects.size(); i++) {
				Sprite sprite = (Sprite) objects.elementAt(i);
				sprite.setState(sprite.getState());
			}
			updateCamera();
		break;
		case 3:
			// Any key leaves the score table.
			if (game.keyState != 0) {
				Screen.game.keyState = 0;
				showResults();
			}
		break;
		// Update never leaves state 5 itself; only the menu key is handled here.
		case 5:
			if ((game.keyState & 0x40) != 0) {
				Screen.game.keyState = 0;
				game.display.setCurrent(MgsClient.gameMenu);
			}
		 break;
		case 6:
			// The teardown waits for the second update, so the state 6 message painted after
			// showResults appears first.
			loadingStep++;
			if (loadingStep == 2) {
				try {
					Packet packet = new Packet(2,
							NetworkSync.instance.requestId, 1);
					// Sends a one-byte packet, stops the sync thread and waits for it, then clears
					// the globals and hands over to a results-only LoadingScreen.
					packet.writeByte(56);
					NetworkSync.instance.enqueue(packet);
					NetworkSync.instance.stop();
					NetworkSync.instance.waitForThread();
					resetLists();
					Screen.game.gameState = new LoadingScreen(1);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		break;
		}
		game.repaint();
		game.serviceRepaints();
	}

	/**
	 * Drops this screen's globals and images and stops network sync; state 4 has no case in update
	 * or paint, so only the sky fill is drawn afterwards.
	 */
	public void resetLists() {
		// reset all globals
		state = 4;
		instance = null;
		game.gameState = null;
		Sprite.screen = null;
		objects = null;
		objects = new Vector();
		groundSprite = null;
		topTexture = null;
		tankSprites = null;
		shotSprites = null;
		explosionSprites = null;
		bigExplosionSprites = null;
		treeSprite = null;
		shrapnelSprites = null;
		powerupSprites = null;
		MgsClient.entities = null;
		NetworkSync.instance.stop();
		MgsClient.entities = new Vector();
	}

	/**
	 * Switches the display back to the game canvas and queues three SplashScreen lines, including
	 * the bytes sent and received; on an exception the state stays 3, so the next key press tries
	 * again.
	 */
	public void showResults() {
		try {
			Screen.game.display.setCurrent(Screen.game);
			SplashScreen.addLine(Strings.get(73));
			SplashScreen.addLine(MgsClient.replaceFirst(
					Strings.get(103), "%U",
					Screen.game.formatKilobytes(NetworkSync.bytesSent)));
			SplashScreen.addLine(MgsClient.replaceFirst(
					Strings.get(102), "%U",
					Screen.game.formatKilobytes(NetworkSync.bytesReceived)));
			state = 6;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Eases targetX and targetY toward the focus sprite by at least 4 pixels, or twice its
	 * whole-unit speed, per update without overshooting; a speedX of 5 units gives a step of 10,
	 * taking targetX from 100 to 110 on its way to 130.
	 */
	public void updateCamera() {
		int focusX = focusTarget.x;
		int focusY = focusTarget.y;

		// move the camera target toward the focus target by a speed-dependent step
		int reachX = Math.max( 4, Math.abs(((focusTarget.speedX >> Sprite.bitShift)*2)) ); 
		if ( targetX < focusX ) {
			targetX += reachX;
			targetX = Math.min(targetX, focusX);				
		} else if ( targetX > focusX ) {
			targetX -= reachX;
			targetX = Math.max(targetX, focusX);				
		} else {
			targetX = focusX;
		}
		
		int reachY = Math.max( 4, Math.abs(((focusTarget.speedY >> Sprite.bitShift)*2)) );
		if ( targetY < focusY ) {
			targetY += reachY;
			targetY = Math.min(targetY, focusY);				
		} else if ( targetY > focusY ) {
			targetY -= reachY;
			targetY = Math.max(targetY, focusY);				
		} else {
			targetY = focusY;
		}
		
		// keep the camera within the map
		cameraX = Math.max(MgsClient.canvasWidth - Map.width, Math.min( 0, (-targetX) + (MgsClient.canvasWidth >> 1) + aimOffset));
		
		// Only a lower bound applies vertically, so cameraY can go positive, above the map's top.
		cameraY = Math.max(MgsClient.canvasHeight - Map.height + 1,
			(-targetY + (MgsClient.canvasHeight >> 1)));
	}

	/**
	 * Fills the sky, then draws the part for the current state; the score table is drawn last and
	 * covers everything.
	 */
	public void paint(Graphics g) {
		g.setColor(Map.skyColor);
		g.fillRect(0, 0, MgsClient.canvasWidth, MgsClient.canvasHeight);

		switch (state) {
			case 1:
				g.setColor(0xffffff);
				g.drawString("Generating map", MgsClient.canvasWidth / 2, MgsClient.canvasHeight / 2, Graphics.HCENTER | Graphics.TOP );
			break;			
			case 2:			
			case 7:
				// draw map
				terrain.paint(g, cameraX, cameraY);
	
				// draw game pieces
				game.paintEntities( g, cameraX, cameraY);
				
				// draw progress bar 
				if ( activeTank.state == 2 ) {
					// Power bar, drawn only while the active tank is in state 2: a black strip
					// inset 4 pixels, filled in red to a width scaled by power over
					// Fortress.MAX_POWER in fixed point.
					int p = 4;
					g.setColor(0);
					g.fillRect(p, p, MgsClient.canvasWidth - p * 2, 8);
					g.setColor(0xff0000);
					g.fillRect( p + 1, p + 1, ( Trig.multiplyScaled( 
						(MgsClient.canvasWidth - (p+1) * 2) << Sprite.bitShift, 
						Trig.divideScaled( activeTank.power, Fortress.MAX_POWER ) ))  >> Sprite.bitShift, 6);
				}
				 
				// paint name of tank in top right
				String angleStr = Strings.get(23) + activeTank.angle; 
				// Narrow screens drop the prefix string and show the bare angle.
				if ( MgsClient.canvasWidth < 128 ) {
					angleStr = "" + activeTank.angle;
				}
				g.setColor(0xffffff);
				g.drawString("" + activeTank.shortName, MgsClient.canvasWidth, 0,
						Graphics.RIGHT | Graphics.TOP);
				g.drawString(angleStr, 0, MgsClient.canvasHeight, Graphics.LEFT | Graphics.BOTTOM);

				g.drawString("" + activeTank.gold, MgsClient.canvasWidth,
						MgsClient.canvasHeight, Graphics.RIGHT | Graphics.BOTTOM);

				// Weapon 0 shows no icon; weapon n shows powerup frame n - 1.
				int powerupIndex = activeTank.weapon - 1;
				if (powerupIndex > -1) {
					powerupSprites[powerupIndex].draw(g, MgsClient.canvasWidth / 2
							- powerupSprites[powerupIndex].width / 2,
							MgsClient.canvasHeight - powerupSprites[powerupIndex].height, 0);
				}

				// Only the wind's direction is shown, not its strength.
				String windStr = "";
				if (wind < 0) {
					windStr = "<";
				} else if (wind > 0) {
					windStr = ">";
				}

				g.drawString(windStr, MgsClient.canvasWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
				break;
				
			case 5:
				// draw sync screen...			
				g.setColor(0xffffff);
				g.drawString(Strings.get(91), MgsClient.canvasWidth / 2, MgsClient.canvasHeight / 2, Graphics.HCENTER | Graphics.TOP );
			break;
			
			case 6:
				// draw sync screen...			
				g.setColor(0xffffff);
				g.drawString(Strings.get(92), MgsClient.canvasWidth / 2, MgsClient.canvasHeight / 2, Graphics.HCENTER | Graphics.TOP );
			break;
			
		}

		// draw score table
		if (state == 3 || showScores) {
			g.setColor(Map.skyColor);
			g.fillRect(0, 0, MgsClient.canvasWidth, MgsClient.canvasHeight);

			String str = "";
			if (state == 3) {
				str = Strings.get(93);
			} else {
				str = Strings.get(94);
			}
			Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);
			g.setFont(font);
			int x = 1;
			int rowH = font.getHeight() + 6;
			// The rows are centred vertically as a block.
			int y = MgsClient.canvasHeight / 2 - (rowH * tanks.size()) / 2;

			// sort by gold, highest first
			Vector rank = new Vector();
			for (int i = 0; i < tanks.size(); i++) {
				Fortress f = (Fortress) tanks.elementAt(i);
				boolean added = false;
				for (int r = 0; r < rank.size(); r++) {
					Fortress old = (Fortress) rank.elementAt(r);
					if (f.gold > old.gold) {
						rank.insertElementAt(f, r);
						added = true;
						break;
					}
				}
				if (!added) {
					rank.addElement(f);
				}
			}

			boolean writeImages = true;
			// Below 100 pixels wide the tank images are dropped and the text moves to x = 1.
			int textOffset = tankSprites[0].width + x + 4;
			if ( MgsClient.canvasWidth < 100 ) {
				textOffset -= tankSprites[0].width + 4;
				writeImages = false;
			}
			for (int i = 0; i < rank.size(); i++) {
				Fortress f = (Fortress) rank.elementAt(i);
				if ( writeImages ) {
					tankSprites[f.tankType].draw(g, x, y, 0);
				}

				g.setColor(0);
				// Each row is drawn twice, first in black one pixel down and right as a shadow,
				// then in colour, with the top rank in gold; the bracketed number is previousScore
				// plus this battle's gold.
				g.drawString(f.name + ": " + f.gold + "(" + (f.previousScore + f.gold) + ")", textOffset + 1, y + 1, Graphics.LEFT
						| Graphics.TOP);
				if ( i == 0 ) {
					g.setColor(0xffd803);
				} else {
					g.setColor(0xffffff);
				}
				g.drawString(f.name + ": " + f.gold + "(" + (f.previousScore + f.gold) + ")", textOffset, y, Graphics.LEFT
						| Graphics.TOP);
				y += rowH;
			}
			g.setColor(0);
			g.drawString(str, MgsClient.canvasWidth / 2 + 1, 1, Graphics.TOP
					| Graphics.HCENTER);
			g.setColor(0xffffff);
			g.drawString(str, MgsClient.canvasWidth / 2, 0, Graphics.TOP
					| Graphics.HCENTER);

		}

	}
}
