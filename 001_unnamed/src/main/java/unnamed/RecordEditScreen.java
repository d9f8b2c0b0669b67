/*
 * Shows a record list as one checkbox per entry plus action labels, and lets the user select
 * entries to delete, move to another folder, or clear their state-2 flag. The constructor stores
 * the row id returned for each rendered control, and onAction compares the chosen row with those
 * ids. Delete and move walk a copy of the list, so index i of the copy still lines up with
 * rowIndexes[i] while entries are removed from target.
 */
package unnamed;

import java.util.Vector;

import w2ch.app.W2Ch;

public final class RecordEditScreen
 extends MenuScreen {
	private RecordList target = null;
	private int[] rowIndexes = null;
	/**
	 * Action row ids stay -1 when their control is not rendered: the DAT rows need a BoardKey
	 * target, and the move rows need tab 2 or 4 and more than one folder.
	 */
	private int selectAllRow = -1;
	private int unselectAllRow = -1;
	private int datDropRow = -1;
	private int deleteRow = -1;
	private int moveDestRow = -1;
	private int moveRow = -1;
	private int datRemoveRow = -1;

	public RecordEditScreen(MenuScreen parent, RecordList target)
	{
		super(parent, false);
		setupMenu();
		int tab = getApp().getMainView().getTab();
		this.target = target;
		rowIndexes = new int[target.size()];
		int offset = 0;
		StringBuffer text = new StringBuffer();
		ListRenderer.appendHeader("ブックマークの移動/削除", text);
		for(int i = 0; i < this.target.size(); i++)
		{
			Item item = (Item)this.target.elementAt(i);
			// Checkboxes are appended in list order with the offset as their id, so rowIndexes[i]
			// is the row of target element i.
			rowIndexes[offset] = ListRenderer.appendCheckbox(offset, item.describe(-1), Integer.toString(offset), false, text);
			offset++;
		}
		text.append('\023');
		selectAllRow = ListRenderer.appendLabel(offset++, "全選択", text);
		text.append(' ');
		if(target instanceof BoardKey)
		{
			datDropRow = ListRenderer.appendLabel(offset++, "DAT落選択", text);
			text.append(' ');
		}
		unselectAllRow = ListRenderer.appendLabel(offset++, "全解除", text);
		text.append("\n");
		text.append('\023');
		deleteRow = ListRenderer.appendLabel(offset++, "削除", text);
		text.append("\n");
		if(tab == 2 || tab == 4)
		{
			String folderName = getApp().getFolderName();
			W2Ch app = W2Ch.getInstance();
			String[] names = app.getFolderNames();
			String[] sdNames = app.getSdFolderNames();
			if(names.length > 1)
			{
				text.append("移動先:");
				Vector nonCurrentFolders = new Vector();
				Vector nonCurrentSdFolders = new Vector();
				for(int i = 0; i < names.length; i++)
				{
					// The current folder is left out of the destinations; names and sdNames are
					// filtered together so they stay parallel.
					if(folderName.equals(names[i]) == false)
					{
						nonCurrentFolders.addElement(names[i]);
						nonCurrentSdFolders.addElement(sdNames[i]);
					}
				}
				String[] destNames = new String[nonCurrentFolders.size()];
				String[] destSdNames = new String[nonCurrentFolders.size()];
				for(int i = 0; i < destNames.length; i++)
				{
					destNames[i] = (String)nonCurrentFolders.elementAt(i);
					destSdNames[i] = (String)nonCurrentSdFolders.elementAt(i);
				}
				moveDestRow = ListRenderer.appendSelect(offset++, "移動先", -1, destNames[0], destNames, destSdNames, text);
				text.append("\n");
				text.append('\023');
				moveRow = ListRenderer.appendLabel(offset++, "移動", text);
				if(target instanceof BoardKey)
				{
					text.append(' ');
					datRemoveRow = ListRenderer.appendLabel(offset, "DAT落ち解除", text);
				}
			}
		}
		if(tab == 4)
		{
			getList().setActive(true);
		}
		setText(text.toString());
		updateSoftLabels();
	}

	private Vector copyItems()
	{
		Vector items = new Vector();
		for(int i = 0; i < target.size(); i++)
		{
			items.addElement(target.elementAt(i));
		}
		return items;
	}

	/**
	 * The destination list is loaded from the folder first, so moved entries go in front of what
	 * it already holds; each insert goes to index 0, so the last moved entry ends up first.
	 */
	private void moveItems(String folder, Vector items)
	{
		BoardManager list = null;
		if(target instanceof BoardKey)
		{
			list = new BoardKey();
			list.importDirectory(folder);
		}
		else
		{
			list = new MediaIndexList();
			list.importDirectory(folder);
		}
		for(int i = 0; i < items.size(); i++)
		{
			list.insertElementAt(items.elementAt(i), 0);
		}
		list.exportDirectory(folder);
	}

	private void applyToRows(boolean selected)
	{
		for(int i = 0; i < rowIndexes.length; i++)
		{
			setChecked(rowIndexes[i], selected);
		}
		redraw();
	}

	/**
	 * Only entries whose state is 2 are set to 0, whether or not they are checked.
	 */
	private void resetDatFlags()
	{
		for(int i = 0; i < rowIndexes.length; i++)
		{
			BoardEntry entry = (BoardEntry)target.elementAt(i);
			if(entry.state == 2)
			{
				entry.state = 0;
			}
		}
		((BoardKey)target).save();
		onBack();
	}

	protected final void onAction(int row, String described)
	{
		if(row == selectAllRow)
		{
			applyToRows(true);
		}
		if(row == unselectAllRow)
		{
			applyToRows(false);
		}
		if(row == datDropRow)
		{
			for(int i = 0; i < rowIndexes.length; i++)
			{
				BoardEntry entry = (BoardEntry)target.elementAt(i);
				if(entry.state == 2)
				{
					setChecked(rowIndexes[i], true);
				}
			}
			redraw();
		}
		if(row == deleteRow)
		{
			W2Ch.getInstance().showBusy("ブックマーク削除中");
			Vector items = copyItems();
			for(int i = 0; i < items.size(); i++)
			{
				if(isSelected(rowIndexes[i]))
				{
					Item item = (Item)items.elementAt(i);
					target.removeItem(item);
				}
			}
			onBack();
		}
		if(row == moveRow)
		{
			String folder = getItemName(moveDestRow);
			W2Ch.getInstance().showBusy("ブックマーク移動中");
			FileCache destStore = ((BoardManager)this.target).getStore(folder);
			FileCache srcStore = target.getStorage();
			Vector items = copyItems();
			Vector moved = new Vector();
			for(int i = 0; i < items.size(); i++)
			{
				if(isSelected(rowIndexes[i]))
				{
					Item item = (Item)items.elementAt(i);
					// When both folders share one store, the entries only change lists; otherwise
					// each entry's stamp.jar data is copied across and the entry removed from the
					// source.
					if(destStore == srcStore)
					{
						moved.addElement(item);
						target.removeElement(item);
						target.save();
					}
					else
					{
						String path = new StringBuffer().append(item.stamp).append(".jar").toString();
						byte[] data = srcStore.read(path);
						// An entry is skipped, and stays in the source, unless the destination has
						// more than its data size plus 1024 bytes free.
						if(destStore.freeSpace() <= data.length + 1024)
						{
							continue;
						}
						path = new StringBuffer().append(item.stamp).append(".jar").toString();
						destStore.write(path, data);
						target.removeItem(item);
						moved.addElement(item);
					}
				}
			}
			moveItems(folder, moved);
			onBack();
		}
		if(row == datRemoveRow)
		{
			resetDatFlags();
		}
	}
}
