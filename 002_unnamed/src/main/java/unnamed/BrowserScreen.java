/*
 * Browses web pages through a relay server and shows the result as text records, or as a decoded
 * image when image data is set. openUrl and postMessage build a form-encoded body and hand it to a
 * FetchThread, and activateItem routes a selected link by its text. Followed links push {url,
 * record index, link index} onto a history stack, and goToPreviousPage pops it, reading a 16-slot
 * page cache before refetching. A non-null pageData marks image mode, which changes the menu and
 * several key actions, and compactMode turns arrow keys and drags into panning of a scroll state.
 * The static helpers at the end let other classes in the package reach private state and steps.
 */
package unnamed;

import com.nttdocomo.net.URLEncoder;

import java.util.Stack;
import java.util.Vector;

import w2ch.app.W2Ch;

public class BrowserScreen extends ThreadScreen2 {
   /**
    * Null when the screen has no URL, as for extracted responses or a post result; isOffline,
    * getTitle and the menu choice all depend on it.
    */
   private String currentUrl = null;
   /**
    * Each entry is Object[3] {url String, record index Integer, link index Integer}; activateItem
    * and processIMEEvent push entries, and restoreState pops them.
    */
   private Stack history = null;
   /**
    * Non-null only while an image page is shown; decodeAndShow sets it back to null, and the menus
    * and key actions branch on it.
    */
   private byte[] pageData = null;
   /**
    * When true, arrow keys, drags and key presses pan the image instead of moving through records;
    * exitCompactMode clears it.
    */
   private boolean compactMode = false;
   /**
    * Next pageCache slot to write; cachePage wraps it from 15 back to 0.
    */
   private int cacheIndex = 0;
   /**
    * 0 means committed text input is opened as a URL; 1 (text copy) makes processIMEEvent ignore
    * the committed text.
    */
   private int inputKind = 0;
   /**
    * Each slot is null or {url String, page bytes}; it is filled in ring order by cachePage.
    */
   private Object[][] pageCache = new Object[16][];
   /**
    * Each label starts with its key, and onKeyEvent handles the matching key code, e.g. 1 for
    * "1:", 10 for "*:" and 11 for "#:"; labels with nothing after the colon have no action.
    */
   private static final String[] MENU_DEFAULT = new String[]{"1:先頭", "2:ﾃｷｽﾄｺﾋﾟｰ", "3:ﾌﾞｯｸﾏｰｸ", "4:検索", "5:", "6:i-mode", "7:画面切替", "8:SD保存", "9:最後", "0:", "*:情報表示", "#:URL指定"};
   /**
    * Used when currentUrl is null; the 3, 6 and # entries are blank because those keys need a URL
    * and onKeyEvent skips them offline.
    */
   private static final String[] MENU_OFFLINE = new String[]{"1:先頭", "2:ﾃｷｽﾄｺﾋﾟｰ", "3:", "4:検索", "5:", "6:", "7:画面切替", "8:SD保存", "9:最後", "0:", "*:情報表示", "#:"};
   /**
    * Used while pageData is set; here key 4 runs fetchParallel and key 0 saves the image.
    */
   private static final String[] MENU_PAGE = new String[]{"1:", "2:", "3:ﾌﾞｯｸﾏｰｸ", "4:拡大", "5:", "6:", "7:画面切替", "8:SD保存", "9:", "0:保存", "*:情報表示", "#:URL指定"};

   /**
    * Scans all 16 slots and keeps the last match, returning null when none is found; url must not
    * be null, because equals is called on it.
    */
   private byte[] findCachedPage(String url) {
      byte[] result = null;

      for(int i = 0; i < this.pageCache.length; ++i) {
         if (this.pageCache[i] != null && url.equals(this.pageCache[i][0])) {
            result = (byte[])this.pageCache[i][1];
         }
      }

      return result;
   }

   /**
    * The history stack must exist before any link is followed, and the text starts as a single
    * newline so that an empty record list is shown.
    */
   public BrowserScreen(DatScreen parent) {
      super(parent);
      this.history = new Stack();
      this.updateSoftLabels();
      this.setText("\n");
   }

