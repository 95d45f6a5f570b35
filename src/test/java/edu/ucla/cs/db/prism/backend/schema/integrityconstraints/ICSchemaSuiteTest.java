package edu.ucla.cs.db.prism.backend.schema.integrityconstraints;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Runs the JUnit class ICSchemaTest of the IC-aware SMO application, which sits in the main
 * sources (the fuller of its two copies).
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ edu.ucla.cs.db.prism.backend.schema.integrityconstraints.test.ICSchemaTest.class })
public class ICSchemaSuiteTest {
}
