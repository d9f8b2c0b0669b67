/*
 * Base screen that maps key events to back, popup menu, scrolling, reload and memory info, and
 * returns to its parent screen. Its static helpers handle a sectioned dat format, which is a
 * header of ten six-character sizes followed by the sections: they unpack it by decompressing each
 * section, or merge two dats section by section. Other helpers split records on a delimiter byte,
 * build server URLs and match hosts against the app's board list.
 */
package unnamed;

import com.docomostar.net.URLEncoder;
import com.docomostar.system.ApplicationStore;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Vector;

import w2ch.app.W2Ch;

public class MenuScreen extends Colors {
   private boolean softMenuShown = false;
   private MenuScreen parent = null;
   private boolean hasMenu = false;
   private W2Ch app = null;
   /**
    * Shared by all instances and returned as is by getMenuItems, so changing an entry affects
    * every screen that has a menu.
    */
   private static String[] menuLabels = new String[]{
           "1:先頭", "2:", "3:", "4:", "5:ﾘﾛｰﾄﾞ", "6:", "7:画面切替", "8:", "9:最後", "0:", "*:情報表示", "#:"
   };

   protected final W2Ch getApp() {
      return this.app;
   }

   public final MenuScreen getParent() {
      return this.parent;
   }

   public MenuScreen(MenuScreen parent, boolean hasMenu) {
      this.app = W2Ch.getInstance();
      this.parent = parent;
      this.hasMenu = hasMenu;
      this.initScreen();
      this.setBackground(Colors.getColor(2));
   }

   protected String[] getMenuItems() {
      return this.hasMenu ? menuLabels : null;
   }

   public void updateSoftLabels() {
      if (this instanceof BookmarkMenu) {
         this.setSoftLabel(0, "終了");
      } else {
         this.setSoftLabel(0, "戻る");
      }

      if (this.hasMenu) {
         this.setSoftLabel(1, "MENU");
      } else {
         this.setSoftLabel(1, "");
      }
   }

    protected String memoryUsage() {
      String ret = "";

      try {
         MemoryCache mc = AppContext.getScratchpad();
         int smax = MemoryCache.getCapacity();
         long fs = mc.getFreeSize();
         // Uses long arithmetic: capacity 1000 with 250 free gives 100*750/1000 = 75, so SP:75%.
         // On any exception, including a zero capacity, the error is shown and the empty string is
         // returned.
         long percent = 100L * (smax - fs) / smax;
         ret = "SP:" + percent + "%";
      } catch (Exception e) {
         this.showError(e);
      }

      return ret;
   }

   protected final void goBack() {
      MenuScreen back = this.parent;
      // parent must be non-null; it is activated before it becomes current, and then gets the
      // current colour mode and a redraw.
      this.parent.onActivate();
      W2Ch.switchScreen(back);
      if (back instanceof MenuScreen) {
         MenuScreen ms = (MenuScreen)back;
         ms.updateColorMode(Colors.getColorMode());
         ms.redraw();
      }

   }

   protected void onBack() {
      this.goBack();
   }

   protected void onShowMenu() {
      if (this.hasMenu) {
         this.showMenu();
      }

   }

   /**
    * Undoes the soft label change made by showMenu; the flag is cleared either way.
    */
   public final void onRestore() {
      if (this.softMenuShown) {
         super.onRestore();
         this.setSoftLabel(1, "MENU");
      }

      this.softMenuShown = false;
   }

   protected String getTitle() {
      return "";
   }

   protected void onReload() {
   }

   protected final void showMenu() {
      // getMenuItems must return a non-null array here; the default returns null without a menu,
      // which is why onShowMenu checks hasMenu first.
      String[] tmpMenuStrs = this.getMenuItems();
      int mleng = getMenuWidth(tmpMenuStrs);
      int mh;
      // The height fits all items plus two lines, capped at the screen height minus 2: 12 items at
      // line height 20 give 282, which becomes 238 on a 240-high screen. The popup is
      // right-aligned, and its top is 240+1-238 = 3.
      if ((mh = (tmpMenuStrs.length + 2) * this.getLineHeight() + 2) >= Colors.getScreenHeight()) {
         mh = Colors.getScreenHeight() - 2;
      }

      this.openPopup(this.getTitle(), tmpMenuStrs, Colors.getScreenWidth() - 2 - mleng, Colors.getScreenHeight() + 1 - mh, mleng, mh - 3, 0);
      // With two or more orientations, the second soft label changes while the popup is open, and
      // onRestore puts MENU back.
      if (Colors.getOrientationCount() >= 2) {
         this.softMenuShown = true;
         this.setSoftLabel(1, "回転");
      }

   }

   protected void openSettings() {
      HelpForm w;
      W2Ch.switchScreen(w = new HelpForm(this));
   }

