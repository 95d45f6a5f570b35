/* Stand-in for the ShiftOne Java Object Cache (org.shiftone.cache), which no registry serves; written from this project's caller (RewritingCacheManager). */
package org.shiftone.cache;

/** Makes caches of one eviction policy. */
public interface CacheFactory {

	/** A cache whose entries expire timeoutMs after they are stored and that holds at most maxSize entries. */
	Cache newInstance(String cacheName, long timeoutMs, int maxSize);
}
