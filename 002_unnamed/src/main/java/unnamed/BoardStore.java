/*
 * Loads and saves a record list as one file in a folder's storage, and migrates imported entries.
 * importDirectory reads the file and deserializes it into the list. For an AccessRecord store it
 * then gives each entry whose stamp starts with "__" a fresh stamp, copies that entry's cached
 * blocks under the new stamp, and overwrites the old blocks with the bytes of "import". If any
 * entry was migrated, the list is written back through exportDirectory, so the saved file holds
 * the new stamps. Subclasses supply the file name and how a folder maps to a store.
 */
package unnamed;

import w2ch.app.W2Ch;

public abstract
class BoardStore extends RecordList {
    public abstract String getFileName();
    public abstract FileStorage openStore(String folder);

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
        String folder;
        folder = W2Ch.getInstance().getFolder();
        return openStore(folder);
    }

    /**
     * Does nothing when the store is unreadable or the file is absent; the list is only filled and
     * migrated after both checks pass.
     */
    public final
    void importDirectory(String folder)
    {
        FileStorage store;
        store = openStore(folder);
        if (!store.isReadable()) return;

        String file_name;
        // The folder doubles as the file suffix: folder "x" reads name.x, and an empty folder
        // reads the bare name; exportDirectory uses the same rule, so import and export use the
        // same file.
        file_name = pathFor(folder);
        if (!store.exists(file_name)) return;

        deserialize(store.readBytes(file_name));

        if (store instanceof AccessRecord) {
            boolean imported;
            imported = false;
            for (int i = 0; i < size(); i++) {
                BoardEntry entry;
                entry = (BoardEntry) elementAt(i);
                boolean toImport;
                toImport = false;

                String oldStamp;
                oldStamp = entry.stamp;
                // Only entries whose stamp starts with "__" are imported; an empty (null) stamp is
                // not.
                if (oldStamp != null && oldStamp.indexOf("__") == 0) {
                    toImport = true;
                }
                if (!toImport) continue;

                StringBuffer status_sb;
                status_sb = new StringBuffer();
                status_sb.append("インポート中　");
                status_sb.append(oldStamp);
                W2Ch.showStatus(status_sb.toString());

                // A new stamp is given before the copy, so the files are written under the new
                // name while oldStamp still holds the old name.
                entry.touchStamp();
                // A BookmarkEntry2 stamp names a single cached block, which is copied to
                // newStamp.jar; any other entry's stamp is a colon-separated list of block names,
                // handled below.
                if (entry instanceof BookmarkEntry2) {
                    AccessRecord cache;
                    cache = ServiceLocator.getFileCache();
                    byte[] raw;
                    raw = cache.readBytes(oldStamp);
                    cache = ServiceLocator.getFileCache();
                    status_sb = new StringBuffer();
                    status_sb.append(entry.stamp);
                    status_sb.append(".jar");
                    cache.write(status_sb.toString(), raw);
                    cache = ServiceLocator.getFileCache();
                    cache.write(oldStamp, "import".getBytes());
                } else {
                    int n;
                    n = 0;
                    status_sb = new StringBuffer();
                    // Each ':' closes one block name, which is copied to newStamp.n with n
                    // counting from 0; e.g. an old stamp "__a:__b" copies "__a" to new.0 here and
                    // "__b" to new.1 after the loop.
                    for (int j = 0; j < oldStamp.length(); j++) {
                        int ch;
                        ch = oldStamp.charAt(j);
                        if (ch == ':') {
                            AccessRecord cache;
                            cache = ServiceLocator.getFileCache();
                            byte[] raw;
                            raw = cache.readBytes(status_sb
                                                  .toString());
                            cache = ServiceLocator.getFileCache();
                            StringBuffer blockName;
                            blockName = new StringBuffer();
                            blockName.append(entry.stamp);
                            blockName.append(".");
                            blockName.append(n++);
                            cache.write(blockName.toString(), raw);

                            cache = ServiceLocator.getFileCache();
                            cache.write(status_sb.toString(),
                                        "import".getBytes());
                            status_sb = new StringBuffer();
                            continue;
                        }
                        status_sb.append((char) ch);
                    }
                    // The text after the last colon, or the whole stamp when it has no colon, is
                    // the final block and takes the current n.
                    AccessRecord cache;
                    cache = ServiceLocator.getFileCache();
                    byte[] raw;
                    raw = cache.readBytes(status_sb.toString());

                    cache = ServiceLocator.getFileCache();
                    StringBuffer blockName;
                    blockName = new StringBuffer();
                    blockName.append(entry.stamp);
                    blockName.append(".");
                    blockName.append(n);
                    cache.write(blockName.toString(), raw);

                    cache = ServiceLocator.getFileCache();
                    cache.write(status_sb.toString(), "import".getBytes());
                }
                imported = true;
            }

            // The file is rewritten only after a migration, so a plain load leaves it untouched;
            // the renewed stamps are hex digits and never start with "__", so these entries are
            // not imported again.
            if (imported) {
                exportDirectory(folder);
            }
        }
    }

    /**
     * Writes the serialized list to the same name.folder file that importDirectory reads, and
     * skips the write without notice when the store is not writable.
     */
    public final
    void exportDirectory(String folder)
    {
        FileStorage store;
        store = openStore(folder);
        if (!store.isWritable()) return;

        byte[] data;
        data = serialize();

        String file_name;
        file_name = pathFor(folder);
        store.write(file_name, data);
    }

    /**
     * Saves to the folder the app currently reports.
     */
    public final
    void save()
    {
        String folder;
        folder = W2Ch.getInstance().getFolder();
        exportDirectory(folder);
    }
}
