import javax.microedition.lcdui.Graphics;

public class Projectile extends Sprite {
	
	public static int SHOT_LIMIT = 50;
	public static int BLAST_LIMIT = 100;
	
	public String label;

	public int kind2;

	public int fired;

	public int shotKind;	

	public int value;

	public Fortress owner = null;

	public static int frameSequences[][] = new int[][] { {0}, {0, 1, 2, 3}};

	public Projectile(Screen screen, Frame[] frames, int frameTime, int x, int y,
			int kind) {
		super(screen,frames,frameTime);
		offsetX = -width / 2;
		offsetY = -height / 2;
		this.x = x;
		this.y = y;
		super.angle = x << bitShift;
		lifetime = y << bitShift;		
		this.kind2 = kind;
		this.frameTime = 200;
		super.timestamp = System.currentTimeMillis();
		if (kind == 2) {
			scale = 1;
		} else if (kind == 3) {
			speed = -(3 << bitShift); // move straight up
		} else if ( kind == 1 ) {
			margin = 2;
		}
	}

	public void remove() {
		if (kind2 == 1) {
			BattleScreen.instance.explosions.removeElement(this);
		}
		Screen.objects.removeElement(this);
		MgsClient.entities.removeElement(this);
	}

	public void setState(int lastState) {		
		switch (kind2) {
		case 0:
			super.angle += variant;
			lifetime += speed;
			speed += halfUnit;
			break;
		case 1:
			frameIndex = shotKind;
			if (fired == 0) {				
				if (y > 0 && BattleScreen.instance.terrain.isSolid(x, y)) {
					BattleScreen.instance.explosions.addElement(this);
					BattleScreen.instance.shots.removeElement(this);
					speed = 0;
					// return the camera to the active tank
					BattleScreen.instance.focusTarget = BattleScreen.instance.activeTank;
					fired = 1;

				}
				super.angle += variant;
				lifetime += speed;
			}
			break;
		case 2:
			// loader
			if (BattleScreen.instance.activeTank != BattleScreen.instance.leadTank
					&& BattleScreen.instance.activeTank.state == 0
					&& BattleScreen.instance.shots.size() == 0) {
				visible = true;
			} else {
				visible = false;
			}
			break;
		case 3:
			lifetime += speed;
			break;
		case 4:
			// floating like clouds
			variant = BattleScreen.instance.wind;
			super.angle += variant;
			x = super.angle >> bitShift;
			y = lifetime >> bitShift;
			
			// wrap
			if (x - width > Map.width) {
				x = 3- width;
			} else if (x < 0 - width) {
				x = Map.width + width - 3;
			}
			super.angle = x << bitShift;
    		lifetime = y << bitShift;
			break;
		case 5:
		{
			if ( System.currentTimeMillis() - super.timestamp >= 1500L) {
				remove();
				owner.menuItems.removeElement(this);
			}
		}
		break;
		}
		x = super.angle >> bitShift;
		y = lifetime >> bitShift;

		// validate position, prob remove
		if (x < 0 || y >= Map.height || x > Map.width) {
			switch (kind2) {
			case 0:
			case 3:
				remove();
				break;
			case 1:
				BattleScreen.instance.shots.removeElement(this);
				BattleScreen.instance.focusTarget = BattleScreen.instance.activeTank;
				remove();
				break;
			}
		}

		// update animation
		if (kind2 == 2 && System.currentTimeMillis() - timestamp >= frameTime) {
			rotation = (rotation + 1) & 0xffff;
			frameIndex = (short) frameSequences[scale][(byte) (rotation % frameSequences[scale].length)];
			timestamp = System.currentTimeMillis();
		}
	}

	public void paint(Graphics g, int offsetX, int offsetY) {
		if (kind2 == 2 && visible) {
			frames[frameIndex].draw(g,
				x + this.offsetX, y + this.offsetY,
				frames[frameIndex].index);
		} else if ( kind2 == 5 ) {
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
		} else if ( kind2 == 3 ) {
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