   protected void onKey(int type, int key) {
      // Only type 0 events are handled, and each code is tested separately, so unlisted codes do
      // nothing.
      if (type == 0) {
         if (key == 21) {
            this.onBack();
         }

         if (key == 22) {
            this.onShowMenu();
         }

         if (key == 32) {
            this.handleExtraKey();
         }

         if (key == 1) {
            this.scrollToTop();
         }

         if (key == 5) {
            this.onReload();
         }

         if (key == 9) {
            this.scrollToBottom();
         }

         if (key == 10) {
            this.showMemoryInfo();
            this.getStatusView().update();
         }
      }

   }

   // The header holds ten section sizes, each as six characters.
   private static String[] parseSizeTable(byte[] data) {
      String[] results = new String[10];

      for(int i = 0; i < results.length; ++i) {
         results[i] = new String(data, i * 6, 6);
      }

      return results;
   }

   public static byte[] unpackDat(byte[] zipData) {
      try {
         long t1 = (new Date()).getTime();
         String[] sizes = parseSizeTable(zipData);
         ByteArrayOutputStream bos = new ByteArrayOutputStream();

         try {
            W2Ch.showBusy("圧縮ファイル展開中");
            // Sections start after the 60-byte header of ten 6-character sizes. idx advances by
            // each size in header order, so sizes 100 and 40 put the sections at 60 and 160.
            int idx = 60;

            for(int i = 0; i < 10; ++i) {
               int size;
               if ((size = Integer.parseInt(sizes[i])) > 0) {
                  bos.write(Decompressor.decompress(zipData, idx, size, "datfile"));
               }

               idx += size;
               System.gc();
            }
         } finally {
            ((Colors)ScreenManager.getCurrent()).refresh();
            bos.close();
         }

         long t2 = (new Date()).getTime();
         System.out.println("unpackDat=" + (t2 - t1));
         return bos.toByteArray();
      } catch (Throwable e) {
         // Checked exceptions leave unchanged through rethrow instead of being wrapped.
         throw rethrow(e);
      }
   }

   public static String[] splitRecords(byte[] data) {
      return splitByDelimiter(data, 32768);
   }

   /**
    * A record ends at each byte of value 30, which is not copied; bytes after the last such byte
    * are not returned. A record must fit in size bytes and is decoded with the platform default
    * charset.
    */
   public static String[] splitByDelimiter(byte[] data, int size) {
      byte[] buf = new byte[size];
      Vector<String> v = new Vector<>();
      int length = 0;

      for(int i = 0; i < data.length; ++i) {
         byte b;
         if ((b = data[i]) == 30) {
            v.addElement(new String(buf, 0, length));
            length = 0;
         } else {
            buf[length++] = b;
         }
      }

      String[] ret = new String[v.size()];

      for(int i = 0; i < v.size(); ++i) {
         ret[i] = v.elementAt(i);
      }

      return ret;
   }

