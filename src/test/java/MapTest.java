/*
 * Checks the battle landscape in one battle between bob on the phone and cat over HTTP. Tests run
 * in name order on the shared battle: b rebuilds the terrain from the battle's own seed, d
 * reshapes the ground by hand, and e counts solid points before and after a shot.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The battle landscape, in a battle that the stand-in starts between the phone and a player over HTTP. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest extends Phone {
    static BattleScreen battle;
    static Fortress bob;

    @BeforeClass
    public static void startBattle() throws Exception {
        start();
        loggedIn("bob");
        key(-5);
        battle(new Player("cat"));
        battle = BattleScreen.instance;
        bob = battle.leadTank;
    }

    /**
     * Counts solid cells over the whole 400 by 240 grid; a drop after a shot shows that ground was
     * carved away.
     */
    static int solidPoints(Map map) {
        int solid = 0;
        for (int x = 0; x < Map.width; x++) {
            for (int y = 0; y < Map.height; y++) {
                solid += map.isSolid(x, y) ? 1 : 0;
            }
        }
        return solid;
    }

    @Test
    public void a_theBattleShowsTheLandscapeWithTheTanksOnIt_cloudsAndTheHud() throws Exception {
        assertTrue(Map.width > MgsClient.canvasWidth);
        for (int t = 0; t < battle.tanks.size(); t++) {
            Fortress tank = (Fortress) battle.tanks.elementAt(t);
            // Each tank stands on the highest solid cell of its column: solid at y, air at y - 1.
            assertEquals(battle.terrain.heightAt(tank.x), tank.y);
            assertTrue(battle.terrain.isSolid(tank.x, tank.y) && !battle.terrain.isSolid(tank.x, tank.y - 1));
        }
        int clouds = 0;
        for (int i = 0; i < Screen.objects.size(); i++) {
            Object o = Screen.objects.elementAt(i);
            clouds += o instanceof Projectile && ((Projectile) o).kind == 4 ? 1 : 0;
        }
        assertEquals(6, clouds);

        Image shot = Image.createImage(MgsClient.canvasWidth, MgsClient.canvasHeight);
        battle.paint(shot.getGraphics());
        int[] pixel = new int[1];
        // Adding cameraX and cameraY turns map points into canvas points; 30 px above bob must be
        // sky and 8 px below must not, compared without the alpha byte from getRGB.
        int x = bob.x + battle.cameraX;
        shot.getRGB(pixel, 0, 1, x, battle.cameraY + bob.y - 30, 1, 1);
        assertEquals(Map.skyColor, pixel[0] & 0xffffff);
        shot.getRGB(pixel, 0, 1, x, battle.cameraY + bob.y + 8, 1, 1);
        assertNotEquals(Map.skyColor, pixel[0] & 0xffffff);
    }

    @Test
    public void b_theSameSeedGivesTheSameLandscape_anotherSeedAnother() throws Exception {
        // Map's constructor draws with the battle's sprites and reads BattleScreen.random, so
        // sprites are loaded and random is reset before each build.
        battle.loadSprites();
        BattleScreen.random = new Random(BattleScreen.seed);
        assertTrue(Arrays.deepEquals(battle.terrain.ground, new Map().ground));
        BattleScreen.random = new Random(BattleScreen.seed + 1);
        assertFalse(Arrays.deepEquals(battle.terrain.ground, new Map().ground));
        BattleScreen.random = new Random(BattleScreen.seed);
        // Rebuilding from the seed gives the same ground as before and stands the tanks on it
        // again.
        battle.terrain = new Map();
    }

    @Test
    public void c_powerupsFallAndRestOnTheGround() throws Exception {
        waitFor(() -> battle.fallingPowerups.isEmpty());
        assertEquals(BattleScreen.initialPowerups, battle.powerups.size());
        for (int i = 0; i < battle.powerups.size(); i++) {
            Projectile powerup = (Projectile) battle.powerups.elementAt(i);
            assertTrue(battle.terrain.isSolid(powerup.x, powerup.y));
            assertTrue(powerup.y - battle.terrain.heightAt(powerup.x) < 3);
        }
    }

    @Test
    public void d_theTankMovesAlongTheSurfaceButNotUpASteepStep() throws Exception {
        int x = bob.x;
        int top = bob.y;
        for (int cx = x - 4; cx < x + 14; cx++) { // flat, then 1 px up, then 2 px more
            for (int y = 0; y < Map.height; y++) {
                // From x - 4 to x + 4 the top is bob's y, up to x + 8 it is one px higher, then
                // two px more; bob climbs to x + 8 but not the two-pixel step.
                battle.terrain.ground[cx][y] = y >= (cx <= x + 4 ? top : cx <= x + 8 ? top - 1 : top - 3);
            }
        }
        hold(-4, 1000);
        assertEquals(x + 8, bob.x);
        assertEquals(top - 1, bob.y);
        hold(-3, 300);
        assertTrue(bob.x < x + 8);
        assertEquals(battle.terrain.heightAt(bob.x), bob.y);
    }

    @Test
    public void e_aTankAimsChargesAndFires_theShotLeavesACrater() throws Exception {
        battle.powerups.removeAllElements(); // no powerup in the shot's way
        int solid = solidPoints(battle.terrain);
        int angle = bob.angle;
        // Key -1 raises the angle, and holding -5 for a second fires with some power; the crater
        // shows as fewer solid points once the turn passes.
        hold(-1, 500);
        assertTrue(bob.angle > angle);
        hold(-5, 1000);
        assertEquals(3, bob.state);
        assertTrue(bob.power > 0);
        waitFor(() -> battle.activeTank != bob);
        assertTrue(solidPoints(battle.terrain) < solid);
    }
}
