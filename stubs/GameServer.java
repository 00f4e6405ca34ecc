/*
 * Stand-in for the MGS game server, which can't be had: a plain HTTP server on loopback that speaks the
 * protocol the client's code speaks (NetworkSync, MgsClient.handleMessage, the battle packets) and keeps
 * its state for real: accounts, sessions with their outboxes, games with their seats, scores.
 * Start: java stubs/GameServer.java [port [poll interval ms]]   (defaults: 8090, as lang.dat's string 0; 1000)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GameServer {
    // game settings, sent in codes 24, 26 and 11
    static final int MOST_PLAYERS = 4, SPAWN_CHANCE = 70;
    static final int[] GOLD_RULES = {2, 1, 50, 0}; // per damage dealt, per damage taken, kill bonus, self-kill bonus
    static final int START_POWERUPS = 4, TANK_HEALTH = 100, MOST_POWERUPS = 8, GOLD_POWERUP = 100, HEALTH_POWERUP = 30;
    static final int[] DAMAGE = {30, 10, 20, 50, 20}; // missile kinds 0..4

    static class Session {
        int id;
        String name;
        ArrayDeque<byte[]> outbox = new ArrayDeque<>();
        Game game;
        boolean ready;
    }

    static class Game {
        int id, players;
        Session host;
        List<Session> seats = new ArrayList<>();
        Session pending;
        boolean started;
    }

    final int pollMs;
    final Map<String, String> accounts = new HashMap<>();
    final Map<String, Integer> scores = new HashMap<>();
    final Map<Integer, Session> sessions = new LinkedHashMap<>();
    final Map<Integer, Game> games = new LinkedHashMap<>();
    final Random random = new Random();
    int nextId = 1;
    HttpServer http;

    public GameServer(int port, int pollMs) throws IOException {
        this.pollMs = pollMs;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
                args.length > 1 ? Integer.parseInt(args[1]) : 1000);
        System.out.println("MGS stand-in server on http://localhost:" + server.port() + "/");
    }

    /** A packet being written: byte type, int id, short code, then its payload. */
    static class Out extends DataOutputStream {
        Out(int id, int code) throws IOException {
            super(new ByteArrayOutputStream());
            writeByte(0);
            writeInt(id);
            writeShort(code);
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    void send(Session s, Out packet) {
        s.outbox.add(packet.bytes());
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        byte[] answer;
        try {
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestMethod().equals("GET")) {
                String query = ex.getRequestURI().getQuery();
                answer = next(sessions.get(Integer.parseInt(query.substring(query.indexOf('=') + 1))));
            } else {
                DataInputStream in = new DataInputStream(ex.getRequestBody());
                int type = in.readByte(), id = in.readInt(), action = in.readShort();
                answer = path.endsWith("/login") ? login(in, action) : request(sessions.get(id), in, type, action);
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = new Out(0, 0).bytes();
        }
        ex.sendResponseHeaders(200, answer.length);
        ex.getResponseBody().write(answer);
        ex.close();
    }

    /** The oldest packet queued for a session, or code 0 when there is none. */
    byte[] next(Session s) throws IOException {
        if (s == null || s.outbox.isEmpty()) {
            return new Out(s == null ? 0 : s.id, 0).bytes();
        }
        return s.outbox.poll();
    }

    byte[] login(DataInputStream in, int action) throws IOException {
        String user = in.readUTF(), pass = in.readUTF();
        in.readShort();
        in.readUTF();
        boolean force = in.readBoolean();
        Out error = new Out(-2, 23);
        if (action == 3) {
            if (accounts.containsKey(user)) {
                error.writeUTF("The name " + user + " is taken.");
                return error.bytes();
            }
            accounts.put(user, pass);
        } else if (!pass.equals(accounts.get(user))) {
            error.writeUTF("Wrong username or password.");
            return error.bytes();
        }
        Session old = sessionOf(user);
        if (old != null && !force) {
            Out status = new Out(-2, 14);
            status.writeUTF(user + " is logged in elsewhere.");
            status.writeShort(1);
            return status.bytes();
        }
        if (old != null) {
            end(old);
        }
        Session s = new Session();
        s.id = nextId++;
        s.name = user;
        sessions.put(s.id, s);
        Out interval = new Out(s.id, 26);
        interval.writeInt(pollMs);
        send(s, interval);
        return new Out(s.id, 1).bytes();
    }

    Session sessionOf(String name) {
        for (Session s : sessions.values()) {
            if (s.name.equals(name)) {
                return s;
            }
        }
        return null;
    }

    void end(Session s) throws IOException {
        leave(s);
        sessions.remove(s.id);
    }

    byte[] request(Session s, DataInputStream in, int type, int action) throws IOException {
        if (s == null) {
            return next(null);
        }
        int key = type * 100 + action;
        switch (key) {
            case 203: { // lobby
                in.readInt();
                Out lobby = new Out(s.id, 24);
                lobby.writeByte(MOST_PLAYERS);
                lobby.writeByte(SPAWN_CHANCE);
                lobby.writeByte(2);
                lobby.writeUTF("MGS stand-in server");
                lobby.writeUTF(sessions.size() + " players online, " + openGames().size() + " open games");
                send(s, lobby);
                break;
            }
            case 104: { // players online
                Out list = new Out(s.id, 2);
                list.writeInt(sessions.size());
                for (Session other : sessions.values()) {
                    list.writeUTF(other.name);
                }
                send(s, list);
                break;
            }
            case 105: // logout
                end(s);
                return next(null);
            case 302: { // create
                in.readUTF();
                in.readShort();
                leave(s);
                Game g = new Game();
                g.id = nextId++;
                g.players = in.readByte();
                g.host = s;
                g.seats.add(s);
                s.game = g;
                games.put(g.id, g);
                Out created = new Out(s.id, 7);
                created.writeInt(g.id);
                send(s, created);
                break;
            }
            case 305: { // find
                List<Game> open = openGames();
                Out found = new Out(s.id, 8);
                found.writeShort(open.size());
                for (Game g : open) {
                    found.writeUTF(g.host.name + " " + g.seats.size() + "/" + g.players);
                    found.writeInt(g.id);
                }
                send(s, found);
                break;
            }
            case 309: { // join by name
                in.readByte();
                in.readShort();
                Session host = sessionOf(in.readUTF());
                Game g = host == null ? null : host.game;
                join(s, g != null && g.host == host ? g : null, "0");
                break;
            }
            case 301: { // join, accept, decline
                Game g = games.get(in.readInt());
                int what = in.readByte();
                if (what == 3) {
                    join(s, g, in.readUTF());
                } else if (g != null && g.host == s && g.pending != null && g.pending.id == in.readInt()) {
                    Session joiner = g.pending;
                    g.pending = null;
                    if (what == 6 && g.seats.size() < g.players) {
                        leave(joiner);
                        g.seats.add(joiner);
                        joiner.game = g;
                    } else if (what == 7) {
                        send(joiner, new Out(joiner.id, 10));
                    }
                }
                break;
            }
            case 202: { // start
                Game g = games.get(in.readInt());
                in.readByte();
                in.readByte();
                if (g != null && g.host == s && !g.started) {
                    int[] tanks = new int[g.seats.size()];
                    for (int i = 0; i < tanks.length; i++) {
                        tanks[i] = in.readByte();
                    }
                    start(g, tanks);
                }
                break;
            }
            case 308: { // cancel
                Game g = games.get(in.readInt());
                if (g != null && g.host == s) {
                    for (Session player : g.seats) {
                        player.game = null;
                        send(player, new Out(player.id, 17));
                    }
                    games.remove(g.id);
                }
                break;
            }
            case 201:
                battle(s, in);
                break;
            default:
                break;
        }
        return next(s);
    }

    List<Game> openGames() {
        List<Game> open = new ArrayList<>();
        for (Game g : games.values()) {
            if (!g.started && g.seats.size() < g.players) {
                open.add(g);
            }
        }
        return open;
    }

    void join(Session s, Game g, String tank) throws IOException {
        if (g == null || g.started || g.seats.size() >= g.players || g.seats.contains(s)) {
            Out error = new Out(s.id, 6);
            error.writeUTF(g == null ? "No such game." : "That game is full.");
            send(s, error);
        } else if (g.pending != null) {
            send(s, new Out(s.id, 25));
        } else {
            g.pending = s;
            send(s, new Out(s.id, 9));
            Out ask = new Out(g.host.id, 4);
            ask.writeInt(s.id);
            ask.writeUTF(s.name);
            ask.writeUTF(tank);
            send(g.host, ask);
        }
    }

    void start(Game g, int[] tanks) throws IOException {
        g.started = true;
        long seed = random.nextLong();
        for (int seat = 0; seat < g.seats.size(); seat++) {
            Session player = g.seats.get(seat);
            player.ready = false;
            Out go = new Out(player.id, 11);
            go.writeLong(seed);
            go.writeByte(seat);
            go.writeByte(0);
            go.writeByte(0);
            go.writeByte(0);
            go.writeByte(g.seats.size());
            for (int i = 0; i < g.seats.size(); i++) {
                go.writeUTF(g.seats.get(i).name);
                go.writeByte(tanks[i]);
                go.writeInt(g.seats.get(i).id);
            }
            go.writeByte(GOLD_RULES.length);
            for (int rule : GOLD_RULES) {
                go.writeShort(rule);
            }
            go.writeByte(START_POWERUPS);
            go.writeShort(TANK_HEALTH);
            go.writeByte(DAMAGE.length);
            for (int damage : DAMAGE) {
                go.writeShort(damage);
            }
            go.writeByte(MOST_POWERUPS);
            go.writeShort(GOLD_POWERUP);
            go.writeShort(HEALTH_POWERUP);
            for (Session each : g.seats) {
                go.writeInt(scores.getOrDefault(each.name, 0));
            }
            send(player, go);
        }
    }

    void battle(Session s, DataInputStream in) throws IOException {
        Game g = s.game;
        int what = in.readByte();
        if (g == null) {
            return;
        }
        if (what == 58) {
            s.ready = true;
            for (Session player : g.seats) {
                if (!player.ready) {
                    return;
                }
            }
            for (Session player : g.seats) {
                Out go = new Out(player.id, 12);
                go.writeByte(59);
                send(player, go);
            }
        } else if (what == 57) {
            scores.merge(s.name, in.readInt(), Integer::sum);
        } else if (what == 51 || what == 52) {
            Out relay = new Out(0, 12);
            relay.writeByte(what);
            relay.writeInt(s.id);
            in.transferTo(relay);
            others(s, relay.bytes());
        } else if (what == 56) {
            leave(s);
        }
    }

    void others(Session s, byte[] packet) {
        for (Session player : s.game.seats) {
            if (player != s) {
                player.outbox.add(packet);
            }
        }
    }

    /** Takes a player out of its game; in a battle the others are told. */
    void leave(Session s) throws IOException {
        Game g = s.game;
        if (g == null) {
            return;
        }
        if (g.started) {
            Out left = new Out(0, 12);
            left.writeByte(56);
            left.writeInt(s.id);
            others(s, left.bytes());
        }
        g.seats.remove(s);
        s.game = null;
        if (g.seats.isEmpty() || (!g.started && g.host == s)) {
            for (Session player : g.seats) {
                player.game = null;
                send(player, new Out(player.id, 17));
            }
            games.remove(g.id);
        }
    }
}
