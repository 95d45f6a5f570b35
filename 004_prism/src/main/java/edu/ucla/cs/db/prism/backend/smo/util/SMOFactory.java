/*
 * Builds schema modification operators two ways: createSMO makes an operator of a named kind with
 * no arguments set, while createSMOFromString parses the text of one operator with the generated
 * parser and hands the syntax tree to SmoRestructure, which returns the operator object. Parser
 * failures come back as SMOParsingErrorException.
 */
package edu.ucla.cs.db.prism.backend.smo.util;

import edu.ucla.cs.db.prism.backend.parser.parser.ParseException;
import edu.ucla.cs.db.prism.backend.parser.parser.PrimaRParser;
import edu.ucla.cs.db.prism.backend.parser.parser.TokenMgrError;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.Smo;
import edu.ucla.cs.db.prism.backend.restructure.SmoRestructure;
import edu.ucla.cs.db.prism.backend.smo.AddColumnSMO;
import edu.ucla.cs.db.prism.backend.smo.CopyTableSMO;
import edu.ucla.cs.db.prism.backend.smo.CreateTableSMO;
import edu.ucla.cs.db.prism.backend.smo.DecomposeTableSMO;
import edu.ucla.cs.db.prism.backend.smo.DropColumnSMO;
import edu.ucla.cs.db.prism.backend.smo.DropTableSMO;
import edu.ucla.cs.db.prism.backend.smo.JoinTableSMO;
import edu.ucla.cs.db.prism.backend.smo.MergeTableSMO;
import edu.ucla.cs.db.prism.backend.smo.NopSMO;
import edu.ucla.cs.db.prism.backend.smo.PartitionTableSMO;
import edu.ucla.cs.db.prism.backend.smo.RenameColumnSMO;
import edu.ucla.cs.db.prism.backend.smo.RenameTableSMO;
import edu.ucla.cs.db.prism.backend.smo.SMOImpl;
import edu.ucla.cs.db.prism.backend.smo.exception.SMOParsingErrorException;

import java.io.StringReader;

/**
 * Creates SMOs by operator type (the two upper-case keywords joined by one blank, e.g.
 * "RENAME TABLE", or "NOP") or from the text of one SMO.
 */
public class SMOFactory {

	/**
	 * Matching is exact and case-sensitive on the whole string, so "rename table" or "RENAME
	 * TABLE" with two blanks falls through to SMOTypeUnknownException; a null type throws
	 * NullPointerException at the first equals.
	 */
	public static SMOImpl createSMO(String type) throws SMOTypeUnknownException {
		if (type.equals("NOP"))
			return new NopSMO();
		else if (type.equals("CREATE TABLE"))
			return new CreateTableSMO();
		else if (type.equals("DROP TABLE"))
			return new DropTableSMO();
		else if (type.equals("RENAME TABLE"))
			return new RenameTableSMO();
		else if (type.equals("COPY TABLE"))
			return new CopyTableSMO();
		else if (type.equals("PARTITION TABLE"))
			return new PartitionTableSMO();
		else if (type.equals("MERGE TABLE"))
			return new MergeTableSMO();
		else if (type.equals("ADD COLUMN"))
			return new AddColumnSMO();
		else if (type.equals("DROP COLUMN"))
			return new DropColumnSMO();
		else if (type.equals("RENAME COLUMN"))
			return new RenameColumnSMO();
		else if (type.equals("JOIN TABLE"))
			return new JoinTableSMO();
		else if (type.equals("DECOMPOSE TABLE"))
			return new DecomposeTableSMO();
		// Reached only when none of the twelve names matched; the unmatched text goes to the
		// exception's constructor.
		throw new SMOTypeUnknownException(type);
	}

	/**
	 * Parses one SMO, e.g. "RENAME TABLE a INTO b"; a syntax error gives SMOParsingErrorException.
	 */
	public static SMOImpl createSMOFromString(String text) throws SMOParsingErrorException {
		PrimaRParser parser = new PrimaRParser(new StringReader(text));
		// TokenMgrError is a JavaCC Error, not an Exception, so it needs its own catch;
		// ParseException covers valid tokens in a wrong order. Both become
		// SMOParsingErrorException with a fixed message, and the caught error's details are not
		// kept.
		try {
			// Reads one operator from the text through the grammar's Smo rule.
			Smo smo = parser.Smo();
			return SmoRestructure.restructure(smo);
		} catch (TokenMgrError t) {
			throw new SMOParsingErrorException("syntax error, unrecognized token");
		} catch (ParseException e) {
			throw new SMOParsingErrorException("syntax error, check your syntax");
		}
	}
}