   /**
    * The flag is set before updateSoftLabels, so the soft keys show the compact labels from the
    * start.
    */
   public BrowserScreen(DatScreen parent, boolean compactMode) {
      super(parent);
      this.compactMode = compactMode;
      this.history = new Stack();
      this.updateSoftLabels();
      this.setText("\n");
   }

   /**
    * The URL gives the browser title; with no URL, a ThreadView parent gives the extraction title
    * with its thread title, and any other parent gives "?".
    */
   public final String getTitle() {
      if (this.currentUrl != null) {
         return "【簡易ブラウザ】" + this.currentUrl;
      } else {
         DatScreen parent = this.getParent();
         if (parent instanceof ThreadView) {
            ThreadView threadView = (ThreadView)parent;
            BookmarkEntry2 entry = threadView.getThread();
            return "【レス抽出】" + entry.title;
         } else {
            return "?";
         }
      }
   }

   /**
    * Shows image bytes for a URL: setText(null) drops the text records before the decoded image
    * replaces them.
    */
   public final void openPage(String url, byte[] recordData) {
      this.currentUrl = url;
      this.setText(null);
      this.pageData = recordData;
      this.showImage(this.pageData);
      this.refreshView();
   }

   /**
    * The decoded image becomes the single cell of a 1x1 record array.
    */
   private void showImage(byte[] recordData) {
      Object[][] records = new Object[1][1];
      records[0][0] = this.decodeImage(recordData);
      this.setRecords(records);
   }

   /**
    * Sends the body bytes to the server URL plus cgiName on a new FetchThread, so this returns
    * before any response arrives.
    */
   private void startFetch(String cgiName, String queryString) {
      String url = W2Ch.getServerUrl() + cgiName;
      FetchThread loader = new FetchThread(this, this, url, queryString.getBytes());
      loader.start();
   }

   /**
    * Sets currentUrl before fetching, so the title and isOffline see the new page at once. With a
    * 240x320 display the body reads "url=<encoded>&w=240&h=320&utn=<terminal id>". Exceptions are
    * shown by showError and not thrown to the caller.
    */
   public final void openUrl(String url, String referer) {
      try {
         this.currentUrl = url;
         String param = "url=" + URLEncoder.encode(url) + "&w=" + Display.getWidth() + "&h=" + Display.getHeight() + "&utn=" + W2Ch.getTerminalId();
         // Only links followed from a page pass a referer; going back and typed URLs pass null.
         if (referer != null) {
            param = param + "&ref=" + URLEncoder.encode(referer);
         }

         this.startFetch("web", param);
         this.refreshView();
      } catch (Exception e) {
         this.showError(e);
      }

   }

   /**
    * Host, name, mail and message are URL-encoded, but board and thread are inserted as given, so
    * they must already be safe in a query string.
    */
   public final void postMessage(String host, String board, String thread, String name, String mail, String message) {
      String param = "server=" + URLEncoder.encode(host) + "&bbs=" + board + "&key=" + thread + "&name=" + URLEncoder.encode(name) + "&mail=" + URLEncoder.encode(mail) + "&content=" + URLEncoder.encode(message);
      param = param + "&utn=" + W2Ch.getTerminalId();
      this.startFetch("write", param);
      this.refreshView();
   }

   /**
    * Clearing pageData leaves image mode, and the scroll reset keeps an old pan offset off the new
    * text; the status line is cleared in finally even if setText throws.
    */
   private void decodeAndShow(byte[] data) {
      this.showStatus(new String[]{"解析中..."});

      try {
         this.pageData = null;
         this.getScrollState().reset();
         this.setText(new String(data));
      } finally {
         this.clearStatus();
      }
   }

   /**
    * In compact mode soft key 1 gets the shrink label and soft key 2 is blanked; otherwise the
    * parent's labels apply.
    */
   public final void updateSoftLabels() {
      if (this.compactMode) {
         this.setSoftLabel(SOFT_KEY_1, "縮小");
         this.setSoftLabel(SOFT_KEY_2, "");
      } else {
         super.updateSoftLabels();
      }

   }

