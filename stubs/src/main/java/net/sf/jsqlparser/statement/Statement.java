/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement;

/** A parsed SQL statement; toString() gives its SQL text. */
public interface Statement {

	void accept(StatementVisitor statementVisitor);
}
