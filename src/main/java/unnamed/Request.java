package unnamed;

import java.io.UnsupportedEncodingException;

import main.GameScreen;

/**
 * One HTTP request to the passport server, queued by Network.send. The type picks the page under
 * GameScreen.passportUrl (PATHS); an explicit URL (setUrl, writeString) is fetched as it is. The
 * other write methods add query parameters.
 */
public final class Request {
    /** True while a request waits or runs: GameScreen draws the "联网中" bar. */
    public static boolean pending;
    /** True while the network tip waits for the player's "g:nettip"; no request starts until then. */
    public static boolean busy;
    /** Shows the network tip before the first request; cleared when RMS "nettip" exists. */
    public static boolean showNetTip = true;

    /**
     * Page under passportUrl for each type (index = type); null = "request". Types 22, 24, 26 and
     * 27 are the "kznet" channel's login, register, password and login.
     */
    private static final String[] PATHS = {
        null, "login", "register", null, "clientCharge", "password", "clientQueryBalance", null,
        "clientQueryRecord", "recommend", "getUserId", "sms", "clientCharge", "listServer", null, null,
        null, null, "registerPrompt", null, null, null, "login", null,
        "register", null, "password", "login", "phonerequest"
    };

    public final byte type;
    /** 0 waiting, 1 sent, 2 answered, 3 failed. */
    public byte state;
    private String url;
    private byte nextType;
    private final StringBuffer params = new StringBuffer();

    public Request(byte type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** The request queued after this one has been answered (0 = none). */
    public void setNextType(byte type) {
        nextType = type;
    }

    public byte getNextType() {
        return nextType;
    }

    /** On the carrier check (10) and the phone request (28) a nonzero byte is the next type. */
    public void writeByte(byte value) {
        if (value != 0) {
            nextType = value;
        }
    }

    /** The URL to fetch. */
    public void writeString(String url) {
        this.url = url;
    }

    /** The rest of a form command, sent as p1. */
    public void writeBuffer(StringBuffer text) {
        addParam("p1", text.toString());
    }

    public void writeFields(String first, String second, String third) {
        addParam("p1", first);
        addParam("p2", second);
        addParam("p3", third);
    }

    public void writeTail(String text) {
        addParam("p1", text);
    }

    private void addParam(String name, String value) {
        params.append('&').append(name).append('=').append(encode(value == null ? "" : value));
    }

    /**
     * The URL to fetch: an explicit one as it is; otherwise the type's page with the account's
     * parameters, the type and what the write methods added.
     */
    public String getUrl() {
        if (url != null) {
            return url;
        }
        GameScreen screen = GameScreen.instance;
        String path = type >= 0 && type < PATHS.length && PATHS[type] != null ? PATHS[type] : "request";
        StringBuffer buf = new StringBuffer(GameScreen.passportUrl).append(path)
                .append("?type=").append(type)
                .append("&passport=").append(encode(GameScreen.passport))
                .append("&password=").append(encode(GameScreen.password))
                .append("&game=").append(encode(GameScreen.gameId))
                .append("&subgame=").append(encode(GameScreen.subGameId))
                .append("&chanId=").append(encode(GameScreen.channelId))
                .append("&userId=").append(encode(screen.userId))
                .append("&key=").append(encode(screen.loginKey));
        if (type == 5 || type == 26) {
            buf.append("&newpassword=").append(encode(GameScreen.newPassword));
        } else if (type == 6) {
            buf.append("&page=").append(screen.pageIndex);
        } else if (type == 11) {
            buf.append("&channel=").append(Messenger.pendingChannel);
        }
        return buf.append(params).toString();
    }

    /** Percent-encodes the UTF-8 bytes of a query value; null gives "". */
    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = value.getBytes();
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xff;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.') {
                buf.append((char) c);
            } else {
                buf.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return buf.toString();
    }
}
