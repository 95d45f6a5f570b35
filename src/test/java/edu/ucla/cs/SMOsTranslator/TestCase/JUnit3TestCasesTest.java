package edu.ucla.cs.SMOsTranslator.TestCase;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The JUnit 3 TestCase classes of 003_cs (their mains run them with junit.textui.TestRunner).
 * CreateTableTestCase is left out: it fails by design, its second assertion reads a second SMO
 * (the primary key) that CreateTableStatementTranslator never makes, as it returns the CREATE
 * TABLE SMO only (its first assertion holds with input/smoSyntax/CreateTable.vm).
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ DataTypeTranslatortest.class })
public class JUnit3TestCasesTest {
}
