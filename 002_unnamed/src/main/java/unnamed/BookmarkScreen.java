package unnamed;

import com.nttdocomo.net.URLDecoder;
import com.nttdocomo.net.URLEncoder;

import java.util.Vector;

import w2ch.app.W2Ch;

public final class BookmarkScreen extends ThreadScreen2 {
   private String[] labels = null;
   private int moveIndex = -1;
   private int folderChoice = -1;
   private int folderRenameLink = -1;
   private int pendingAction = -1;
   private String[] rootMenuLabels = new String[]{"\uff76\uff83", "板", "\uff7d\uff9a", "web", "SD\uE677"};
   private String pendingSuffix = null;
   private static final String[] defaultMenu = new String[]{"\uE70C:MENU2", "1:先頭", "2:\uff74\uff78\uff7d\uff8e\uff9f\uff70\uff84", "3:ｲﾝﾎﾟｰﾄ", "4:移動/削除", "5:板情報ﾘﾛｰﾄﾞ", "6:あぼーん設定", "7:画面切替", "8:BBS登録", "9:最後", "0:新着\uff81\uff6a\uff6f\uff78", "*:情報表示", "#:内蔵ﾌﾞﾗｳｻﾞ"};
   private static String[] menuItems;
   private static final String[] settingsMenu;

   public BookmarkScreen(int tab) {
      super(null);
      int selectedTab = tab;
      this.setBackground(DatScreen.getColor(2));
      int tabCount = this.rootMenuLabels.length - 1;
      // the last tab is only offered when a folder is available
      if (ServiceLocator.getFileCache().isReadable()) {
         ++tabCount;
      } else if (tab >= this.rootMenuLabels.length - 1) {
         selectedTab = 0;
         this.setTab(0);
      }

      String[] tabs = new String[tabCount];

      for(int i = 0; i < tabs.length; ++i) {
         tabs[i] = this.rootMenuLabels[i];
      }

      this.setTabLabels(tabs);
      this.setTab(selectedTab);
      this.updateSoftLabels();
   }

   public final String getTitle() {
      return "【ブックマーク】";
   }

   private void appendHeader(StringBuffer buffer, int firstId) {
      buffer.append("\uff8c\uff6b\uff99\uff80\uff9e:");
      W2Ch app = W2Ch.getInstance();
      String[] folderCodes = app.getFolderCodes();
      String[] folderLabels = app.getFolderLabels();
      this.folderChoice = ItemBuilder.appendChoice(firstId, "\uff8c\uff6b\uff99\uff80\uff9e", -1, this.getApp().getFolder(), folderCodes, folderLabels, buffer);
      buffer.append('\n');
      this.folderRenameLink = ItemBuilder.appendInput(firstId + 1, "\uff8c\uff6b\uff99\uff80\uff9e名変更", buffer);
      buffer.append('\n');
   }

   public final String buildContent() {
      this.folderChoice = -1;
      this.folderRenameLink = -1;
      StringBuffer buffer = new StringBuffer();
      int row = 0;
      int tab = this.getTab();
      if (tab >= this.getTabLabels().length) {
         tab = 0;
         this.setTab(0);
      }

      this.getScrollState().setFiltered(false);
      Vector list;
      if (tab == 2 && (list = this.getApp().getBookmarks()) != null) {
         this.appendHeader(buffer, list.size());

         for(int i = 0; i < list.size(); ++i) {
            buffer.append(((BookmarkEntry2)list.elementAt(i)).describe(row++));
         }
      }

      if (tab == 1) {
         BoardBmProvider boards = this.getApp().getBoardBookmarks();

         for(int i = 0; i < boards.size(); ++i) {
            buffer.append(((ThreadRecord)boards.elementAt(i)).describe(row++));
         }
      }

      if (tab == 3) {
         WebList webList = this.getApp().getWebBookmarks();

         for(int i = 0; i < webList.size(); ++i) {
            buffer.append(((BookmarkEntry)webList.elementAt(i)).describe(row++));
         }

         buffer.append('\n');
      }

      if (tab == 0) {
         String[] categoryNames = this.getApp().getCategoryNames();
         buffer.append(formatList(categoryNames));
      }

      if (tab == 4) {
         this.getScrollState().setFiltered(true);
         if ((list = this.getApp().getMediaIndex()) != null) {
            this.appendHeader(buffer, list.size());

            for(int i = 0; i < list.size(); ++i) {
               buffer.append(((SaveRequest)list.elementAt(i)).describe(row++));
            }
         }
      }

      String content = buffer.toString();
      return content;
   }

