/*
 * Runs a loopback TCP game server that keeps accounts, roles, maps, monsters and loot in memory
 * and answers framed messages (int id, int length, payload). main gives each connection a Session
 * thread. Its run reads frames, ends the connection on a length below 0 or over 1 MiB, and passes
 * each payload to handle, which logs and skips a message that throws. Until login sets the
 * account, handle ignores every id but 0x01000011, 0x01000000, 0x01000008 and 0. Shared state is
 * mostly changed under the server's monitor, and send locks its session so frames from several
 * threads never interleave.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * STAND-IN for the game's socket server, so that the client can be run here; it is not the real
 * server. It listens on 127.0.0.1 and keeps accounts, roles and maps in memory (nothing is saved).
 * Framing and payloads follow README.md "Game server protocol": every frame is int id, int length,
 * then the payload; group 2 and the others are read by GameStateIo and PacketDispatcher.
 *
 * Usage: java -cp target/game-stubs.jar standin.GameServer <port> [passport-url]
 * With a passport URL (e.g. http://127.0.0.1:8080) the socket login is checked against that
 * PassportServer's accounts; without one, an account is created at its first login.
 *
 * Ids this stand-in defines for its own pages (the client sends them as form actions r:HEX:text):
 * 0x01000002 create a role (text "name=NAME"), 0x01000004 delete a role (text: the slot),
 * 0x0E000000 a menu page by name (root, bag, skill, team, state, world, invite:ID, join:ID, leave)
 * or a choice of the death page (revive: back in the village, revive:here: where the role fell).
 * 0x2000000E the pet strikes the role's target (answered 0x05001002 from the pet, 0x20001003 3 s later).
 * A map with monsters keeps a hunt tally, sent as the score bar (0x26010000); 野外 rains (the map message's weather).
 * Chat channels: 1 the current map, 2 the team, 3-6 every role online; 0 private.
 * Stats: the four record ints are hp, mp, max hp, max mp (MapActor.hp, mp, maxHp, maxMp).
 */
public final class GameServer {
    static final int TILE_W = 64;
    static final int TILE_H = 32;
    static final int WALKABLE = 0x4000;
    /** Appearance string of roles (DataLoader.loadSpriteRow: figure part, motion, frame counter ...). */
    static final String APPEARANCE = "0,0,0,0,0,0";

    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, GameMap> maps = new LinkedHashMap<>();
    final List<Session> sessions = new ArrayList<>();
    final String passportUrl;
    final Random random = new Random();
    long nextRoleId = 10001;
    long nextObjectId = 5000001;

    GameServer(String passportUrl) {
        this.passportUrl = passportUrl;
        buildMaps();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7000;
        GameServer server = new GameServer(args.length > 1 ? args[1] : null);
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("game stand-in on 127.0.0.1:" + port);
        Thread reaper = new Thread(server::dropSilent);
        reaper.setDaemon(true);
        reaper.start();
        while (true) {
            Socket socket = listener.accept();
            Session s = new Session(server, socket);
            synchronized (server) {
                server.sessions.add(s);
            }
            new Thread(s).start();
        }
    }

    // ------------------------------------------------------------------ data

    static final class Account {
        String passport;
        String password;
        final List<Role> roles = new ArrayList<>();
        Role last;
    }

    static final class Role {
        long id;
        String name;
        int job;
        int slot;
        int level = 1;
        boolean entered;
        int exp;
        int hp = 100, mp = 50, maxHp = 100, maxMp = 50;
        int gold;
        int skillPoints = 3;
        String mapId;
        int a, b;
        final List<String> bag = new ArrayList<>();
        Session online;
        Role party;          // the team leader (itself when leading), null when alone
        final java.util.Set<Long> heard = new java.util.HashSet<>(); // NPCs it has talked to: their markers are off
    }

    static final class Npc {
        long id;
        String name;
        int a, b, homeA, homeB;
        int sprite;
        boolean attackable;
        int hp, maxHp;
        int hit = 3;         // the least damage it hits back with
        boolean alive = true;
        String[] lines;
        int talks;
    }

    static final class Loot {
        long id;
        String label;
        int a, b, gold;
    }

    static final class Exit {
        int a, b;
        String label, target;
        int ta, tb;
    }

    static final class GameMap {
        String id, name, description;
        int w, h, color, worldNode;
        /** Cell size in tiles of a streamed map (0: the map goes whole, as a map block). */
        int cell;
        short[][] tiles;
        byte[][] heights;
        int spawnA, spawnB;
        int weather;                    // 0 clear, 1 rain, 2 snow (the map message's weather byte)
        long roundStart = System.currentTimeMillis();
        int slain, bites;               // the hunt tally of a map with monsters (score bar)
        final List<Exit> exits = new ArrayList<>();
        final List<Npc> npcs = new ArrayList<>();
        final List<Loot> loot = new ArrayList<>();

        boolean walkable(int a, int b) {
            return a >= 0 && b >= 0 && a < w && b < h && (tiles[a][b] & WALKABLE) != 0;
        }

        boolean canStep(int fa, int fb, int ta, int tb) {
            return walkable(ta, tb) && heights[ta][tb] - heights[fa][fb] <= 2;
        }

        int x(int a, int b) {
            return (TILE_W * (a - b) >> 1) + (TILE_W * h >> 1);
        }

        int y(int a, int b) {
            return (TILE_H * (a + b) >> 1) + (TILE_H >> 1);
        }

        int tileA(int x, int y) {
            return (y + (x - (TILE_W * h >> 1)) * TILE_H / TILE_W) / TILE_H;
        }

        int tileB(int x, int y) {
            return (y - (x - (TILE_W * h >> 1)) * TILE_H / TILE_W) / TILE_H;
        }

        /** The map block TileMap.loadMap reads (MAP2, plain: Crypt hands it on unchanged). */
        byte[] block() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF("MAP2");
            out.writeInt(w);
            out.writeInt(h);
            out.writeInt(TILE_W);
            out.writeInt(TILE_H);
            out.writeInt(8);
            for (int i = 0; i < w; i++) {
                for (int j = 0; j < h; j++) {
                    out.writeShort(tiles[i][j]);
                    out.writeByte(heights[i][j]);
                }
            }
            return bytes.toByteArray();
        }

        /** The streamed level block: cell width and height in tiles, tile width, tile height, height step. */
        byte[] level() {
            return new Out().i(cell).i(cell).i(TILE_W).i(TILE_H).i(8).get();
        }

        int cellColumns() {
            return (h + cell - 1) / cell;
        }

        /** One streamed cell: its tiles (first index outer) and flags, then its objects (cell-relative). */
        byte[] cellBlock(int id) {
            int a0 = id / cellColumns() * cell, b0 = id % cellColumns() * cell;
            Out o = new Out();
            List<int[]> rocks = new ArrayList<>();
            for (int a = a0; a < a0 + cell; a++) {
                for (int b = b0; b < b0 + cell; b++) {
                    boolean in = a < w && b < h;
                    o.s(in ? tiles[a][b] : 0).b(in ? heights[a][b] : 0);
                    if (in && a > 0 && b > 0 && a < w - 1 && b < h - 1 && (tiles[a][b] & WALKABLE) == 0) {
                        rocks.add(new int[]{a - a0, b - b0});
                    }
                }
            }
            o.s(rocks.size());
            for (int[] r : rocks) {
                o.b(r[0]).b(r[1]).b(0).b(0).s(4);
            }
            return o.get();
        }

