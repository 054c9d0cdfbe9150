/*
 * Each HTTP request is routed by the last segment of its path to answer, unless the path starts
 * with /log/, in which case log counts it. Both run while holding the server's lock, so the
 * account map, the user-id counter and the log count are only touched by one request at a time.
 * Every reply, including refusals, goes back with status 200 as UTF-8 plain text.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the passport (sign-in and billing) HTTP server, so that the client can be run here;
 * it is not the real service. It listens on 127.0.0.1 and keeps its accounts in memory (nothing is
 * saved). Pages and parameters follow README.md "Passport HTTP requests" (unnamed.Request builds
 * the URLs): each answer is a form page, or key=value lines for getUserId and phonerequest.
 * Billing answers unpaid: no charge ever succeeds and every balance stays 0.
 *
 * Usage: java -cp target/game-stubs.jar standin.PassportServer <port> <game-port> [subgame]
 * The server list that login answers points at the GameServer stand-in on 127.0.0.1:<game-port>.
 * GameServer checks its socket logins here with /passport/verify?passport=&password= ("ok"/"no").
 */
public final class PassportServer {
    static final class Account {
        String passport;
        String password;
        String userId;
        String phone = "";
        final List<String> charges = new ArrayList<>();
        final List<String> recommended = new ArrayList<>();
    }

    final Map<String, Account> accounts = new HashMap<>();
    final int gamePort;
    final String subgame;
    int nextUser = 1;
    int statistics;