   protected final void onSelectionChanged(int id, String value) {
      if (id == this.folderChoice) {
         this.getApp().setFolder(value);
         BookmarkStore store = new BookmarkStore();
         store.importDirectory(value);
         this.getApp().setBookmarks(store);
         MediaIndex mediaIndex = new MediaIndex();
         mediaIndex.importDirectory(value);
         this.getApp().setMediaIndex(mediaIndex);
         this.clearStatus();
         this.reload();
         this.focusField(this.folderChoice);
         this.paint(this.getGraphics());
      }

   }

   // shown again (after moving, deleting, importing): the lists may have changed
   public final void onBeforeShow() {
      this.refreshList();
   }

   public final void refreshList() {
      int count = this.getScrollState().getItemValues().length;
      int position = this.getScrollState().getPosition();
      int top = this.getScrollState().getTop();
      this.reload();
      if (count == this.getScrollState().getItemValues().length) {
         this.getScrollState().setPosition(position);
         this.getScrollState().setTop(top);
      }

   }

   protected final void reload() {
      try {
         String content = this.buildContent();
         this.getScrollState().setTop(0);
         int position = -1;
         // the initial position follows a \u0001 marker as four digits
         int marker = content.indexOf(1);
         if (marker >= 0) {
            String digits = content.substring(marker + 1, marker + 5);
            position = Integer.parseInt(digits);
         }

         this.getScrollState().setPosition(position);
         this.setText(content);
      } catch (Exception e) {
         this.showError(e);
      }
   }

   protected final void onItemMoved(int target) {
      if (this.moveIndex >= 0) {
         Vector list = this.currentList();
         int newIndex = target;
         if (target >= 0) {
            int from;
            Object moved;
            if (target != (from = this.moveIndex)) {
               moved = list.elementAt(from);
               if (target < list.size()) {
                  list.removeElementAt(from);
                  list.insertElementAt(moved, target);
               } else {
                  list.insertElementAt(moved, target);
                  list.removeElementAt(from);
                  --newIndex;
               }

               this.setText(this.buildContent());
               this.focusField(newIndex);
               this.moveIndex = newIndex;
               this.paint(this.getGraphics());
            }
         }

      } else {
         super.onItemMoved(target);
      }
   }

   private RecordList currentList() {
      RecordList list = null;
      int tab = this.getTab();
      if (tab == 2) {
         list = this.getApp().getBookmarks();
      }

      if (tab == 1) {
         list = this.getApp().getBoardBookmarks();
      }

      if (tab == 3) {
         list = this.getApp().getWebBookmarks();
      }

      if (tab == 4) {
         list = this.getApp().getMediaIndex();
      }

      return list;
   }

   private void shiftItem(int delta) {
      try {
         Vector list = this.currentList();
         if (list.size() <= 0) {
            return;
         }

         boolean movedUp = false;
         int position = this.getScrollState().getPosition();
         int target = position + delta;
         if (target < 0) {
            return;
         }

         Object moved = list.elementAt(position);
         if (delta < 0) {
            this.getScrollState().moveUp();
            if (position != this.getScrollState().getPosition()) {
               list.removeElementAt(position);
               list.insertElementAt(moved, target);
               this.focusField(target);
               movedUp = true;
               this.moveIndex = target;
            }
         } else {
            this.getScrollState().moveDown();
            if (position != this.getScrollState().getPosition()) {
               list.insertElementAt(moved, target + 1);
               list.removeElementAt(position);
               this.focusField(target);
               this.moveIndex = target;
            }
         }

         this.setText(this.buildContent());
         if (movedUp) {
            this.getScrollState().setPosition(target);
         }

         this.paint(this.getGraphics());
      } catch (Exception e) {
         this.showError(e);
      }

   }

   protected final void onPrev(boolean repeat) {
      if (this.moveIndex < 0) {
         super.onPrev(repeat);
      } else {
         this.shiftItem(-1);
      }
   }

   protected final void onNext(boolean repeat) {
      if (this.moveIndex < 0) {
         super.onNext(repeat);
      } else {
         this.shiftItem(1);
      }
   }

   protected final boolean onKeyPressed(int type, int key) {
      if (this.moveIndex < 0) {
         return false;
      } else {
         if (type == 0 && key == 21) {
            RecordList list;
            if ((list = this.currentList()) != null) {
               list.save();
            }

            this.moveIndex = -1;
            this.clearStatus();
            this.paint(this.getGraphics());
            this.updateSoftLabels();
         }

         return true;
      }
   }

