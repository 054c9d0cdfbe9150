package unnamed;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import main.GameScreen;

/**
 * The queue of passport requests. One runs at a time through HttpFetcher; process(), called on
 * every HUD draw, starts the next one and hands each reply to the UI: the carrier check (10) and
 * the phone request (28) answer key=value lines, every other request a form page.
 */
public final class Network {
    /** JAD property that replaces the passport base URL (GameScreen.passportBaseUrl). */
    public static final String PASSPORT_PROPERTY = "passport-url";
    /** JAD property that replaces the CMWAP proxy host (HttpFetcher.proxyHost). */
    public static final String PROXY_PROPERTY = "wap-proxy";
    /** JAD property that replaces the statistics page StartupTask reports to (GameScreen.logUrl). */
    public static final String LOG_PROPERTY = "log-url";

    private static final Vector queue = new Vector();
    private static Request current;
    private static HttpFetcher fetcher;
    private static boolean configured;

    public static void send(Request request) {
        queue.addElement(request);
        if (Request.showNetTip || Request.busy && GameScreen.instance.findForm("nettip") == null) {
            Request.showNetTip = false;
            Request.busy = true;
            showForm("<form nm='nettip' tl='提示'>本游戏需要联网，联网产生的流量费用由运营商收取。<a cmd='g:nettip' oc='close()'>确定</a></form>");
        }
        Request.pending = !Request.busy;
    }

    public static void process() {
        if (!configured) {
            configured = true;
            configure();
        }
        if (Request.busy) {
            return;
        }
        if (fetcher == null) {
            if (queue.size() == 0) {
                Request.pending = false;
                return;
            }
            current = (Request) queue.elementAt(0);
            queue.removeElementAt(0);
            current.state = 1;
            Request.pending = true;
            fetcher = new HttpFetcher(current.getUrl(), null, GameScreen.instance.networkType);
            fetcher.begin();
            return;
        }
        if (fetcher.getStatus() == 0) {
            return;
        }
        Request done = current;
        HttpFetcher reply = fetcher;
        current = null;
        fetcher = null;
        Request.pending = queue.size() > 0;
        if (reply.getStatus() == 2) {
            done.state = 3;
            GameScreen.addLog("操作失败", 1);
            return;
        }
        done.state = 2;
        byte[] body = reply.getResponse();
        if (done.type == 10 || done.type == 28) {
            String text;
            try {
                text = new String(body, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                text = new String(body);
            }
            if (done.type == 10) {
                GameScreen.instance.parseLoginResponse(text);
            } else {
                GameScreen.instance.parseCustResponse(text);
            }
        } else {
            GameScreen.instance.loadForm(new ByteArrayInputStream(body));
        }
        if (done.getNextType() != 0) {
            send(new Request(done.getNextType()));
        }
    }

    /**
     * Reads the JAD properties that point the passport server, the statistics page and the CMWAP
     * proxy elsewhere; without them the code's own addresses stay.
     */
    private static void configure() {
        String base = GameScreen.instance.midlet.getAppProperty(PASSPORT_PROPERTY);
        if (base != null) {
            GameScreen.passportBaseUrl = base;
            GameScreen.passportUrl = base + "/passport/";
        }
        String log = GameScreen.instance.midlet.getAppProperty(LOG_PROPERTY);
        if (log != null) {
            GameScreen.logUrl = log;
        }
        String proxy = GameScreen.instance.midlet.getAppProperty(PROXY_PROPERTY);
        if (proxy != null) {
            HttpFetcher.proxyHost = proxy;
        }
    }

    private static void showForm(String xml) {
        try {
            GameScreen.instance.loadForm(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
