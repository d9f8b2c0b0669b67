package unnamed;

public abstract class PersistentRecordList
 extends RecordList {
	public abstract String getCacheKey();

	public final FileCache getStorage()
	{
		return AppContext.getStorage();
	}

	/**
	 * Nothing is loaded when the storage is unreadable or the cache key does not exist yet; items
	 * are appended to whatever the list holds.
	 */
	public final void loadItems()
	{
		FileCache storage = AppContext.getStorage();
		if(storage.canRead())
		{
			String cacheKey = getCacheKey();
			boolean exists = false;
			exists = storage.exists(cacheKey);
			if(exists)
			{
				byte[] bytes = storage.read(cacheKey);
				parseItems(bytes);
			}
		}
	}

	/**
	 * Writes nothing if storage is not writable, so changes then stay in memory only.
	 */
	public final void save()
	{
		FileCache storage = AppContext.getStorage();
		if(storage.canWrite())
		{
			byte[] bytes = toBytes();
			storage.write(getCacheKey(), bytes);
		}
	}
}
