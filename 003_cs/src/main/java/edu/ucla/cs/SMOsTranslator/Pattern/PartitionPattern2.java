/*
 * Defines the type 2 Partition pattern, whose label sequence is CREATE TABLE, INSERT, INSERT, DROP
 * TABLE, and keeps the schema it is built with. As written, isPattern and checkLabels return false
 * for every input, including labels equal to that sequence. translatePattern returns null.
 */
package edu.ucla.cs.SMOsTranslator.Pattern;

import edu.ucla.cs.SMOsTranslator.Pattern.Exceptions.UnrecognizedPatternException;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;

import java.sql.SQLException;
import java.util.ArrayList;

import net.sf.jsqlparser.statement.Statement;

public class PartitionPattern2 extends Pattern {


    /**
     * The sequence of the statements that form the Partition pattern (type 2).
     */
    private final String[] patternLabels = {CREATE_TAB,INSERT,INSERT,DROP_TAB};

    /**
     * Returned as is by getPatternRecognitionMessage.
     */
    private final String patternRecognitionMessage="Patter Partition (type 2) recognized";
    private Schema schema;

    @Override
    public String getPatternRecognitionMessage() {
        return this.patternRecognitionMessage;
    }


    public PartitionPattern2(Schema schema) {
        this.schema=schema;
    }

    @Override
    public boolean isPattern(String[] label, ArrayList<Statement> stmts) throws UnrecognizedPatternException, IllegalSMOException {
        //TODO implement it
        return false;
    }

    @Override
    public ArrayList<String> translatePattern(ArrayList<Statement> stmts) throws SQLException, IllegalSMOException {
        //TODO implement it
        return null;
    }

    @Override
    public boolean checkLabels(String[] labels) {
        //TODO implement it
        return false;
    }
}
