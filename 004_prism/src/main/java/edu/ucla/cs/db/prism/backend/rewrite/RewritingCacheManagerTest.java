package edu.ucla.cs.db.prism.backend.rewrite;

import org.junit.Test;

/**
 * Caches a rewriting for a query with the constant "prova", then looks up the same query with
 * "cambiato", which maps to the same template.
 */
public class RewritingCacheManagerTest {
	
	@Test
	public final void testLookupQuery() {
		RewritingCacheManager rcm = new RewritingCacheManager();
		rcm.addRewritingByQuery(
				"SELECT t.a FROM test t WHERE t.b =\"prova\"", 
				"SELECT t.a FROM test1 t, test2 t2 WHERE t.c = t2.c AND t.b =\"prova\"");
		rcm.lookupQuery("SELECT t.a FROM test t WHERE t.b =\"cambiato\"");
	}
}
