/*
 * Moves and draws one battle sprite whose behaviour is chosen by kind. Kind 0 falls under gravity,
 * 1 is a powerup dropping onto the terrain, 2 is the loader, 3 rises while showing a number, 4 is
 * a cloud drifting with the wind, and 5 is a text label that expires. Positions are kept in fixed
 * point as fixedX and fixedY, then copied to whole x and y after each setState step. Because the
 * code reads and changes the lists and focusTarget of BattleScreen.instance, a battle screen must
 * exist while these sprites update.
 */
import javax.microedition.lcdui.Graphics;

public class Projectile extends Sprite {
	
	/**
	 * Setting either bonus to -1 stops BattleScreen from spawning powerup kind 4 or 5.
	 */
	public static int HEALTH_BONUS = 50;
	public static int GOLD_BONUS = 100;
	
	public String label;

	public int kind;

	public int landed;

	public int powerupKind;	

	public int value;

	public Fortress owner = null;

	/**
	 * Sequence 0 holds frame 0 alone; sequence 1 cycles through frames 0 to 3 for the loader.
	 */
	public static int frameSequences[][] = new int[][] { {0}, {0, 1, 2, 3}};

	/**
	 * Centres the frames on (x, y) and stores the position in fixed point; the loader starts on
	 * the cycling sequence, and kind 3 starts rising at 3 units per update.
	 */
	public Projectile(Screen screen, Frame[] frames, int layer, int x, int y,
			int kind) {
		super(screen,frames,layer);
		offsetX = -width / 2;
		offsetY = -height / 2;
		this.x = x;
		this.y = y;
		fixedX = x << bitShift;
		fixedY = y << bitShift;		
		this.kind = kind;
		this.frameTime = 200;
		super.timestamp = System.currentTimeMillis();
		if (kind == 2) {
			sequenceIndex = 1;
		} else if (kind == 3) {
			speedY = -(3 << bitShift); // move straight up
		} else if ( kind == 1 ) {
			margin = 2;
		}
	}

	/**
	 * Removes the sprite from the screen and entity lists, and kind 1 also from the landed
	 * powerups; labels are also taken off their owner's list in case 5.
	 */
	public void remove() {
		if (kind == 1) {
			BattleScreen.instance.powerups.removeElement(this);
		}
		Screen.objects.removeElement(this);
		MgsClient.entities.removeElement(this);
	}

	public void setState(int lastState) {		
		switch (kind) {
		case 0:
			fixedX += speedX;
			fixedY += speedY;
			// Gravity adds half a unit of downward speed per update.
			speedY += halfUnit;
			break;
		case 1:
			frameIndex = powerupKind;
			if (landed == 0) {				
				// Landing needs y above 0, so the spawn height of -100 never tests the terrain; on
				// landing the powerup moves to the landed list and its speed is zeroed.
				if (y > 0 && BattleScreen.instance.terrain.isSolid(x, y)) {
					BattleScreen.instance.powerups.addElement(this);
					BattleScreen.instance.fallingPowerups.removeElement(this);
					speedY = 0;
					// return the camera to the active tank
					BattleScreen.instance.focusTarget = BattleScreen.instance.activeTank;
					landed = 1;

				}
				fixedX += speedX;
				fixedY += speedY;
			}
			break;
		case 2:
			// loader
			if (BattleScreen.instance.activeTank != BattleScreen.instance.leadTank
					&& BattleScreen.instance.activeTank.state == 0
					&& BattleScreen.instance.fallingPowerups.size() == 0) {
				visible = true;
			} else {
				visible = false;
			}
			break;
		case 3:
			fixedY += speedY;
			break;
		case 4:
			// floating like clouds
			speedX = BattleScreen.instance.wind;
			fixedX += speedX;
			x = fixedX >> bitShift;
			y = fixedY >> bitShift;
			
			// wrap
			if (x - width > Map.width) {
				x = 3- width;
			} else if (x < 0 - width) {
				x = Map.width + width - 3;
			}
			fixedX = x << bitShift;
    		fixedY = y << bitShift;
			break;
		case 5:
		{
			// Labels expire 1500 ms after creation and also leave their owner's labels list.
			if ( System.currentTimeMillis() - super.timestamp >= 1500L) {
				remove();
				owner.labels.removeElement(this);
			}
		}
		break;
		}
		x = fixedX >> bitShift;
		y = fixedY >> bitShift;

		// off the map: remove
		if (x < 0 || y >= Map.height || x > Map.width) {
			switch (kind) {
			case 0:
			case 3:
				remove();
				break;
			case 1:
				BattleScreen.instance.fallingPowerups.removeElement(this);
				BattleScreen.instance.focusTarget = BattleScreen.instance.activeTank;
				remove();
				break;
			}
		}

		// update animation
		if (kind == 2 && System.currentTimeMillis() - timestamp >= frameTime) {
			animationStep = (animationStep + 1) & 0xffff;
			frameIndex = frameSequences[sequenceIndex][animationStep % frameSequences[sequenceIndex].length];
			timestamp = System.currentTimeMillis();
		}
	}

	/**
	 * The loader ignores the camera offset; labels are centred with a one-pixel black shadow and
	 * offset from mid-screen by y; kind 3 draws its value at the camera-shifted position; all
	 * other kinds draw their frame with their centring offset plus the camera offset.
	 */
	public void paint(Graphics g, int offsetX, int offsetY) {
		if (kind == 2 && visible) {
			frames[frameIndex].draw(g,
				x + this.offsetX, y + this.offsetY,
				frames[frameIndex].index);
		} else if ( kind == 5 ) {
			g.setColor(0);
			g.drawString(
				label,
				MgsClient.canvasWidth / 2 + 1,
				MgsClient.canvasHeight / 2 + 1 + y,
				Graphics.HCENTER | Graphics.BOTTOM);
			g.setColor(0xffffff);
			g.drawString(
				label,
				MgsClient.canvasWidth / 2,
				MgsClient.canvasHeight / 2 + y,
				Graphics.HCENTER | Graphics.BOTTOM);
		} else if ( kind == 3 ) {
			g.setColor(0xffffff);
			g.drawString(
				"" + value,
				x + offsetX,
				y + offsetY,
				Graphics.HCENTER | Graphics.BOTTOM);
		} else {
			frames[frameIndex].draw(g,
				x + this.offsetX + offsetX,
				y + this.offsetY + offsetY,
				frames[frameIndex].index);
		}			
	}
}
