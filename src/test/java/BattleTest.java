/*
 * Plays battles between the headless phone, where bob hosts, and cat, a Player driven over HTTP.
 * Tests run in name order and share the battle, bob and catTank that nextBattle fills. Each test
 * leaves what the next one needs: b ends on cat's turn so that c can replay cat's shot, e leaves
 * the battle menu open for f, and g ends the battle so that h starts another. Packets sent to cat
 * are read through catGets.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles between the phone (bob, the host) and cat, played over HTTP, through the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends Phone {
    static Player cat;
    static BattleScreen battle;
    static Fortress bob, catTank;

    @BeforeClass
    public static void startBattle() throws Exception {
        // Registers bob on the phone, then logs cat in over HTTP before battle() makes cat join.
        start();
        loggedIn("bob");
        cat = new Player("cat");
        nextBattle();
    }

    static void nextBattle() throws Exception {
        // Phase 0 is the idle lobby, where key -5 opens the main menu from the log screen.
        waitFor(() -> SplashScreen.instance != null && SplashScreen.instance.phase == 0);
        key(-5);
        battle(cat);
        battle = BattleScreen.instance;
        bob = (Fortress) battle.tanks.elementAt(0);
        catTank = (Fortress) battle.tanks.elementAt(1);
        waitFor(() -> battle.fallingPowerups.isEmpty());
    }

    /** Polls cat's outbox until a battle packet of that kind arrives. */
    static Packet catGets(int what) throws Exception {
        while (true) {
            // Each battle packet reaches cat under code 12 with its kind in the first byte.
            // Reading that byte leaves the packet at its payload, and packets of other kinds are
            // lost. await throws after 30 s without a code-12 packet.
            Packet p = cat.await(12);
            if (p.readByte() == what) {
                return p;
            }
        }
    }

    static void fire(int ms) throws Exception {
        waitFor(() -> battle.fallingPowerups.isEmpty());
        hold(-5, ms);
    }

    static void gameMenu(int item) throws Exception {
        // key() first waits for the canvas to be shown, so pressing pound while the menu already
        // covers it would time out.
        if (current() != MgsClient.gameMenu) {
            key(Canvas.KEY_POUND);
        }
        choose(MgsClient.gameMenu, Strings.get(item));
    }

    @Test
    public void a_bothGetCode11WithTheirOwnSeat_showTheBattle_andThePowerupsDropOnceAllAreReady() throws Exception {
        Packet start = cat.start;
        // cat.start is the code-11 packet captured in battle(); after a leading long come the two
        // seat bytes.
        start.readLong();
        assertEquals(1, start.readByte());
        assertEquals(0, start.readByte());
        assertSame(bob, battle.leadTank);
        assertSame(bob, battle.activeTank);
        assertEquals("cat", catTank.name);
        assertEquals(cat.id, catTank.ownerId);
        assertTrue(server.sessionOf("bob").ready);
        assertEquals(BattleScreen.initialPowerups, battle.fallingPowerups.size() + battle.powerups.size());
    }

    @Test
    public void b_theLocalTankMovesAimsChargesAndFires_theOtherClientGetsThatShot() throws Exception {
        hold(-4, 200);
        hold(-1, 200);
        fire(600);
        // The shot holds bob's session id, then x and y as shorts, the weapon byte, the angle and
        // the power, matching bob after the move and aim above.
        Packet shot = catGets(51);
        assertEquals(server.sessionOf("bob").id, shot.readInt());
        assertEquals(bob.x, shot.readShort());
        assertEquals(bob.y, shot.readShort());
        assertEquals(0, shot.readByte());
        assertEquals(bob.angle, shot.readShort());
        assertEquals(bob.power, shot.readInt());
        waitFor(() -> battle.activeTank == catTank);
    }

    @Test
    public void c_theOtherPlayersShotIsReplayed_thenTheTurnPasses() throws Exception {
        int x = catTank.x;
        // Six columns left of cat's tank get a flat top at its y, so the replayed start point x -
        // 6 lies on the surface.
        for (int cx = x - 6; cx < x; cx++) { // flat ground to move over
            for (int y = 0; y < Map.height; y++) {
                battle.terrain.ground[cx][y] = y >= catTank.y;
            }
        }
        // cat's outgoing shot has no leading id, unlike the copy cat received in test b; the phone
        // moves catTank there and takes its angle and power.
        Packet shot = cat.request(2, 1);
        shot.writeByte(51);
        shot.writeShort(x - 6);
        shot.writeShort(catTank.y);
        shot.writeByte(0);
        shot.writeShort(120);
        shot.writeInt(10 * Fortress.POWER_STEP);
        cat.send(shot);
        waitFor(() -> catTank.state == 3);
        assertEquals(x - 6, catTank.x);
        assertEquals(120, catTank.angle);
        assertEquals(10 * Fortress.POWER_STEP, catTank.power);
        waitFor(() -> battle.activeTank == bob);
    }

    @Test
    public void d_aHitDealsDamageAndGold_aPowerupHitGivesItsWeapon() throws Exception {
        int before = bob.health;
        // Kind 4 adds HEALTH_BONUS, capped at maxHealth; kind 5 adds GOLD_BONUS.
        bob.collectPowerup(4);
        assertEquals(Math.min(Fortress.maxHealth, before + Projectile.HEALTH_BONUS), bob.health);
        int gold = bob.gold;
        bob.collectPowerup(5);
        assertEquals(gold + Projectile.GOLD_BONUS, bob.gold);

        int bobGold = bob.gold;
        int health = bob.health;
        int catGold = catTank.gold;
        // A missile of cat's, started at bob's position with no speed, hits bob.
        new Missile(battle, battle.shotSprites, 12, 0, catTank, bob.x, bob.y, 0, 0);
        waitFor(() -> bob.health < health);
        assertEquals(health - Missile.damages[0], bob.health);
        // For damage d, the tank that is hit gains d times goldRewards[1] and the shooter d times
        // goldRewards[0].
        assertEquals(bobGold + Missile.damages[0] * BattleScreen.goldRewards[1], bob.gold);
        assertEquals(catGold + Missile.damages[0] * BattleScreen.goldRewards[0], catTank.gold);
        waitFor(() -> server.scores.getOrDefault("bob", 0) == bob.gold);

        // A landed powerup of kind 2 at 200,20 is hit by bob's missile at the same point, which
        // arms bob with weapon 3; the next shot's weapon byte carries it.
        Projectile powerup = new Projectile(battle, battle.powerupSprites, 25, 200, 20, 1);
        powerup.powerupKind = 2;
        powerup.landed = 1;
        battle.powerups.addElement(powerup);
        new Missile(battle, battle.shotSprites, 12, 0, bob, 200, 20, 0, 0);
        waitFor(() -> !bob.labels.isEmpty()
                && ((Projectile) bob.labels.lastElement()).label.equals(Strings.get(109)));
        assertEquals(3, bob.weapon);
        fire(300);
        Packet shot = catGets(51);
        // The second readInt skips the x and y shorts together.
        shot.readInt();
        shot.readInt();
        assertEquals(3, shot.readByte());
        waitFor(() -> battle.activeTank == catTank);
    }

    @Test
    public void e_keys1And3ShiftTheView_starShowsTheScores_poundOpensTheBattleMenu() throws Exception {
        int[] keys = {Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_STAR};
        for (int key : keys) {
            // The handlers are called directly, not through key(), so each effect is checked while
            // the key is still down.
            game.keyPressed(key);
            if (key == Canvas.KEY_NUM1) {
                waitFor(() -> battle.aimOffset > 0);
            } else if (key == Canvas.KEY_NUM3) {
                waitFor(() -> battle.aimOffset < 0);
            } else {
                waitFor(() -> battle.showScores);
            }
            game.keyReleased(key);
        }
        key(Canvas.KEY_POUND);
        waitFor(() -> current() == MgsClient.gameMenu);
    }

    @Test
    public void f_battleMenu_messagesBothWays_helpAndStatistics() throws Exception {
        // Item 74 sends the typed text to cat as a kind-52 packet with an int before the string.
        gameMenu(74);
        MgsClient.messageBox.setString("hello cat");
        command(game.sendMessageCommand, MgsClient.messageBox);
        Packet message = catGets(52);
        message.readInt();
        assertEquals("hello cat", message.readString());

        // cat's reply carries only the string; the phone shows it in messageForm, titled with the
        // sender.
        Packet back = cat.request(2, 1);
        back.writeByte(52);
        back.writeString("hello bob");
        cat.send(back);
        waitFor(() -> current() == MgsClient.messageForm);
        assertEquals("Message from cat", MgsClient.messageForm.getTitle());
        assertEquals("hello bob", ((StringItem) MgsClient.messageForm.get(0)).getText());
        command(MgsClient.backCommand, MgsClient.messageForm);

        gameMenu(97);
        waitFor(() -> current() == MgsClient.helpForm);
        command(MgsClient.backCommand, MgsClient.helpForm);
        waitFor(() -> current() == MgsClient.gameMenu);
        gameMenu(101);
        waitFor(() -> current() == MgsClient.statsForm);
        command(MgsClient.backCommand, MgsClient.statsForm);
        waitFor(() -> current() == MgsClient.gameMenu);
    }

    @Test
    public void g_endGameShowsTheResultsAndGoesBackToTheLobby_theOtherSeesThePlayerLeft() throws Exception {
        // The menu is still showing from test f, so the item is chosen directly; cat gets a
        // kind-56 packet with bob's session id.
        choose(MgsClient.gameMenu, Strings.get(51));
        assertEquals(server.sessionOf("bob").id, catGets(56).readInt());
        waitFor(() -> SplashScreen.instance != null && SplashScreen.instance.phase == 0);
        assertTrue(SplashScreen.lines.contains(Strings.get(73)));
        assertNull(BattleScreen.instance);
    }

    @Test
    public void h_whenOneTankIsLeftTheFinalScores_thenTheLobby_andTheNextGameCarriesTheScores() throws Exception {
        // A kind-57 packet from cat sets cat's server score to 40, which the next battle shows as
        // catTank.previousScore.
        Packet gold = cat.request(2, 1);
        gold.writeByte(57);
        gold.writeInt(40);
        cat.send(gold);
        int bobScore = server.scores.get("bob");
        nextBattle();
        assertEquals(bobScore, bob.previousScore);
        assertEquals(40, catTank.previousScore);

        // A kind-56 packet from cat leaves catTank inactive; after bob's next shot the battle
        // reaches state 3, and key -5 returns to the lobby with bob's server game cleared.
        Packet leave = cat.request(2, 1);
        leave.writeByte(56);
        cat.send(leave);
        waitFor(() -> !catTank.active);
        fire(300);
        waitFor(() -> battle.state == 3);
        key(-5);
        waitFor(() -> SplashScreen.instance != null && SplashScreen.instance.phase == 0);
        waitFor(() -> server.sessionOf("bob").game == null);
    }

    @Test
    public void i_logoutFromTheBattleMenuEndsTheSession() throws Exception {
        // Item 39 logs out: cat gets a kind-56 packet with bob's id, and the server drops bob's
        // session.
        nextBattle();
        int bobId = server.sessionOf("bob").id;
        gameMenu(39);
        assertEquals(bobId, catGets(56).readInt());
        waitFor(() -> server.sessionOf("bob") == null);
    }
}