   /**
    * Only clears the flag and the scroll state; there is no repaint and no label update here,
    * unlike the key 21 path in onKeyPressed.
    */
   protected final void onBackKey2() {
      this.exitCompactMode();
   }

   /**
    * 46 is '.'. The result runs from the last dot to the end and is lowercased, so "Pic.JPG" gives
    * ".jpg" and "a.b/c" gives ".b/c"; null when the path has no dot.
    */
   public static String getExtension(String path) {
      String ext = null;
      int dotIdx = path.lastIndexOf(46);
      if (dotIdx >= 0) {
         ext = path.substring(dotIdx).toLowerCase();
      }

      return ext;
   }

   /**
    * Restores URL, record index and link index from the top entry; with an empty stack it does
    * nothing.
    */
   private void restoreState() {
      if (this.history.size() > 0) {
         Object[] state = (Object[])this.history.pop();
         this.currentUrl = (String)state[0];
         this.getTextView().setRecordIndex(((Integer)state[1]).intValue());
         this.getTextView().setLinkIndex(((Integer)state[2]).intValue());
      }

   }

   /**
    * The display is cleared before the restore so the old page is not shown while the previous one
    * loads. A cached copy is shown at once; otherwise the URL is fetched again with no referer.
    */
   private void goToPreviousPage() {
      if (this.history.size() > 0) {
         this.pageData = null;
         this.getScrollState().reset();
         this.setText("\n");
         this.restoreState();
         byte[] cached = this.findCachedPage(this.currentUrl);
         if (cached == null) {
            this.openUrl(this.currentUrl, null);
         } else {
            this.decodeAndShow(cached);
            this.refreshView();
         }
      }

   }

   /**
    * Builds four bodies for the same page, differing only in p=0 to 3, and hands all of them to
    * one ResultLoader. currentUrl must be set, as it is encoded into every body.
    */
   private void fetchParallel() {
      Vector urlList = new Vector();
      Vector bodyList = new Vector();

      for(int i = 0; i < 4; ++i) {
         String url = W2Ch.getServerUrl() + "web";
         String body = "p=" + i + "&url=" + URLEncoder.encode(this.currentUrl) + "&w=" + Display.getWidth() + "&h=" + Display.getHeight() + "&utn=" + W2Ch.getTerminalId();
         urlList.addElement(url);
         bodyList.addElement(body.getBytes());
      }

      ResultLoader loader = new ResultLoader(this, this, urlList, bodyList);
      loader.start();
   }

   /**
    * Compact mode moves up 50 pixels within a viewport of display height minus 5, clamped at 0,
    * e.g. scrollY 30 becomes 0. It repaints only when the offset changed, and content no taller
    * than the viewport never scrolls.
    */
   protected final void scrollUp(boolean byRecord) {
      if (this.compactMode) {
         ScrollState state = this.getScrollState();
         boolean changed = false;
         byte scrollStep = 50;
         int portHeight = Display.getHeight() - 5;
         if (state.contentHeight > portHeight) {
            int oldY = state.scrollY;
            state.scrollY -= scrollStep;
            if (state.scrollY < 0) {
               state.scrollY = 0;
            }

            if (oldY != state.scrollY) {
               changed = true;
            }
         }

         if (changed) {
            this.paint(this.getGraphics());
         }
      } else {
         super.scrollUp(byRecord);
      }

   }

   /**
    * Clamps so the viewport ends at the content bottom: with contentHeight 400 and display height
    * 240 (viewport 235), scrollY 150 becomes 200, and since 200+235 >= 400 it is set to 165.
    */
   protected final void scrollDown(boolean byRecord) {
      if (this.compactMode) {
         ScrollState state = this.getScrollState();
         boolean changed = false;
         byte scrollStep = 50;
         int portHeight = Display.getHeight() - 5;
         if (state.contentHeight > portHeight) {
            int oldY = state.scrollY;
            state.scrollY += scrollStep;
            if (state.scrollY + portHeight >= state.contentHeight) {
               state.scrollY = state.contentHeight - portHeight;
            }

            if (oldY != state.scrollY) {
               changed = true;
            }
         }

         if (changed) {
            this.paint(this.getGraphics());
         }
      } else {
         super.scrollDown(byRecord);
      }

   }

