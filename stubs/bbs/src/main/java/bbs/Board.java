/*
 * Stand-in of the 2ch-style boards (an outside server): one board stored in a folder.
 */
package bbs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A board kept as {@code <data>/<host>/<path>/SETTING.TXT} (lines {@code KEY=value}: BBS_TITLE, CATEGORY), an
 * optional {@code head.txt} and {@code dat/<key>.dat} files in 2ch form, MS932 lines
 * {@code name<>mail<>date ID<>body<>title} (title on line 1).
 * Every answer is computed from these files.
 */
public class Board {
    public static final Charset MS932 = Charset.forName("MS932");
    public static final Charset EUC = Charset.forName("EUC-JP");

    final String host;
    final String path;
    final File dir;

    Board(String host, String path, File dir) {
        this.host = host;
        this.path = path;
        this.dir = dir;
    }

    /** 1 = 2ch, 2 = machi (host holds machi.to), 3 = livedoor (host holds livedoor.jp). */
    public int type() {
        return host.contains("machi.to") ? 2 : host.contains("livedoor.jp") ? 3 : 1;
    }

    /** The board URL, ending in '/'. */
    public String url() {
        return "http://" + host + "/" + path + "/";
    }

    public Map<String, String> setting() throws IOException {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (String line : Files.readAllLines(new File(dir, "SETTING.TXT").toPath(), MS932)) {
            int i = line.indexOf('=');
            if (i > 0) {
                m.put(line.substring(0, i), line.substring(i + 1));
            }
        }
        return m;
    }

    /** head.txt, the board's local rule (MS932 HTML): its own head.txt file, else one made from its SETTING.TXT. */
    public byte[] head() throws IOException {
        File f = new File(dir, "head.txt");
        return f.isFile() ? Files.readAllBytes(f.toPath())
                : ("<b>" + setting().get("BBS_TITLE") + "のローカルルール</b><br>カテゴリ: " + setting().get("CATEGORY") + "<br>").getBytes(MS932);
    }

    public File datFile(String key) {
        return new File(dir, "dat/" + key + ".dat");
    }

    /** The dat lines of a thread, or null when there is no such thread. */
    public List<String> dat(String key) throws IOException {
        File f = datFile(key);
        return f.isFile() ? Files.readAllLines(f.toPath(), MS932) : null;
    }

    /** Thread keys, the latest written first (file time, then key). */
    public List<String> keys() {
        File[] files = new File(dir, "dat").listFiles();
        List<File> list = new ArrayList<File>(files == null ? new ArrayList<File>() : Arrays.asList(files));
        list.sort((a, b) -> a.lastModified() != b.lastModified() ? Long.compare(b.lastModified(), a.lastModified())
                : b.getName().compareTo(a.getName()));
        List<String> keys = new ArrayList<String>();
        for (File f : list) {
            if (f.getName().endsWith(".dat")) {
                keys.add(f.getName().substring(0, f.getName().length() - 4));
            }
        }
        return keys;
    }

    /** Field n of a dat line split on {@code <>}, or "" when the line is shorter. */
    public static String field(String line, int n) {
        String[] f = line.split("<>", -1);
        return n < f.length ? f[n] : "";
    }

    /**
     * subject.txt as the board type writes it: 2ch {@code KEY.dat<>title (N)} in MS932, machi
     * {@code KEY.cgi,title(N)} in MS932, livedoor {@code KEY.cgi,title(N)} in EUC-JP.
     */
    public byte[] subject() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String key : keys()) {
            List<String> dat = dat(key);
            String title = field(dat.get(0), 4);
            if (type() == 1) {
                sb.append(key).append(".dat<>").append(title).append(" (").append(dat.size()).append(")\n");
            } else {
                sb.append(key).append(".cgi,").append(title).append('(').append(dat.size()).append(")\n");
            }
        }
        return sb.toString().getBytes(type() == 3 ? EUC : MS932);
    }

    /**
     * A thread's posts from number {@code from} on, numbered: machi {@code no<>name<>mail<>date ID<>body<>title}
     * in MS932, livedoor {@code no<>name<>mail<>date<>body<>title<>id} in EUC-JP; null when there is no such thread.
     */
    public byte[] numbered(String key, int from) throws IOException {
        List<String> dat = dat(key);
        if (dat == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int no = from; no <= dat.size(); no++) {
            String line = dat.get(no - 1);
            if (type() == 3) {
                String date = field(line, 2);
                int i = date.indexOf(" ID:");
                line = field(line, 0) + "<>" + field(line, 1) + "<>" + (i < 0 ? date : date.substring(0, i)) + "<>" + field(line, 3)
                        + "<>" + field(line, 4) + "<>" + (i < 0 ? "" : date.substring(i + 4));
            }
            sb.append(no).append("<>").append(line).append('\n');
        }
        return sb.toString().getBytes(type() == 3 ? EUC : MS932);
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** An RSS 2.0 feed of the board's threads (UTF-8). */
    public byte[] rss() throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>");
        sb.append("<title>").append(xml(setting().get("BBS_TITLE"))).append("</title><link>").append(url())
                .append("</link><description>").append(xml(setting().get("BBS_TITLE"))).append("</description>\n");
        for (String key : keys()) {
            sb.append("<item><title>").append(xml(field(dat(key).get(0), 4))).append("</title><link>http://").append(host)
                    .append("/test/read.cgi/").append(path).append('/').append(key).append("/</link></item>\n");
        }
        return sb.append("</channel></rss>\n").toString().getBytes("UTF-8");
    }
}