   protected final void onMenu2Key() {
      this.labels = settingsMenu;
      this.showMenu(this.labels);
   }

   protected final void onKeyEvent(int type, int key) {
      if (type == 0) {
         if (key == 2) {
            this.pendingAction = 1;
            int tab = this.getTab();
            String text = "";
            if (!this.getApp().hasFolder() && tab == 2) {
               BookmarkStore store = new BookmarkStore();
               byte[] data = ServiceLocator.getMainCache().readBytes(store.pathFor("SP"));
               if (data != null && data.length > 2) {
                  text = new String(data);
               }

               data = ServiceLocator.getMainCache().readBytes("BOARDBM");
               if (data != null && data.length > 2) {
                  text = text + new String(data);
               }

               data = ServiceLocator.getMainCache().readBytes("WEBBM");
               if (data != null && data.length > 2) {
                  text = text + new String(data);
               }

               data = ServiceLocator.getMainCache().readBytes("otherboard");
               if (data != null) {
                  String[][] boards = ResponseParser.parse(data);

                  for(int i = 0; i < boards.length; ++i) {
                     text = text + '"' + URLEncoder.encode(boards[i][0]) + "\",\"";
                     text = text + URLEncoder.encode(boards[i][1]) + "\",\"";
                     text = text + URLEncoder.encode(boards[i][2]) + "\"\n";
                  }
               }

               data = ServiceLocator.getMainCache().readBytes("config");
               if (data != null) {
                  text = text + "config\n";
                  text = text + new String(data);
               }
            } else {
               text = text + "SD\n";
               String folder = this.getApp().getFolder();
               String fileKey = W2Ch.bookmarkKey(folder);
               byte[] sdData;
               if (ServiceLocator.getFileCache().exists(fileKey) && (sdData = ServiceLocator.getFileCache().readBytes(fileKey)) != null) {
                  text = text + new String(sdData);
               }

               fileKey = W2Ch.mediaIndexKey(folder);
               if (ServiceLocator.getFileCache().exists(fileKey)) {
                  text = text + "SDDATA\n";
                  sdData = ServiceLocator.getFileCache().readBytes(fileKey);
                  if (sdData != null) {
                     text = text + new String(sdData);
                  }
               }
            }

            this.showMessageScreen(new TextScreen(this, text));
         }

         if (key == 3) {
            this.pendingAction = 0;
            this.openTextInput("", 1);
         }

         if (key == 4) {
            BulkActionMenu menu = null;
            RecordList list;
            if ((list = this.currentList()) != null) {
               menu = new BulkActionMenu(this, list);
            }

            if (menu != null) {
               W2Ch.showScreen(menu);
            }
         }

         if (key == 6) {
            SelectTask selectTask = new SelectTask(this, this.getApp().getAboneWords());
            W2Ch.showScreen(selectTask);
         }

         if (key == 8) {
            if (this.getTab() == 0) {
               OtherBbsListScreen bbsList = new OtherBbsListScreen(this);
               W2Ch.showScreen(bbsList);
            } else if (this.getScrollState().getPosition() < (this.folderChoice < 0 ? Integer.MAX_VALUE : this.folderChoice)) {
               this.moveIndex = this.getScrollState().getPosition();
               int row = this.getCurrentRow();
               this.showHint("↑↓で移動", 1, 1, DatScreen.getListHeight(), row + 1);
               this.paint(this.getGraphics());
               this.setSoftLabel(SOFT_KEY_1, "戻る");
               this.setSoftLabel(SOFT_KEY_2, "");
            }
         }

         if (key == 0 && this.getTab() == 2) {
            this.fetchThreads(false);
         }

         if (key == 11) {
            this.pendingAction = 2;
            this.openTextInput("http://", 1);
         }
      }

      super.onKeyEvent(type, key);
   }

