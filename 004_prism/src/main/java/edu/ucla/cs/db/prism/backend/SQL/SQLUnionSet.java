/*
 * Groups several SQLUnion objects in one ordered list and passes each whole-set operation to every
 * member, so one call tags, simplifies or converts all of them. Lookup by name, or by name and
 * version, returns the first match in list order. The text methods label each union by its
 * position and separate them with blank lines.
 */
package edu.ucla.cs.db.prism.backend.SQL;

import java.util.Vector;

public class SQLUnionSet {

    // Public data
    public Vector<SQLUnion> sqlUnions;

    public SQLUnionSet() {
        sqlUnions = new Vector<>();
    }

    /**
     * Each member is copied with SQLUnion.clone, so the new set holds its own union objects.
     */
    public SQLUnionSet clone() {
        SQLUnionSet newSQLUnionSet = new SQLUnionSet();
        for (int i = 0; i < sqlUnions.size(); ++i) {
            SQLUnion newSQLUnion = sqlUnions.get(i).clone();
            newSQLUnionSet.sqlUnions.add(newSQLUnion);
        }
        return newSQLUnionSet;
    }

    /**
     * Only the version field of each union changes; the branches inside are not touched, and
     * versionTag is the call that reaches them.
     */
    public void setVersion(int version) {
        for (int i = 0; i < sqlUnions.size(); i++)
            sqlUnions.get(i).version = version;
    }

    /**
     * Null members are skipped here and in the other tagging and convert methods.
     */
    public void versionTag(int version, int minor_version) {
        for (int i = 0; i < sqlUnions.size(); i++) {
            SQLUnion sqlUnion = sqlUnions.get(i);
            if (sqlUnion != null)
                sqlUnion.versionTag(version, minor_version);
        }
    }

    public void versionTag(String tag) {
        for (int i = 0; i < sqlUnions.size(); i++) {
            SQLUnion sqlUnion = sqlUnions.get(i);
            if (sqlUnion != null)
                sqlUnion.versionTag(tag);
        }
    }

    public void versionUntag() {
        for (int i = 0; i < sqlUnions.size(); i++) {
            SQLUnion sqlUnion = sqlUnions.get(i);
            if (sqlUnion != null)
                sqlUnion.versionUntag();
        }
    }

    /**
     * Scans in order and returns the first union whose name equals the argument, or null when none
     * does; each member must have a non-null name, since equals is called on it.
     */
    public SQLUnion getFirstSQLUnion(String name) {
        for (int i = 0; i < sqlUnions.size(); i++) {
            if (sqlUnions.get(i).name.equals(name))
                return sqlUnions.get(i);
        }
        return null;
    }

    /**
     * Like the one-argument form but also requires an exact version match, so unions sharing a
     * name are told apart by version; for example name q with version 2 passes over a q tagged 1.
     */
    public SQLUnion getFirstSQLUnion(String name, int version) {
        for (int i = 0; i < sqlUnions.size(); i++) {
            if (sqlUnions.get(i).name.equals(name)
                    && sqlUnions.get(i).version == version)
                return sqlUnions.get(i);
        }
        return null;
    }

    public void simplify() {
        for (int i = 0; i < sqlUnions.size(); i++)
            sqlUnions.get(i).simplify();
    }

    public void removeTautologies() {
        for (int i = 0; i < sqlUnions.size(); i++)
            sqlUnions.get(i).removeTautologies();
    }

    /**
     * The list itself is null-checked before the walk, in addition to skipping null members.
     */
    public void convertFunctionToREF(int targetVersion, int targetVersionMinor) {
        if (sqlUnions != null) {
            for (int i = 0; i < sqlUnions.size(); i++) {
                SQLUnion s = sqlUnions.get(i);
                if (s != null)
                    s.convertFunctionToREF(targetVersion, targetVersionMinor);
            }
        }
    }

    public void convertInequalityToREF(int targetVersion, int targetVersionMinor) {
        if (sqlUnions != null) {
            for (int i = 0; i < sqlUnions.size(); i++) {
                SQLUnion s = sqlUnions.get(i);
                if (s != null)
                    s.convertInequalityToREF(targetVersion, targetVersionMinor);
            }
        }
    }

    public void convertREFToInequality(int targetVersion, int targetVersionMinor) {
        if (sqlUnions != null) {
            for (int i = 0; i < sqlUnions.size(); i++) {
                SQLUnion s = sqlUnions.get(i);
                if (s != null)
                    s.convertREFToInequality(targetVersion, targetVersionMinor);
            }
        }
    }

    public void convertREFToFunction(int targetVersion, int targetVersionMinor) {
        if (sqlUnions != null) {
            for (int i = 0; i < sqlUnions.size(); i++) {
                SQLUnion s = sqlUnions.get(i);
                if (s != null)
                    s.convertREFToFunction(targetVersion, targetVersionMinor);
            }
        }
    }

    /**
     * With two unions this yields a SQLUnion 0 label, its text and a blank line, then the same for
     * SQLUnion 1, so non-empty output always ends with two newlines.
     */
    public String toString() {
        String result = "";
        for (int i = 0; i < sqlUnions.size(); ++i) {
            result += "SQLUnion " + i + ":\n";
            result += sqlUnions.get(i).toString() + "\n\n";
        }
        return result;
    }

    public String toStringUnionAll() {
        String result = "";
        for (int i = 0; i < sqlUnions.size(); ++i) {
            result += "SQLUnion " + i + ":\n";
            result += sqlUnions.get(i).toStringUnionAll() + "\n\n";
        }
        return result;
    }

    public String toStringDebugging() {
        String result = "";
        for (int i = 0; i < sqlUnions.size(); ++i) {
            result += "SQLUnion " + i + ":\n";
            result += sqlUnions.get(i).toStringDebugging() + "\n\n";
        }
        return result;
    }

    public String toStringBenchmark() {
        String result = "";
        for (int i = 0; i < sqlUnions.size(); ++i) {
            result += "SQLUnion " + i + ":\n";
            result += sqlUnions.get(i).toStringBenchmark() + "\n\n";
        }
        return result;
    }
}
