package edu.ucla.cs.dbevolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The command line and the configuration file it names, read through the configurator. */
public class ApplicationParametersTest {

	@Test
	public void commandLineOverridesConfigurationFile() throws Exception {
		// Parameters are static, so this load replaces whatever an earlier test set. The file
		// named by --config supplies the defaults, and the flags that follow it override them.
		ApplicationParameters.loadApplicationParameters(new String[] {
				"--config", "src/test/resources/configurator/evolution.conf",
				"--dbbasename", "clidb", "--drop", "true" });

		// from the file
		assertEquals("dbevolution", ApplicationParameters.getDbevolution());
		assertEquals("", ApplicationParameters.getPass());
		assertEquals(":pserver:anonymous:anonymous@127.0.0.1:/srv/cvs", ApplicationParameters.getCvsRoot());
		assertEquals(3, ApplicationParameters.getRevisionNumber());
		assertEquals("evo_versions", ApplicationParameters.getEvolutionTable());
		assertFalse(ApplicationParameters.getParameterValue("install"));
		// from the command line, over the file's values
		assertEquals("clidb", ApplicationParameters.getDbbasename());
		// drop is not among the values checked from the file, so only the flag can make it true.
		assertTrue(ApplicationParameters.getParameterValue("drop"));
		// from the query file the configuration names
		assertEquals("TABLE_SCHEMA", ApplicationParameters.getCollectionColumn("COLUMNS"));
	}
}
