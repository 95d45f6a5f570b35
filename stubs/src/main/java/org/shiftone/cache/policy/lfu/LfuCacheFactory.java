/* Stand-in for the ShiftOne Java Object Cache (org.shiftone.cache), which no registry serves; written from this project's caller (RewritingCacheManager). */
package org.shiftone.cache.policy.lfu;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.shiftone.cache.Cache;
import org.shiftone.cache.CacheFactory;

/** Least-frequently-used caches: when full, the entry read least often is evicted. */
public class LfuCacheFactory implements CacheFactory {

	public Cache newInstance(String cacheName, long timeoutMs, int maxSize) {
		return new LfuCache(timeoutMs, maxSize);
	}

	static class LfuCache implements Cache {

		static class Entry {
			Object value;
			long expires;
			long hits;
		}

		private final long timeoutMs;
		private final int maxSize;
		private final Map<Object, Entry> entries = new HashMap<Object, Entry>();

		LfuCache(long timeoutMs, int maxSize) {
			this.timeoutMs = timeoutMs;
			this.maxSize = maxSize;
		}

		public synchronized void addObject(Object key, Object value) {
			if (!entries.containsKey(key) && entries.size() >= maxSize)
				evict();
			Entry e = new Entry();
			e.value = value;
			e.expires = System.currentTimeMillis() + timeoutMs;
			entries.put(key, e);
		}

		public synchronized Object getObject(Object key) {
			Entry e = entries.get(key);
			if (e == null)
				return null;
			if (System.currentTimeMillis() > e.expires) {
				entries.remove(key);
				return null;
			}
			e.hits++;
			return e.value;
		}

		private void evict() {
			Object victim = null;
			long fewest = Long.MAX_VALUE;
			for (Iterator<Map.Entry<Object, Entry>> it = entries.entrySet().iterator(); it.hasNext();) {
				Map.Entry<Object, Entry> me = it.next();
				if (me.getValue().hits < fewest) {
					fewest = me.getValue().hits;
					victim = me.getKey();
				}
			}
			entries.remove(victim);
		}
	}
}
