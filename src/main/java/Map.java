import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Map {

	public static int width = 400;

	public static int height = 240;

	public static int skyColor = 0x87ceeb;

	/**
	 * Whether ground is at a point, column by column.
	 */
	public boolean[][] ground = new boolean[width][height];

	/**
	 * The landscape as drawn, over the sky.
	 */
	public Image image;

	/**
	 * Makes the landscape from {@link BattleScreen#random}, draws it once and
	 * stands the tanks of the battle on it.
	 */
	public Map() {
		BattleScreen battle = BattleScreen.instance;
		image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		for (int x = 0; x < width; x += battle.groundSprite.width) {
			for (int y = 0; y < height; y += battle.groundSprite.height) {
				battle.groundSprite.draw(g, x, y, 0);
			}
		}

		// a walk up and down hills, its slope changed every 32 columns
		int top = (height * 2 / 3) << Sprite.bitShift;
		int slope = 0;
		for (int x = 0; x < width; x++) {
			if (x % 32 == 0) {
				slope = BattleScreen.random.nextInt() % (3 << Sprite.bitShift) / 2;
			}
			top = Math.max((height / 3) << Sprite.bitShift,
					Math.min((height - 16) << Sprite.bitShift, top + slope));
			int surface = top >> Sprite.bitShift;
			for (int y = surface; y < height; y++) {
				ground[x][y] = true;
			}
			g.setColor(skyColor);
			g.drawLine(x, 0, x, surface - 1);
			g.setClip(x, 0, 1, height);
			battle.topTexture.draw(g, x - x % battle.topTexture.width, surface, 0);
			g.setClip(0, 0, width, height);
		}

		for (int i = 0; i < width / 80; i++) {
			int x = Math.abs(BattleScreen.random.nextInt()) % width;
			battle.treeSprite.draw(g, x - battle.treeSprite.width / 2,
					heightAt(x) - battle.treeSprite.height, 0);
		}

		for (int t = 0; t < battle.tanks.size(); t++) {
			Fortress tank = (Fortress) battle.tanks.elementAt(t);
			tank.y = heightAt(tank.x);
		}
	}

	public boolean isSolid(int x, int y) {
		return x >= 0 && x < width && y >= 0 && y < height && ground[x][y];
	}

	/**
	 * The top of the ground in a column, the bottom of the map where none is left.
	 */
	public int heightAt(int x) {
		x = Math.min(width - 1, Math.max(0, x));
		int y = 0;
		while (y < height && !ground[x][y]) {
			y++;
		}
		return y;
	}

	/**
	 * Takes a round hole, size across, out of the ground.
	 */
	public void carve(int x, int y, int size) {
		int r = size / 2;
		for (int cx = Math.max(0, x - r); cx <= Math.min(width - 1, x + r); cx++) {
			for (int cy = Math.max(0, y - r); cy <= Math.min(height - 1, y + r); cy++) {
				if ((cx - x) * (cx - x) + (cy - y) * (cy - y) <= r * r) {
					ground[cx][cy] = false;
				}
			}
		}
		Graphics g = image.getGraphics();
		g.setColor(skyColor);
		g.fillArc(x - r, y - r, size, size, 0, 360);
	}

	public void paint(Graphics g, int cameraX, int cameraY) {
		g.drawImage(image, cameraX, cameraY, Graphics.LEFT | Graphics.TOP);
	}
}
