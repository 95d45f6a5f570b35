/*
 * Holds the branches of one compound query as a list of SQL objects plus a shared WithClause, and
 * tags it with a name and version so SQLUnionSet can look it up. Most transforming methods walk
 * the branches in order and pass each one the same call, while the convert methods also skip null
 * branches. The rendering methods emit the WITH text first and add a newline only when it has
 * declarations. They then join the branches with UNION or UNION All separators placed between
 * branches only.
 */
package edu.ucla.cs.db.prism.backend.SQL;

import java.util.Vector;

public class SQLUnion {

    // Public data
    public Vector<SQL> sqls;
    /**
     * Rendered ahead of every branch; its declaration count decides whether a newline follows it.
     */
    public WithClause with;
    /**
     * Key used together with version by SQLUnionSet.getFirstSQLUnion; it stays null until
     * assigned, and toStringDebugging then prints it as null.
     */
    public String name;
    public int version;

    public SQLUnion() {
        sqls = new Vector<>();
        with = new WithClause();
    }

    /**
     * Builds a fresh union, then replaces its WITH clause and fills its list with per-branch
     * clones, so edits to the copy's list do not reach this one.
     */
    public SQLUnion clone() {
        SQLUnion newSQLUnion = new SQLUnion();
        newSQLUnion.with = with.clone();
        for (int i = 0; i < sqls.size(); ++i) {
            newSQLUnion.sqls.add(sqls.get(i).clone());
        }
        // Copy name and version
        newSQLUnion.name = name;
        newSQLUnion.version = version;
        return newSQLUnion;
    }

    public void versionTag(int version, int minor_version) {
        for (int i = 0; i < sqls.size(); i++)
            sqls.get(i).versionTag(version, minor_version);
    }

    public void versionTag(String tag) {
        for (int i = 0; i < sqls.size(); i++)
            sqls.get(i).versionTag(tag);
    }

    public void versionUntag() {
        for (int i = 0; i < sqls.size(); i++)
            sqls.get(i).versionUntag();
    }

    /**
     * Simplifies the WITH clause before the branches, and each part is handled on its own.
     */
    public void simplify() {
        with.simplify();
        for (int i = 0; i < sqls.size(); i++)
            sqls.get(i).simplify();
    }

    public void removeTautologies() {
        for (int i = 0; i < sqls.size(); i++)
            sqls.get(i).removeTautologies();
    }

    /**
     * Null branches are skipped here and in the three other convert methods; the target version
     * pair is passed through unchanged.
     */
    public void convertFunctionToREF(int targetVersion, int targetVersionMinor) {
        for (int i = 0; i < sqls.size(); i++) {
            SQL s = sqls.get(i);
            if (s != null)
                s.convertFunctionToREF(targetVersion, targetVersionMinor);
        }
    }

    public void convertInequalityToREF(int targetVersion, int targetVersionMinor) {
        for (int i = 0; i < sqls.size(); i++) {
            SQL s = sqls.get(i);
            if (s != null)
                s.convertInequalityToREF(targetVersion, targetVersionMinor);
        }
    }

    public void convertREFToInequality(int targetVersion, int targetVersionMinor) {
        for (int i = 0; i < sqls.size(); i++) {
            SQL s = sqls.get(i);
            if (s != null)
                s.convertREFToInequality(targetVersion, targetVersionMinor);
        }
    }

    public void convertREFToFunction(int targetVersion, int targetVersionMinor) {
        for (int i = 0; i < sqls.size(); i++) {
            SQL s = sqls.get(i);
            if (s != null)
                s.convertREFToFunction(targetVersion, targetVersionMinor);
        }
    }

    /**
     * With three branches the loop appends two separators, giving A UNION B UNION C with each
     * separator on its own line; no separator follows the last branch, and an empty list yields
     * just the WITH text.
     */
    public String toString() {
        String result = "";
        result += with.toString();
        if (with.withDeclarations.size() > 0)
            result += "\n";
        for (int i = 0; i < sqls.size(); i++) {
            result += sqls.get(i).toString();
            if (i < sqls.size() - 1)
                result += "\nUNION\n";
        }
        return result;
    }

    public String toStringWithSelect2() {
        String result = "";
        result += with.toString();
        if (with.withDeclarations.size() > 0)
            result += "\n";
        for (int i = 0; i < sqls.size(); i++) {
            result += sqls.get(i).toStringWithSelect2();
            if (i < sqls.size() - 1)
                result += "\nUNION\n";
        }
        return result;
    }

    /**
     * Same layout as toString, but branches are joined with UNION All.
     */
    public String toStringUnionAll() {
        String result = "";
        result += with.toString();
        if (with.withDeclarations.size() > 0)
            result += "\n";
        for (int i = 0; i < sqls.size(); i++) {
            result += sqls.get(i).toString();
            if (i < sqls.size() - 1)
                result += "\nUNION All\n";
        }
        return result;
    }

    public String toStringBenchmark() {
        String result = "";
        result += with.toStringBenchmark();
        if (with.withDeclarations.size() > 0)
            result += "\n";
        for (int i = 0; i < sqls.size(); i++) {
            result += sqls.get(i).toStringBenchmark();
            if (i < sqls.size() - 1)
                result += "\nUNION All\n";
        }
        return result;
    }

    /**
     * Mixes styles: the WITH clause uses its benchmark form while each branch uses
     * toStringWithSelect2.
     */
    public String toStringBenchmarkWithSelect2() {
        String result = "";
        result += with.toStringBenchmark();
        if (with.withDeclarations.size() > 0)
            result += "\n";
        for (int i = 0; i < sqls.size(); i++) {
            result += sqls.get(i).toStringWithSelect2();
            if (i < sqls.size() - 1)
                result += "\nUNION All\n";
        }
        return result;
    }

    /**
     * Adds a leading Name line and uses each branch's debugging form, keeping plain UNION
     * separators.
     */
    public String toStringDebugging() {
        String result = "";
        result += "Name: " + name + "\n";
        result += with.toString();
        if (with.withDeclarations.size() > 0)
            result += "\n";
        for (int i = 0; i < sqls.size(); i++) {
            result += sqls.get(i).toStringDebugging();
            if (i < sqls.size() - 1) {
                result += "\nUNION\n";
            }
        }
        return result;
    }
    
    // Returns the view form of this union; dbString denotes
    // the underlying database system and is passed to each SQL.
    public String toViewString(String dbString) {
        String result = "";
        result += with.toString();
        if (with.withDeclarations.size() > 0)
            result += "\n";
        for (int i = 0; i < sqls.size(); i++) {
            result += sqls.get(i).toViewString(dbString);
            if (i < sqls.size() - 1) {
                result += "\nUNION\n";
            }
        }
        return result;
    }
}