   /**
    * Outside compact mode this key goes back in history; in compact mode it pans left 50 pixels,
    * clamped at 0, repainting only on a change.
    */
   protected void movePrev() {
      if (!this.compactMode) {
         try {
            this.goToPreviousPage();
         } catch (Exception e) {
            this.showError(e);
         }
      } else {
         ScrollState state = this.getScrollState();
         boolean changed = false;
         byte scrollStep = 50;
         int portWidth = Display.getWidth() - 5;
         if (state.contentWidth > portWidth) {
            int oldX = state.scrollX;
            state.scrollX -= scrollStep;
            if (state.scrollX < 0) {
               state.scrollX = 0;
            }

            if (oldX != state.scrollX) {
               changed = true;
            }
         }

         if (changed) {
            this.paint(this.getGraphics());
         }
      }

   }

   /**
    * Outside compact mode nothing happens. In compact mode it pans right 50 pixels, clamped to
    * contentWidth minus (display width minus 5).
    */
   protected void moveNext(boolean byRecord) {
      if (this.compactMode) {
         ScrollState state = this.getScrollState();
         boolean changed = false;
         byte scrollStep = 50;
         int portWidth = Display.getWidth() - 5;
         if (state.contentWidth > portWidth) {
            int oldX = state.scrollX;
            state.scrollX += scrollStep;
            if (state.scrollX + portWidth >= state.contentWidth) {
               state.scrollX = state.contentWidth - portWidth;
            }

            if (oldX != state.scrollX) {
               changed = true;
            }
         }

         if (changed) {
            this.paint(this.getGraphics());
         }
      }

   }

   /**
    * scrollToPoint measures each drag from the offsets stored here, so a drag moves the image
    * relative to where it was when the layout changed.
    */
   protected final void onLayoutChanged() {
      super.onLayoutChanged();
      if (this.compactMode) {
         // remember the scroll position where the drag started
         ScrollState state = this.getScrollState();
         state.dragStartX = state.scrollX;
         state.dragStartY = state.scrollY;
      }

   }

   /**
    * Both the given point and the origin go through convertPoint, and the new offset is the drag
    * start minus their difference. With dragStartX 100, sx 30 and ex 0, deltaX is -30 and offsetX
    * becomes 130. The upper bound keeps a 10-pixel margin: contentWidth 500 with display width 240
    * caps offsetX at 270. The lower clamp to 0 runs after it.
    */
   protected final void scrollToPoint(int x, int y) {
      if (this.compactMode) {
         ScrollState state = this.getScrollState();
         int[] startCoord = this.convertPoint(x, y);
         int[] endCoord = this.convertPoint(0, 0);
         int sx = startCoord[0];
         int sy = startCoord[1];
         int ex = endCoord[0];
         int ey = endCoord[1];
         int deltaX = (ex - sx);
         int deltaY = (ey - sy);
         int portWidth = Display.getWidth() - 5;
         if (state.contentWidth > portWidth) {
            int offsetX = state.dragStartX - deltaX;
            if (offsetX + portWidth - 5 > state.contentWidth) {
               offsetX = state.contentWidth - (portWidth - 5);
            }

            if (offsetX < 0) {
               offsetX = 0;
            }

            if (state.scrollX != offsetX) {
               state.scrollX = offsetX;
            }
         }

         int portHeight = Display.getHeight() - 5;
         if (state.contentHeight > portHeight) {
            int offsetY = state.dragStartY - deltaY;
            if (offsetY + portHeight - 5 > state.contentHeight) {
               offsetY = state.contentHeight - (portHeight - 5);
            }

            if (offsetY < 0) {
               offsetY = 0;
            }

            if (state.scrollY != offsetY) {
               state.scrollY = offsetY;
            }
         }

         this.refreshView();
      } else {
         super.scrollToPoint(x, y);
      }

   }

   /**
    * A tap on the right half goes back a page, but only outside compact mode; in compact mode it
    * does nothing. Left-half taps go to the parent.
    */
   protected final void onTapGesture(double relX, double relY) {
      if (relX > 0.5D) {
         if (!this.compactMode) {
            this.goToPreviousPage();
         }
      } else {
         super.onTapGesture(relX, relY);
      }

   }

