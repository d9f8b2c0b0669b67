/*
 * Stand-in of the 2ch-style boards (an outside server): a small HTTP server over a data folder.
 */
package bbs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the boards stored under a data folder ({@code <data>/<host>/<board path>/}, see {@link Board}), by the
 * request's host: as an HTTP proxy (absolute-URI requests) or directly (Host header). Answers:
 * {@code /bbsmenu.html} (any host), per board, {@code subject.txt}, {@code index.rss} and {@code head.txt}, and
 * the files under {@code <data>/<host>/movie/}. An empty folder is first filled with a small set of 2ch, machi
 * and livedoor boards and threads.
 * <p>Usage: {@code java -cp bbs-stub.jar bbs.BbsServer <port> <data folder>} (port 0 picks a free one).
 */
public class BbsServer {
    private final File data;
    private HttpServer server;
    private final Web web;

    public BbsServer(File data) {
        this.data = data;
        this.web = new Web(this, data);
    }

    public static void main(String[] args) throws Exception {
        BbsServer s = new BbsServer(new File(args[1]));
        s.start(Integer.parseInt(args[0]));
        System.out.println("bbs stand-in on 127.0.0.1:" + s.port() + " data=" + s.data.getAbsolutePath());
    }

    /** Starts on the loopback address (port 0 = a free port), filling an empty data folder first. */
    public void start(int port) throws IOException {
        if (boards().isEmpty()) {
            seed();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Every board in the data folder: each folder that holds a SETTING.TXT. */
    public List<Board> boards() {
        List<Board> list = new ArrayList<Board>();
        File[] hosts = data.listFiles(File::isDirectory);
        if (hosts != null) {
            java.util.Arrays.sort(hosts);
            for (File h : hosts) {
                find(list, h.getName(), "", h);
            }
        }
        return list;
    }

    private void find(List<Board> list, String host, String path, File dir) {
        if (new File(dir, "SETTING.TXT").isFile()) {
            list.add(new Board(host, path, dir));
        }
        File[] subs = dir.listFiles(File::isDirectory);
        if (subs != null) {
            java.util.Arrays.sort(subs);
            for (File d : subs) {
                find(list, host, path.isEmpty() ? d.getName() : path + "/" + d.getName(), d);
            }
        }
    }

    /** The board a request path lies in, or null. */
    public Board board(String host, String path) {
        for (Board b : boards()) {
            if (b.host.equals(host) && path.startsWith("/" + b.path + "/")) {
                return b;
            }
        }
        return null;
    }

    /** bbsmenu.html: {@code <B>category</B>} then the category's boards as unquoted upper-case links. */
    public byte[] menu() throws IOException {
        Map<String, StringBuilder> cats = new LinkedHashMap<String, StringBuilder>();
        for (Board b : boards()) {
            StringBuilder sb = cats.computeIfAbsent(b.setting().get("CATEGORY"), k -> new StringBuilder());
            // every board opens in a new window, as 2ch's bbsmenu.html writes its links
            sb.append("<A HREF=").append(b.url()).append(" TARGET=_blank>")
                    .append(b.setting().get("BBS_TITLE")).append("</A><br>\n");
        }
        StringBuilder sb = new StringBuilder("<HTML><HEAD><TITLE>BBS MENU</TITLE></HEAD><BODY>\n");
        for (Map.Entry<String, StringBuilder> e : cats.entrySet()) {
            sb.append("<BR><BR><B>").append(e.getKey()).append("</B><BR>\n").append(e.getValue());
        }
        return sb.append("</BODY></HTML>\n").toString().getBytes(Board.MS932);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : String.valueOf(ex.getRequestHeaders().getFirst("Host"));
            host = host.replaceFirst(":\\d+$", "");
            String path = uri.getPath();
            Board b = board(host, path);
            byte[] body = null;
            String type = "text/plain";
            if (path.equals("/bbsmenu.html")) {
                body = menu();
                type = "text/html; charset=Shift_JIS";
            } else if (b != null && path.equals("/" + b.path + "/subject.txt")) {
                body = b.subject();
                type = b.type() == 3 ? "text/plain; charset=EUC-JP" : "text/plain; charset=Shift_JIS";
            } else if (b != null && path.equals("/" + b.path + "/index.rss")) {
                body = b.rss();
                type = "application/rss+xml; charset=UTF-8";
            } else if (b != null && path.equals("/" + b.path + "/head.txt")) {
                body = b.head();
                type = "text/html; charset=Shift_JIS";
            } else if ((body = dat(host, path)) != null) {
                type = host.contains("livedoor.jp") ? "text/plain; charset=EUC-JP" : "text/plain; charset=Shift_JIS";
            } else if (path.startsWith("/movie/") && (body = movie(host, path)) != null) {
                type = path.endsWith(".3gp") ? "video/3gpp" : "video/mpeg";
            } else if (web.answer(ex, host, path)) {
                return;
            }
            if (body == null) {
                send(ex, 404, "text/plain", ("not found: " + host + path).getBytes("UTF-8"));
            } else {
                send(ex, 200, type, body);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    /**
     * A thread in the form its board type serves it, or null (404) when there is no such thread: 2ch
     * {@code <board>/dat/<key>.dat} as stored, machi {@code bbs/offlaw.cgi/<BBS>/<KEY>/[from-]} and livedoor
     * {@code bbs/rawmode.cgi/<DIR>/<BBS>/<KEY>/[from-]} from post {@code from} on (see {@link Board#numbered}).
     */
    public byte[] dat(String host, String path) throws IOException {
        Matcher m = Pattern.compile("^/(.+)/dat/(\\d+)\\.dat$").matcher(path);
        if (m.find()) {
            Board b = board(host, "/" + m.group(1) + "/");
            // The whole dat file is always sent, because this stub ignores Range and
            // If-Modified-Since and sends no Last-Modified. 2ch serves a dat as a static file, so
            // it can answer with only the bytes past a given offset, or with 304 when the file has
            // not changed.
            return b != null && b.type() == 1 && b.datFile(m.group(2)).isFile() ? Files.readAllBytes(b.datFile(m.group(2)).toPath()) : null;
        }
        m = Pattern.compile("^/bbs/(offlaw|rawmode)\\.cgi/(.+)/(\\d+)/?(?:(\\d+)-)?$").matcher(path);
        Board b = m.find() ? board(host, "/" + m.group(2) + "/") : null;
        return b == null || b.type() == 1 ? null : b.numbered(m.group(3), m.group(4) == null ? 1 : Integer.parseInt(m.group(4)));
    }

    /** Sends a reply, gzipped when the request accepts gzip. */
    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        String ae = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (ae != null && ae.contains("gzip")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
                gz.write(body);
            }
            body = bos.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** A 2ch date field for a unix time, e.g. {@code 2023/11/15(水) 07:13:20.00 ID:...}. */
    public static String date(long sec, String id) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd(E) HH:mm:ss.00", Locale.JAPAN);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return f.format(new Date(sec * 1000)) + " ID:" + id;
    }

    /** Writes a board folder with its SETTING.TXT. */
    public Board addBoard(String host, String path, String title, String category) throws IOException {
        File dir = new File(data, host + "/" + path);
        new File(dir, "dat").mkdirs();
        Files.write(new File(dir, "SETTING.TXT").toPath(),
                ("BBS_TITLE=" + title + "\nCATEGORY=" + category + "\n").getBytes(Board.MS932));
        return new Board(host, path, dir);
    }

    /** Writes a thread of {@code count} posts, one every ten minutes from its key; the file time is the last post. */
    public static void addThread(Board b, long key, String title, int count) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append("名無しさん<>").append(i == 0 ? "" : "sage").append("<>").append(date(key + i * 600L, "ID" + (key % 1000 + i)))
                    .append("<>").append(i == 0 ? title + "の本文です。" : "&gt;&gt;1 レス" + (i + 1)).append(" <br> 二行目 <>")
                    .append(i == 0 ? title : "").append('\n');
        }
        File f = b.datFile(Long.toString(key));
        Files.write(f.toPath(), sb.toString().getBytes(Board.MS932));
        f.setLastModified((key + (count - 1) * 600L) * 1000);
    }

    /** A movie file stored under {@code <data>/<host>/movie/}, or null. */
    private byte[] movie(String host, String path) throws IOException {
        File f = new File(data, host + path);
        return f.isFile() && !path.contains("..") ? Files.readAllBytes(f.toPath()) : null;
    }

    /** Makes {@code movie.2ch.sc/movie/sample.mpg}, six seconds of test picture and tone, with ffmpeg (when it is there). */
    private void makeMovie() {
        File f = new File(data, "movie.2ch.sc/movie/sample.mpg");
        f.getParentFile().mkdirs();
        try {
            Process p = new ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=duration=6:size=176x144:rate=25",
                    "-f", "lavfi", "-i", "sine=frequency=440:duration=6", "-c:v", "mpeg1video", "-b:v", "100k",
                    "-c:a", "mp2", "-b:a", "64k", f.getPath()).redirectErrorStream(true)
                    .redirectOutput(new File(f.getParentFile(), "ffmpeg.log")).start();
            p.waitFor();
        } catch (Exception e) {
            System.out.println("no movie made (ffmpeg): " + e);
        }
    }

