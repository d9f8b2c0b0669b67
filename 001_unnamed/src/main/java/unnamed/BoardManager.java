package unnamed;

import w2ch.app.W2Ch;

public abstract class BoardManager extends RecordList {
   public abstract String getModuleName();

   public final String childPath(String bn) {
      String s = "";
      if ("".equals(bn)) {
         s = this.getModuleName();
      } else {
         s = this.getModuleName() + "." + bn;
      }

      return s;
   }

   public abstract FileCache getStore(String folder);

   public final FileCache getStorage() {
      return this.getStore(W2Ch.getInstance().getFolderName());
   }

   public final void importJars(String bn) {
      byte[] buf = null;
      Item m = null;
      FileCache storage = this.getStore(bn);
      if (storage.isReadable()) {
         String childPath = this.childPath(bn);
         if (storage.exists(childPath)) {
            buf = storage.read(childPath);
            this.parseItems(buf);
            if (storage instanceof FileStorage) {
               boolean changed = false;
               W2Ch app = W2Ch.getInstance();

               for(int i = 0; i < this.size(); ++i) {
                  m = (Item)this.elementAt(i);
                  String path;
                  // Entries whose name starts with "__" are still to be imported; an empty (null)
                  // name is not.
                  if ((path = m.name) != null && path.indexOf("__") == 0) {
                     changed = true;
                     W2Ch.showBusy("インポート中　" + path);
                     FileStorage s = null;
                     m.clearImportMark();
                     int idx;
                     if (m instanceof BoardEntry) {
                        buf = AppContext.getFileStorage().read(path);
                        s = AppContext.getFileStorage();
                        s.write(m.name + ".jar", buf);
                        AppContext.getFileStorage().write(path, "import".getBytes());
                     } else {
                        idx = 0;
                        StringBuffer buf1 = new StringBuffer();

                        for(int j = 0; j < path.length(); ++j) {
                           char c;
                           if ((c = path.charAt(j)) == ':') {
                              buf = AppContext.getFileStorage().read(buf1.toString());
                              s = AppContext.getFileStorage();
                              s.write(m.name + "." + idx++, buf);
                              AppContext.getFileStorage().write(buf1.toString(), "import".getBytes());
                              buf1 = new StringBuffer();
                           } else {
                              buf1.append(c);
                           }
                        }

                        buf = AppContext.getFileStorage().read(buf1.toString());
                        s = AppContext.getFileStorage();
                        s.write(m.name + "." + idx, buf);
                        AppContext.getFileStorage().write(buf1.toString(), "import".getBytes());
                     }
                  }
               }

               if (changed) {
                  this.saveBoard(bn);
               }
            }
         }
      }

   }

    public final void saveBoard(String bn) {
      FileCache out = this.getStore(bn);
      if (out.isWritable()) {
         byte[] buf = this.toBytes();
         out.write(this.childPath(bn), buf);
      }

   }

   public final void save() {
      this.saveBoard(W2Ch.getInstance().getFolderName());
   }
}
