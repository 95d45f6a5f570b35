/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.replace;

import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.StatementVisitor;
import net.sf.jsqlparser.statement.insert.Insert;

/** REPLACE [INTO] t [(columns)] VALUES (...) | SELECT ...; parsed as an INSERT would be. */
public class Replace implements Statement {

	private Insert insert;

	public Replace(Insert insert) {
		this.insert = insert;
	}

	public void accept(StatementVisitor statementVisitor) {
		statementVisitor.visit(this);
	}

	public String toString() {
		return "REPLACE" + insert.toString().substring("INSERT".length());
	}
}