   /**
    * The scroll reset means the next image view starts at the top-left corner.
    */
   private void exitCompactMode() {
      this.compactMode = false;
      this.getScrollState().reset();
   }

   /**
    * In compact mode every key is consumed by returning true, and only event 0 with key 21 acts,
    * restoring the image view with normal labels. Outside compact mode it returns false.
    */
   protected final boolean onKeyPressed(int event, int keyCode) {
      if (this.compactMode) {
         if (event == 0 && keyCode == 21) {
            this.exitCompactMode();
            this.showImage(this.pageData);
            this.updateSoftLabels();
            this.paint(this.getGraphics());
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * query must already be lowercase; the first item whose lowercased text contains it selects its
    * record and link and returns true, which stops the caller's loop.
    */
   private boolean searchItems(ListItem[] items, String query, int recordIdx) {
      for(int i = 0; i < items.length; ++i) {
         String text = items[i].getText();
         if (text != null) {
            String lower = text.toLowerCase();
            if (lower.indexOf(query) >= 0) {
               this.selectIndex(recordIdx);
               this.getTextView().setLinkIndex(items[i].getLinkIndex());
               this.refreshView();
               return true;
            }
         }
      }

      return false;
   }

   /**
    * The keyword and direction go to the app first. The search starts one record past the current
    * one in the chosen direction, so the current record is never searched, and it does not wrap;
    * with no hit the selection stays as it was.
    */
   public final void onSearch(String word, boolean forward, boolean showList) {
      this.getApp().addFindKeyword(word);
      this.getApp().setSearchForward(forward);
      String query = word.toLowerCase();
      Vector records = this.getTextView().getRecords();
      int currentIdx = this.getTextView().getRecordIndex();
      if (forward) {
         // The loop body is empty: the condition calls searchItems, and a hit ends the loop.
         for(int i = currentIdx + 1; i < records.size() && !this.searchItems((ListItem[])records.elementAt(i), query, i); ++i) {
            ;
         }
      } else {
         for(int i = currentIdx - 1; i >= 0 && !this.searchItems((ListItem[])records.elementAt(i), query, i); --i) {
            ;
         }
      }

   }

   /**
    * Only event 0 is handled, and the checks are separate ifs. Keys 1, 2 and 9 act only on text
    * pages, and keys 3, 6 and 11 act only when a URL is set.
    */
   protected final void onKeyEvent(int event, int keyCode) {
      if (event == 0) {
         if (keyCode == 21) {
            this.onBackKey();
         }

         if (keyCode == 22) {
            this.showMenuPopup();
         }

         if (this.pageData == null && keyCode == 1) {
            this.goToTop();
         }

         // Copies the current record as one line per element into the text input. inputKind is
         // set so that confirming the input does not open it as a URL.
         if (this.pageData == null && keyCode == 2) {
            // Runs garbage collection before a copy of the whole record is built.
            System.gc();
            int idx = this.getTextView().getRecordIndex();
            Vector lines = this.getTextView().getRecordText(idx);
            StringBuffer buf = new StringBuffer();

            for(int i = 0; i < lines.size(); ++i) {
               buf.append((String)lines.elementAt(i));
               buf.append('\n');
            }

            this.inputKind = 1;
            this.openTextInput(buf.toString(), 0);
         }

         if (keyCode == 3 && !this.isOffline()) {
            this.showStatus(new String[]{"保存中..."});

            try {
               String title = this.currentUrl;
               // Takes the title from the first displayed line, starting at '【' if present and
               // ending before the first newline. Falls back to the URL when nothing usable is
               // found.
               // a record is one line
               String[] shown = this.getDisplayLines();
               // Appending "\n" makes sure the end search finds a newline. For "abc【T】x" start is
               // 3 and the title is "【T】x". A blank first line gives end 0 or a trimmed empty
               // string, so the URL stays the title.
               String firstLine = shown.length > 0 ? shown[0] + "\n" : null;
               if (firstLine != null) {
                  int start = firstLine.indexOf('【');
                  if (start < 0) {
                     start = 0;
                  }

                  int end;
                  if (firstLine != null && (end = firstLine.indexOf('\n', start)) > 0) {
                     String extracted = firstLine.substring(start, end).trim();
                     if (extracted.length() != 0) {
                        title = extracted;
                     }
                  }
               }

               BookmarkEntry item;
               item = new BookmarkEntry();
               item.title = title;
               item.url = this.currentUrl;
               this.getApp().getWebBookmarks().addItem(item);
            } finally {
               this.clearStatus();
            }
         }

         // With an image shown, key 4 requests the four-part fetch; on text pages it opens the
         // search.
         if (keyCode == 4) {
            if (this.pageData != null) {
               this.fetchParallel();
            } else {
               this.openSearch();
            }
         }

         // selectedIndex 1 hands the selected link to the app's external browser instead of
         // navigating here.
         if (keyCode == 6 && !this.isOffline()) {
            this.activateItem(1);
         }

         if (keyCode == 7) {
            W2Ch.showScreen(new SaveTask(this));
         }

         if (this.pageData == null && keyCode == 9) {
            this.goToBottom(true);
         }

         // Image bytes are saved whole with mediaType 0; text pages go to saveThread, which uses
         // mediaType 3.
         if (keyCode == 8) {
            if (this.pageData != null) {
               String saveUrl = this.currentUrl != null ? this.currentUrl : "";
               String saveTitle = this.getTitle();
               byte[][] saveData = new byte[][]{this.pageData};
               SaveRequest req = new SaveRequest();
               req.title = saveTitle;
               req.url = saveUrl;
               req.mediaType = 0;
               this.getApp().getMediaIndex().saveEntry(req, saveData);
            } else {
               this.saveThread();
            }
         }

         if (keyCode == 0 && this.pageData != null) {
            ThreadScreen2.saveImage(this.pageData);
         }

         // The info screen is shown first, then the text view's rows are cleared.
         if (keyCode == 10) {
            this.showInfo();
            this.getTextView().clearRows();
         }

         // The input starts with the current URL, and inputKind 0 makes a commit open whatever was
         // typed.
         if (keyCode == 11 && !this.isOffline()) {
            this.inputKind = 0;
            this.openTextInput(this.currentUrl, 1);
         }
      }

   }

   private void saveThread() {
      String saveUrl = this.currentUrl != null ? this.currentUrl : "";
      String saveTitle = this.getTitle();
      String[] lines = this.getDisplayLines();
      if (lines != null) {
         byte[][] saveData = new byte[1][];
         StringBuffer sb = new StringBuffer();

         for(int i = 0; i < lines.length; ++i) {
            sb.append(lines[i]);
            sb.append('\u001e');
         }

         saveData[0] = sb.toString().getBytes();
         SaveRequest req = new SaveRequest();
         req.title = saveTitle;
         req.url = saveUrl;
         req.mediaType = 3;
         this.getApp().getMediaIndex().saveEntry(req, saveData);
      }

   }

   /**
    * Only committed input with inputKind 0 is used; text from a copy (inputKind 1) is dropped.
    * Errors while opening the URL are shown, not thrown.
    */
   public void processIMEEvent(int action, String text) {
      if (action == IME_COMMITTED) {
         try {
            if (this.inputKind == 0) {
               this.pageData = null;
               // the page shown is the back entry, as for a link
               if (this.currentUrl != null) {
                  this.history.push(new Object[]{this.currentUrl, new Integer(this.getTextView().getRecordIndex()), new Integer(this.getTextView().getLinkIndex())});
               }
               this.openUrl(text, null);
            }
         } catch (Exception e) {
            this.showError(e);
         }
      }

   }

   /**
    * Image mode takes priority, and then a missing URL selects the offline menu.
    */
   protected final String[] getMenuItems() {
      if (this.pageData != null) {
         return MENU_PAGE;
      } else {
         return this.isOffline() ? MENU_OFFLINE : MENU_DEFAULT;
      }
   }

   protected final String getTitleText() {
      return "←で前頁";
   }

   /**
    * ">>12-15" gives "12": '>' is skipped and collecting stops at '-' or '/'. Integer.parseInt
    * drops leading zeros, so "012" jumps to ">>12". Nothing happens unless the parent is a
    * ThreadView.
    */
   private void jumpToResponse(String itemText) {
      if (this.getParent() instanceof ThreadView) {
         StringBuffer numStr = new StringBuffer();

         // collect the response number, skipping '>' and stopping at a range separator
         for(int i = 0; i < itemText.length(); ++i) {
            char c = itemText.charAt(i);
            if (c != '>') {
               if (c == '/' || c == '-') {
                  break;
               }

               numStr.append(c);
            }
         }

         int parsed = Integer.parseInt(numStr.toString());
         ThreadView threadView = (ThreadView)this.getParent();
         W2Ch.showScreen(threadView);
         threadView.changeDisplayStyle(DatScreen.getStyle());
         threadView.refreshView();
         threadView.goToAnchor(">>" + parsed);
         threadView.refreshView();
      }

   }

   /**
    * Acts only when the link index lies inside the links array. With selectedIndex 0 the link text
    * is tested in order: "ID:", '>', a leading digit, then "戻" and a leading '(' which do nothing,
    * then color, movie, FEED:, known board host, board URL and plain page.
    */
   private void activateItem(int selectedIndex) {
      if (this.getTextView().getLinks() != null && this.getTextView().getLinkIndex() >= 0 && this.getTextView().getLinkIndex() < this.getTextView().getLinks().length) {
         String referer = this.currentUrl;
         String item = this.getTextView().getLinks()[this.getTextView().getLinkIndex()];
         String[] board;
         if (selectedIndex == 0) {
            if (item.indexOf("ID:") == 0) {
               if (this.getParent() instanceof ThreadView) {
                  ThreadView threadView = (ThreadView)this.getParent();
                  W2Ch.showScreen(threadView);
                  threadView.searchId(item);
               }
            } else if (item.indexOf('>') == 0) {
               this.jumpToResponse(item);
            } else if ('0' <= item.charAt(0) && item.charAt(0) <= '9') {
               this.jumpToResponse(item);
            } else if (!"戻".equals(item) && item.indexOf('(') != 0) {
               if (item.indexOf("color") == 0) {
                  this.applyColors(item);
               } else if ("movie".equals(item)) {
                  // The first response row is read in a fixed field order, with a tenth field read
                  // only when present. A negative pending size calls fetchMedia(true, false); a
                  // pending URL other than the player's shows a message screen with FetchCallback;
                  // otherwise fetchMedia(false, false) runs.
                  VideoPlayerScreen player = new VideoPlayerScreen(this, this.currentUrl, false);
                  W2Ch.showScreen(player);
                  player.updateControls(false);
                  String[][] lines = ResponseParser.parse(player.postRequest(VideoPlayerScreen.getMediaEndpoint(), ("utn=" + W2Ch.getTerminalId() + "&mode=s&url=" + URLEncoder.encode(player.url)).getBytes()));
                  player.pendingSize = Integer.parseInt(lines[0][0]);
                  player.size = Integer.parseInt(lines[0][1]);
                  player.pendingUrl = lines[0][2];
                  player.splitKb = Integer.parseInt(lines[0][3]);
                  player.frameRate = Integer.parseInt(lines[0][4]);
                  player.bitrate = Integer.parseInt(lines[0][5]);
                  player.audioBitrate = Integer.parseInt(lines[0][6]);
                  player.screenSize = lines[0][7];
                  player.volume = Integer.parseInt(lines[0][8]);
                  if (lines[0].length > 9) {
                     player.qscale = Integer.parseInt(lines[0][9]);
                  }

                  if (player.pendingSize < 0) {
                     player.fetchMedia(true, false);
                  } else if (!player.url.equals(player.pendingUrl)) {
                     player.showMessageScreen(new FetchCallback(player));
                  } else {
                     player.fetchMedia(false, false);
                  }
               } else if (item.indexOf("FEED:") == 0) {
                  // Strips the five-character "FEED:" prefix; the title request runs on this
                  // thread, and a null response leaves the screen unchanged.
                  String feedUrl = item.substring(5);
                  System.out.println("feedurl:" + feedUrl);
                  byte[] titleData = this.postRequest(this.getApp().getSourceURL() + "feed?url=" + URLEncoder.encode(feedUrl), null);
                  if (titleData != null) {
                     String feedTitle = new String(titleData);
                     System.out.println("title:" + feedTitle);
                     BookmarkEntry2 extBm = new BookmarkEntry2();
                     extBm.boardName = "その他";
                     extBm.title = feedTitle.trim();
                     String separator = "?";
                     if (feedUrl.lastIndexOf(63) >= 0) {
                        separator = "&";
                     }

                     extBm.url = feedUrl + separator + "w2chfeed=true";
                     extBm.startNumber = 1;
                     extBm.currentIndex = 0;
                     extBm.fetchCount = 1001;
                     ThreadView tv = new ThreadView(this);
                     W2Ch.showScreen(tv);
                     tv.reloadThread(extBm, 1001, false, false);
                  }
               } else if ((board = findBoardByHost(item)) != null) {
                  openBoard(this, board[2], board, "");
               } else if (isBoardUrl(item)) {
                  this.getApp().openUrl(this, item, null);
               } else if (!this.isOffline()) {
                  if (this.currentUrl != null) {
                     Object[] state = new Object[]{this.currentUrl, new Integer(this.getTextView().getRecordIndex()), new Integer(this.getTextView().getLinkIndex())};
                     this.history.push(state);
                  }

                  this.getTextView().setRecordIndex(0);
                  this.getTextView().setLinkIndex(0);
                  byte[] cachedData = this.findCachedPage(item);
                  if (cachedData != null) {
                     this.currentUrl = item;
                     this.decodeAndShow(cachedData);
                     this.refreshView();
                  } else {
                     this.openUrl(item, referer);
                  }
               } else {
                  BrowserScreen sub = new BrowserScreen(this);
                  W2Ch.showScreen(sub);
                  sub.openUrl(item, null);
               }
            }
         } else if (selectedIndex == 1) {
            this.getApp().openBrowser(item, false);
         }
      }

   }

   /**
    * id and value are ignored; the currently selected link is activated.
    */
   protected final void onItemSelected(int id, String value) {
      this.activateItem(0);
   }

   /**
    * URL を持たない画面 (【レス抽出】や書き込み結果) では、URL を使う操作を出さず、リンクは新しい画面で開く。
    */
   private boolean isOffline() {
      return this.currentUrl == null;
   }

   /**
    * Free heap is shown in bytes and in whole KB, e.g. 204800 gives "204800(200KB)".
    */
   private void showInfo() {
      System.gc();
      long free = Runtime.getRuntime().freeMemory();
      this.showMessageScreen(new MessageScreen(this.getTitle() + "\nHeap Free:" + free + "(" + free / 1024 + "KB)", MessageScreen.OK));
   }

   static String getCurrentUrl(BrowserScreen screen) {
      return screen.currentUrl;
   }

   /**
    * A URL already cached is not stored again, so refetched data does not replace the stored copy.
    * After 16 pages the 17th overwrites slot 0, the oldest.
    */
   static void cachePage(BrowserScreen screen, String url, byte[] data) {
      if (screen.findCachedPage(url) == null) {
         // ring buffer of the last 16 pages
         screen.pageCache[screen.cacheIndex] = new Object[2];
         screen.pageCache[screen.cacheIndex][0] = url;
         screen.pageCache[screen.cacheIndex][1] = data;
         ++screen.cacheIndex;
         if (screen.cacheIndex >= 16) {
            screen.cacheIndex = 0;
         }
      }

   }

   static void decodeAndShowStatic(BrowserScreen screen, byte[] data) {
      screen.decodeAndShow(data);
   }

   /**
    * Returns the value it assigned.
    */
   static byte[] setPageData(BrowserScreen screen, byte[] data) {
      return screen.pageData = data;
   }

   static void showImageStatic(BrowserScreen screen, byte[] data) {
      screen.showImage(data);
   }

   static void restoreStateStatic(BrowserScreen screen) {
      screen.restoreState();
   }

   static boolean setCompactFlag(BrowserScreen screen, boolean flag) {
      return screen.compactMode = true;
   }
}
