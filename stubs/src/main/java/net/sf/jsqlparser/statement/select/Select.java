/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.select;

import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.StatementVisitor;

/** A SELECT statement: a PlainSelect or a Union. */
public class Select implements Statement {

	private SelectBody selectBody;

	public Select(SelectBody selectBody) {
		this.selectBody = selectBody;
	}

	public SelectBody getSelectBody() {
		return selectBody;
	}

	public void accept(StatementVisitor statementVisitor) {
		statementVisitor.visit(this);
	}

	public String toString() {
		return selectBody.toString();
	}
}