   public final void onFetched(DownloadTask task, int index, byte[] data, int status) {
      this.focusField(index);
      FileStorage storage = this.getApp().getBookmarks().currentStore();
      byte[] received = data;
      if (status == 302 || status == 404) {
         received = null;
      }

      if (received == null) {
         BookmarkEntry2 dropped = (BookmarkEntry2)this.getApp().getBookmarks().elementAt(index);
         dropped.setState(2);
         this.getApp().getBookmarks().save();
      } else if (received.length != 0) {
         this.showStatus(new String[]{"スレ内容展開中"});

         try {
            BookmarkEntry2 entry = (BookmarkEntry2)this.getApp().getBookmarks().elementAt(index);
            byte[] stored = null;
            if (entry.hasJarFile()) {
               stored = storage.readBytes(entry.stamp + ".jar");
            }

            int added = 0;
            if (task.threadSpeed != null) {
               entry.speed = task.threadSpeed;
            }

            int previousLastReadNumber = entry.lastReadNumber;
            if (task.readedMaxResno != null) {
               entry.lastReadNumber = Integer.parseInt(task.readedMaxResno);
            }

            if (task.maxResno != null) {
               added = Integer.parseInt(task.maxResno) - entry.maxNumber;
               entry.maxNumber = Integer.parseInt(task.maxResno);
            }

            if (task.feedDate != null) {
               entry.feedDate = task.feedDate;
            }

            byte[] merged = received;
            if (received.length != 0 && stored != null && entry.fetchCount == 1001) {
               merged = DatScreen.mergeDat(stored, received);
            }

            if (task.feedDate != null) {
               String[] lines = DatScreen.splitByRecordSeparator(DatScreen.unpackDat(merged));
               entry.selectByDate(lines);
            }

            entry.datSize = merged.length;
            if (added == 0) {
               entry.title = ThreadView.buildTitle(entry);
            } else if (task.feedDate == null) {
               // keep a running "+N" count of new responses in the title
               if (entry.state == 1) {
                  String title;
                  int plus;
                  if ((plus = (title = entry.title).lastIndexOf(43)) >= 0) {
                     String count = title.substring(plus + 1);

                     try {
                        added += Integer.parseInt(count);
                     } catch (Exception ignored) {
                     }
                  }
               }

               entry.title = ThreadView.buildTitle(entry) + "+" + added;
            } else {
               entry.title = ThreadView.buildTitle(entry);
            }

            storage.begin();

            try {
               String fileName = entry.stamp + ".jar";
               int oldSize = 0;
               if (storage.exists(fileName)) {
                  byte[] oldData = storage.readBytes(fileName);
                  oldSize = oldData.length;
               }

               // without room for the new data the previous read position is kept
               if (storage.getFreeSpace() + oldSize <= merged.length) {
                  entry.lastReadNumber = previousLastReadNumber;
               } else {
                  storage.write(fileName, merged);
               }

               entry.setState(1);
               this.getApp().getBookmarks().exportDirectory(this.getApp().getFolder());
               storage.commit();
            } catch (Exception e) {
               storage.rollback();
               throw e;
            }
         } catch (Throwable t) {
            throw rethrow(t);
         } finally {
            this.clearStatus();
         }
      }

      this.getScrollState().reset();
      this.setText(this.buildContent());
      this.paint(this.getGraphics());
   }