   public static byte[] mergeDat(byte[] dat1, byte[] dat2) {
      try {
         String[] sizes = parseSizeTable(dat1);
         String[] sizes2 = parseSizeTable(dat2);
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         int dat1Idx = 60;
         int dat2Idx = 60;

         try {
            int firstNew = -1;

            int i;
            int size;
            // The header takes dat2's size string where it is positive and dat1's otherwise.
            // firstNew stays -1 when all dat2 sections are empty, and then all data comes from
            // dat1.
            for(i = 0; i < sizes2.length; ++i) {
               if ((size = Integer.parseInt(sizes2[i])) > 0) {
                  if (firstNew < 0) {
                     firstNew = i;
                  }

                  bos.write(sizes2[i].getBytes());
               } else {
                  bos.write(sizes[i].getBytes());
               }
            }

            // Sections before the first non-empty one of dat2 come from dat1, and so does each
            // later section that is empty in dat2, as the header above records.
            for(i = 0; i < sizes2.length; ++i) {
               if (i < firstNew || Integer.parseInt(sizes2[i]) <= 0) {
                  if ((size = Integer.parseInt(sizes[i])) > 0) {
                     bos.write(dat1, dat1Idx, size);
                  }

                  dat1Idx += size;
               } else {
                  if ((size = Integer.parseInt(sizes2[i])) > 0) {
                     bos.write(dat2, dat2Idx, size);
                  }

                  dat2Idx += size;
                  // dat1Idx also skips dat1's copy of a replaced section, so later dat1 sections
                  // are read at the right offset. With dat1 sizes 100,200,50 and dat2 sizes
                  // 0,80,0, the output takes dat1 60..160, then dat2 60..140, then dat1 360..410.
                  dat1Idx += Integer.parseInt(sizes[i]);
               }
            }
         } finally {
            bos.close();
         }

         return bos.toByteArray();
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   public final void fetchBoard(boolean isWait) {
      try {
         String url = W2Ch.getServerUrl() + "board?utn=" + W2Ch.getTerminalId();
         // The loader runs on its own thread; with isWait set, the caller blocks until it
         // finishes.
         FetchResult thread = new BoardLoader(this, this, url, null);
         thread.start();
         if (isWait) {
            thread.join();
         }

      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

    public static String buildDatUrl(String datUrl, int start, int finish, int count, int maxres, String path) {
      // Only datUrl is URL-encoded; path is appended as given, and fd is left out when path is
      // null.
      String url = W2Ch.getServerUrl() + "dat" + "?url=" + URLEncoder.encode(datUrl) + "&start=" + start + "&finish=" + finish + "&last=" + count + "&maxresno=" + maxres;
      if (path != null) {
         url = url + "&fd=" + path;
      }

      return url;
   }

    protected static String[] findBoardByHost(String host) {
      W2Ch app = W2Ch.getInstance();
      String[] res = null;
      String[][] blist = app.getBoardList();

      // Returns the first board row whose second column contains host, or null when none does.
      for(int i = 0; i < blist.length; ++i) {
         if (blist[i][1].indexOf(host) >= 0) {
            res = blist[i];
            break;
         }
      }

      return res;
   }

    protected static boolean isBoardUrl(String url) {
      W2Ch app = W2Ch.getInstance();
      boolean res = false;
      // URLs containing this p.php path are never board URLs. Otherwise the host is the text
      // between :// and the next slash (char 47), and a read.cgi URL matches when any board row's
      // second column contains it; the prefix tested below also matches.
      if (url.indexOf("//be.2ch.net/test/p.php") < 0) {
         int p;
         if (url.indexOf("/read.cgi/") >= 0 && (p = url.indexOf("://")) >= 0) {
            String bhost = url.substring(p + 3, url.indexOf(47, p + 3));
            String[][] blist = app.getBoardList();

            for(int i = 0; i < blist.length; ++i) {
               if (blist[i][1].indexOf(bhost) >= 0) {
                  res = true;
                  break;
               }
            }
         }

         if (url.indexOf("http://c-others.2ch.net") == 0) {
            res = true;
         }

         return res;
      } else {
         return false;
      }
   }

   protected final void openSearch() {
      BoardListScreen w;
      W2Ch.switchScreen(w = new BoardListScreen(this));
   }

   public void onSearch(String keyword, boolean forward, boolean list) {
   }

   public final void openUrl(String url) {
      BrowserForm browser;
      W2Ch.switchScreen(browser = new BrowserForm(this));
      browser.load(url, (String) null);
   }

   public final void showMemoryInfo() {
      try {
         System.gc();
         MemoryCache mc = AppContext.getScratchpad();
         long fs = mc.getFreeSize();
         long rt = Runtime.getRuntime().freeMemory();
         this.showDialog(new MessageScreen("Heap Free:" + rt + "(" + rt / 1024L + "KB)\nSP Free:" + fs + "(" + fs / 1024L + "KB)", 1));
      } catch (Exception e) {
         this.showError(e);
      }

   }

   protected final void applyColors(String color) {
      // Drops the first six characters and appends a newline before parsing. Row 0 must then hold
      // 24 numbers, read as RGB triples for colour slots 0 to 7.
      String[][] colors = TableParser.parse((color + "\n").substring(6).getBytes());

      for(int i = 0; i < 8; ++i) {
         int r = Integer.parseInt(colors[0][i * 3]);
         int g = Integer.parseInt(colors[0][i * 3 + 1]);
         int b = Integer.parseInt(colors[0][i * 3 + 2]);
         // A triple with any part outside 0..255 is skipped, so that slot keeps its old colour;
         // afterwards the colours are applied and the user is asked whether to save.
         if (r >= 0 && r <= 255 && g >= 0 && g <= 255 && b >= 0 && b <= 255) {
            this.setColor(i, r, g, b);
         }
      }

      this.applyColorMode(Colors.getColorMode());
      this.showDialog(new SaveConfirm(this));
   }

   public static void openBoard(MenuScreen parent, String category, String[] board, String keyword) {
      ThreadListScreen threadList;
      W2Ch.switchScreen(threadList = new ThreadListScreen(parent, category, board, keyword, -1));
      threadList.fetchPage(true, null);
   }

   protected final void showIbisBrowserSetup() {
      this.showDialog(new DownloadPrompt(this));
   }

   static void onBoardListReceived(MenuScreen screen, byte[] data) {
      W2Ch app = W2Ch.getInstance();

      try {
         app.receiveBoardList(data);
      } finally {
         // Refreshes even when receiving the board list throws.
         screen.refresh();
      }

   }

   static void loadEntry(MenuScreen screen) {
      try {
         EntryLoader loader = null;
         ApplicationStore entry = ApplicationStore.selectEntry();
         // With no entry selected, nothing is added; any exception is shown on screen.
         if (entry != null) {
            loader = new EntryLoader(entry);
         }

         if (loader != null) {
            W2Ch.getInstance().addRecentSearchWord(loader.getContent());
         }
      } catch (Exception e) {
         screen.showError(e);
      }

   }

   // Rethrows any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // T is inferred as RuntimeException at each throw rethrow(e) call, so no throws clause is
      // needed, and erasure lets the original throwable pass unchanged. The return type only lets
      // callers write throw.
      throw (T) thrown;
   }
}
