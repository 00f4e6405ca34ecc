/*
 * Shows a black Loading screen for one frame, then swaps the game state. A results-only instance
 * goes straight to SplashScreen(1); any other instance waits for the network thread, runs the
 * garbage collector and builds a BattleScreen from the stored parameters.
 */
import javax.microedition.lcdui.Graphics;

public class LoadingScreen extends Screen {

	/**
	 * Cleared once the BattleScreen is built, so it is built only once.
	 */
	public boolean ready = true;

	public int mode;

	public int tankCount;

	public long seed;

	public int levelIndex;

	public int firstIndex;

	public int localIndex;

	public boolean resultsOnly;

	public int frames = 0;

	public LoadingScreen(int mode, int tankCount, long seed, int levelIndex,
			int firstIndex, int localIndex) {
		super();
		this.mode = mode;
		this.tankCount = tankCount;
		this.seed = seed;
		this.levelIndex = levelIndex;
		this.firstIndex = firstIndex;
		this.localIndex = localIndex;
	}

	/**
	 * Used after a battle; the argument is not read.
	 */
	public LoadingScreen(int results) {
		this.resultsOnly = true;
	}

	public void update() {
		game.repaint();
		game.serviceRepaints();
		
		if (resultsOnly) {
			game.gameState = new SplashScreen(1);
		} else if (ready) {
			try {
				NetworkSync.instance.waitForThread();
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
			ready = false;
			game.gameState = new BattleScreen(mode, tankCount, seed, levelIndex,
					firstIndex, localIndex);
		}

	}

	public void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, MgsClient.canvasWidth, MgsClient.canvasHeight);
		g.setColor(0xffffff);
		g.drawString("Loading", MgsClient.canvasWidth / 2, MgsClient.canvasHeight / 2, Graphics.HCENTER | Graphics.TOP );
	}
}
