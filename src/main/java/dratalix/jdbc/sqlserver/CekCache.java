/*
 * Holds column encryption key bytes in a concurrent map keyed by string and, when put is given a
 * positive time-to-live, schedules a task that zeroes the entry's bytes and removes it after that
 * many seconds. The scheduled futures are kept so that cancelCleanups can stop expiries that have
 * not yet run. Cancelling leaves the entries in the map.
 */
package dratalix.jdbc.sqlserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import dratalix.sqlserverutil.NamedThreadFactory;

public class CekCache
{
	/**
	 * Map containing cached Column Encryption Keys
	 */
	private final Map<String, CekCacheEntry> cache;
	
	/**
	 * Timing for ColumnEncryptionKey caching
	 */
	List<ScheduledFuture<?>> cleanupTasks = new ArrayList<ScheduledFuture<?>>();
	/**
	 * Shared by every instance and created once when the class loads, so the expiries of all
	 * caches run on one thread while each cache tracks only its own futures.
	 */
	private static ScheduledExecutorService cleanupExecutor;
	static 
	{
		// Use a thread pool of 1 thread.
		cleanupExecutor = Executors.newScheduledThreadPool(1, new NamedThreadFactory("AEKeyCacheCleanUpThread", true));
	}

	public CekCache()
	{
		cache = new ConcurrentHashMap<>();
	}
	
	public CekCacheEntry get(String pcacheKey)
	{
		return cache.get(pcacheKey);	
	}
	
	public void put(String pcacheKey, CekCacheEntry pcacheEntry, long ttl)
	{
		// Put the cache entry in the cache
		cache.put(pcacheKey, pcacheEntry);
		
		// A ttl of zero or less schedules no removal; a ttl of 600 removes the entry 600 seconds
		// after this put.
		if (ttl > 0 )
		{	
			ScheduledFuture<?> task  = cleanupExecutor.schedule(new CleanupTask(pcacheKey), 
					ttl, TimeUnit.SECONDS);
			cleanupTasks.add(task);
			
			
		}
		return;
	}
	
	public void cancelCleanups() 
	{
		for (ScheduledFuture<?> task: cleanupTasks) 
		{
			try 
			{
				if (!task.isDone()) 
				{
					// cancel(false) does not interrupt a cleanup that is already running, and
					// finished tasks stay in the list.
					task.cancel(false);
				}
			} catch (Exception e) 
			{
			}
		}
	}

	class CleanupTask implements Runnable 
	{
		private String cacheKey;

		CleanupTask(String pcacheKey)
		{
			cacheKey = pcacheKey;
		}
		@Override
		public void run() 
		{
			// Cleanup the ColumnEncryptionKey
			if ((cache.containsKey(cacheKey))) 
			{
				// The bytes are zeroed before removal, so any caller still holding the array
				// returned by getCek also sees zeros.
				cache.get(cacheKey).clear();
				cache.remove(cacheKey);
			}
			return;
		}
	}
}