   public final void fetchThreads(boolean wait) {
      try {
         Vector bookmarks;
         if ((bookmarks = this.getApp().getBookmarks()) == null) {
            return;
         }

         if (bookmarks.size() == 0) {
            return;
         }

         Vector urls = new Vector();

         for(int i = 0; i < bookmarks.size(); ++i) {
            BookmarkEntry2 entry = (BookmarkEntry2)bookmarks.elementAt(i);
            if (entry.state == 2) {
               urls.addElement(null);
            } else {
               String url = buildDatUrl(entry.url, entry.startNumber, 1001, entry.fetchCount, entry.lastReadNumber, entry.feedDate);
               if (entry.hasJarFile()) {
                  url = url + "&diff=1";
               }

               urls.addElement(url);
            }
         }

         DownloadTask fetchTask;
         (fetchTask = new FetchTask(this, this, urls, null, wait)).skipFailedItems(false);
         fetchTask.start();
         if (wait) {
            fetchTask.join();
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }

   }

   protected final void onItemSelected(int index, String text) {
      int tab = this.getTab();
      if (index >= 0) {
         if (tab == 2) {
            if (index == this.folderRenameLink) {
               this.openFolderRename();
            } else {
               this.openThread(index);
            }
         }

         if (tab == 1) {
            ThreadRecord record = (ThreadRecord)this.getApp().getBoardBookmarks().elementAt(index);
            ThreadListScreen threadList = new ThreadListScreen(this, record.category, new String[]{record.title, record.url, record.category, record.keyword}, record.keyword, -1);
            W2Ch.showScreen(threadList);
            threadList.loadThreadPage(true, null);
         }

         if (tab == 3) {
            String url = this.getScrollState().getItemValues()[index];
            BrowserScreen browser;
            W2Ch.showScreen(browser = new BrowserScreen(this));
            browser.openUrl(url, null);
         }

         if (tab == 0) {
            String boardName = this.getScrollState().getItemValues()[index];
            W2Ch.showScreen(new ThreadScreen(this, boardName));
         }

         if (tab == 4) {
            if (index == this.folderRenameLink) {
               this.openFolderRename();
               return;
            }

            SaveRequest request = (SaveRequest)this.getApp().getMediaIndex().elementAt(index);
            if (request.mediaType == 0) {
               BrowserScreen browser;
               W2Ch.showScreen(browser = new BrowserScreen(this));
               byte[] page = ServiceLocator.getFileCache().readBytes(request.stamp + ".0");
               browser.openPage(request.url, page);
               browser.paint(browser.getGraphics());
            }

            if (request.mediaType == 2) {
               byte[][] blocks = request.loadData();
               VideoPlayerScreen player;
               W2Ch.showScreen(player = new VideoPlayerScreen(this, request.url, true));
               player.setSegments(blocks);
               System.gc();
            }

            if (request.mediaType == 3) {
               byte[] content;
               String[] items = DatScreen.splitByRecordSeparator(content = ServiceLocator.getFileCache().readBytes(request.stamp + ".0"), content.length);
               BrowserScreen browser;
               W2Ch.showScreen(browser = new BrowserScreen(this, false));
               boolean[] hidden = new boolean[items.length];

               for(int i = 0; i < hidden.length; ++i) {
                  hidden[i] = false;
               }

               browser.showLines(items, hidden);
               browser.refreshView();
            }
         }

      }
   }

   public final void openThread(int index) {
      BookmarkEntry2 entry = (BookmarkEntry2)this.getApp().getBookmarks().elementAt(index);
      byte[] data;
      if ((data = ThreadView.loadBytes(entry.stamp)) != null) {
         ThreadView view;
         if ((view = ThreadView.findView(entry)) == null) {
            String[] lines;
            try {
               lines = DatScreen.splitByRecordSeparator(DatScreen.unpackDat(data));
            } catch (Throwable t) {
               throw rethrow(t);
            }
            view = new ThreadView(this, entry, lines, data);
         }

         W2Ch.showScreen(view);
      } else {
         W2Ch.showScreen(new RangeSettingScreen(this, entry));
      }
   }

   protected final void onReload() {
      int tab;
      if ((tab = this.getTab()) == 1 || tab == 0) {
         try {
            this.fetchBoard(false);
         } catch (Exception e) {
            this.showError(e);
         }
      }

      if (tab == 2 || tab == 3 || tab == 4) {
         int position = this.getScrollState().getPosition();
         if (position >= 0 && position < (this.folderChoice < 0 ? Integer.MAX_VALUE : this.folderChoice)) {
            String name = null;
            this.pendingSuffix = null;
            if (tab == 2) {
               String title = ((BookmarkEntry2)this.getApp().getBookmarks().elementAt(position)).title;
               name = title;
               int paren;
               // a trailing "(...)" part is kept aside and appended again after renaming
               if ((paren = title.lastIndexOf(40)) > 0) {
                  name = title.substring(0, paren);
                  this.pendingSuffix = title.substring(paren);
               }
            }

            if (tab == 3) {
               BoardEntry entry = (BookmarkEntry)this.getApp().getWebBookmarks().elementAt(position);
               name = entry.title;
            }

            if (tab == 4) {
               BoardEntry entry = (SaveRequest)this.getApp().getMediaIndex().elementAt(position);
               name = entry.title;
            }

            if (name != null) {
               this.pendingAction = 3;
               this.openTextInput(name, 2);
            }
         }
      }

   }

   private int currentFolderIndex() {
      int index = 0;
      String folder = this.getApp().getFolder();
      if (!"SP".equals(folder)) {
         if (folder.length() != 0) {
            index = Integer.parseInt(folder) + 1;
         } else {
            index = 1;
         }
      }

      return index;
   }

   private void openFolderRename() {
      W2Ch app = W2Ch.getInstance();
      String[] folderLabels = app.getFolderLabels();
      this.pendingAction = 7;
      this.openTextInput(folderLabels[this.currentFolderIndex()], 2);
   }

   private void renameFolder(String name) {
      if (name.length() > 0) {
         W2Ch app = W2Ch.getInstance();
         int index = this.currentFolderIndex();
         app.getFolderLabels()[index] = name;
         this.getApp().saveConfig();
         this.clearStatus();
      }

      this.reload();
      this.paint(this.getGraphics());
   }

   public final void onSearch(String keyword, boolean forward, boolean all) {
      try {
         if (this.pendingAction == 4) {
            this.getApp().addFindKeyword(keyword);
            this.showBrowser("http://find.2ch.net/?BBS=ALL&TYPE=TITLE&ENCODING=SJIS&STR=" + URLEncoder.encode(keyword) + "&COUNT=10");
         }

         if (this.pendingAction == 5) {
            this.getApp().addFindKeyword(keyword);
            this.showBrowser("http://www.google.co.jp/search?hl=ja&q=" + URLEncoder.encode(keyword) + "&ie=Shift_JIS" + "&oe=UTF-8" + "&lr=");
         }

         if (this.pendingAction == 6) {
            this.getApp().addFindKeyword(keyword);
            this.showBrowser("http://www.youtube.com/results?search_query=" + URLEncoder.encode(keyword));
         }
      } catch (Exception e) {
         this.showError(e);
      }

   }

   public final void processIMEEvent(int type, String text) {
      try {
         if (type == 0) {
            if (this.pendingAction == 0) {
               if (text.indexOf("http://") == 0) {
                  new ImportTask(this, this, W2Ch.getServerUrl() + "imp", text.trim().getBytes()).start();
               } else {
                  this.importText(text);
               }
            }

            if (this.pendingAction == 2) {
               this.showBrowser(text);
            }

            if (this.pendingAction == 3) {
               int position;
               if (text != null && text.length() != 0 && (position = this.getScrollState().getPosition()) >= 0) {
                  RecordList list;
                  if ((list = this.currentList()) != null) {
                     BoardEntry entry = (BoardEntry)list.elementAt(position);
                     entry.title = text + (this.pendingSuffix == null ? "" : this.pendingSuffix);
                     this.pendingSuffix = null;
                     list.save();
                  }

                  this.setText(this.buildContent());
                  this.paint(this.getGraphics());
               }
            }

            if (this.pendingAction == 7) {
               this.renameFolder(text);
            }
         }
      } catch (Exception e) {
         this.showError(e);
      }

   }

   private void importText(String text) {
      String[][] rows;
      if ((rows = ResponseParser.parse(text.getBytes())) != null) {
         if (!"SD".equals(rows[0][0])) {
            if (this.getApp().hasFolder()) {
               this.showMessageScreen(new MessageScreen("SPフォルダを選択してください", MessageScreen.OK));
               return;
            }

            try {
               int configStart = rows.length;
               int firstEntry = this.getApp().loadEntries(rows);

               for(int i = firstEntry; i < rows.length; ++i) {
                  String[] row;
                  if ((row = rows[i]).length == 3) {
                     String boardName = URLDecoder.decode(row[0]);
                     String boardUrl = URLDecoder.decode(row[1]);
                     this.getApp().addBoard(boardName, boardUrl);
                  } else if (row.length == 1) {
                     // a single-field row starts the config section
                     configStart = i + 1;
                     break;
                  }
               }

               if (configStart < rows.length) {
                  this.getApp().applyConfig(rows, configStart);
                  this.getApp().setFolder("SP");
                  this.getApp().saveConfig();
               }

               if (firstEntry > 0) {
                  Vector bookmarks = this.getApp().getBookmarks();

                  for(int i = 0; i < bookmarks.size(); ++i) {
                     BookmarkEntry2 entry = (BookmarkEntry2)bookmarks.elementAt(i);
                     entry.lastReadNumber = 0;
                     entry.startNumber = 1 + entry.startNumber / 100 * 100;
                  }
               }

               this.getApp().getBookmarks().exportDirectory("SP");
               this.getApp().getBoardBookmarks().save();
               this.getApp().getWebBookmarks().save();
               this.getApp().saveOtherBoards();
               this.getApp().rebuildCategoryNames();
            } finally {
               this.clearStatus();
            }
         } else {
            int tab = this.getTab();
            if (this.getApp().hasFolder() || tab == 4) {
               try {
                  String[] progress;
                  (progress = new String[1])[0] = "インポート中...";
                  this.showStatus(progress);

                  // rows before the first single-field row are thread bookmarks, the rest saved media
                  boolean inBookmarks = true;

                  for(int i = 1; i < rows.length; ++i) {
                     String[] row;
                     if ((row = rows[i]).length == 1) {
                        inBookmarks = false;
                     } else {
                        if (inBookmarks) {
                           if (this.getApp().hasFolder()) {
                              BookmarkEntry2 entry;
                              (entry = new BookmarkEntry2()).readRecord(row);
                              if (this.getApp().getBookmarks().findEntry(entry) == null) {
                                 entry.lastReadNumber = 0;
                                 entry.startNumber = 1 + entry.startNumber / 100 * 100;
                                 this.getApp().getBookmarks().addElement(entry);
                                 ServiceLocator.getFileCache().write(entry.stamp + ".jar", "import".getBytes());
                              }
                           }
                        } else {
                           SaveRequest request;
                           (request = new SaveRequest()).readRecord(row);
                           if (this.getApp().getMediaIndex().findEntry(request) == null) {
                              this.getApp().getMediaIndex().addElement(request);
                              for(int part = 0; part < request.blockCount; ++part) {
                                 ServiceLocator.getFileCache().write(request.stamp + "." + part, "import".getBytes());
                              }
                           }
                        }
                     }
                  }

                  this.getApp().getBookmarks().save();
                  this.getApp().getMediaIndex().save();
               } finally {
                  this.clearStatus();
               }
            } else {
               this.showMessageScreen(new MessageScreen("SDフォルダを選択してください", MessageScreen.OK));
               return;
            }
         }
      }

      this.refreshList();
      this.refreshView();
   }

   protected final String[] getMenuItems() {
      this.labels = defaultMenu;
      menuItems = new String[this.labels.length];

      for(int i = 0; i < menuItems.length; ++i) {
         menuItems[i] = this.labels[i];
      }

      int tab;
      if ((tab = this.getTab()) == 2 || tab == 1 || tab == 3 || tab == 4) {
         menuItems[8] = "8:並び替え";
      }

      if (tab == 2 || tab == 3 || tab == 4) {
         menuItems[5] = "5:\uff8c\uff9e\uff78\uff8f名変更";
      }

      if (tab != 2) {
         menuItems[10] = "0:";
      }

      return menuItems;
   }

   protected final String getTitleText() {
      return "←→で表示切替";
   }

   private void checkFile(AccessRecord fileCache, String name) {
      String[] progress;
      (progress = new String[1])[0] = name + "チェック中";
      this.showStatus(progress);
      if (!fileCache.exists(name)) {
         fileCache.write(name, "\r\n".getBytes());
      }

      this.clearStatus();
   }

   private static byte[] serialize(Vector entries) {
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < entries.size(); ++i) {
         buffer.append(((BoardEntry)entries.elementAt(i)).toRecord());
      }

      return buffer.toString().getBytes();
   }

