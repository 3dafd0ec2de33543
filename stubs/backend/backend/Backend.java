// The backend replacement for the app's three outside services (api.newsportal.example,
// bbs.newsportal.example and the www.webxml.com.cn weather service), written for this project.
// Plain JDK (com.sun.net.httpserver, javax.imageio); all state is kept in memory and seeded at
// start from data.txt beside this file. The app reaches it through http.proxyHost/http.proxyPort
// and, for https://, through https.proxyHost/https.proxyPort: a CONNECT tunnel to an HTTPS server
// with the same handler, whose certificate the JDK's keytool makes at start and this JVM trusts.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Backend {
    static final String NEWS = "http://api.newsportal.example";
    static final String BBS = "http://bbs.newsportal.example";
    static final String[] COLUMNS = {"yaowen", "junshi", "shizheng", "shehui", "lishi", "jinrong",
            "pinglun", "shishi", "24paihang"};
    static final String WEATHER = "/WebServices/WeatherWebService.asmx/";

    static class Member { String uid, username, password, email, gender, groupid, grouptitle, field3, sightml; }
    static class Article { int aid, column; long time; boolean focus; String writer, title, description, paragraph;
        final List<Comment> comments = new ArrayList<>(); }
    record Comment(String msg, long time, String username) {}
    record PicSet(int aid, long time, String title, String body, int count) {}
    record Forum(String fid, String fup, String name) {}
    static class Topic { int tid, views; String fid, author, subject; long time; boolean sticky, digest;
        final List<Post> posts = new ArrayList<>(); }
    record Post(int pid, int tid, long time, String author, String message) {}
    record City(String province, String name, String code, String weather, int low, int high, String wind, int gif) {}
    record Reply(int status, String type, byte[] body) {}

    private final Map<String, Member> members = new LinkedHashMap<>();
    private final Map<Integer, Article> articles = new TreeMap<>();
    private final List<PicSet> picSets = new ArrayList<>();
    private final Map<String, Forum> forums = new LinkedHashMap<>();
    private final Map<Integer, Topic> topics = new TreeMap<>();
    private final List<String> provinces = new ArrayList<>();
    private final List<City> cities = new ArrayList<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private int nextUid = 1, nextTid = 1, nextPid = 1, nextUpload = 1;
    private String versionCode = "1", versionName = "1.0", downloadUrl = BBS + "/download/app.apk", updateLog = "";

    private HttpServer server;
    private HttpsServer tls;
    private ServerSocket tunnel;
    private ExecutorService executor;

    // ------------------------------------------------------------------ life cycle

    public static Backend start(int port) {
        Backend b = new Backend();
        b.load(readData());
        try {
            b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
        b.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        b.server.setExecutor(b.executor);
        b.server.createContext("/", b::handle);
        b.server.start();
        return b;
    }

    public static Backend startAsProxy() {
        Backend b = start(0);
        b.startTls();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(b.port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(b.tlsPort()));
        return b;
    }

    public int port() { return server.getAddress().getPort(); }

    /** The port of the CONNECT tunnel that carries https:// requests. */
    public int tlsPort() { return tunnel.getLocalPort(); }

    public void stop() {
        server.stop(0);
        if (tls != null) {
            tls.stop(0);
            try {
                tunnel.close();
            } catch (IOException ignored) {
            }
        }
        executor.shutdownNow();
    }

    /** A key pair for the three hosts from keytool, an HTTPS server, and the tunnel to it. */
    private void startTls() {
        try {
            Path store = Files.createTempDirectory("backend-tls").resolve("backend.p12");
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "backend",
                    "-alias", "backend", "-keyalg", "EC", "-validity", "30", "-dname", "CN=newsportal.example",
                    "-ext", "SAN=dns:api.newsportal.example,dns:bbs.newsportal.example,dns:www.webxml.com.cn")
                    .redirectErrorStream(true).start();
            String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool: " + out);
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                keys.load(in, "backend".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, "backend".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            tmf.init(keys);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            tls.setHttpsConfigurator(new HttpsConfigurator(context));
            tls.setExecutor(executor);
            tls.createContext("/", this::handle);
            tls.start();
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            daemon(this::acceptTunnels);
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the HTTPS side", e);
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "backend-connect");
        t.setDaemon(true);
        t.start();
    }

    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                daemon(() -> tunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers the CONNECT request, whose head ends with an empty line, then carries the bytes both ways. */
    private void tunnel(Socket client) {
        try (client; Socket server = new Socket("127.0.0.1", tls.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            for (int last = 0; last != 0x0D0A0D0A; ) {
                int c = in.read();
                if (c < 0) return;
                last = last << 8 | c;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> pump(in, server));
            pump(server.getInputStream(), client);
        } catch (IOException ignored) {
            // either side went away
        }
    }

    private static void pump(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    /** An admin publishing a release: what /version.txt answers from now on. */
    public synchronized void publishVersion(int versionCode, String versionName, String updateLog) {
        this.versionCode = String.valueOf(versionCode);
        this.versionName = versionName;
        this.updateLog = updateLog == null ? "" : updateLog;
    }

    static String readData() {
        try (InputStream in = Backend.class.getResourceAsStream("data.txt")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
        for (String p : new String[] {"stubs/backend/backend/data.txt", "backend/data.txt"}) {
            try {
                if (Files.exists(Path.of(p))) return Files.readString(Path.of(p), StandardCharsets.UTF_8);
            } catch (IOException ignored) {
            }
        }
        throw new IllegalStateException("backend/data.txt not found on the class path or under stubs/backend");
    }

    // ------------------------------------------------------------------ seeding

    private synchronized void load(String text) {
        // Seeded times are stored as minutes before this start, so every launch dates the same
        // articles, threads and posts afresh relative to the clock, unlike a live news site whose
        // items keep fixed publication times.
        long now = System.currentTimeMillis();
        for (String line : text.split("\r?\n")) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "member" -> {
                    Member m = new Member();
                    m.uid = f[1]; m.username = f[2]; m.password = f[3]; m.email = f[4]; m.gender = f[5];
                    m.groupid = f[6]; m.grouptitle = f[7]; m.field3 = f[8]; m.sightml = f[9];
                    members.put(m.username, m);
                    nextUid = Math.max(nextUid, Integer.parseInt(f[1]) + 1);
                }
                case "article" -> {
                    Article a = new Article();
                    a.aid = Integer.parseInt(f[1]); a.column = Integer.parseInt(f[2]);
                    a.time = minutesAgo(now, f[3]); a.focus = "1".equals(f[4]); a.writer = f[5];
                    a.title = f[6]; a.description = f[7]; a.paragraph = f[8];
                    articles.put(a.aid, a);
                }
                case "comment" -> articles.get(Integer.parseInt(f[1])).comments
                        .add(new Comment(f[4], minutesAgo(now, f[2]), f[3]));
                case "tuji" -> picSets.add(new PicSet(Integer.parseInt(f[1]), minutesAgo(now, f[2]), f[3], f[4],
                        Integer.parseInt(f[5])));
                case "forum" -> forums.put(f[1], new Forum(f[1], f[2], f[3]));
                case "thread" -> {
                    Topic t = new Topic();
                    t.tid = Integer.parseInt(f[1]); t.fid = f[2]; t.time = minutesAgo(now, f[3]);
                    t.sticky = f[4].contains("s"); t.digest = f[4].contains("d"); t.views = Integer.parseInt(f[5]);
                    t.author = f[6]; t.subject = f[7];
                    t.posts.add(new Post(nextPid++, t.tid, t.time, t.author, f[8]));
                    topics.put(t.tid, t);
                    nextTid = Math.max(nextTid, t.tid + 1);
                }
                case "post" -> {
                    Topic t = topics.get(Integer.parseInt(f[1]));
                    t.posts.add(new Post(nextPid++, t.tid, minutesAgo(now, f[2]), f[3], f[4]));
                }
                case "province" -> provinces.add(f[1]);
                case "city" -> cities.add(new City(f[1], f[2], f[3], f[4], Integer.parseInt(f[5]),
                        Integer.parseInt(f[6]), f[7], Integer.parseInt(f[8])));
                case "version" -> { versionCode = f[1]; versionName = f[2]; downloadUrl = f[3]; updateLog = f[4]; }
                default -> throw new IllegalStateException("data.txt: unknown record " + line);
            }
        }
    }

    private static long minutesAgo(long now, String minutes) {
        return now - Long.parseLong(minutes.trim()) * 60_000L;
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) {
        try (ex) {
            Reply r;
            try {
                URI uri = ex.getRequestURI();
                String host = ex.getRequestHeaders().getFirst("Host");
                if (host == null || host.isEmpty()) host = uri.getHost() == null ? "" : uri.getHost();
                host = host.replaceFirst(":\\d+$", "").toLowerCase();
                String path = uri.getPath() == null ? "/" : uri.getPath();
                Map<String, String> params = new HashMap<>();
                parseForm(uri.getRawQuery(), params);
                byte[] body = ex.getRequestBody().readAllBytes();
                boolean rawUpload = path.equals("/uplodfile_json.php") && "upload".equals(params.get("action"));
                if (!rawUpload) parseForm(new String(body, StandardCharsets.UTF_8), params);
                // A member's password is taken over an encrypted connection only.
                r = host.equals("bbs.newsportal.example") && params.containsKey("password") && !(ex instanceof HttpsExchange)
                        ? json(obj("erro", "1", "name", params.getOrDefault("action", ""), "data", "请使用加密连接"))
                        : route(host, path, params, body);
            } catch (RuntimeException e) {
                r = new Reply(500, "text/plain; charset=UTF-8", ("error: " + e).getBytes(StandardCharsets.UTF_8));
            }
            ex.getResponseHeaders().set("Content-Type", r.type());
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(r.status(), head ? -1 : r.body().length == 0 ? -1 : r.body().length);
            if (!head && r.body().length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(r.body());
                }
            }
        } catch (IOException ignored) {
            // client went away
        }
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static final Pattern LIST = Pattern.compile("/json/([a-z0-9]+)_page(-?\\d+)\\.json");
    private static final Pattern INFO = Pattern.compile("/json/content/info(\\d+)\\.json");
    private static final Pattern HTML = Pattern.compile("/html/(\\d+)\\.html");

    private synchronized Reply route(String host, String path, Map<String, String> p, byte[] body) {
        if (path.startsWith("/img/") && path.endsWith(".png") && (host.equals("api.newsportal.example")
                || host.equals("bbs.newsportal.example"))) {
            return new Reply(200, "image/png", Images.png(path.substring(5)));
        }
        switch (host) {
            case "api.newsportal.example" -> {
                Matcher m;
                if ((m = LIST.matcher(path)).matches()) {
                    int page = Math.max(1, toInt(m.group(2)));
                    if (m.group(1).equals("tuji")) return json(pictures(page));
                    for (int c = 0; c < COLUMNS.length; c++) {
                        if (COLUMNS[c].equals(m.group(1))) return json(newsPage(c, page));
                    }
                    return notFound();
                }
                if (path.equals("/json/focus.json")) return json(focus());
                if (path.equals("/json/zuixin_top5.json")) return json(top5());
                if ((m = INFO.matcher(path)).matches()) return json(content(Integer.parseInt(m.group(1))));
                if ((m = HTML.matcher(path)).matches()) return html(Integer.parseInt(m.group(1)));
            }
            case "bbs.newsportal.example" -> {
                return switch (path) {
                    case "/forum_json.php" -> json(forumList());
                    case "/thread_json.php" -> json(threadList(p));
                    case "/viewthread_json.php" -> json(viewThread(p));
                    case "/post_json.php" -> json(post(p));
                    case "/post_cms_json.php" -> json(comment(p));
                    case "/logreg_json.php" -> json(logreg(p));
                    case "/members_json.php" -> json(editInfo(p));
                    case "/mythread_json.php" -> json(myThreads(p));
                    case "/myreply_json.php" -> json(myReplies(p));
                    case "/uplodfile_json.php" -> json(upload(p, body));
                    case "/version.txt" -> new Reply(200, "text/plain; charset=UTF-8", utf8(versionText()));
                    case "/download/app.apk" -> new Reply(200, "application/vnd.android.package-archive", Images.apk());
                    default -> attachment(path);
                };
            }
            case "www.webxml.com.cn" -> {
                if (path.equals(WEATHER + "getSupportProvince")) return xml(provinces);
                if (path.equals(WEATHER + "getSupportCity")) return xml(citiesOf(p.get("byProvinceName")));
                if (path.equals(WEATHER + "getWeatherbyCityName")) return xml(weather(p.get("theCityName")));
            }
            default -> { }
        }
        return notFound();
    }

    // ------------------------------------------------------------------ news

    private List<Article> newestFirst(java.util.function.Predicate<Article> which) {
        List<Article> list = new ArrayList<>();
        for (Article a : articles.values()) if (which.test(a)) list.add(a);
        list.sort(Comparator.comparingLong((Article a) -> a.time).thenComparingInt(a -> a.aid).reversed());
        return list;
    }

    private Map<String, Object> item(Article a) {
        return obj("aid", str(a.aid), "title", a.title, "img", NEWS + "/img/news" + a.aid + ".png",
                "description", a.description, "huifu", str(a.comments.size()), "senddate", str(a.time / 1000),
                "writer", a.writer);
    }

    private Map<String, Object> newsPage(int column, int page) {
        List<Object> data = new ArrayList<>();
        for (Article a : slice(newestFirst(a -> a.column == column), page, 10)) data.add(item(a));
        return obj("erro", "0", "name", COLUMNS[column], "data", data);
    }

    private Map<String, Object> focus() {
        List<Object> data = new ArrayList<>();
        for (Article a : newestFirst(a -> a.focus)) data.add(item(a));
        return obj("erro", "0", "name", "focus", "data", data);
    }

    private Map<String, Object> top5() {
        List<Object> data = new ArrayList<>();
        StringBuilder ident = new StringBuilder("zx");
        for (Article a : slice(newestFirst(a -> true), 1, 5)) {
            Map<String, Object> it = item(a);
            it.put("tid", tid(a));
            it.put("fid", "700");
            data.add(it);
            ident.append('-').append(a.aid);
        }
        return obj("erro", "0", "name", "zuixin", "ident", ident.toString(), "data", data);
    }

    private static String tid(Article a) { return str(9000 + a.aid); }

    private Map<String, Object> content(int aid) {
        Article a = articles.get(aid);
        if (a == null) return obj("erro", "1", "name", "article_content", "data", "文章不存在");
        List<Object> comments = new ArrayList<>();
        for (Comment c : a.comments) comments.add(obj("msg", c.msg(), "dtime", str(c.time() / 1000), "username", c.username()));
        String body = "<p>" + a.description + "</p><p><img src=\"" + NEWS + "/img/body" + a.aid
                + ".png\" width=\"300\" height=\"200\"></p><p>" + a.paragraph + "</p>";
        Map<String, Object> d = item(a);
        d.put("body", body);
        d.put("tid", tid(a));
        d.put("fid", "700");
        d.put("url", NEWS + "/html/" + a.aid + ".html");
        d.put("comment", comments);
        return obj("erro", "0", "name", "article_content", "data", Json.write(d));
    }

    private Map<String, Object> pictures(int page) {
        List<PicSet> sets = new ArrayList<>(picSets);
        sets.sort(Comparator.comparingLong(PicSet::time).reversed());
        List<Object> data = new ArrayList<>();
        for (PicSet s : slice(sets, page, 6)) {
            List<Object> urls = new ArrayList<>();
            for (int i = 1; i <= s.count(); i++) urls.add(NEWS + "/img/tuji" + s.aid() + "_" + i + ".png");
            data.add(obj("aid", str(s.aid()), "title", s.title(), "img", NEWS + "/img/tuji" + s.aid() + ".png",
                    "body", s.body(), "imgurls", urls, "url", NEWS + "/html/" + s.aid() + ".html"));
        }
        return obj("erro", "0", "name", "tuji", "data", data);
    }

    private Reply html(int aid) {
        String title, text;
        Article a = articles.get(aid);
        if (a != null) { title = a.title; text = a.description + " " + a.paragraph; }
        else {
            PicSet s = picSets.stream().filter(x -> x.aid() == aid).findFirst().orElse(null);
            if (s == null) return notFound();
            title = s.title(); text = s.body();
        }
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + Json.xml(title)
                + "</title></head><body><h1>" + Json.xml(title) + "</h1><p>" + Json.xml(text) + "</p></body></html>\n";
        return new Reply(200, "text/html; charset=UTF-8", utf8(page));
    }

    // ------------------------------------------------------------------ forum

    private Member member(Map<String, String> p) {
        Member m = members.get(p.getOrDefault("username", ""));
        return m != null && m.password.equals(p.get("password")) ? m : null;
    }

    private static Map<String, Object> loginFirst() { return obj("erro", "1", "data", "请先登录"); }

    private Map<String, Object> forumList() {
        String today = day(System.currentTimeMillis());
        List<Object> data = new ArrayList<>();
        for (Forum f : forums.values()) {
            int threads = 0, posts = 0, todayPosts = 0;
            for (Topic t : topics.values()) {
                if (!t.fid.equals(f.fid())) continue;
                threads++;
                posts += t.posts.size();
                for (Post p : t.posts) if (day(p.time()).equals(today)) todayPosts++;
            }
            data.add(obj("fid", f.fid(), "fup", f.fup(), "threads", str(threads), "posts", str(posts),
                    "todayposts", str(todayPosts), "name", f.name(), "viewperm", "1", "postperm", "1",
                    "replyperm", "1", "getattachperm", "1", "postattachperm", "1"));
        }
        return obj("erro", "0", "data", data);
    }

    private List<Topic> topicsNewestFirst(java.util.function.Predicate<Topic> which) {
        List<Topic> list = new ArrayList<>();
        for (Topic t : topics.values()) if (which.test(t)) list.add(t);
        list.sort(Comparator.comparingLong((Topic t) -> t.time).thenComparingInt(t -> t.tid).reversed());
        return list;
    }

    private Map<String, Object> topicItem(Topic t) {
        return obj("tid", str(t.tid), "fid", t.fid, "subject", t.subject, "author", t.author,
                "replies", str(t.posts.size() - 1), "views", str(t.views), "dateline", date(t.time), "status", "0");
    }

    private Map<String, Object> threadList(Map<String, String> p) {
        String fid = p.getOrDefault("fid", "");
        if (!forums.containsKey(fid)) return obj("erro", "1", "data", "版块不存在");
        String filter = p.getOrDefault("filter", "all");
        List<Topic> list = topicsNewestFirst(t -> t.fid.equals(fid)
                && (filter.equals("essen") ? t.digest : !filter.equals("sticky") || t.sticky));
        List<Object> data = new ArrayList<>();
        for (Topic t : slice(list, page(p), 20)) data.add(topicItem(t));
        return obj("erro", "0", "count", str(list.size()), "data", data);
    }

    private Map<String, Object> viewThread(Map<String, String> p) {
        Topic t = topics.get(toInt(p.get("tid")));
        if (t == null) return obj("erro", "1", "data", "主题不存在");
        int page = page(p);
        if (page == 1) t.views++;
        List<Object> data = new ArrayList<>();
        int from = (page - 1) * 10;
        for (int i = from; i < Math.min(from + 10, t.posts.size()); i++) {
            Post post = t.posts.get(i);
            data.add(obj("pid", str(post.pid()), "tid", str(t.tid), "fid", t.fid, "subject", i == 0 ? t.subject : "",
                    "author", post.author(), "username", post.author(), "message", post.message(),
                    "dateline", date(post.time()), "lou", i, "status", "0", "url", BBS + "/viewthread.php?tid=" + t.tid));
        }
        return obj("erro", "0", "pagecount", str(pages(t.posts.size(), 10)), "data", data);
    }

    private Map<String, Object> post(Map<String, String> p) {
        Member m = member(p);
        if (m == null) return loginFirst();
        String message = p.getOrDefault("message", "").trim();
        long now = System.currentTimeMillis();
        switch (p.getOrDefault("action", "")) {
            case "new" -> {
                String subject = p.getOrDefault("subject", "").trim();
                if (subject.isEmpty() || message.isEmpty()) return obj("erro", "1", "data", "标题和内容不能为空");
                String fid = p.getOrDefault("fid", "");
                if (!forums.containsKey(fid)) return obj("erro", "1", "data", "版块不存在");
                StringBuilder text = new StringBuilder(message);
                for (String pic : p.getOrDefault("pics", "").split(",")) {
                    if (uploads.containsKey(pic.trim())) {
                        text.append("<br/><img src=\"").append(BBS).append("/attachment/").append(pic.trim()).append("\"/>");
                    }
                }
                Topic t = new Topic();
                t.tid = nextTid++; t.fid = fid; t.time = now; t.author = m.username; t.subject = subject;
                t.posts.add(new Post(nextPid++, t.tid, now, m.username, text.toString()));
                topics.put(t.tid, t);
                return obj("erro", "0", "data", str(t.tid));
            }
            case "reply" -> {
                if (message.isEmpty()) return obj("erro", "1", "data", "回复内容不能为空");
                Topic t = topics.get(toInt(p.get("tid")));
                if (t == null) return obj("erro", "1", "data", "主题不存在");
                t.posts.add(new Post(nextPid++, t.tid, now, m.username, message));
                return obj("erro", "0", "data", "回复成功");
            }
            default -> { return obj("erro", "1", "data", "未知操作"); }
        }
    }

    private Map<String, Object> comment(Map<String, String> p) {
        Member m = member(p);
        if (m == null) return loginFirst();
        String message = p.getOrDefault("message", "").trim();
        if (message.isEmpty()) return obj("erro", "1", "data", "评论内容不能为空");
        Article a = articles.get(toInt(p.get("aid")));
        if (a == null) return obj("erro", "1", "data", "文章不存在");
        a.comments.add(new Comment(message, System.currentTimeMillis(), m.username));
        return obj("erro", "0", "data", "评论成功");
    }

    private static String userJson(Member m) {
        return Json.write(obj("uid", m.uid, "username", m.username, "gender", m.gender, "groupid", m.groupid,
                "email", m.email, "field_3", m.field3, "grouptitle", m.grouptitle, "sightml", m.sightml,
                "avatar", BBS + "/img/avatar" + m.uid + ".png"));
    }

    private Map<String, Object> logreg(Map<String, String> p) {
        String action = p.getOrDefault("action", "");
        if (action.equals("login")) {
            Member m = member(p);
            return m == null ? obj("erro", "1", "name", "login", "data", "用户名或密码错误")
                    : obj("erro", "0", "name", "login", "data", userJson(m));
        }
        if (!action.equals("register")) return obj("erro", "1", "name", action, "data", "未知操作");
        String name = p.getOrDefault("username", "").trim(), pw = p.getOrDefault("password", ""),
                pw2 = p.getOrDefault("password2", ""), email = p.getOrDefault("email", "").trim();
        if (name.isEmpty() || pw.isEmpty() || pw2.isEmpty() || email.isEmpty()) {
            return obj("erro", "1", "name", "register", "data", "请填写用户名、密码和邮箱");
        }
        if (!pw.equals(pw2)) return obj("erro", "1", "name", "register", "data", "两次输入的密码不一致");
        if (members.containsKey(name)) return obj("erro", "1", "name", "register", "data", "用户名已存在");
        Member m = new Member();
        m.uid = str(nextUid++); m.username = name; m.password = pw; m.email = email; m.gender = "保密";
        m.groupid = "10"; m.grouptitle = "新手上路"; m.field3 = ""; m.sightml = "";
        members.put(name, m);
        return obj("erro", "0", "name", "register", "data", userJson(m));
    }

    private Map<String, Object> editInfo(Map<String, String> p) {
        Member m = member(p);
        if (m == null) return obj("erro", "1", "name", "editinfo", "data", "请先登录");
        if (p.get("gender") != null) m.gender = p.get("gender");
        if (p.get("field_3") != null) m.field3 = p.get("field_3");
        if (p.get("email") != null) m.email = p.get("email");
        if (p.get("sightml") != null) m.sightml = p.get("sightml");
        return obj("erro", "0", "name", "editinfo");
    }

    private Map<String, Object> myThreads(Map<String, String> p) {
        Member m = member(p);
        if (m == null) return loginFirst();
        List<Topic> list = topicsNewestFirst(t -> t.author.equals(m.username));
        List<Object> data = new ArrayList<>();
        for (Topic t : slice(list, page(p), 20)) data.add(topicItem(t));
        return obj("erro", "0", "count", str(list.size()), "pagecount", str(pages(list.size(), 20)), "data", data);
    }

    private Map<String, Object> myReplies(Map<String, String> p) {
        Member m = member(p);
        if (m == null) return loginFirst();
        List<Post> list = new ArrayList<>();
        for (Topic t : topics.values()) {
            for (int i = 1; i < t.posts.size(); i++) if (t.posts.get(i).author().equals(m.username)) list.add(t.posts.get(i));
        }
        list.sort(Comparator.comparingLong(Post::time).thenComparingInt(Post::pid).reversed());
        List<Object> data = new ArrayList<>();
        for (Post post : slice(list, page(p), 20)) {
            Topic t = topics.get(post.tid());
            data.add(obj("tid", str(t.tid), "fid", t.fid, "pid", str(post.pid()), "subject", t.subject,
                    "author", m.username, "replies", str(t.posts.size() - 1), "views", str(t.views),
                    "dateline", date(post.time()), "message", post.message(), "status", "0"));
        }
        return obj("erro", "0", "count", str(list.size()), "pagecount", str(pages(list.size(), 20)), "data", data);
    }

    private Map<String, Object> upload(Map<String, String> p, byte[] body) {
        if (member(p) == null) return loginFirst();
        String name = p.getOrDefault("name", "");
        switch (p.getOrDefault("action", "")) {
            case "upload" -> {
                if (body.length == 0) return obj("erro", "1", "data", "图片内容为空");
                String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
                String server = nextUpload++ + "_" + (safe.isEmpty() ? "image.png" : safe);
                uploads.put(server, body);
                return obj("erro", "0", "data", server);
            }
            case "delete" -> {
                return uploads.remove(name) != null ? obj("erro", "0", "data", "图片已删除") : obj("erro", "1", "data", "图片不存在");
            }
            default -> { return obj("erro", "1", "data", "未知操作"); }
        }
    }

    private Reply attachment(String path) {
        if (!path.startsWith("/attachment/")) return notFound();
        byte[] b = uploads.get(path.substring("/attachment/".length()));
        if (b == null) return notFound();
        String type = b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 ? "image/jpeg"
                : b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' ? "image/gif" : "image/png";
        return new Reply(200, type, b);
    }

    private String versionText() {
        return "versionCode=" + versionCode + "\nversionName=" + versionName + "\ndownloadUrl=" + downloadUrl
                + "\nupdateLog=" + updateLog.replace("\\", "\\\\").replace("\r", "").replace("\n", "\\n") + "\n";
    }

    // ------------------------------------------------------------------ weather

    private List<String> citiesOf(String province) {
        List<String> out = new ArrayList<>();
        for (City c : cities) if (c.province().equals(province)) out.add(c.name() + " (" + c.code() + ")");
        return out;
    }

    private List<String> weather(String query) {
        String q = query == null ? "" : query.trim();
        String key = q.split("[ (]")[0];
        City c = cities.stream().filter(x -> x.name().equals(key) || x.code().equals(key)
                || q.contains("(" + x.code() + ")")).findFirst().orElse(null);
        List<String> out = new ArrayList<>();
        if (c == null) {
            for (int i = 0; i < 23; i++) out.add("");
            return out;
        }
        long now = System.currentTimeMillis();
        out.add(c.province()); out.add(c.name()); out.add(c.code()); out.add(c.code() + ".jpg"); out.add(date(now));
        // Here, unlike a live weather service, the three days are not a forecast: day d adds d
        // degrees to the seeded low and high, and every day repeats the same weather text, wind
        // and icon number. For low 5 and high 12, the days read 5℃/12℃, 6℃/13℃ and 7℃/14℃.
        for (int d = 0; d < 3; d++) {
            String day = new SimpleDateFormat("M月d日").format(new Date(now + d * 86_400_000L));
            String temp = (c.low() + d) + "℃/" + (c.high() + d) + "℃";
            out.add(d == 0 ? c.weather() + " " + temp : temp);
            out.add(day + " " + c.weather());
            out.add(c.wind());
            out.add(c.gif() + ".gif");
            out.add(c.gif() + ".gif");
        }
        out.add("今日天气实况：" + c.weather() + "；气温：" + c.low() + "℃到" + c.high() + "℃；" + c.wind());
        out.add("穿衣指数：" + (c.high() < 10 ? "天气冷，建议着厚外套。" : "天气舒适，建议着薄外套。"));
        out.add(c.name() + "位于" + c.province() + "，气象站编号" + c.code() + "。");
        return out;
    }

    // ------------------------------------------------------------------ helpers

    private static Reply json(Map<String, Object> o) {
        return new Reply(200, "application/json; charset=UTF-8", utf8(Json.write(o)));
    }

    private static Reply xml(List<String> strings) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ArrayOfString xmlns=\"http://WebXml.com.cn/\">");
        for (String s : strings) sb.append(s.isEmpty() ? "<string/>" : "<string>" + Json.xml(s) + "</string>");
        return new Reply(200, "text/xml; charset=utf-8", utf8(sb.append("</ArrayOfString>").toString()));
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain; charset=UTF-8", utf8("not found"));
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static <T> List<T> slice(List<T> list, int page, int size) {
        int from = (Math.max(page, 1) - 1) * size;
        return from >= list.size() ? List.of() : list.subList(from, Math.min(from + size, list.size()));
    }

    static int pages(int n, int size) { return Math.max(1, (n + size - 1) / size); }

    static int page(Map<String, String> p) { return Math.max(1, toInt(p.get("page"))); }

    static int toInt(String s) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String str(long n) { return String.valueOf(n); }

    static String date(long millis) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis)); }

    static String day(long millis) { return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis)); }

    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }
}
