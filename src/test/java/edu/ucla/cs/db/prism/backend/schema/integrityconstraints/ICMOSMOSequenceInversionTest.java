package edu.ucla.cs.db.prism.backend.schema.integrityconstraints;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;

import edu.ucla.cs.db.prism.tests.ICMOSMOSequenceTest;

/**
 * Runs the inversion part of tests/ICMOSMOSequenceTest (its rewrite part needs a
 * real chase engine, which the MARS stand-in is not).
 */
public class ICMOSMOSequenceInversionTest {

	@Test
	public void inversion() {
		// Runs just this one method through JUnitCore and reports its failures here. The rest of
		// that class does not run.
		Result result = new JUnitCore().run(Request.method(ICMOSMOSequenceTest.class, "testICMOSMOSequence"));
		assertTrue(result.getFailures().toString(), result.wasSuccessful());
	}
}
