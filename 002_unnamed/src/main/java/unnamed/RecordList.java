package unnamed;

import java.util.Vector;

/**
 * Ordered list of BoardEntry items, newest inserted at index 0, serialized as one table via serialize and
 * deserialize.
 */
public abstract class RecordList
 extends Vector {
	public abstract BoardEntry createEntry();

	public abstract FileStorage currentStore();

	/**
	 * Duplicates, judged by BoardEntry.matches, are not inserted; this base version always returns null.
	 */
	public String addIfAbsent(BoardEntry entry)
	{
		BoardEntry found = findEntry(entry);
		if(found == null)
		{
			insertElementAt(entry, 0);
		}
		return null;
	}

	public void saveEntry(BoardEntry entry, Object data)
	{
		addIfAbsent(entry);
		save();
	}

	public final void addItem(BoardEntry item)
	{
		saveEntry(item, null);
	}

	public abstract void save();

	public final void deserialize(byte[] bytes)
	{
		// Data of two bytes or fewer, such as the "\r\n" written for an empty list, is treated as
		// no items.
		if(bytes != null && bytes.length > 2)
		{
			String[][] list = null;
			list = ResponseParser.parse(bytes);
			int i = 0;
			for(; i < list.length; i++)
			{
				String[] fields = list[i];
				BoardEntry item = createEntry();
				item.readRecord(fields);
				addElement(item);
			}
		}
	}

	public final byte[] serialize()
	{
		if(size() > 0)
		{
			StringBuffer buffer = new StringBuffer();
			for(int i = 0; i < size(); i++)
			{
				BoardEntry item = (BoardEntry)elementAt(i);
				buffer.append(item.toRecord());
			}
			return buffer.toString().getBytes();
		}
		return EMPTY;
	}

	/**
	 * Scans the whole list, so with several matches the last one wins.
	 */
	public final BoardEntry findEntry(BoardEntry probe)
	{
		BoardEntry match = null;
		for(int i = 0; i < size(); i++)
		{
			BoardEntry candidate = (BoardEntry)elementAt(i);
			if(probe.matches(candidate))
			{
				match = candidate;
			}
		}
		return match;
	}

	public void deleteData(BoardEntry item)
	{
	}

	/**
	 * The removal and save run inside a storage transaction; a failure in deleteData is only logged
	 * and the item is still removed.
	 */
	public final void removeEntry(BoardEntry probe)
	{
		FileStorage store = currentStore();
		store.begin();
		try
		{
			BoardEntry found = findEntry(probe);
			if(found != null)
			{
				try
				{
					deleteData(found);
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
