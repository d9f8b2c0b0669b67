package unnamed;

import w2ch.app.W2Ch;

public abstract
class BoardStore extends RecordList {
    public abstract String getFileName();
    public abstract FileStorage openStore(String key);

    public final String pathFor(String sub)
    {
        // An empty sub gives the bare file name; otherwise the result is name.sub.
        if ("".equals(sub)) return getFileName();

        StringBuffer sb;
        sb = new StringBuffer();
        sb.append(getFileName());
        sb.append(".");
        sb.append(sub);
        return sb.toString();
    }

    public final
    FileStorage currentStore()
    {
        String ap_name;
        ap_name = W2Ch.getInstance().getFolder();
        FileStorage acc;
        acc = openStore(ap_name);
        return acc;
    }

    public final
    void importDirectory(String ap_name)
    {
        FileStorage acc;
        acc = openStore(ap_name);
        if (!acc.isReadable()) return;

        String file_name;
        file_name = pathFor(ap_name);
        if (!acc.exists(file_name)) return;

        // The loaded list replaces what is in memory before the import pass runs.
        deserialize(acc.readBytes(file_name));

        if (acc instanceof AccessRecord) {
            W2Ch app;
            app = W2Ch.getInstance();

            boolean d;
            d = false;
            for (int i = 0; i < size(); i++) {
                BoardEntry ss;
                ss = (BoardEntry) elementAt(i);
                boolean f;
                f = false;

                String m;
                m = ss.stamp;
                // Only entries whose stamp starts with "__" are imported; an empty (null) stamp is
                // not.
                if (m != null && m.indexOf("__") == 0) {
                    f = true;
                }
                if (!f) continue;

                StringBuffer status_sb;
                status_sb = new StringBuffer();
                status_sb.append("インポート中　");
                status_sb.append(m);
                W2Ch.showStatus(status_sb.toString());

                // A new stamp is given before the copy, so the files are written under the new
                // name while m still holds the old name.
                ss.touchStamp();
                if (ss instanceof BookmarkEntry2) {
                    AccessRecord cache;
                    cache = ServiceLocator.getFileCache();
                    byte[] raw;
                    raw = cache.readBytes(m);
                    cache = ServiceLocator.getFileCache();
                    status_sb = new StringBuffer();
                    status_sb.append(ss.stamp);
                    status_sb.append(".jar");
                    cache.write(status_sb.toString(), raw);
                    cache = ServiceLocator.getFileCache();
                    // The old file is overwritten with a marker rather than deleted.
                    cache.write(m, "import".getBytes());
                } else {
                    int n;
                    n = 0;
                    status_sb = new StringBuffer();
                    // Any other entry's stamp is a colon-separated list of names, and each one is
                    // copied to stamp.N. For example, "a:b" becomes stamp.0 and stamp.1.
                    for (int j = 0; j < m.length(); j++) {
                        int ch;
                        ch = m.charAt(j);
                        if (ch == ':') {
                            AccessRecord cache;
                            cache = ServiceLocator.getFileCache();
                            byte[] raw;
                            raw = cache.readBytes(status_sb
                                                  .toString());
                            cache = ServiceLocator.getFileCache();
                            StringBuffer xx;
                            xx = new StringBuffer();
                            xx.append(ss.stamp);
                            xx.append(".");
                            xx.append(n++);
                            cache.write(xx.toString(), raw);

                            cache = ServiceLocator.getFileCache();
                            cache.write(status_sb.toString(),
                                        "import".getBytes());
                            status_sb = new StringBuffer();
                            continue;
                        }
                        status_sb.append((char) ch);
                    }
                    AccessRecord cache;
                    cache = ServiceLocator.getFileCache();
                    byte[] raw;
                    raw = cache.readBytes(status_sb.toString());

                    cache = ServiceLocator.getFileCache();
                    StringBuffer xx;
                    xx = new StringBuffer();
                    xx.append(ss.stamp);
                    xx.append(".");
                    xx.append(n);
                    cache.write(xx.toString(), raw);

                    cache = ServiceLocator.getFileCache();
                    cache.write(status_sb.toString(), "import".getBytes());
                }
                d = true;
            }

            // The list is written back only when some entry was renamed, so the new stamps are
            // saved.
            if (d) {
                exportDirectory(ap_name);
            }
        }
    }

    public final
    void exportDirectory(String ap_name)
    {
        FileStorage acc;
        acc = openStore(ap_name);
        // Export does nothing if the store cannot be written.
        if (!acc.isWritable()) return;

        byte[] data;
        data = serialize();

        String file_name;
        file_name = pathFor(ap_name);
        acc.write(file_name, data);
    }

    public final
    void save()
    {
        W2Ch app;
        app = W2Ch.getInstance();
        String ap_name;
        ap_name = app.getFolder();
        exportDirectory(ap_name);
    }
}