   private void exportToSd() {
      String[] progress;
      (progress = new String[1])[0] = "SDに\uff74\uff78\uff7d\uff8e\uff9f\uff70\uff84中";
      this.showStatus(progress);

      try {
         FileStorage mainCache = ServiceLocator.getMainCache();
         AccessRecord fileCache = ServiceLocator.getFileCache();
         if (mainCache.exists("otherboard")) {
            fileCache.write("otherbd", mainCache.readBytes("otherboard"));
         }

         fileCache.write("config", mainCache.readBytes("config"));
         BoardBmProvider boards = this.getApp().getBoardBookmarks();
         fileCache.write("BOARDBM", serialize(boards));
         WebList webList = this.getApp().getWebBookmarks();
         fileCache.write("WEBBM", serialize(webList));
      } finally {
         this.clearStatus();
      }

   }

   private static void addIfAbsent(BoardEntry entry, Vector entries) {
      boolean found = false;

      for(int i = 0; i < entries.size(); ++i) {
         if (((BoardEntry)entries.elementAt(i)).matches(entry)) {
            found = true;
            break;
         }
      }

      if (!found) {
         entries.addElement(entry);
      }

   }

   private void importFromSd() {
      String[] progress;
      (progress = new String[1])[0] = "SDからｲﾝﾎﾟｰﾄ中";
      this.showStatus(progress);

      try {
         W2Ch app = this.getApp();
         FileStorage mainCache = ServiceLocator.getMainCache();
         AccessRecord fileCache = ServiceLocator.getFileCache();
         byte[] otherBoards;
         if (fileCache.exists("otherbd") && (otherBoards = fileCache.readBytes("otherbd")).length > 2) {
            mainCache.write("otherboard", otherBoards);
            app.loadBoardList();
         }

         byte[] config;
         if (fileCache.exists("config") && (config = fileCache.readBytes("config")).length > 2) {
            mainCache.write("config", config);
            app.loadConfig();
         }

         byte[] boardData;
         if (fileCache.exists("BOARDBM") && (boardData = fileCache.readBytes("BOARDBM")).length > 2) {
            String[][] boardRows = ResponseParser.parse(boardData);
            BoardBmProvider boards = this.getApp().getBoardBookmarks();

            for(int i = 0; i < boardRows.length; ++i) {
               ThreadRecord record;
               (record = new ThreadRecord()).readRecord(boardRows[i]);
               addIfAbsent(record, boards);
            }
         }

         byte[] webData;
         if (fileCache.exists("WEBBM") && (webData = fileCache.readBytes("WEBBM")).length > 2) {
            String[][] webRows = ResponseParser.parse(webData);
            WebList webList = app.getWebBookmarks();

            for(int i = 0; i < webRows.length; ++i) {
               BookmarkEntry entry;
               (entry = new BookmarkEntry()).readRecord(webRows[i]);
               addIfAbsent(entry, webList);
            }
         }

         app.getBoardBookmarks().save();
         app.getWebBookmarks().save();
         this.reload();
         this.refreshView();
      } finally {
         this.clearStatus();
      }

   }

