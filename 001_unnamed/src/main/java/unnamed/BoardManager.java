/*
 * Keeps a record list in one file per folder of a store that subclasses choose. importDirectory
 * loads and parses that file, then, for file-backed stores, copies the data of pending entries to
 * files named after each entry's new stamp and writes the list back. exportDirectory and save
 * serialize the whole list to the same file.
 */
package unnamed;

import w2ch.app.W2Ch;

public abstract class BoardManager extends RecordList {
   public abstract String getFileName();

   /**
    * An empty folder gives the bare file name; any other folder is appended after a dot, so name F
    * and folder x give F.x.
    */
   public final String childPath(String folder) {
      String s = "";
      if ("".equals(folder)) {
         s = this.getFileName();
      } else {
         s = this.getFileName() + "." + folder;
      }

      return s;
   }

   public abstract FileCache getStore(String folder);

   public final FileCache getStorage() {
      return this.getStore(W2Ch.getInstance().getFolderName());
   }

   public final void importDirectory(String folder) {
      byte[] buf = null;
      Item item = null;
      FileCache storage = this.getStore(folder);
      // When the store is unreadable or the list file is absent, nothing is parsed and the list
      // keeps its current contents.
      if (storage.isReadable()) {
         String childPath = this.childPath(folder);
         if (storage.exists(childPath)) {
            buf = storage.read(childPath);
            this.parseItems(buf);
            // Pending data is moved only for file-backed stores, and every source is read from the
            // application's file storage rather than from storage.
            if (storage instanceof FileStorage) {
               boolean changed = false;

               for(int i = 0; i < this.size(); ++i) {
                  item = (Item)this.elementAt(i);
                  String path;
                  // Entries whose stamp starts with "__" are still to be imported; an empty (null)
                  // stamp is not.
                  if ((path = item.stamp) != null && path.indexOf("__") == 0) {
                     changed = true;
                     W2Ch.showBusy("インポート中　" + path);
                     FileStorage fileStorage = null;
                     // touchStamp gives the entry a new stamp that names the copies, while path
                     // keeps the old value that names the sources; each source is then overwritten
                     // with the bytes of import.
                     item.touchStamp();
                     int idx;
                     if (item instanceof BoardEntry) {
                        buf = AppContext.getFileStorage().read(path);
                        fileStorage = AppContext.getFileStorage();
                        fileStorage.write(item.stamp + ".jar", buf);
                        AppContext.getFileStorage().write(path, "import".getBytes());
                     } else {
                        // Other entries hold a colon-separated list of sources, copied in order to
                        // stamp.0, stamp.1 and so on: __a:__b gives stamp.0 and stamp.1. The last
                        // name has no colon and is copied after the loop.
                        idx = 0;
                        StringBuffer sourceName = new StringBuffer();

                        for(int j = 0; j < path.length(); ++j) {
                           char c;
                           if ((c = path.charAt(j)) == ':') {
                              buf = AppContext.getFileStorage().read(sourceName.toString());
                              fileStorage = AppContext.getFileStorage();
                              fileStorage.write(item.stamp + "." + idx++, buf);
                              AppContext.getFileStorage().write(sourceName.toString(), "import".getBytes());
                              sourceName = new StringBuffer();
                           } else {
                              sourceName.append(c);
                           }
                        }

                        buf = AppContext.getFileStorage().read(sourceName.toString());
                        fileStorage = AppContext.getFileStorage();
                        fileStorage.write(item.stamp + "." + idx, buf);
                        AppContext.getFileStorage().write(sourceName.toString(), "import".getBytes());
                     }
                  }
               }

               // Writes the list back so the new stamps persist.
               if (changed) {
                  this.exportDirectory(folder);
               }
            }
         }
      }

   }

    public final void exportDirectory(String folder) {
      FileCache out = this.getStore(folder);
      if (out.isWritable()) {
         byte[] buf = this.toBytes();
         out.write(this.childPath(folder), buf);
      }

   }

   public final void save() {
      this.exportDirectory(W2Ch.getInstance().getFolderName());
   }
}
