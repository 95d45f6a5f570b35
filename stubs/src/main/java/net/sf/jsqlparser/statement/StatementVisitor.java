/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement;

import net.sf.jsqlparser.statement.alter.table.AlterTableStatement;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.drop.DropTable;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.replace.Replace;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.truncate.Truncate;
import net.sf.jsqlparser.statement.update.Update;

/** RENAME TABLE has no visit here: a RenameTable visits nothing. */
public interface StatementVisitor {

	void visit(Select select);

	void visit(Delete delete);

	void visit(Update update);

	void visit(Insert insert);

	void visit(Replace replace);

	void visit(DropTable drop);

	void visit(Truncate truncate);

	void visit(CreateTable createTable);

	void visit(AlterTableStatement alterTable);
}
