package unnamed;

import java.util.Vector;

/**
 * Ordered list of Items, newest inserted at index 0, serialized as one table via toBytes and
 * parseItems.
 */
public abstract class RecordList
 extends Vector {
	public abstract Item newItem();

	public abstract FileCache getStorage();

	/**
	 * Duplicates, judged by Item.matches, are not inserted; this base version always returns null.
	 */
	public String addIfAbsent(Item entry)
	{
		Item found = findItem(entry);
		if(found == null)
		{
			insertElementAt(entry, 0);
		}
		return null;
	}

	public void storeItem(Item entry, Object data)
	{
		addIfAbsent(entry);
		save();
	}

	public final void addItem(Item item)
	{
		storeItem(item, null);
	}

	public abstract void save();

	public final void parseItems(byte[] bytes)
	{
		// Data of two bytes or fewer, such as the "\r\n" written for an empty list, is treated as
		// no items.
		if(bytes != null && bytes.length > 2)
		{
			String[][] list = (String[][])null;
			list = TableParser.parseTable(bytes);
			int i = 0;
			for(; i < list.length; i++)
			{
				String[] fields = list[i];
				Item item = newItem();
				item.load(fields);
				addElement(item);
			}
		}
	}

	public final byte[] toBytes()
	{
		if(size() > 0)
		{
			StringBuffer buffer = new StringBuffer();
			for(int i = 0; i < size(); i++)
			{
				Item item = (Item)elementAt(i);
				buffer.append(item.serialize());
			}
			return buffer.toString().getBytes();
		}
		return EMPTY;
	}

	/**
	 * Scans the whole list, so with several matches the last one wins.
	 */
	public final Item findItem(Item probe)
	{
		Item match = null;
		for(int i = 0; i < size(); i++)
		{
			Item candidate = (Item)elementAt(i);
			if(probe.matches(candidate))
			{
				match = candidate;
			}
		}
		return match;
	}

	public void onRemove(Item item)
	{
	}

	/**
	 * The removal and save run inside a storage transaction; a failure in onRemove is only logged
	 * and the item is still removed.
	 */
	public final void removeItem(Item probe)
	{
		FileCache store = getStorage();
		store.begin();
		try
		{
			Item found = findItem(probe);
			if(found != null)
			{
				try
				{
					onRemove(found);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				removeElement(found);
				save();
			}
			store.commit();
		}
		catch(Exception ex)
		{
			store.rollback();
			throw ex;
		}
	}

	private static byte[] EMPTY = "\r\n".getBytes();

}
