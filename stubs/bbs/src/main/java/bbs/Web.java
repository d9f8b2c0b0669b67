/*
 * Stand-in of the 2ch-style boards (an outside server): thread pages, posting, the find title search and plain web
 * files, and of the Google and YouTube searches (outside servers) over those files.
 */
package bbs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;

/**
 * The board pages a browser sees: {@code test/read.cgi/<board>/<key>/} (the thread as Shift_JIS HTML),
 * {@code test/bbs.cgi} (a post, MS932 form {@code bbs,key,FROM,mail,MESSAGE[,subject]}, appended to the stored dat,
 * or a new thread when there is no key), the title search on any {@code find.} host (the 2ch.sc page in EUC-JP for
 * {@code STR=}, a UTF-8 list for {@code q=}), the files under {@code <data>/www/<host>/} (type by extension;
 * {@code .htm} is sent without a charset), and the Google and YouTube searches over those files.
 */
class Web {
    private static final Pattern READ = Pattern.compile("^/test/read\\.cgi/(.+)/(\\d+)(/.*)?$");
    private static final String[][] TYPES = {{".html", "text/html; charset=Shift_JIS"}, {".htm", "text/html"},
        {".txt", "text/plain; charset=Shift_JIS"}, {".jpg", "image/jpeg"}, {".pdf", "application/pdf"}, {".3gp", "video/3gpp"}};

    private final BbsServer server;
    private final File www;

    Web(BbsServer server, File data) {
        this.server = server;
        this.www = new File(data, "www");
    }

    /** Answers the request when it is one of these pages; false leaves it to the caller. */
    boolean answer(HttpExchange ex, String host, String path) throws IOException {
        Matcher m = READ.matcher(path);
        if (m.matches()) {
            Board b = server.board(host, "/" + m.group(1) + "/");
            List<String> dat = b == null ? null : b.dat(m.group(2));
            if (dat == null) {
                return false;
            }
            StringBuilder sb = new StringBuilder("<html><head><title>").append(Board.field(dat.get(0), 4)).append("</title></head><body><dl>\n");
            for (int i = 0; i < dat.size(); i++) {
                String l = dat.get(i);
                sb.append("<dt>").append(i + 1).append(" ：<b>").append(Board.field(l, 0)).append("</b>：").append(Board.field(l, 2))
                        .append("<dd>").append(Board.field(l, 3)).append("<br><br>\n");
            }
            BbsServer.send(ex, 200, "text/html; charset=Shift_JIS", sb.append("</dl></body></html>\n").toString().getBytes(Board.MS932));
        } else if (path.equals("/test/bbs.cgi") && "POST".equals(ex.getRequestMethod())) {
            String error = post(host, form(read(ex), Board.MS932));
            String title = error == null ? "書きこみました。" : "ＥＲＲＯＲ！";
            String text = error == null ? "書きこみが終わりました。" : "ＥＲＲＯＲ：" + error;
            BbsServer.send(ex, 200, "text/html; charset=Shift_JIS", ("<html><head><title>" + title + "</title></head><body>" + text
                    + "<br></body></html>\n").getBytes(Board.MS932));
        } else if (host.startsWith("p2.") && path.equals("/getf.cgi")) {
            // 関連キーワード: the words of the thread's title (query: its read.cgi URL), each a find search
            String url = String.valueOf(ex.getRequestURI().getRawQuery());
            Matcher r = READ.matcher(url.replaceFirst("^http://[^/]+", ""));
            Board b = r.matches() ? server.board(url.replaceFirst("^http://([^/]+).*$", "$1"), "/" + r.group(1) + "/") : null;
            List<String> dat = b == null ? null : b.dat(r.group(2));
            if (dat == null) {
                return false;
            }
            StringBuilder sb = new StringBuilder("<html><head><title>関連キーワード</title></head><body>\n");
            for (String w : Board.field(dat.get(0), 4).split("[\\s【】()]+")) {
                sb.append(w.isEmpty() ? "" : "<a href=\"http://find.2ch.net/?STR=" + URLEncoder.encode(w, "MS932") + "\">" + w + "</a><br>\n");
            }
            BbsServer.send(ex, 200, "text/html; charset=Shift_JIS", sb.append("</body></html>\n").toString().getBytes(Board.MS932));
        } else if (host.startsWith("find.") && path.equals("/") || host.startsWith("find.") && path.equals("/search")) {
            find(ex, host);
        } else if (host.startsWith("www.google.") && path.equals("/search") || host.startsWith("www.youtube.") && path.equals("/results")) {
            search(ex, host.startsWith("www.google."));
        } else {
            File f = new File(www, host + (path.endsWith("/") ? path + "index.html" : path));
            if (path.contains("..") || !f.isFile()) {
                return false;
            }
            String type = "application/octet-stream";
            for (String[] t : TYPES) {
                type = f.getName().endsWith(t[0]) ? t[1] : type;
            }
            BbsServer.send(ex, 200, type, Files.readAllBytes(f.toPath()));
        }
        return true;
    }

