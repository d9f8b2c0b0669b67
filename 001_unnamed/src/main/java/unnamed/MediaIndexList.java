package unnamed;

public final class MediaIndexList
 extends BoardManager {
	public final String getFileName()
	{
		return "MEDIAIDX";
	}

	public final Item newItem()
	{
		return new MediaItem();
	}

	public final FileCache getStore(String folder)
	{
		return AppContext.openStorage();
	}

	/**
	 * Deletes the numbered data files stamp.0, stamp.1, ... and stops at the first number that does
	 * not exist; storeItem numbers them without gaps.
	 */
	public final void deleteData(Item item)
	{
		String base = item.stamp;
		FileCache store = getStorage();
		int i = 0;
		do
		{
			String name = null;
			name = new StringBuffer().append(base).append(".").append(i).toString();
			if(!store.exists(name))
			{
				break;
			}
			store.delete(name);
			i++;
		}
		while(true);
	}

	/**
	 * Unlike the base class this never checks for duplicates; the item gets a new stamp and is always
	 * put at the front, and its stamp is returned.
	 */
	public final String addIfAbsent(Item item)
	{
		item.touchStamp();
		insertElementAt(item, 0);
		return item.stamp;
	}

	/**
	 * The non-null values go to files stamp.0, stamp.1, ... in array order, skipping null slots;
	 * count is the number of files written.
	 */
	public final void storeItem(Item entry, Object extra)
	{
		MediaItem item = (MediaItem)entry;
		addIfAbsent(item);
		int count = 0;
		byte[][] values = (byte[][])extra;
		FileCache store = getStorage();
		if(values != null)
		{
			for(int i = 0; i < values.length; i++)
			{
				if(values[i] != null)
				{
					String path = null;
					path = new StringBuffer().append(item.stamp).append(".").append(count).toString();
					store.write(path, values[i]);
					count++;
				}
			}
		}
		item.blockCount = count;
		save();
	}
}
