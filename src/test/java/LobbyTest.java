/*
 * Walks the phone's lobby through login, menus, hosting, finding and joining games, logout and
 * exit against GameServer, with bob, cat and dan logged in over HTTP as Player objects. Tests run
 * in name order on one phone session and build on each other. The HTTP bob makes the name bob
 * taken in b and logged in elsewhere in c, the game cat opens in g is joined in h, and the
 * password pw typed in c is reused later. create and answer send the host's side of the lobby
 * exchange.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Every lobby job of the client against the stand-in; the other players are played over HTTP. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LobbyTest extends Phone {
    static Player bob, cat, dan;

    @BeforeClass
    public static void startPhone() throws Exception {
        start();
        // Logging bob in over HTTP first gives the phone's own login as bob something to collide
        // with.
        bob = new Player("bob");
        cat = new Player("cat");
        dan = new Player("dan");
    }

    static void menu(int item) throws Exception {
        choose(MgsClient.mainMenu, Strings.get(item));
    }

    /**
     * Opens a game for the given number of players; the code-7 reply starts with the new game's
     * id.
     */
    static Packet create(Player host, int players) throws Exception {
        Packet create = host.request(3, 2);
        create.writeString(host.name);
        create.writeShort(102);
        create.writeByte(players);
        host.send(create);
        return host.await(7);
    }

    /**
     * In these tests, a what of 7 declines the joiner and 6 accepts them.
     */
    static void answer(Player host, int gameId, int what, int joinerId) throws Exception {
        Packet answer = host.request(3, 1);
        answer.writeInt(gameId);
        answer.writeByte(what);
        answer.writeInt(joinerId);
        host.send(answer);
    }

    @Test
    public void a_wrongPasswordGivesTheErrorAndBackToTheSettingsForm() throws Exception {
        login("bob", "bad", game.loginCommand);
        alertShows("Wrong username or password.");
        waitFor(() -> current() == MgsClient.settingsForm);
    }

    @Test
    public void b_registeringANameThatExistsGivesTheError() throws Exception {
        // The fields still hold bob from test a, a name the HTTP player registered.
        command(game.registerCommand, MgsClient.settingsForm);
        alertShows("The name bob is taken.");
        waitFor(() -> current() == MgsClient.settingsForm);
    }

    @Test
    public void c_loginOfANameLoggedInElsewhereOffersToConnectHere_thenWelcomeLobbyAndMainMenu() throws Exception {
        MgsClient.passwordField.setString("pw");
        command(game.loginCommand, MgsClient.settingsForm);
        // The HTTP bob is still logged in, so the phone offers to connect here; connecting ends
        // that session, as the last check shows.
        waitFor(() -> current() == MgsClient.connectForm);
        command(game.connectCommand, MgsClient.connectForm);
        inLobby();
        assertTrue(SplashScreen.lines.contains("Welcome bob!"));
        // The three are cat, dan and the phone's bob.
        assertEquals("3 players online, 0 open games", SplashScreen.lines.lastElement());
        assertEquals(3, MgsClient.levelList.size());
        key(-5);
        waitFor(() -> current() == MgsClient.mainMenu);
        assertNull(server.sessions.get(bob.id));
    }

    @Test
    public void d_playersOnlineListsTheNamesWithASession() throws Exception {
        menu(117);
        waitFor(() -> current() == MgsClient.playersList);
        assertEquals("cat", MgsClient.playersList.getString(0));
        assertEquals("dan", MgsClient.playersList.getString(1));
        assertEquals("bob", MgsClient.playersList.getString(2));
        command(MgsClient.backCommand, MgsClient.playersList);
    }

    @Test
    public void e_statisticsWithUpdate_logAndHelp() throws Exception {
        key(-5);
        menu(101);
        Form stats = MgsClient.statsForm;
        waitFor(() -> current() == stats);
        assertTrue(((StringItem) stats.get(0)).getText().startsWith("Sent: "));
        assertTrue(((StringItem) stats.get(1)).getText().startsWith("Received: "));
        command(game.statsCommand, stats);
        // statsCommand builds a new form, so the wait is for a statsForm other than the one read
        // above.
        waitFor(() -> current() == MgsClient.statsForm && MgsClient.statsForm != stats);
        command(MgsClient.backCommand, MgsClient.statsForm);
        waitFor(() -> current() == MgsClient.mainMenu);

        menu(95);
        waitFor(() -> current() instanceof List && current() != MgsClient.mainMenu);
        List log = (List) current();
        // The log list shows the lines newest first, so the oldest line is its last item.
        assertEquals(SplashScreen.lines.size(), log.size());
        assertEquals(SplashScreen.lines.firstElement(), log.getString(log.size() - 1));
        command(MgsClient.backCommand, log);

        menu(97);
        waitFor(() -> current() == MgsClient.helpForm);
        command(MgsClient.backCommand, MgsClient.helpForm);
        waitFor(() -> current() == MgsClient.mainMenu);
    }

    @Test
    public void f_newGameWaitsForPlayersAndZeroCancelsIt() throws Exception {
        menu(36);
        choose(MgsClient.levelList, "2 " + Strings.get(53));
        waitFor(() -> current() instanceof Alert);
        assertEquals(Strings.get(34), ((Alert) current()).getTitle());
        // While the game waits for players the log screen is in phase 2; key 0 cancels, the server
        // removes the game and the phase returns to 0.
        waitFor(() -> SplashScreen.lines.contains(Strings.get(87)));
        assertEquals(2, SplashScreen.instance.phase);
        key(Canvas.KEY_NUM0);
        alertShows(Strings.get(88));
        assertTrue(server.games.isEmpty());
        assertEquals(0, SplashScreen.instance.phase);
    }

    @Test
    public void g_findGamesSaysNoneThenListsOpenGames_theHostDeclines() throws Exception {
        key(-5);
        menu(37);
        alertShows(Strings.get(43));

        int gameId = create(cat, 2).readInt();
        menu(37);
        waitFor(() -> current() == MgsClient.menuList);
        // Each open game is listed as the host's name with taken and total seats.
        assertEquals("cat 1/2", MgsClient.menuList.getString(0));
        choose(MgsClient.menuList, "cat 1/2");
        waitFor(() -> SplashScreen.lines.contains(Strings.get(64)));
        // cat, the host, gets a code-4 packet with the joiner's id, name and a string; answering 7
        // declines, and the phone shows the alert.
        Packet asked = cat.await(4);
        int joinerId = asked.readInt();
        assertEquals("bob", asked.readString());
        assertEquals("0", asked.readString());

        answer(cat, gameId, 7, joinerId);
        alertShows(Strings.get(52));
    }

    @Test
    public void h_aJoinWhileTheHostIsAnsweringAnotherGetsTheBusyAlert() throws Exception {
        // The game cat opened in test g is the only one the server holds.
        int gameId = server.games.keySet().iterator().next();
        join(dan, gameId);
        // dan's request is still unanswered, so the phone's join is refused as busy; cat then
        // accepts dan, filling both seats.
        menu(37);
        waitFor(() -> current() == MgsClient.menuList);
        choose(MgsClient.menuList, "cat 1/2");
        alertShows("Game owner busy, try again soon.");
        answer(cat, gameId, 6, cat.await(4).readInt());
        waitFor(() -> server.games.get(gameId).seats.size() == 2);
    }

    @Test
    public void i_theHostAcceptsOneJoinerAndDeclinesAnother() throws Exception {
        menu(36);
        choose(MgsClient.levelList, "4 " + Strings.get(53));
        // Once the client's sequence is above 0, the tests use it as the id of the game it hosts.
        waitFor(() -> NetworkSync.instance.sequence > 0);
        join(cat, NetworkSync.instance.sequence);
        waitFor(() -> current() == MgsClient.joinRequestForm);
        assertEquals("cat wants to join your game.", ((StringItem) MgsClient.joinRequestForm.get(0)).getText());
        command(game.acceptCommand, MgsClient.joinRequestForm);
        waitFor(() -> server.games.get(NetworkSync.instance.sequence).seats.size() == 2);

        Player eve = new Player("eve");
        join(eve, NetworkSync.instance.sequence);
        // The same joinRequestForm is reused, so the wait checks for eve's name.
        waitFor(() -> current() == MgsClient.joinRequestForm
                && ((StringItem) MgsClient.joinRequestForm.get(0)).getText().startsWith("eve"));
        command(game.declineCommand, MgsClient.joinRequestForm);
        eve.await(10);
        assertEquals(2, server.games.get(NetworkSync.instance.sequence).seats.size());
    }

    @Test
    public void j_joinByNameJoinsThatPlayersOpenGame_anUnknownNameGivesTheError() throws Exception {
        // Key 0 cancels the game bob hosts since test i.
        key(Canvas.KEY_NUM0);
        alertShows(Strings.get(88));
        int gameId = create(dan, 2).readInt();
        key(-5);
        menu(79);
        MgsClient.nameField.setString("nobody");
        // An unknown name gives an alert; dan's name sends dan the same code-4 join request that
        // finding games sent cat.
        command(game.sendNameCommand, MgsClient.inputForm);
        alertShows("No such game.");
        menu(79);
        MgsClient.nameField.setString("dan");
        command(game.sendNameCommand, MgsClient.inputForm);
        Packet asked = dan.await(4);
        int joinerId = asked.readInt();
        assertEquals("bob", asked.readString());
        assertEquals("0", asked.readString());
        waitFor(() -> SplashScreen.lines.contains(Strings.get(65)));
        answer(dan, gameId, 7, joinerId);
    }

    @Test
    public void k_aPollAnsweredWithAnErrorStatusClosesItsConnection() throws Exception {
        String base = NetworkSync.instance.baseUrl;
        // This socket takes the client's next poll once baseUrl points at it; baseUrl is set back
        // at once, so later polls reach GameServer again.
        try (ServerSocket failing = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            failing.setSoTimeout(30000);
            NetworkSync.instance.baseUrl = "http://127.0.0.1:" + failing.getLocalPort() + "/";
            try (Socket poll = failing.accept()) {
                NetworkSync.instance.baseUrl = base;
                // After a 500 answer with a five-byte body, the loop ends only when the client
                // closes its side; otherwise the 5 s read timeout throws and fails the test.
                poll.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 5\r\n\r\nerror".getBytes());
                poll.setSoTimeout(5000);
                InputStream in = poll.getInputStream();
                while (in.read() != -1) {
                }
            }
        }
    }

    @Test
    public void l_logoutWhileAPollIsInFlightEndsTheSession_theNextKeyOpensTheSettingsForm() throws Exception {
        waitFor(() -> current() == MgsClient.mainMenu);
        // Logout, item 39, is chosen while the server's monitor is held; once it is released the
        // session is gone and the client needs a new login.
        synchronized (server) {
            Thread.sleep(500); // the server holds the next poll
            menu(39);
        }
        waitFor(() -> server.sessionOf("bob") == null && NetworkSync.instance.needsLogin());
        assertEquals(Strings.get(78), SplashScreen.lines.lastElement());
        key(-5);
        waitFor(() -> current() == MgsClient.settingsForm);
    }

    @Test
    public void m_registerMakesANewNameAndLogsIn() throws Exception {
        MgsClient.usernameField.setString("ann");
        // The password field still holds pw, and the server stores it for ann.
        command(game.registerCommand, MgsClient.settingsForm);
        waitFor(() -> SplashScreen.lines.contains("Welcome ann!") && server.sessionOf("ann") != null);
        assertEquals("pw", server.accounts.get("ann"));
    }

    @Test
    public void n_exitEndsTheMidlet() throws Exception {
        waitFor(() -> SplashScreen.instance.phase == 0);
        key(-5);
        menu(3);
        assertNull(MainMidlet.instance);
    }
}
