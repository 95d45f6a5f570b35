/* Stand-in for the ShiftOne Java Object Cache (org.shiftone.cache), which no registry serves; written from this project's caller (RewritingCacheManager). */
package org.shiftone.cache;

/** A keyed object cache. */
public interface Cache {

	/**
	 * Unlike ShiftOne's Cache, this has no remove or clear.
	 */
	void addObject(Object key, Object value);

	/** The value stored under key, or null if there is none or it has expired. */
	Object getObject(Object key);
}
