/*
 * Pairs one parsed statement with the names of the tables it touches, plus a translated flag that
 * marks the statement as already gathered.
 */
package edu.ucla.cs.SMOsTranslator;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.statement.Statement;

/**
 * An helper class
 * 
 *
 */
public class TablesPerStatement {
    private List<String> tables;
    private Statement statement;
    /**
     * False from both constructors; getStatementsByTable sets it once the statement is collected
     * for a table, so a statement is gathered for only one table.
     */
    private boolean translated;

    public TablesPerStatement(){
        tables = new ArrayList<>();
        translated=false;
    }
    public TablesPerStatement(Statement stmt){
        statement=stmt;
        tables=new ArrayList<String>();
    }

    public List<String> getTables() {
        return tables;
    }

    public void setTables(ArrayList<String> tables) {
        this.tables = tables;
    }

    public Statement getStatement() {
        return statement;
    }

    public void setStatement(Statement stmt) {
        this.statement = stmt;
    }

    public void addTableToStatement(String table){
        tables.add(table);
    }
    public boolean isTranslated() {
		return translated;
	}
	public void setTranslated(boolean translated) {
		this.translated = translated;
	}

}
