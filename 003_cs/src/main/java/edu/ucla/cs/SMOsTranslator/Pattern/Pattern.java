package edu.ucla.cs.SMOsTranslator.Pattern;

import edu.ucla.cs.SMOsTranslator.Pattern.Exceptions.UnrecognizedPatternException;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;

import java.sql.SQLException;
import java.util.ArrayList;

import net.sf.jsqlparser.statement.Statement;

public abstract class Pattern {

    /**
     * Labels are matched with String.equals, so these strings must equal the labels the caller
     * produces, case included.
     */
    public static final String DROP_TAB = "DROP TABLE";

    public static final String CREATE_TAB = "CREATE TABLE";

    public static final String INSERT = "INSERT";

    public static final String ALTER_ADD_COL = "ALTER_ADD_COL";

    public static final String ALTER_MODIFY = "ALTER_MODIFY";

    public static final String ALTER_CHANGE = "ALTER_MODIFY";

    public static final String ALTER_DROP = "ALTER_DROP";

    public static final String UPDATE = "UPDATE";

    public static final String DELETE = "DELETE";

    private ArrayList<String> smos;

    /**
     * Check if the sequences of queries contained in the SQL script of the input
     * contains the Pattern.
     * @param labels The labels of the queries contained in the SQL script of
     * the input.
     * @return true if there is the Pattern somewhere in the sequence of queries;
     * false otherwise.
     */
    public abstract boolean isPattern(String[] labels, ArrayList<Statement> stmts) throws UnrecognizedPatternException, IllegalSMOException;


    /**
     * Translate the sequence of queries containing the Pattern into an
     * equivalent sequence of SMOs.
     * @param stmts the sequence of queries containing the Pattern
     * @return the sequence of SMOs equivalent to the sequence of Statements
     */
    public abstract ArrayList<String> translatePattern(ArrayList<Statement> stmts) throws SQLException, IllegalSMOException;

    /**
     * Returns this class's own smos field, which is never assigned here and is separate from the
     * smos fields that subclasses declare.
     */
    public ArrayList<String> getSMOs() {
        return this.smos;
    }

    /**
     * Getter of the string that determines how the pattern has been recognized.
     * @return the string that determines how the pattern has been recognized.
     */
    public abstract String getPatternRecognitionMessage();

    /**
     * Used to replace <> with != and single quotes with double quotes in an expression
     * @param expression src expression
     * @return expression without <> and single quotes
     */
    protected String replaceNonSmoChar(String expression) {
        // Every occurrence is replaced, including inside literals: a <> 'x' becomes a != "x".
        expression=expression.replace("<>","!=");
        expression=expression.replace("\'","\"");
        return expression;
    }

    /**
     * Used by the isPattern() method in order to check if the sequence of
     * labels matches the pattern labels.
     * @param labels the sequence of labels extracted from the sequence of
     * queries given in input.
     * @return true if the sequence of the labels matches the definition of the
     * pattern; false otherwise.
     */
    public abstract boolean checkLabels(String[] labels);



}