   protected final void onMenuSelected(String item) {
      if (this.labels == defaultMenu) {
         super.onMenuSelected(item);
      } else {
         if (item.charAt(0) == '4') {
            String serverUrl = W2Ch.getServerUrl();
            String[] progress = new String[1];
            AccessRecord fileCache = ServiceLocator.getFileCache();
            progress[0] = "サーバ情報出力中";
            this.showStatus(progress);
            fileCache.write("server.inf", serverUrl.getBytes());
            this.clearStatus();

            for(int i = 0; i < 6; ++i) {
               String name = "BOOKMARK";
               if (i > 0) {
                  name = "BOOKMARK" + '.' + i;
               }

               this.checkFile(fileCache, name);
            }

            this.checkFile(fileCache, "MEDIAIDX.SP");

            for(int i = 0; i < 6; ++i) {
               String name = "MEDIAIDX";
               if (i > 0) {
                  name = "MEDIAIDX" + '.' + i;
               }

               this.checkFile(fileCache, name);
            }

            for(int i = 0; i < 100; ++i) {
               progress[0] = "" + (i + 1) + "/100件作成中";
               this.showStatus(progress);
               fileCache.write("__imp" + NumberPadder.pad(i, "000"), "import".getBytes());
               this.clearStatus();
            }

            this.checkFile(fileCache, "otherbd");
            this.checkFile(fileCache, "config");
            this.checkFile(fileCache, "BOARDBM");
            this.checkFile(fileCache, "WEBBM");
            return;
         }

         if (item.charAt(0) == '5') {
            this.exportToSd();
            return;
         }

         if (item.charAt(0) == '6') {
            this.importFromSd();
            return;
         }

         if (item.charAt(0) == '7') {
            W2Ch.initFolderLists();
            this.clearStatus();
            return;
         }

         if (item.charAt(0) == '8') {
            this.openSettings();
            return;
         }

         if (item.charAt(0) == '#') {
            this.showIbisBrowserSetup();
         } else {
            this.pendingAction = -1;
            if (item.charAt(0) == '1') {
               this.pendingAction = 4;
            }

            if (item.charAt(0) == '2') {
               this.pendingAction = 5;
            }

            if (item.charAt(0) == '3') {
               this.pendingAction = 6;
            }

            if (this.pendingAction >= 0) {
               W2Ch.showScreen(new SearchScreen(this));
            }

         }
      }
   }

