/*
 * Base for the tests: start() runs GameServer in this JVM, launches the MIDlet headless through
 * MicroEmulator and points NetworkSync at the server. The tests then drive the MIDlet through its
 * static fields, commands and canvas key handlers. Every wait polls a condition every 20 ms for up
 * to 30 s. login, inLobby and battle chain the screens a player walks through, and Player plays
 * another account over plain HTTP with the game's Packet.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/** The real MIDlet started headless in the test's JVM against the stand-in server, and a second player over HTTP. */
public class Phone {
    static GameServer server;
    static MgsClient game;

    static void start() throws Exception {
        server = new GameServer(0, 100);
        File jad = File.createTempFile("mgs", ".jad");
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-Name: MGS Client\nMIDlet-Version: 1.7\nMIDlet-1: MGS Client,,MainMidlet\n");
        }
        // With the system class loader, the MIDlet's classes are the ones the tests see, so their
        // static fields are shared.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "MainMidlet"});
        waitFor(() -> Screen.game != null && SplashScreen.instance != null);
        game = Screen.game;
        // The base URL is set before any login, so every request goes to this server's port.
        NetworkSync.instance.baseUrl = "http://127.0.0.1:" + server.port() + "/";
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The error names the screen showing, which tells where the flow stalled.
                throw new AssertionError("timed out; showing " + current().getTitle());
            }
            Thread.sleep(20);
        }
    }

    static Displayable current() {
        return game.display.getCurrent();
    }

    static void alertShows(String text) throws Exception {
        waitFor(() -> current() instanceof Alert && ((Alert) current()).getString().equals(text));
    }

    static void key(int code) throws Exception {
        hold(code, 150);
    }

    static void hold(int code, int ms) throws Exception {
        // Keys go straight to the game canvas, so the wait first makes sure that the canvas is on
        // screen.
        waitFor(() -> game.isShown());
        game.keyPressed(code);
        Thread.sleep(ms);
        game.keyReleased(code);
        Thread.sleep(60);
    }

    static void command(Command command, Displayable on) {
        // Calls the listener directly, as if that command had been picked on that screen.
        game.commandAction(command, on);
    }

    static void choose(List list, String item) throws Exception {
        waitFor(() -> current() == list);
        // Every item with matching text is selected; with no match the selection stays as it was,
        // and SELECT_COMMAND still fires.
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                list.setSelectedIndex(i, true);
            }
        }
        command(List.SELECT_COMMAND, list);
    }

    /** Opens the settings form from the log screen and logs in (or registers) there. */
    static void login(String user, String pass, Command how) throws Exception {
        // In state 1 of the log screen, key -5 opens the settings form.
        waitFor(() -> SplashScreen.instance.state == 1);
        key(-5);
        waitFor(() -> current() == MgsClient.settingsForm);
        MgsClient.usernameField.setString(user);
        MgsClient.passwordField.setString(pass);
        command(how, MgsClient.settingsForm);
    }

    static void loggedIn(String user) throws Exception {
        login(user, "pw", game.registerCommand);
        inLobby();
    }

    /** Waits until the lobby answer is read: its lines shown, the level list built and the busy mark cleared. */
    static void inLobby() throws Exception {
        waitFor(() -> MgsClient.levelList != null && SplashScreen.instance.phase == 0
                && SplashScreen.lines.contains("MGS stand-in server"));
    }

    /** bob hosts a game for two on the phone and accepts cat, who joins over HTTP; both are ready. */
    static void battle(Player cat) throws Exception {
        choose(MgsClient.mainMenu, Strings.get(36));
        // The client's sequence changes when its new game is made, and the tests then use it as
        // that game's id.
        int before = NetworkSync.instance.sequence;
        choose(MgsClient.levelList, "2 " + Strings.get(53));
        waitFor(() -> NetworkSync.instance.sequence != before && NetworkSync.instance.sequence > 0);
        join(cat, NetworkSync.instance.sequence);
        waitFor(() -> current() == MgsClient.joinRequestForm);
        command(game.acceptCommand, MgsClient.joinRequestForm);
        // cat's code-11 packet is kept for BattleTest; the battle screen stays in state 5 until
        // cat sends a kind-58 packet, then moves to state 2.
        cat.start = cat.await(11);
        waitFor(() -> BattleScreen.instance != null && BattleScreen.instance.state == 5);
        Packet ready = cat.request(2, 1);
        ready.writeByte(58);
        cat.send(ready);
        waitFor(() -> BattleScreen.instance.state == 2);
    }

    static Packet join(Player joiner, int gameId) throws Exception {
        Packet join = joiner.request(3, 1);
        join.writeInt(gameId);
        join.writeByte(3);
        join.writeString("1");
        return joiner.send(join);
    }

    /** A second player, played over HTTP with the game's own Packet. */
    static class Player {
        /**
         * -2 is the id before login; the first int of the login reply replaces it.
         */
        int id = -2;
        String name;
        Packet start;

        /** Registers the name and logs in. */
        Player(String name) throws Exception {
            this.name = name;
            Packet login = new Packet(1, -2, 3);
            login.writeString(name);
            login.writeString("pw");
            login.writeShort(10);
            login.writeString("test");
            login.writeBoolean(false);
            id = post("login", login).getInt();
        }

        Packet request(int type, int action) {
            return new Packet(type, id, action);
        }

        Packet post(String path, Packet packet) throws Exception {
            // With a packet, its bytes are written as the body; with none, nothing is written, as
            // in await's polls.
            HttpURLConnection http = (HttpURLConnection) new URL(NetworkSync.instance.baseUrl + path).openConnection();
            if (packet != null) {
                http.setDoOutput(true);
                try (OutputStream out = http.getOutputStream()) {
                    out.write(packet.toBytes());
                }
            }
            try (InputStream in = http.getInputStream()) {
                return new Packet(in.readAllBytes());
            }
        }

        Packet send(Packet packet) throws Exception {
            return post("in", packet);
        }

        /** Polls until a packet with that code arrives. */
        Packet await(int code) throws Exception {
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                Packet p = post("in?id=" + id, null);
                // Packets whose leading short is another code are dropped, so a later await for
                // that code won't see them.
                if (p.getShort() == code) {
                    return p;
                }
                Thread.sleep(50);
            }
            throw new AssertionError("no code " + code + " for " + name);
        }
    }
}
