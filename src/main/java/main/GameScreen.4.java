package main;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import unnamed.ButtonWidget;
import unnamed.Listener;
import unnamed.BaseCanvas;
import unnamed.ColorUtil;
import unnamed.ActionListener;
import unnamed.DataReader;
import unnamed.Connection;

public final class GameScreen extends BaseCanvas implements Listener,
        ActionListener, Runnable {

    public static int buttonMargin;
    public static int fontHeight;
    public static GameScreen instance;
    public static Connection connection;
    public static String accountName;
    public static String passport;

    public static String passportBaseUrl = "http://passport.game.example";
    public static String registerUrl = new StringBuffer().append(GameScreen.accountBaseUrl).append("register").toString();
    public static String passwordUrl = new StringBuffer().append(GameScreen.accountBaseUrl).append("password").toString();
    public byte networkType = 0;

    public static String channelId;

    public static String gameId;

    private static String subGameRecordName;
    private static String serverRecordName;
    public static String subGameId;
    public byte loginMode;
    private int connectAttempts = 0;
    public static boolean banned;

    public static Hashtable cache;
    private static String[] credentials;
    private static boolean connectedFlag;
    private static boolean errorPending;
    public static boolean autoBindEnabled;

    private void openChargeScreen() {
        Request chargeRequest = null;
        switch (loginMode) {
            case 0:
                Request guestReq = new Request((byte) 7);
                String xmlUi;
                if ("djfc".equals(channelId)) {
                    xmlUi = "dlcharge.xml";
                } else {
                    xmlUi = "charge.xml";
                }
                guestReq.setUrl(passportBaseUrl
                        + "/passport/ui?ui=" + xmlUi
                        + "&passport=" + passport
                        + "&game=" + gameId
                        + "&subgame=" + subGameId
                        + "&chanId=" + channelId);
                chargeRequest = guestReq;
                break;
            case 1:
                if (networkType == 1) {
                    showMessage("CMNET联网方式不能充值,请在主菜单切换CMWAP联网方式");
                    return;
                }

                if (banned) {
                    Request loginReq = new Request((byte) 12);
                    Network.submit(loginReq);
                } else {
                    Request loginReq = new Request((byte) 10);
                    loginReq.setNextType((byte) 12);
                    Network.submit(loginReq);
                }
                return;
            case 3:
                if (banned) {
                    Request loginReq = new Request((byte) 12);
                    Network.submit(loginReq);
                    return;
                }
                break;
            default:
                return;
        }
        Network.submit(chargeRequest);
    }

    private static void openBindPage() {
        Request bindReq = new Request((byte) 7);
        bindReq.state = 0;
        bindReq.setUrl(passportBaseUrl + "/passport/ui?ui=bind.xml");
        Network.submit(bindReq);
    }

    public final void loadForm(InputStream stream) {
        if (stream == null) {
            return;
        }
        showForm(stream);
    }


    public final void loadFormResource(String resourceName) {
        InputStream stream = openResourceStream(resourceName);
        showForm(stream);
    }

    public final InputStream openResourceStream(String resourceName) {
        try {
            // The resource begins with a big-endian length; every following byte is stored inverted.
            InputStream is = getClass().getResourceAsStream(resourceName);
            int len = (is.read() & 0xff) << 24 | (is.read() & 0xff) << 16 | (is.read() & 0xff) << 8 | (is.read() & 0xff);
            byte[] buf = new byte[len];
            for (int i = 0; i < len; i++) {
                buf[i] = (byte) (is.read() ^ 0xff);
            }
            is.close();
            return new ByteArrayInputStream(buf);
        } catch (IOException e) {
            return null;
        }
    }

    public final DataReader parseForm(InputStream stream) {
        DataReader reader = new DataReader(this, this);
        try {
            reader.parse(stream, "form");
            return reader;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void showForm(InputStream stream) {
        DataReader reader = parseForm(stream);
        if (reader == null) {
            return;
        }
        if (reader.hasActions()) {
            reader.setActionListener((ActionListener) this);
        }
        if (getParentLayer() != null) {
            getParentLayer().setForm(reader);
        } else {
            setForm(reader);
        }
        setActive(true);
    }

    public final void handleServerMessage(ColorUtil connection, String data) {
        StringBuffer buf = new StringBuffer(data);
        String protocol = ButtonWidget.nextToken(buf, ':');

        if (protocol.startsWith("r")) {
            String command = ButtonWidget.nextToken(buf, ':');
            int code;
            if (command.equals("sm")) {
                code = Integer.parseInt(ButtonWidget.nextToken(buf, ':'), 16);
                setActive(true);
            } else {
                code = Integer.parseInt(command, 16);
                setActive(false);
            }
            this.connection.send(code, buf.toString());
            return;
        }
        if (protocol.startsWith("u")) {
            int code = Integer.parseInt(ButtonWidget.nextToken(buf, ':'), 16);
            setActive(true);
            this.connection.send(code, buf.toString());
            return;
        }
        if (protocol.startsWith("n")) {
            handleNetworkInfo(buf);
            return;
        }
        if (protocol.startsWith("g")) {
            handleCommand(buf);
            return;
        }
        if (protocol.startsWith("c")) {
            setActive(false);
            String portStr = ButtonWidget.nextToken(buf, ':');
            String host = ButtonWidget.nextToken(buf, ':');
            if (!buf.toString().equals("")) {
                portStr = new StringBuffer().append(portStr).append(":").append(buf.toString()).toString();
            }
            if (this.connection != null) {
                this.connection.close();
            }
            this.connection = new Connection(new StringBuffer().append("socket://").append(host).toString());
            int port = Integer.parseInt(portStr, 16);
            this.connection.send(port, portStr);
            connectAttempts = 0;
        }
    }

    private void handleNetworkInfo(StringBuffer buf) {

        setActive(false);
        String host = ButtonWidget.nextToken(buf, ':');
        String port = ButtonWidget.nextToken(buf, ':');
        String subId = ButtonWidget.nextToken(buf, ':');
        String extra = ButtonWidget.nextToken(buf, ':');

        subGameId = subId;
        if (errorPending) {
            if (credentials == null) {
                credentials = new String[2];
            }
            credentials[0] = new StringBuffer().append(host).append(":").append(port)
                    .append(":").append(subId).append(":").append(extra).toString();
            credentials[1] = extra;

            ImageBank.save(new String[]{subGameId}, subGameRecordName);
            ImageBank.save(new String[]{credentials[0], credentials[1]}, serverRecordName);
            errorPending = false;
        }
        connection = new Connection(new StringBuffer().append("socket://").append(host)
                .append(":").append(port).toString());
        connection.send(0x1000011, subGameId);
        connection.send(0x1000000, null);
        if (autoBindEnabled) {
            connection.send(0x12000002, null);
            connection.send(0x3000004, null);
            connection.send(0x03000007, null);

            setScreenState((byte) 3);
        }
        connectAttempts = 0;
        connectedFlag = true;
    }

}