   protected final void goToBottom(boolean toEnd) {
      int tab = this.getTab();
      super.goToBottom(toEnd);
      if (tab == 2 || tab == 4) {
         this.getScrollState().setPosition(this.getScrollState().getItemValues().length - 3);
         this.refreshView();
      }

   }

   static void startExport(BookmarkScreen screen, String text) {
      try {
         new ExportTask(screen, screen, W2Ch.getServerUrl() + "exp", text.getBytes()).start();
      } catch (Exception e) {
         screen.showError(e);
      }

   }

   static int setPendingAction(BookmarkScreen screen, int action) {
      return screen.pendingAction = 1;
   }

   static void importTextFrom(BookmarkScreen screen, String text) {
      screen.importText(text);
   }

   // rethrows a checked exception without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   static {
      menuItems = new String[defaultMenu.length];
      settingsMenu = new String[]{"1:2ch検索", "2:Google検索", "3:YouTube検索", "4:SDｲﾝﾎﾟｰﾄ用初期化", "5:設定をSDに\uff8a\uff9e\uff6f\uff78\uff71\uff6f\uff8c\uff9f", "6:設定をSDから\uff98\uff7d\uff84\uff71", "7:SDｲﾝﾎﾟｰﾄ", "8:設定", "9:", "0:", "*:", "#:ibisBrowser設定"};
   }
}