    /** The boards and threads an empty folder starts with. */
    private void seed() throws IOException {
        long base = 1700000000L;
        Board news = addBoard("news.2ch.sc", "newsplus", "ニュース速報+", "ニュース");
        for (int i = 0; i < 45; i++) {
            addThread(news, base + i * 3600L, "【速報】ニュース" + (i + 1) + "番目" + (i % 3 == 0 ? " 天気" : ""), 1 + (i * 7) % 12);
        }
        Files.write(new File(news.dir, "head.txt").toPath(), "<b>ローカルルール</b><br>スレ立ては一日一つまで<br>".getBytes(Board.MS932));
        Board hobby = addBoard("hobby11.2ch.sc", "chakumelo", "着メロ～着うた", "趣味");
        addThread(hobby, base + 100, "FOMA90xでW2Ch &amp; 専用ビューア Part1", 5);
        addThread(hobby, base + 200, "着うた総合", 3);
        Board jbbs = addBoard("jbbs.livedoor.jp", "news/1234", "したらばニュース", "ニュース");
        addThread(jbbs, base + 300, "したらばのスレ", 4);
        addThread(jbbs, base + 400, "二つ目のスレ", 2);
        Board machi = addBoard("tokyo.machi.to", "tokyo", "東京都", "地域");
        addThread(machi, base + 500, "新宿のスレ", 6);
        addThread(machi, base + 600, "渋谷のスレ", 3);
        web.seed();
        makeMovie();
    }
}