    PassportServer(int gamePort, String subgame) {
        this.gamePort = gamePort;
        this.subgame = subgame;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int gamePort = args.length > 1 ? Integer.parseInt(args[1]) : 7000;
        PassportServer passport = new PassportServer(gamePort, args.length > 2 ? args[2] : "1");
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", passport::serve);
        http.start();
        System.out.println("passport stand-in on http://127.0.0.1:" + port + " (game server port " + gamePort + ")");
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String page = path.substring(path.lastIndexOf('/') + 1);
        String body;
        synchronized (this) {
            body = path.startsWith("/log/") ? log(q) : answer(page, q);
        }
        System.out.println(ex.getRequestURI() + " -> " + body.replace('\n', ' '));
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private String answer(String page, Map<String, String> q) {
        String passport = q.getOrDefault("passport", "").trim();
        String password = q.getOrDefault("password", "");
        Account acc = accounts.get(passport);
        switch (page) {
            case "verify":
                return acc != null && acc.password.equals(password) ? "ok" : "no";
            case "login":
                if (passport.isEmpty() || password.isEmpty()) {
                    return message("登录失败", "请输入帐号和密码。");
                }
                if (acc == null) {
                    return message("登录失败", "帐号" + esc(passport) + "不存在，请先注册。");
                }
                if (!acc.password.equals(password)) {
                    return message("登录失败", "密码错误。");
                }
                return serverList("欢迎，" + esc(passport), passport);
            case "listServer":
                return serverList(acc == null ? "服务器列表" : "欢迎，" + esc(passport), acc == null ? "" : passport);
            case "register":
                if (passport.isEmpty() || password.isEmpty()) {
                    return message("注册失败", "帐号和密码都不能为空。");
                }
                if (passport.indexOf(':') >= 0 || password.indexOf(':') >= 0) {
                    return message("注册失败", "帐号和密码不能含有冒号。");
                }
                if (acc != null) {
                    return message("注册失败", "帐号" + esc(passport) + "已被注册。");
                }
                acc = new Account();
                acc.passport = passport;
                acc.password = password;
                acc.userId = "u" + (100000 + nextUser++);
                accounts.put(passport, acc);
                return serverList("注册成功，帐号" + esc(passport), passport);
            case "password": {
                String fresh = q.getOrDefault("newpassword", "");
                if (acc == null || !acc.password.equals(password)) {
                    return message("修改密码", "帐号或原密码错误，密码没有修改。");
                }
                if (fresh.isEmpty() || fresh.indexOf(':') >= 0) {
                    return message("修改密码", "新密码不能为空，也不能含有冒号。");
                }
                acc.password = fresh;
                return message("修改密码", "帐号" + esc(passport) + "的密码已修改。");
            }
            case "phonerequest":
                // The carrier's phone lookup: this machine has no carrier, so no phone number.
                return "custId=" + (acc != null ? acc.userId : "g" + Integer.toHexString(passport.hashCode()))
                        + "\nmobilePhone=" + (acc != null ? acc.phone : "") + "\nhRet=0\nmd5code="
                        + Integer.toHexString((passport + ":" + password).hashCode()) + "\n";
            case "getUserId":
                // The carrier identity check: known accounts answer their id with hRet=1.
                if (acc != null && acc.password.equals(password)) {
                    return "userId=" + acc.userId + "\nkey=" + Integer.toHexString((acc.userId + acc.password).hashCode())
                            + "\nhRet=1\n";
                }
                return "userId=b10451295\nkey=\nhRet=0\n";
            case "registerPrompt":
                return "<form nm='login' tl='注册帐号'>还没有帐号，请注册一个：`<i nm='name'>帐号</i>`<i nm='password' type='p'>密码</i>`"
                        + "<a cmd='' oc='send(\"g:register:\" + val(\"name\") + \":\" + val(\"password\"))'>注册</a>`"
                        + "<a cmd='' oc='send(\"g:logon:\" + val(\"name\") + \":\" + val(\"password\"))'>已有帐号，登录</a></form>";
            case "clientCharge": {
                String amount = q.getOrDefault("p1", "");
                if (acc != null) {
                    acc.charges.add(amount.isEmpty() ? "?" : amount);
                }
                return message("充值", "充值" + esc(amount) + "未成功：本服务器不收费，也不接受付款，帐号"
                        + esc(passport) + "的余额仍为0。");
            }
            case "clientQueryBalance":
                return message("余额查询", acc == null ? "帐号" + esc(passport) + "不存在。"
                        : "帐号" + esc(passport) + "的余额：0（第" + q.getOrDefault("page", "0") + "页）。");
            case "clientQueryRecord": {
                if (acc == null) {
                    return message("充值记录", "帐号" + esc(passport) + "不存在。");
                }
                StringBuilder s = new StringBuilder("帐号" + esc(passport) + "的充值记录：");
                if (acc.charges.isEmpty()) {
                    s.append("没有记录。");
                }
                for (String c : acc.charges) {
                    s.append("`").append(esc(c)).append("：未支付");
                }
                return message("充值记录", s.toString());
            }
            case "recommend": {
                String friend = q.getOrDefault("p1", "").trim();
                if (friend.isEmpty()) {
                    return message("推荐", "请输入好友的号码。");
                }
                if (acc != null) {
                    acc.recommended.add(friend);
                }
                return message("推荐", "已记下你推荐的" + esc(friend) + "（本机不发短信）。");
            }
            case "sms":
                return message("短信", "本服务器不发送短信（频道" + esc(q.getOrDefault("channel", "")) + "）。");
            case "getBindStatus": {
                Account user = accounts.get(q.getOrDefault("user", ""));
                return message("绑定", user == null ? "帐号不存在。"
                        : user.phone.isEmpty() ? "帐号" + esc(user.passport) + "没有绑定手机。" : "已绑定" + esc(user.phone));
            }
            case "ui":
                return ui(q.getOrDefault("ui", ""), acc, passport);
            default:
                return message("提示", "本服务器没有" + esc(page) + "这项服务。");
        }
    }

    /** The charge and bind pages (passport/ui?ui=...). */
    private String ui(String name, Account acc, String passport) {
        if (name.equals("bind.xml")) {
            return "<form nm='bind' tl='绑定手机'>" + (acc == null ? "帐号不存在。" : "帐号" + esc(passport)
                    + (acc.phone.isEmpty() ? "没有绑定手机。" : "已绑定" + esc(acc.phone) + "。"))
                    + "`本机没有短信网关，不能绑定。</form>";
        }
        if (name.equals("charge.xml") || name.equals("dlcharge.xml")) {
            StringBuilder s = new StringBuilder("<form nm='charge' tl='充值'>帐号" + esc(passport) + "，余额0。`");
            for (int amount : new int[]{2, 5, 10}) {
                s.append("<a cmd='g:lchr:").append(amount).append("'>充值").append(amount).append("元</a>`");
            }
            return s.append("<a cmd='g:yecx:0'>查询余额</a></form>").toString();
        }
        return message("提示", "没有页面" + esc(name) + "。");
    }

    private String serverList(String title, String passport) {
        return "<form nm='svr' tl='选择服务器'>" + title + "`<a cmd='n:127.0.0.1:" + gamePort + ":" + subgame
                + ":本机服'>本机服（127.0.0.1:" + gamePort + "）</a>" + (passport.isEmpty() ? "" : "`<a cmd='m:pw'>修改密码</a>"
                + "<form nm='pw' tl='修改密码'>原密码: <i nm='old' type='p'>原密码</i>`新密码: <i nm='new' type='p'>新密码</i>`"
                + "<a cmd='' oc='send(\"g:modifypd:" + esc(passport) + ":\" + val(\"old\") + \":\" + val(\"new\"))'>修改</a></form>")
                + "</form>";
    }

    private String log(Map<String, String> q) {
        statistics++;
        return "ok " + statistics + " " + q.getOrDefault("passport", "");
    }

    private static String message(String title, String text) {
        return "<form tl='" + title + "'>" + text + "</form>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
    }
}