    private static String read(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0;) {
            bos.write(buf, 0, n);
        }
        return bos.toString("ISO-8859-1");
    }

    /** A form or query string decoded in the given charset. */
    static Map<String, String> form(String s, Charset cs) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        for (String kv : s == null ? new String[0] : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                m.put(kv.substring(0, i), decode(kv.substring(i + 1), cs));
            }
        }
        return m;
    }

    /** Percent-decoding to bytes first (URLDecoder would split a Shift_JIS pair whose second byte is a plain letter). */
    static String decode(String s, Charset cs) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                bos.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bos.write(c == '+' ? ' ' : c);
            }
        }
        return new String(bos.toByteArray(), cs);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Appends the post to its thread, or starts a thread; returns the refusal, or null when written. */
    private String post(String host, Map<String, String> f) throws IOException {
        Board b = f.get("bbs") == null ? null : server.board(host, "/" + f.get("bbs") + "/");
        String msg = f.getOrDefault("MESSAGE", "").trim();
        String key = f.getOrDefault("key", "");
        String subject = f.getOrDefault("subject", "").trim();
        if (b == null) {
            return "板がありません！";
        } else if (msg.isEmpty()) {
            return "本文がありません！";
        } else if (key.isEmpty() && subject.isEmpty()) {
            return "サブジェクトが存在しません！";
        } else if (!key.isEmpty() && b.dat(key) == null) {
            return "このスレッドには書き込めません。";
        }
        long now = System.currentTimeMillis() / 1000;
        String name = f.getOrDefault("FROM", "").trim();
        String line = html(name.isEmpty() ? "名無しさん" : name) + "<>" + html(f.getOrDefault("mail", "")) + "<>"
                + BbsServer.date(now, Long.toString(now % 100000, 36)) + "<>" + html(msg).replaceAll("\r?\n", " <br> ") + " <>"
                + (key.isEmpty() ? html(subject) : "") + "\n";
        File dat = b.datFile(key.isEmpty() ? Long.toString(now) : key);
        synchronized (this) {
            Files.write(dat.toPath(), line.getBytes(Board.MS932), java.nio.file.StandardOpenOption.CREATE,
                    java.nio.file.StandardOpenOption.APPEND);
        }
        return null;
    }

    /** The title search over every board's threads. */
    private void find(HttpExchange ex, String host) throws IOException {
        boolean sc = ex.getRequestURI().getRawQuery() != null && ex.getRequestURI().getRawQuery().contains("STR=");
        Map<String, String> q = form(ex.getRequestURI().getRawQuery(), sc ? Board.MS932 : Charset.forName("UTF-8"));
        String kw = q.getOrDefault(sc ? "STR" : "q", "");
        List<String[]> hits = new ArrayList<String[]>();
        for (Board b : server.boards()) {
            for (String key : b.keys()) {
                List<String> dat = b.dat(key);
                String title = Board.field(dat.get(0), 4);
                if (!kw.isEmpty() && title.contains(kw)) {
                    hits.add(new String[] {"http://" + b.host + "/test/read.cgi/" + b.path + "/" + key + "/", title,
                        Integer.toString(dat.size()), b.setting().get("BBS_TITLE")});
                }
            }
        }
        StringBuilder sb = new StringBuilder("<html><head><title>").append(html(kw)).append(" - スレッド検索</title></head><body>\n");
        if (!sc) {
            for (String[] h : hits) {
                sb.append("<a href=\"").append(h[0]).append("\">").append(html(h[1])).append(" (").append(h[2]).append(")</a><br>\n");
            }
            BbsServer.send(ex, 200, "text/html; charset=UTF-8", sb.append("</body></html>\n").toString().getBytes("UTF-8"));
            return;
        }
        int count = Integer.parseInt(q.getOrDefault("COUNT", "10"));
        int offset = Integer.parseInt(q.getOrDefault("OFFSET", "0"));
        int end = Math.min(hits.size(), offset + count);
        if (offset < end) {
            sb.append("<p>").append(hits.size()).append("スレ中 ").append(offset + 1).append("〜").append(end).append("スレ目</p>\n<dl>\n");
        }
        for (int i = offset; i < end; i++) {
            String[] h = hits.get(i);
            sb.append("<dt><a href=\"").append(h[0]).append("\">").append(html(h[1])).append("</a> (").append(h[2]).append(") - ")
                    .append(html(h[3])).append("</dt>\n");
        }
        sb.append("</dl><table><tr><td>");
        String link = "http://" + host + "/?STR=" + URLEncoder.encode(kw, "MS932") + "&COUNT=" + count + "&OFFSET=";
        for (int p = 0; p * count < hits.size(); p++) {
            sb.append(p * count == offset ? "<font color=red>" + (p + 1) + "</font>"
                    : "<a href=\"" + link + p * count + "\">" + (p + 1) + "</a>").append(' ');
        }
        if (end < hits.size()) {
            sb.append("<a href=\"").append(link).append(end).append("\">次へ</a>");
        }
        BbsServer.send(ex, 200, "text/html; charset=EUC-JP", sb.append("</td></tr></table></body></html>\n").toString().getBytes(Board.EUC));
    }

    /** A web search over the files kept here: Google's over the pages' text, YouTube's over the movies' names. */
    private void search(HttpExchange ex, boolean pages) throws IOException {
        String kw = form(ex.getRequestURI().getRawQuery(), Board.MS932).getOrDefault(pages ? "q" : "search_query", "");
        StringBuilder sb = new StringBuilder("<html><head><title>").append(html(kw)).append(" - 検索</title></head><body>\n");
        File[] hosts = www.listFiles(File::isDirectory);
        for (File h : hosts == null ? new File[0] : hosts) {
            for (File f : h.listFiles(File::isFile)) {
                String name = f.getName();
                boolean movie = name.matches(".*\\.(3gp|mpg|flv)$");
                String text = pages && name.matches(".*\\.html?$") ? new String(Files.readAllBytes(f.toPath()), Board.MS932) : name;
                // Matching is a plain case-sensitive substring test over each whole file, markup
                // included, and hits come in folder order, unlike the real Google and YouTube
                // searches, which rank their results.
                if (!kw.isEmpty() && pages != movie && text.contains(kw)) {
                    sb.append("<a href=\"http://").append(h.getName()).append('/').append(name).append("\">").append(name).append("</a><br>\n");
                }
            }
        }
        BbsServer.send(ex, 200, "text/html; charset=Shift_JIS", sb.append("</body></html>\n").toString().getBytes(Board.MS932));
    }

    /** The web files an empty folder starts with: pages (with and without a charset, a frame set), a JPEG, a PDF, a movie. */
    void seed() throws IOException {
        File dir = new File(www, "www.w2ch.test");
        dir.mkdirs();
        Files.write(new File(dir, "index.html").toPath(), ("<html><head><title>テストのページ</title>\n"
                + "<link rel=\"alternate\" type=\"application/rss+xml\" title=\"ニュース\" href=\"http://news.2ch.sc/newsplus/index.rss\">\n"
                + "</head><body><h1>見出し</h1>本文です。<br>\n<a href=\"plain.htm\">文字コードなし</a>\n"
                + "<img src=\"photo.jpg\" alt=\"写真\"> <a href=\"doc.pdf\">PDF</a> <a href=\"movie.3gp\">動画</a>\n"
                + "</body></html>\n").getBytes(Board.MS932));
        Files.write(new File(dir, "plain.htm").toPath(), "<html><body>文字コードの指定がないページ</body></html>\n".getBytes(Board.MS932));
        Files.write(new File(dir, "frame.html").toPath(), ("<html><head><title>フレーム</title></head><frameset cols=\"50%,50%\">"
                + "<frame name=\"menu\" src=\"plain.htm\"><frame name=\"main\" src=\"index.html\"></frameset></html>\n").getBytes(Board.MS932));
        // 640x480, one colour per quarter
        BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color[] c = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
        for (int i = 0; i < 4; i++) {
            g.setColor(c[i]);
            g.fillRect(i % 2 * 320, i / 2 * 240, 320, 240);
        }
        g.dispose();
        ImageIO.write(img, "jpg", new File(dir, "photo.jpg"));
        Files.write(new File(dir, "doc.pdf").toPath(), pdf("W2Ch PDF text"));
        Files.write(new File(dir, "movie.3gp").toPath(), new byte[] {0, 0, 0, 20, 'f', 't', 'y', 'p', '3', 'g', 'p', '4', 0, 0, 2, 0, '3', 'g', 'p', '4'});
    }

    /** A one-page PDF showing one line of ASCII text, with a correct cross-reference table. */
    static byte[] pdf(String text) throws IOException {
        String content = "BT /F1 12 Tf 72 720 Td (" + text + ") Tj ET";
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        bos.write("%PDF-1.4\n".getBytes("US-ASCII"));
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", bos.size()));
            bos.write(((i + 1) + " 0 obj\n" + objs[i] + "\nendobj\n").getBytes("US-ASCII"));
        }
        int start = bos.size();
        bos.write((xref + "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n").getBytes("US-ASCII"));
        return bos.toByteArray();
    }
}