        /** Breadth-first search over walkable tiles; the steps after the start, or null. */
        List<int[]> path(int fa, int fb, int ta, int tb) {
            if (!walkable(ta, tb) || !walkable(fa, fb)) {
                return null;
            }
            int[][] from = new int[w * h][];
            boolean[] seen = new boolean[w * h];
            ArrayDeque<int[]> queue = new ArrayDeque<>();
            queue.add(new int[]{fa, fb});
            seen[fa * h + fb] = true;
            int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, -1}, {1, -1}, {-1, 1}};
            while (!queue.isEmpty()) {
                int[] c = queue.poll();
                if (c[0] == ta && c[1] == tb) {
                    List<int[]> steps = new ArrayList<>();
                    for (int[] p = c; p[0] != fa || p[1] != fb; p = from[p[0] * h + p[1]]) {
                        steps.add(0, p);
                    }
                    return steps;
                }
                for (int[] d : dirs) {
                    int na = c[0] + d[0], nb = c[1] + d[1];
                    if (na >= 0 && nb >= 0 && na < w && nb < h && !seen[na * h + nb] && canStep(c[0], c[1], na, nb)) {
                        seen[na * h + nb] = true;
                        from[na * h + nb] = c;
                        queue.add(new int[]{na, nb});
                    }
                }
            }
            return null;
        }
    }

    /**
     * Two small maps: a village with a wall, a hill and two NPCs; a field with a pond and monsters. A third, large
     * map (荒原, 60×60 tiles) is streamed in cells of 10×10 tiles; it is reached by the world map.
     */
    private void buildMaps() {
        GameMap village = newMap("m1", "新手村", "村子北面有一道石墙，东南角的路口通往野外。", 24, 24, 668773, 0, 5, 5);
        for (int b = 3; b < 20; b++) {
            if (b != 11) {
                block(village, 12, b);
            }
        }
        for (int a = 16; a < 21; a++) {
            for (int b = 3; b < 8; b++) {
                village.heights[a][b] = (byte) Math.max(0, 2 - Math.max(Math.abs(a - 18), Math.abs(b - 5)));
            }
        }
        exit(village, 20, 20, "野外", "m2", 3, 3);
        npc(village, "村长", 7, 5, 1, false, 0, "欢迎来到新手村，%s！", "东南角的路口通往野外，小心野狼。", "石墙中间有个缺口。");
        npc(village, "商人", 14, 11, 2, false, 0, "%s，看看我的货吧。", "野狼的皮毛能卖个好价钱。");

        GameMap field = newMap("m2", "野外", "野外有野狼出没。西北角的路口回新手村。", 20, 20, 6570774, 1, 3, 3);
        for (int a = 9; a < 13; a++) {
            for (int b = 8; b < 13; b++) {
                block(field, a, b);
            }
        }
        exit(field, 1, 1, "新手村", "m1", 19, 19);
        field.weather = 1;
        npc(field, "守卫", 4, 6, 3, false, 0, "%s，前面就是狼群。", "打倒野狼会掉落物品。");
        npc(field, "野狼", 14, 5, 5, true, 60, "嗷呜！");
        npc(field, "野狼", 6, 15, 5, true, 60, "嗷呜！");
        npc(field, "狼王", 16, 16, 5, true, 500, "嗷——！");
        field.npcs.get(field.npcs.size() - 1).hit = 45;
        Loot herb = new Loot();
        herb.id = nextObjectId++;
        herb.label = "草药";
        herb.a = 5;
        herb.b = 4;
        herb.gold = 5;
        field.loot.add(herb);

        GameMap waste = newMap("m3", "荒原", "一望无际的荒原，地图随着脚步一块块展开。", 60, 60, 9203542, 2, 30, 30);
        waste.cell = 10;
        Random rocks = new Random(60);
        for (int a = 1; a < 59; a++) {
            for (int b = 1; b < 59; b++) {
                waste.tiles[a][b] = (short) (WALKABLE | 1);
                if (rocks.nextInt(9) == 0 && a != 30 && b != 30 && (Math.abs(a - 30) > 3 || Math.abs(b - 30) > 3)) {
                    block(waste, a, b);
                }
                waste.heights[a][b] = (byte) ((a / 5 + b / 5) % 3 == 0 ? 1 : 0);
            }
        }
        block(waste, 29, 31); // a rock on the edge between the spawn's cell and the one above
    }

    private GameMap newMap(String id, String name, String desc, int w, int h, int color, int node, int sa, int sb) {
        GameMap m = new GameMap();
        m.id = id;
        m.name = name;
        m.description = desc;
        m.w = w;
        m.h = h;
        m.color = color;
        m.worldNode = node;
        m.spawnA = sa;
        m.spawnB = sb;
        m.tiles = new short[w][h];
        m.heights = new byte[w][h];
        for (int a = 0; a < w; a++) {
            for (int b = 0; b < h; b++) {
                boolean edge = a == 0 || b == 0 || a == w - 1 || b == h - 1;
                m.tiles[a][b] = (short) (edge ? 2 : WALKABLE | 1);
            }
        }
        maps.put(id, m);
        return m;
    }

    private static void block(GameMap m, int a, int b) {
        m.tiles[a][b] = 2;
    }

    private static void exit(GameMap m, int a, int b, String label, String target, int ta, int tb) {
        Exit e = new Exit();
        e.a = a;
        e.b = b;
        e.label = label;
        e.target = target;
        e.ta = ta;
        e.tb = tb;
        m.exits.add(e);
    }

    private void npc(GameMap m, String name, int a, int b, int sprite, boolean attackable, int hp, String... lines) {
        Npc n = new Npc();
        n.id = nextObjectId++;
        n.name = name;
        n.a = n.homeA = a;
        n.b = n.homeB = b;
        n.sprite = sprite;
        n.attackable = attackable;
        n.hp = n.maxHp = hp;
        n.lines = lines;
        m.npcs.add(n);
    }

    // ------------------------------------------------------------------ accounts

    /** Checks the socket login; null when it is refused. */
    synchronized Account login(String passport, String password) {
        if (passport == null || passport.length() == 0) {
            return null;
        }
        if (passportUrl != null) {
            if (!askPassport(passport, password)) {
                return null;
            }
        } else {
            Account known = accounts.get(passport);
            if (known != null && !known.password.equals(password)) {
                return null;
            }
        }
        Account acc = accounts.get(passport);
        if (acc == null) {
            acc = new Account();
            acc.passport = passport;
            accounts.put(passport, acc);
        }
        acc.password = password;
        return acc;
    }

    private boolean askPassport(String passport, String password) {
        try {
            URL url = new URL(passportUrl + "/passport/verify?passport=" + URLEncoder.encode(passport, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8"));
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().equals("ok");
            }
        } catch (IOException e) {
            System.out.println("passport check failed: " + e);
            return false;
        }
    }

    synchronized Role roleNamed(String name) {
        for (Account acc : accounts.values()) {
            for (Role r : acc.roles) {
                if (r.name.equals(name)) {
                    return r;
                }
            }
        }
        return null;
    }

    synchronized Role roleById(long id) {
        for (Account acc : accounts.values()) {
            for (Role r : acc.roles) {
                if (r.id == id) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Sessions whose role stands on the map, except one. */
    synchronized List<Session> onMap(String mapId, Session except) {
        List<Session> out = new ArrayList<>();
        for (Session s : sessions) {
            if (s != except && s.inMap && s.role != null && mapId.equals(s.role.mapId)) {
                out.add(s);
            }
        }
        return out;
    }

    synchronized List<Session> online() {
        List<Session> out = new ArrayList<>();
        for (Session s : sessions) {
            if (s.role != null) {
                out.add(s);
            }
        }
        return out;
    }

    /** Closes connections silent for two minutes (no heartbeat, no message). */
    private void dropSilent() {
        while (true) {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.currentTimeMillis();
            for (Session s : online()) {
                if (now - s.lastSeen > 120000) {
                    s.close();
                }
            }
        }
    }

    /** Brings a dead monster back after ten seconds. */
    void respawn(GameMap map, Npc npc) {
        new Thread(() -> {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                npc.hp = npc.maxHp;
                npc.alive = true;
                npc.a = npc.homeA;
                npc.b = npc.homeB;
            }
            for (Session s : onMap(map.id, null)) {
                s.send(0x04001000, Session.npcRecord(map, npc, false));
            }
        }).start();
    }

    // ------------------------------------------------------------------ payload helper

    static final class Out {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(bytes);

        Out b(int v) { try { d.writeByte(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Out z(boolean v) { return b(v ? 1 : 0); }
        Out s(int v) { try { d.writeShort(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Out i(int v) { try { d.writeInt(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Out l(long v) { try { d.writeLong(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Out u(String v) { try { d.writeUTF(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Out raw(byte[] v) { try { d.write(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        byte[] get() { return bytes.toByteArray(); }
    }

    // ------------------------------------------------------------------ one connection

    static final class Session implements Runnable {
        final GameServer server;
        final Socket socket;
        DataOutputStream out;
        Account account;
        Role role;
        String subgame = "";
        boolean inMap;
        boolean objectsSent;
        long lastSeen = System.currentTimeMillis();
        long lastMove;
        byte[] chatOff = new byte[8];
        Role invitedBy;
        long viewId;         // the Player view the role steers, 0 when none
        String casting;      // the skill whose cast started (0x07000004) and has not landed yet

        Session(GameServer server, Socket socket) {
            this.server = server;
            this.socket = socket;
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
                while (true) {
                    int id = in.readInt();
                    int len = in.readInt();
                    if (len < 0 || len > 1 << 20) {
                        break;
                    }
                    byte[] payload = new byte[len];
                    in.readFully(payload);
                    lastSeen = System.currentTimeMillis();
                    try {
                        handle(id, payload);
                    } catch (Exception e) {
                        // a malformed message is logged and skipped; the connection stays
                        System.out.println("message " + Integer.toHexString(id) + " skipped: " + e);
                    }
                }
            } catch (IOException e) {
                // the client went away
            }
            close();
        }

        void close() {
            leaveMap();
            synchronized (server) {
                server.sessions.remove(this);
                if (role != null) {
                    leaveParty();
                    role.online = null;
                }
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        synchronized void send(int id, byte[] payload) {
            try {
                out.writeInt(id);
                out.writeInt(payload.length);
                out.write(payload);
                out.flush();
            } catch (IOException e) {
                // the reader thread ends the session
            }
        }

        void message(String text) {
            send(0x01001000, new Out().u(text).get());
        }

        void page(String xml) {
            send(0x0E001000, xml.getBytes(StandardCharsets.UTF_8));
        }

        void system(String text) {
            send(0x12001000, new Out().b(5).i(0).u("系统").u(text).get());
        }

        GameMap map() {
            return role == null ? null : server.maps.get(role.mapId);
        }

        private static String text(byte[] payload) {
            return new String(payload, StandardCharsets.UTF_8);
        }

        /** The value of name=value in a form action's text, or the first plain field. */
        private static String field(String text, String name) {
            String plain = null;
            for (String part : text.split(":")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).equals(name)) {
                    return part.substring(eq + 1);
                }
                if (eq < 0 && plain == null) {
                    plain = part;
                }
            }
            return plain;
        }

        void handle(int id, byte[] payload) throws IOException {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
            if (account == null && id != 0x01000011 && id != 0x01000000 && id != 0x01000008 && id != 0) {
                return;
            }
            switch (id) {
                case 0x01000011 -> subgame = text(payload);
                case 0x01000000 -> {
                    String passport = in.readUTF();
                    String password = in.readUTF();
                    boolean enterLast = in.readBoolean();
                    Account acc = server.login(passport, password);
                    if (acc == null) {
                        message("帐号或密码错误");
                        return;
                    }
                    account = acc;
                    if (enterLast && acc.last != null && acc.roles.contains(acc.last)) {
                        enter(acc.last);
                    } else {
                        roleList();
                    }
                }
                case 0x01000002 -> createRole(text(payload));
                case 0x01000004 -> deleteRole(text(payload));
                case 0x01000003 -> {
                    int slot = in.readByte();
                    Role chosen = null;
                    for (Role r : account.roles) {
                        if (r.slot == slot) {
                            chosen = r;
                        }
                    }
                    if (chosen == null) {
                        message("没有这个角色");
                        roleList();
                    } else {
                        enter(chosen);
                    }
                }
                case 0x01000001, 0x01000009 -> {
                    leaveMap();
                    synchronized (server) {
                        if (role != null) {
                            leaveParty();
                            role.online = null;
                        }
                    }
                    role = null;
                    if (id == 0x01000009) {
                        roleList();
                    }
                }
                case 0x0100000F -> message("没有完成的充值：本服务器不收费，也不接受付款。");
                case 0x0100000A -> menu("root");
                case 0x02000002 -> mapLoaded();
                case 0x02000003 -> worldMap();
                case 0x26000000 -> links();
                case 0x02000007, 0x02000006 -> {
                    // 0x02000006 lists the maps the client holds; the full map went out with the
                    // header already, so only a request for a missing copy is answered
                    if (id == 0x02000007 && map() != null) {
                        sendMap(map());
                    }
                }
                case 0x02000001 -> useExit(in.readByte());
                case 0x02000010 -> {
                    GameMap m = server.maps.get(in.readUTF());
                    int cell = in.readShort();
                    if (m != null && m.cell > 0 && cell >= 0 && cell < m.cellColumns() * ((m.w + m.cell - 1) / m.cell)) {
                        sendCell(m, cell);
                    }
                }
                case 0x02000005 -> {
                    String key = text(payload);
                    worldEnter(Integer.parseInt(key.substring(key.indexOf('-') + 1).trim()));
                }
                case 0x02000008 -> worldEnter(in.readInt());
                case 0x03000000 -> move(in.readInt(), in.readInt());
                case 0x03000009 -> path(in.readShort(), in.readShort(), in.readShort(), in.readShort());
                case 0x03000004, 0x03000007 -> { /* facing and display settings: nothing to answer */ }
                case 0x12000002 -> in.readFully(chatOff, 0, Math.min(8, payload.length));
                case 0x12000000, 0x12000001 -> chat(in.readByte(), in.readInt(), in.readUTF(), id == 0x12000001);
                case 0x0C000001 -> {
                    if (payload.length >= 8) {
                        talk(in.readLong());
                    }
                }
                case 0x05000000 -> {
                    if (payload.length >= 8) {
                        attack(in.readLong(), 0, 3);
                    }
                }
                case 0x07000001 -> {
                    // the cast lands: on the target, or (no target) the started skill on the caster
                    if (payload.length > 0) {
                        in.readByte();
                        String skill = in.readUTF();
                        cast(skill, in.readLong());
                    } else if (casting != null) {
                        cast(casting, role.id);
                    }
                    casting = null;
                }
                case 0x07000004 -> {
                    in.readByte();
                    casting = in.readUTF();
                }
                case 0x06000018 -> pickUp(in.readLong());
                case 0x06000019 -> {
                    if (in.readByte() == 3) { // 离线挂机: the role goes idle (hero state 9: the client's exit prompt)
                        send(0x03001005, new Out().b(9).get());
                    }
                }
                case 0x15000008 -> takeView();
                case 0x15000001 -> viewMoved(in.readInt(), in.readInt());
                case 0x15000000 -> giveBackView();
                case 0x2000000E -> {
                    if (payload.length >= 8) {
                        petAttack(in.readLong());
                    }
                }
                case 0x0E000000 -> menu(text(payload));
                default -> { /* heartbeats (0x01000008, 0) and ids this stand-in does not serve */ }
            }
        }

        // ---------------------------------------------------------------- roles

        void roleList() throws IOException {
            roleList("");
        }

        /** The role list; a note (a refused name) stands at the top of its page, as a message page would replace it. */
        void roleList(String note) throws IOException {
            Out o = new Out();
            List<Role> roles;
            synchronized (server) {
                roles = new ArrayList<>(account.roles);
            }
            o.b(roles.size());
            StringBuilder page = new StringBuilder("<form nm='role' tl='选择角色'>" + (note.isEmpty() ? "" : esc(note) + "`"));
            for (int i = 0; i < roles.size(); i++) {
                Role r = roles.get(i);
                GameMap m = server.maps.get(r.mapId);
                o.u(r.name).u(JOBS[r.job][0]).u(String.valueOf(r.level)).u(m.name).u(String.valueOf(r.exp))
                        .u(String.valueOf(r.gold)).u(String.valueOf(r.slot)).u(String.valueOf(r.id))
                        .b(m.worldNode);
                page.append("<a cmd='g:enter:").append(i).append("'>").append(esc(r.name)).append(" ")
                        .append(JOBS[r.job][0]).append(" ").append(r.level).append("级 ").append(esc(m.name))
                        .append("</a>`<a cmd='r:1000004:").append(r.slot).append("' oc='send(\"g:del:0:").append(i)
                        .append("\")'>删除").append(esc(r.name)).append("</a>`");
            }
            o.b(JOBS.length);
            for (String[] job : JOBS) {
                for (String f : job) {
                    o.u(f);
                }
            }
            if (roles.size() < 3) {
                page.append("<a cmd='g:creatRole'>创建角色</a>");
            }
            if (roles.isEmpty()) {
                page.append("`还没有角色。");
            }
            page.append("</form>");
            o.raw(page.toString().getBytes(StandardCharsets.UTF_8));
            send(0x01001001, o.get());
        }

        /** Jobs (RoleTable.roleClasses rows): name, two lines of description, attack, then hp and mp shown after it. */
        static final String[][] JOBS = {
            {"剑客", "近身攻击", "生命较高", "攻击12", "法力40", "生命120"},
            {"术士", "远程法术", "法力较高", "攻击9", "法力80", "生命80"},
            {"医师", "治疗队友", "攻守平衡", "攻击10", "法力60", "生命100"},
        };

        void createRole(String text) throws IOException {
            String name = field(text, "name");
            name = name == null ? "" : name.trim();
            String jobText = field(text, "job");
            int job = 0;
            try {
                job = jobText == null || !text.contains("job=") ? 0 : Integer.parseInt(jobText.trim());
            } catch (NumberFormatException e) {
                job = 0;
            }
            if (job < 0 || job >= JOBS.length) {
                job = 0;
            }
            String refused = null;
            synchronized (server) {
                if (name.length() == 0) {
                    refused = "角色名不能为空";
                } else if (name.length() > 8 || name.indexOf(':') >= 0 || name.indexOf('<') >= 0 || name.indexOf('\'') >= 0) {
                    refused = "角色名最多8个字，不能含有 : < '";
                } else if (server.roleNamed(name) != null) {
                    refused = "角色名“" + name + "”已被使用";
                } else if (account.roles.size() >= 3) {
                    refused = "最多只能创建3个角色";
                } else {
                    Role r = new Role();
                    r.id = server.nextRoleId++;
                    r.name = name;
                    r.job = job;
                    int slot = 0;
                    while (true) {
                        boolean used = false;
                        for (Role o : account.roles) {
                            used |= o.slot == slot;
                        }
                        if (!used) {
                            break;
                        }
                        slot++;
                    }
                    r.slot = slot;
                    r.maxHp = r.hp = Integer.parseInt(JOBS[job][5].substring(2));
                    r.maxMp = r.mp = Integer.parseInt(JOBS[job][4].substring(2));
                    GameMap start = server.maps.get("m1");
                    r.mapId = start.id;
                    r.a = start.spawnA;
                    r.b = start.spawnB;
                    account.roles.add(r);
                }
            }
            roleList(refused == null ? "" : refused);
        }

        void deleteRole(String text) throws IOException {
            int slot = Integer.parseInt(text.split(":")[0].trim());
            synchronized (server) {
                account.roles.removeIf(r -> r.slot == slot && r.online == null);
                if (account.last != null && !account.roles.contains(account.last)) {
                    account.last = null;
                }
            }
            roleList();
        }

        void enter(Role r) throws IOException {
            leaveMap();
            synchronized (server) {
                if (r.online != null && r.online != this) {
                    message("角色“" + r.name + "”已在游戏中");
                    return;
                }
                r.online = this;
                role = r;
                account.last = r;
            }
            if (!r.entered) {
                r.entered = true;
                send(0x01001002, new byte[0]); // a new role: the client plays its intro
            }
            send(0x03001000, heroRecord());
            sendSkills();
            arrive(map(), r.a, r.b);
        }

        byte[] heroRecord() {
            return new Out().i(role.level).i(role.level * 20).l(role.id).b(role.job).b(0).b(role.job).s(4)
                    .u(role.name).i(role.hp).i(role.mp).i(role.maxHp).i(role.maxMp).b(role.hp > 0 ? 0 : 2)
                    .b(8).b(0).b(90).u(APPEARANCE).get();
        }

        /** Player record (0x04001000 kind 0) of a role seen by others. */
        static byte[] roleRecord(GameMap m, Role r) {
            return new Out().b(0).l(r.id).i(m.x(r.a, r.b)).i(m.y(r.a, r.b)).b(0).b(r.job).b(0).b(r.job).s(4)
                    .u(r.name).i(r.hp).i(r.mp).i(r.maxHp).i(r.maxMp).b(r.hp > 0 ? 0 : 2).b(8).b(0)
                    .u(APPEARANCE).get();
        }

        /** NPC record (kind 2); its last byte is the marker over its head: 2 until the role has talked to it. */
        static byte[] npcRecord(GameMap m, Npc n, boolean heard) {
            return new Out().b(2).l(n.id).i(m.x(n.a, n.b)).i(m.y(n.a, n.b)).b(n.attackable ? 1 : 0).s(4)
                    .u(n.name).s(n.sprite).i(n.hp).i(0).i(n.maxHp).i(0).b(0).b(8).b(n.attackable || heard ? 0 : 2).get();
        }

        static byte[] lootRecord(GameMap m, Loot l) {
            return new Out().b(1).l(l.id).i(m.x(l.a, l.b)).i(m.y(l.a, l.b)).b(0).u(l.label).s(0).u("FFCC00").get();
        }

        /** A party member (0x0A001001): its id, then what a client builds a member off its map from. */
        static byte[] member(Role r) {
            return new Out().l(r.id).u(r.name).i(r.hp).i(r.mp).i(r.maxHp).i(r.maxMp).s(4).u(APPEARANCE).get();
        }

        /** The pet that follows a role (0x20001000: its id, the leader, speed, name, sprite, colour). */
        static byte[] petRecord(Role r) {
            return new Out().l(r.id + 1000000000L).l(r.id).s(4).u(r.name + "的小狐狸").s(4).i(0xFFFFFF).get();
        }

        // ---------------------------------------------------------------- maps

        void arrive(GameMap m, int a, int b) throws IOException {
            GameMap old = map();
            if (m.cell > 0 && old != null && objectsSent) {
                // a streamed map keeps the client's objects (they move with its cells): drop the old map's
                for (Npc n : old.npcs) {
                    send(0x04001001, new Out().l(n.id).get());
                }
                for (Loot l : old.loot) {
                    send(0x04001001, new Out().l(l.id).get());
                }
                for (Session s : server.onMap(old.id, this)) {
                    send(0x04001001, new Out().l(s.role.id).get());
                    send(0x04001001, new Out().l(s.role.id + 1000000000L).get());
                }
                send(0x04001001, new Out().l(role.id + 1000000000L).get());
            }
            synchronized (server) {
                role.mapId = m.id;
                role.a = a;
                role.b = b;
                objectsSent = false;
                inMap = false;
            }
            lastMove = System.currentTimeMillis();
            send(0x02001001, new Out().u(m.id).u(m.name).i(m.color).u(m.description).i(m.x(a, b)).i(m.y(a, b))
                    .i(m.worldNode).i(0).get());
            if (m.cell == 0) {
                sendMap(m);
            } else {
                sendStreamed(m, a, b);
            }
            // the role and its team are off each other's maps now (rebuilt with no position); a mate here comes
            // back with its record when the map has loaded
            for (Session s : server.online()) {
                if (s != this && role.party != null && s.role.party == role.party) {
                    s.send(0x0A001002, new Out().l(role.id).get());
                    s.send(0x0A001001, member(role));
                    send(0x0A001002, new Out().l(s.role.id).get());
                    send(0x0A001001, member(s.role));
                }
            }
            send(0x20001000, petRecord(role)); // while the map loads: the client places its hero's pet when loading ends
        }

        /** A streamed map: the level, then the 3×3 cells round the role's cell (those inside the level). */
        void sendStreamed(GameMap m, int a, int b) {
            byte[] level = m.level();
            send(0x02001010, new Out().u(m.id).u(m.name).u(m.description).i(m.x(a, b)).i(m.y(a, b)).i(m.w).i(m.h)
                    .b(0).i(level.length).raw(level).b(0).get());
            int row = a / m.cell, col = b / m.cell, rows = (m.w + m.cell - 1) / m.cell;
            for (int r = row - 1; r <= row + 1; r++) {
                for (int c = col - 1; c <= col + 1; c++) {
                    if (r >= 0 && c >= 0 && r < rows && c < m.cellColumns()) {
                        sendCell(m, r * m.cellColumns() + c);
                    }
                }
            }
        }

        /** A cell of a streamed map (0x02001011), asked for with 0x02000010 (U map id, S cell id). */
        void sendCell(GameMap m, int id) {
            byte[] block = m.cellBlock(id);
            send(0x02001011, new Out().u(m.id).s(id).i(block.length).raw(block).get());
        }

        void sendMap(GameMap m) throws IOException {
            Out o = new Out().u(m.name).b(0).b(m.weather).b(m.exits.size());
            for (Exit e : m.exits) {
                o.i(e.a).i(e.b).u(e.label);
            }
            byte[] block = m.block();
            send(0x02001000, o.i(block.length).raw(block).get());
        }

        /** The client finished loading (sent twice): the objects of the map, once per arrival. */
        void mapLoaded() {
            GameMap m = map();
            List<Session> others;
            synchronized (server) {
                if (objectsSent || m == null) {
                    return;
                }
                objectsSent = true;
                inMap = true;
                others = server.onMap(m.id, this);
            }
            // the client holds the hero in state 1 while the map loads; the role's own state ends it
            send(0x03001005, new Out().b(role.hp > 0 ? 0 : 2).get());
            markers();
            for (Npc n : m.npcs) {
                if (n.alive) {
                    send(0x04001000, npcRecord(m, n, role.heard.contains(n.id)));
                }
            }
            for (Loot l : m.loot) {
                send(0x04001000, lootRecord(m, l));
            }
            for (Session s : others) {
                send(0x04001000, roleRecord(m, s.role));
                send(0x20001000, petRecord(s.role));
                s.send(0x04001000, roleRecord(m, role));
                s.send(0x20001000, petRecord(role));
            }
            sendSkillLevels();
            system("你来到了" + m.name + "。");
            for (Npc n : m.npcs) {
                if (n.attackable) {
                    score(m, 0, 0);
                    break;
                }
            }
        }

        void markers() {
            GameMap m = map();
            if (m == null) {
                return;
            }
            Out o = new Out().s(m.npcs.size() + m.exits.size());
            for (Npc n : m.npcs) {
                o.b(n.a).b(n.b).b(2);
            }
            for (Exit e : m.exits) {
                o.b(e.a).b(e.b).b(1);
            }
            send(0x0C001001, o.get());
        }

        /** World-map node states (key "worldMap-node"): 1 for the map the role is on, 0 for the others. */
        void links() {
            GameMap here = map();
            Out o = new Out().s(server.maps.size());
            for (GameMap m : server.maps.values()) {
                o.u("0-" + m.worldNode).b(m == here ? 1 : 0);
            }
            send(0x26010004, o.get());
        }

        void leaveMap() {
            GameMap m;
            List<Session> others;
            synchronized (server) {
                if (role == null || !inMap) {
                    inMap = false;
                    return;
                }
                inMap = false;
                m = map();
                others = server.onMap(m.id, this);
            }
            for (Session s : others) {
                s.send(0x04001001, new Out().l(role.id + 1000000000L).get());
                s.send(0x04001001, new Out().l(role.id).get());
            }
        }

        void useExit(int index) throws IOException {
            GameMap m = map();
            if (m == null || index < 0 || index >= m.exits.size()) {
                return;
            }
            Exit e = m.exits.get(index);
            if (Math.abs(role.a - e.a) > 2 || Math.abs(role.b - e.b) > 2) {
                message("离路口太远了");
                return;
            }
            leaveMap();
            arrive(server.maps.get(e.target), e.ta, e.tb);
        }

        void worldEnter(int node) throws IOException {
            for (GameMap m : server.maps.values()) {
                if (m.worldNode == node) {
                    if (m == map()) {
                        message("你已经在" + m.name + "了");
                        return;
                    }
                    leaveMap();
                    arrive(m, m.spawnA, m.spawnB);
                    return;
                }
            }
            message("那里还去不了");
        }

        /**
         * The world map (0x02001004), after the node states: map 0 the world's two regions, map 1 the places of
         * region 0 (node i the map of worldNode i, then an exit node back to the world), map 2 region 1 (only the
         * way back: no places yet).
         */
        void worldMap() {
            links();
            List<GameMap> all = new ArrayList<>(server.maps.values());
            Out o = new Out().b(3).s(2).u("中州").b(0).s(60).s(80).b(0).u("东海").b(0).s(160).s(80).b(0)
                    .s(1).s(60).s(80).s(160).s(80);
            o.s(all.size() + 1);
            for (GameMap m : all) {
                o.u(m.name).b(0).s(40 + 80 * m.worldNode).s(60).b(0);
            }
            o.u("世界地图").b(0).s(40).s(140).b(1).s(all.size());
            for (int i = 1; i < all.size(); i++) {
                o.s(40 + 80 * (i - 1)).s(60).s(40 + 80 * i).s(60);
            }
            o.s(40).s(60).s(40).s(140);
            o.s(1).u("世界地图").b(0).s(60).s(60).b(1).s(0);
            send(0x02001004, o.get());
        }

        void move(int x, int y) {
            GameMap m = map();
            if (m == null || !inMap) {
                return;
            }
            int a = m.tileA(x, y), b = m.tileB(x, y);
            long now = System.currentTimeMillis();
            int allowed = 3 + (int) ((now - lastMove) / 250);
            List<int[]> way = Math.max(Math.abs(a - role.a), Math.abs(b - role.b)) <= allowed
                    ? m.path(role.a, role.b, a, b) : null;
            if (a == role.a && b == role.b) {
                way = new ArrayList<>();
            }
            if (way == null || way.size() > allowed) {
                send(0x03001001, new Out().i(m.x(role.a, role.b)).i(m.y(role.a, role.b)).get());
                return;
            }
            List<Session> others;
            synchronized (server) {
                role.a = a;
                role.b = b;
                lastMove = now;
                others = server.onMap(m.id, this);
            }
            for (Session s : others) {
                s.send(0x04001002, new Out().l(role.id).i(m.x(a, b)).i(m.y(a, b)).get());
            }
        }

        void path(int fromA, int fromB, int toA, int toB) {
            GameMap m = map();
            List<int[]> way = m == null ? null : m.path(fromA, fromB, toA, toB);
            Out o = new Out().i(way == null ? 0 : way.size());
            if (way != null) {
                for (int[] step : way) {
                    o.s(step[0]).s(step[1]);
                }
            }
            send(0x0300100A, o.get());
        }

        // ---------------------------------------------------------------- Player view (group 21)

        /** Action 73: the role steers a figure of its own (a Player record wearing the hero's appearance) in hero state 12. */
        void takeView() {
            GameMap m = map();
            if (m == null || !inMap || viewId != 0) {
                return;
            }
            viewId = role.id + 2000000000L;
            send(0x04001005, new Out().l(role.id).b(12).get());
            send(0x15001000, new Out().l(viewId).i(m.x(role.a, role.b)).i(m.y(role.a, role.b)).b(0).b(role.job).s(4)
                    .u(role.name + "的化身").s(0).i(role.hp).i(role.mp).i(role.maxHp).i(role.maxMp).b(8).u("").get());
        }

        /** The view's position report: the role stands where its view walks. */
        void viewMoved(int x, int y) {
            GameMap m = map();
            if (m != null && viewId != 0 && m.walkable(m.tileA(x, y), m.tileB(x, y))) {
                role.a = m.tileA(x, y);
                role.b = m.tileB(x, y);
            }
        }

        /** Action 73 in the view: the hero takes over again where the view stands, and the view goes. */
        void giveBackView() {
            if (viewId == 0) {
                return;
            }
            send(0x04001005, new Out().l(role.id).b(0).get());
            send(0x04001001, new Out().l(viewId).get());
            viewId = 0;
        }

        // ---------------------------------------------------------------- talk and chat

        void talk(long npcId) {
            GameMap m = map();
            if (m == null) {
                return;
            }
            for (Npc n : m.npcs) {
                if (n.id == npcId && n.alive) {
                    String line;
                    boolean near = Math.max(Math.abs(n.a - role.a), Math.abs(n.b - role.b)) <= 4;
                    if (!near) {
                        line = "离得太远了，走近些再说。";
                    } else {
                        line = n.lines[n.talks++ % n.lines.length].replace("%s", role.name);
                    }
                    send(0x0400100A, new Out().l(n.id).b(0).u(line).get());
                    if (near && role.heard.add(n.id)) {
                        send(0x0C001000, new Out().l(n.id).b(0).get()); // its marker goes off
                    }
                    return;
                }
            }
        }

        void chat(int channel, int target, String text, boolean privateLine) {
            text = text.trim();
            if (text.length() == 0) {
                return;
            }
            if (text.length() > 60) {
                text = text.substring(0, 60);
            }
            if (privateLine) {
                Role to;
                if (target == 0) {
                    int colon = text.indexOf(':');
                    if (colon <= 0) {
                        return;
                    }
                    to = server.roleNamed(text.substring(0, colon));
                    text = text.substring(colon + 1);
                } else {
                    to = server.roleById(target);
                }
                Session s = to == null ? null : to.online;
                if (s == null || s.role != to) {
                    system("对方不在线");
                } else if (s.chatOff[0] == 1) {
                    system(to.name + "关闭了私聊");
                } else {
                    s.send(0x12001000, new Out().b(0).i((int) role.id).u(role.name).u(text).get());
                }
                return;
            }
            if (channel < 1 || channel > 6) {
                return;
            }
            List<Session> to;
            if (channel == 1) {
                to = server.onMap(role.mapId, null);
            } else if (channel == 2) {
                to = new ArrayList<>();
                for (Session s : server.online()) {
                    if (role.party != null && s.role.party == role.party) {
                        to.add(s);
                    }
                }
                if (to.isEmpty()) {
                    system("你还没有队伍");
                    return;
                }
            } else {
                to = server.online();
            }
            byte[] line = new Out().b(channel).i((int) role.id).u(role.name).u(text).get();
            for (Session s : to) {
                if (s.chatOff[channel] != 1) {
                    s.send(0x12001000, line);
                }
            }
        }

        // ---------------------------------------------------------------- fights and skills

        /**
         * Skills: id, name, description, kind (2 attack on a target, 1 on oneself), mp cost, power, cooldown and cast
         * time in seconds (the client counts 3 s for kind 2), highest level (the 技能 page's item value, field 1).
         */
        static final String[][] SKILLS = {
            {"s1", "重击", "对目标造成双倍伤害", "2", "10", "2", "3", "0", "10"},
            {"s2", "火球", "远处的目标也能打到", "2", "15", "3", "3", "2", "8"},
            {"s3", "治疗", "恢复自己的生命", "1", "12", "30", "5", "0", "5"},
        };

        void sendSkills() {
            Out table = new Out().b(SKILLS.length);
            for (int i = 0; i < SKILLS.length; i++) {
                String[] s = SKILLS[i];
                // group i (物理, 法术, 辅助); level 1 needed (every role starts with all three); cast type 2 with param 1
                // (a solid target) for attacks, 0 (on oneself) for the rest; any weapon; the mp cost is
                // baseCost + costPerLevel * (level - 1)
                boolean attack = s[3].equals("2");
                table.b(0).u(s[0]).u(s[1]).u(s[2]).b(i).b(Integer.parseInt(s[3])).b(1).u("-1").b(attack ? 2 : 0)
                        .b(attack ? 1 : 2).b(-1).s(Integer.parseInt(s[6])).s(i).b(1).b(Integer.parseInt(s[7]))
                        .s(Integer.parseInt(s[4])).s(0).s(i);
            }
            byte[] bytes = table.get();
            send(0x07001004, new Out().s(bytes.length).raw(bytes).get());
        }

        void sendSkillLevels() {
            Out o = new Out().b(role.skillPoints).b(0);
            for (int i = 0; i < SKILLS.length; i++) {
                o.b(1);
            }
            send(0x07001000, o.get());
        }

        void cast(String skillId, long target) {
            for (String[] s : SKILLS) {
                if (s[0].equals(skillId)) {
                    int cost = Integer.parseInt(s[4]);
                    if (role.mp < cost) {
                        system("法力不足");
                        return;
                    }
                    role.mp -= cost;
                    send(0x03001003, new Out().i(role.hp).i(role.mp).get());
                    if (s[3].equals("1")) {
                        role.hp = Math.min(role.maxHp, role.hp + Integer.parseInt(s[5]) + role.level * 2);
                        send(0x03001003, new Out().i(role.hp).i(role.mp).get());
                        effect(role.id, role.id, 99);
                    } else {
                        attack(target, Integer.parseInt(s[5]), s[0].equals("s2") ? 8 : 3);
                    }
                    return;
                }
            }
        }

        void effect(long from, long to, int anim) {
            byte[] p = new Out().l(from).l(to).b(anim).get();
            for (Session s : server.onMap(role.mapId, null)) {
                s.send(0x07001001, p);
            }
        }

        void attack(long targetId, int power, int reach) {
            attack(role.id, targetId, power, reach);
        }

        /** An attack (power 0) or a skill on a monster by the role or its pet: damage from the level, death, loot, exp. */
        void attack(long attacker, long targetId, int power, int reach) {
            GameMap m = map();
            if (m == null) {
                return;
            }
            Npc target = null;
            for (Npc n : m.npcs) {
                if (n.id == targetId && n.alive && n.attackable) {
                    target = n;
                }
            }
            if (target == null || role.hp == 0) {
                return;
            }
            if (Math.max(Math.abs(target.a - role.a), Math.abs(target.b - role.b)) > reach) {
                system("目标太远了");
                return;
            }
            int damage = (8 + role.level * 3 + server.random.nextInt(5)) * Math.max(1, power);
            boolean dies;
            synchronized (server) {
                if (!target.alive) {
                    return;
                }
                target.hp = Math.max(0, target.hp - damage);
                dies = target.hp == 0;
                if (dies) {
                    target.alive = false;
                }
            }
            List<Session> here = server.onMap(m.id, null);
            for (Session s : here) {
                s.send(0x05001002, new Out().l(attacker).l(target.id).get());
                s.send(0x05001000, new Out().l(target.id).b(0).i(damage).get());
                s.send(0x04001004, new Out().l(target.id).i(target.hp).i(0).get());
            }
            score(m, dies ? 1 : 0, dies ? 0 : 1);
            if (!dies) {
                int back = target.hit + server.random.nextInt(4);
                role.hp = Math.max(0, role.hp - back);
                send(0x05001001, new Out().l(target.id).b(0).i(back).get());
                send(0x03001003, new Out().i(role.hp).i(role.mp).get());
                if (role.hp == 0) {
                    heroState(2);
                    system("你被" + target.name + "打倒了。");
                }
                return;
            }
            Loot drop = new Loot();
            synchronized (server) {
                drop.id = server.nextObjectId++;
                drop.label = target.name + "的皮毛";
                drop.a = target.a;
                drop.b = target.b;
                drop.gold = 10 + server.random.nextInt(10);
                m.loot.add(drop);
            }
            for (Session s : here) {
                s.send(0x04001005, new Out().l(target.id).b(2).get());
                s.send(0x04001001, new Out().l(target.id).get());
                s.send(0x04001000, lootRecord(m, drop));
            }
            role.exp += 10;
            if (role.exp >= role.level * 20) {
                role.exp = 0;
                role.level++;
                role.skillPoints++;
                role.maxHp += 10;
                role.hp = role.maxHp;
                send(0x03001006, new Out().i(role.maxHp).get());
                send(0x03001003, new Out().i(role.hp).i(role.mp).get());
                system("你升到了" + role.level + "级！");
            }
            send(0x03001002, new Out().s(4).i(role.level).i(role.level * 20).get());
            system("你打倒了" + target.name + "，获得经验10。");
            server.respawn(m, target);
        }

        /** The pet (0x2000000E: the role's target) runs to the target and strikes it, then comes back after 3 s. */
        void petAttack(long targetId) {
            long pet = role.id + 1000000000L;
            String mapId = role.mapId;
            attack(pet, targetId, 1, 6);
            new Thread(() -> {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    return;
                }
                for (Session s : server.onMap(mapId, null)) {
                    s.send(0x20001003, new Out().l(pet).get());
                }
            }).start();
        }

        /**
         * The hunt on a map with monsters (0x26010000, the score bar): seconds into its 15-minute round, the round's
         * length, monsters slain (blue), bites the monsters gave back (red); to every role on the map.
         */
        void score(GameMap m, int slain, int bites) {
            byte[] p;
            synchronized (server) {
                m.slain += slain;
                m.bites += bites;
                p = new Out().i((int) ((System.currentTimeMillis() - m.roundStart) / 1000 % 900)).i(900).i(m.slain)
                        .i(m.bites).get();
            }
            for (Session s : server.onMap(m.id, null)) {
                s.send(0x26010000, p);
            }
        }

        /** The role's state (0 alive, 2 dead) to everyone on its map, itself included (0x04001005). */
        void heroState(int state) {
            for (Session s : server.onMap(role.mapId, null)) {
                s.send(0x04001005, new Out().l(role.id).b(state).get());
            }
        }

        /** The death page's choices: "revive" in the village with full life, "revive:here" with half. */
        void revive(boolean here) {
            if (role.hp > 0) {
                return;
            }
            role.hp = here ? role.maxHp / 2 : role.maxHp;
            heroState(0);
            send(0x03001003, new Out().i(role.hp).i(role.mp).get());
            if (!here) {
                leaveMap();
                GameMap village = server.maps.get("m1");
                try {
                    arrive(village, village.spawnA, village.spawnB);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        void pickUp(long lootId) {
            GameMap m = map();
            if (m == null) {
                return;
            }
            Loot got = null;
            synchronized (server) {
                for (Loot l : m.loot) {
                    if (l.id == lootId && Math.max(Math.abs(l.a - role.a), Math.abs(l.b - role.b)) <= 2) {
                        got = l;
                    }
                }
                if (got == null) {
                    return;
                }
                m.loot.remove(got);
                role.gold += got.gold;
                role.bag.add(got.label);
            }
            for (Session s : server.onMap(m.id, null)) {
                s.send(0x04001001, new Out().l(got.id).get());
            }
            send(0x05001008, new Out().i(role.gold).get());
            system("拾取了" + got.label + "和" + got.gold + "金币");
        }

        // ---------------------------------------------------------------- team

        void invite(long id) {
            Role other = server.roleById(id);
            Session s = other == null ? null : other.online;
            if (s == null || s.role != other || other == role) {
                system("对方不在线");
                return;
            }
            if (other.party != null) {
                system(other.name + "已经有队伍了");
                return;
            }
            s.invitedBy = role;
            s.page("<form tl='组队邀请'>" + esc(role.name) + "邀请你加入队伍。`<a cmd='r:E000000:join:" + role.id
                    + "'>同意</a></form>");
            system("已向" + other.name + "发出邀请");
        }

        void join(long leaderId) {
            Role leader = server.roleById(leaderId);
            if (invitedBy == null || leader != invitedBy || leader.online == null) {
                system("邀请已失效");
                return;
            }
            invitedBy = null;
            List<Session> members = new ArrayList<>();
            synchronized (server) {
                leaveParty();
                if (leader.party == null) {
                    leader.party = leader;
                }
                role.party = leader.party;
                for (Session s : server.online()) {
                    if (s.role.party == role.party) {
                        members.add(s);
                    }
                }
            }
            for (Session s : members) {
                for (Session t : members) {
                    if (s != t) {
                        s.send(0x0A001001, member(t.role));
                    }
                }
                s.system(role.name + "加入了队伍");
            }
        }

        /** Takes the role out of its team; called with the server locked. */
        void leaveParty() {
            if (role == null || role.party == null) {
                return;
            }
            Role team = role.party;
            role.party = null;
            List<Session> rest = new ArrayList<>();
            for (Session s : server.sessions) {
                if (s.role != null && s.role.party == team) {
                    rest.add(s);
                }
            }
            Role newLeader = rest.isEmpty() ? null : rest.get(0).role;
            for (Session s : rest) {
                s.role.party = rest.size() > 1 ? newLeader : null;
                s.send(0x0A001002, new Out().l(role.id).get());
                if (rest.size() == 1) {
                    s.send(0x0A001003, new byte[0]);
                }
            }
            if (role.online != null) {
                role.online.send(0x0A001003, new byte[0]);
            }
        }

        // ---------------------------------------------------------------- menu pages (group 14)

        void menu(String name) {
            if (role == null || map() == null) {
                page("<form tl='菜单'>还没有进入游戏。</form>");
                return;
            }
            String[] parts = name.split(":");
            switch (parts[0]) {
                case "root" -> page("<form nm='menu' tl='菜单'><a cmd='r:E000000:bag'>背包</a>`<a cmd='r:E000000:skill'>技能</a>`"
                        + "<a cmd='r:E000000:team'>队伍</a>`<a cmd='r:E000000:state'>属性</a>`"
                        + "<a cmd='r:E000000:world' oc='close()'>世界地图</a>`<a cmd='g:popSet'>设置</a></form>");
                case "bag" -> {
                    StringBuilder p = new StringBuilder("<form nm='bag' tl='背包'>金币：" + role.gold + "`");
                    if (role.bag.isEmpty()) {
                        p.append("背包是空的。");
                    }
                    Map<String, Integer> count = new LinkedHashMap<>();
                    for (String item : role.bag) {
                        count.merge(item, 1, Integer::sum);
                    }
                    for (Map.Entry<String, Integer> e : count.entrySet()) {
                        p.append(esc(e.getKey())).append(" ×").append(e.getValue()).append("`");
                    }
                    page(p.append("</form>").toString());
                }
                case "skill" -> {
                    // the client's skill list "sk": item i's value is level:max:…:id (field 8); g:skill2 shows its details
                    StringBuilder p = new StringBuilder("<form nm='sk' tl='技能'>技能点：" + role.skillPoints + "`");
                    for (int i = 0; i < SKILLS.length; i++) {
                        String[] s = SKILLS[i];
                        p.append("<a nm='").append(i).append("' val='1:").append(s[8]).append(":0:0:0:0:0:0:").append(s[0]).append("' cmd='g:skill2'>")
                                .append(s[1]).append("</a>（法力").append(s[4]).append("）：").append(s[2]).append("`");
                    }
                    page(p.append("</form>").toString());
                }
                case "state" -> page("<form nm='state' tl='属性'>" + esc(role.name) + " " + JOBS[role.job][0] + "`等级："
                        + role.level + "　经验：" + role.exp + "/" + role.level * 20 + "`生命：" + role.hp + "/" + role.maxHp
                        + "`法力：" + role.mp + "/" + role.maxMp + "`金币：" + role.gold + "`所在：" + esc(map().name) + "</form>");
                case "team" -> {
                    StringBuilder p = new StringBuilder("<form nm='team' tl='队伍'>");
                    List<Session> all = server.online();
                    if (role.party != null) {
                        p.append("队员：");
                        for (Session s : all) {
                            if (s.role.party == role.party) {
                                p.append(esc(s.role.name)).append(" ");
                            }
                        }
                        p.append("`<a cmd='r:E000000:leave'>离开队伍</a>`");
                    }
                    p.append("附近的玩家：`");
                    boolean any = false;
                    for (Session s : server.onMap(role.mapId, this)) {
                        if (s.role.party == null || s.role.party != role.party) {
                            p.append("<a cmd='r:E000000:invite:").append(s.role.id).append("'>邀请").append(esc(s.role.name))
                                    .append("</a>`");
                            any = true;
                        }
                    }
                    if (!any) {
                        p.append("没有可以邀请的玩家。");
                    }
                    page(p.append("</form>").toString());
                }
                case "invite" -> {
                    invite(Long.parseLong(parts[1].trim()));
                    menu("team");
                }
                case "join" -> {
                    join(Long.parseLong(parts[1].trim()));
                    menu("team");
                }
                case "leave" -> {
                    synchronized (server) {
                        leaveParty();
                    }
                    menu("team");
                }
                case "world" -> worldMap();
                case "revive" -> revive(parts.length > 1);
                default -> page("<form tl='菜单'>没有这个页面。</form>");
            }
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
    }
}
