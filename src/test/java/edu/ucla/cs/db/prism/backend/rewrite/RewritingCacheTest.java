/*
 * Stores one query with its rewriting. A query that differs only in a constant must find that
 * rewriting, with the new constant put in place of the stored one. A query that compares a
 * different column must get null.
 */
package edu.ucla.cs.db.prism.backend.rewrite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The rewriting cache keyed by query templates. */
public class RewritingCacheTest {

	@Test
	public void storedRewritingIsFoundForAQueryThatDiffersOnlyInConstants() {
		RewritingCacheManager rcm = new RewritingCacheManager();
		rcm.addRewritingByQuery("SELECT t.a FROM test t WHERE t.b =\"prova\"",
				"SELECT t.a FROM test1 t, test2 t2 WHERE t.c = t2.c AND t.b =\"prova\"");
		assertEquals("SELECT t.a FROM test1 t, test2 t2 WHERE t.c = t2.c AND t.b =\"cambiato\"",
				rcm.lookupQuery("SELECT t.a FROM test t WHERE t.b =\"cambiato\""));
		assertNull(rcm.lookupQuery("SELECT t.a FROM test t WHERE t.c =\"cambiato\""));
	}
}
