/*
 * Models a schema change that splits one source table into two output tables, each holding a
 * listed subset of the source columns. It produces the statement text, DED mappings between the
 * source and each output in both directions, SQL views and DDL that move the data, and a JOIN
 * TABLE inverse built from the shared columns. isICInfPreserving calls isInfPreserving first,
 * which requires every source column to appear in an output and, unless an inverse is assigned, at
 * least one column shared by both outputs. It then requires the source primary key to lie inside
 * that shared set. getDEDs passes a fresh schema clone to each genDed call because genDed applies
 * this operator to the schema it receives.
 */
package edu.ucla.cs.db.prism.backend.smo;

import edu.ucla.cs.db.prism.backend.ded.DED;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.QuantifiedDisjunctive;
import edu.ucla.cs.db.prism.backend.ded.Quantifier;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.PrimaryKey;
import edu.ucla.cs.db.prism.backend.smo.exception.NoKeyInCommonInfPresException;
import edu.ucla.cs.db.prism.backend.smo.exception.NoTableInSchemaException;
import edu.ucla.cs.db.prism.backend.smo.exception.noColumnsMatchInfPres;
import edu.ucla.cs.db.prism.backend.smo.exception.noCommonColumnInfPres;
import edu.ucla.cs.db.prism.backend.smo.util.Conjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Disjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Predicate;
import edu.ucla.cs.db.prism.backend.smo.util.SMOFactory;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequence;
import edu.ucla.cs.db.prism.backend.smo.util.SMOTypeUnknownException;
import edu.ucla.cs.db.prism.backend.smo.util.Term;

import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.Vector;

/*
 *  This SMO decomposes TABLE in to TABLE2 and TABLE3.
 *  For example: 
 *  Suppose Table1 in schema schema1 has the columns a,b,c. The following 
 *  query decomposes Table1 into Table2 and Table3.
 *
 *     DECOMPOSE TABLE Table1 into Table2(b,c), Table3(a,c)
 *
 *   On applying the above query to Table1, we get Table2 with columns b,c and
 *   Table3 with columns a,c. 
 */

public class DecomposeTableSMO extends SMOImpl {

        private static final long serialVersionUID = 1L;

        public DecomposeTableSMO() {

                super("DECOMPOSE TABLE");
                // The operator is flagged as having a perfect inverse, and getCandidateInverses
                // builds a JOIN TABLE as that inverse.
                setHasPerfectInverse(true);
        }

        /*
         * (non-Javadoc)
         *
         * @see edu.ucla.cs.db.prism.backend.smo.SMOImpl#toString()
         */
        @Override
        public String toString() {
                // The text lists the operator type and the source table, then each output table
                // followed by its attribute list in parentheses, and ends with a newline.
                String str = new String();
                str += getOperatorType() + " ";
                str += getTableName() + " INTO " + getTableName2() + "("
                        + getAttributeList2String() + ")," + getTableName3() + "("
                        + getAttributeList3String() + ")";
                str += "\n";
                return str;
        }

        /*
         * (non-Javadoc)
         *
         * @see edu.ucla.cs.db.prism.backend.smo.SMOImpl#
         * getModifiedInputSchemaParts ()
         */

        @Override
        public Vector<String> getModifiedInputSchemaParts() {

                Vector<String> schemaParts = new Vector<String>();
                // Only the source table is reported as modified input; the output table names are
                // not included.
                schemaParts.add(getTableName());

                return schemaParts;
        }

        /*
         * (non-Javadoc)
         *
         * @see edu.ucla.cs.db.prism.backend.smo.SMO#
         * getModifiedExistingTables (edu.ucla.cs.db.prism.backend.schema.Schema)
         */
        @Override
        public Vector<String> getModifiedExistingTables(
                        Schema queryFootprintTargetSchema) {
                Vector<String> modifiedExistingTables = new Vector<String>();

                modifiedExistingTables.add(getTableName());

                return modifiedExistingTables;
        }

        // the inverse is a JOIN TABLE of the two output tables on their common columns
        public Vector<SMOSequence> getCandidateInverses(Schema inputSchema) {

                // An explicitly assigned inverse takes precedence and is returned as the only
                // candidate, so no join is derived.
                if (assignedInverse != null) {
                        Vector<SMOSequence> ret = new Vector<SMOSequence>();
                        ret.add(assignedInverse);
                        return ret;
                }

                Vector<SMOSequence> v = new Vector<SMOSequence>();
                SMOSequence s = new SMOSequence();
                SMOImpl si = null;

                try {
                        si = SMOFactory.createSMO("JOIN TABLE");
                } catch (SMOTypeUnknownException e) {
                        e.printStackTrace();
                }

                // The join reads table2 as its left input and table3 as its right input, and
                // writes its result under the source table's name.
                si.setTableName(getTableName2());
                si.setTableName2(getTableName3());
                si.setTableName3(getTableName());

                Vector<String> columns1 = getAttributeList2(), columns2 = getAttributeList3();
                Iterator<String> it1 = columns1.iterator();
                Iterator<String> it2 = columns2.iterator();
                Conjunctive conj = new Conjunctive();
                // Each pair of equal names across the two attribute lists adds one equality
                // predicate. For example, lists (b,c) and (a,c) yield only Table2.c = Table3.c.
                // All predicates go into a single conjunction inside a single disjunct.
                for (String c1 : columns1) {
                        for (String c2 : columns2) {
                                if (c1.equals(c2)) {
                                        Predicate p = new Predicate();
                                        p.term1 = new Term(si.getTableName(), c1);
                                        p.term2 = new Term(si.getTableName2(), c2);
                                        p.op = "=";
                                        conj.predicates.add(p);
                                }
                        }
                }
                Disjunctive dis = new Disjunctive();
                dis.conjunctives.add(conj);
                si.setTargetConditions(dis);

                // The versions are swapped, so the inverse runs from this operator's target
                // version back to its source version, both on the sequence and on the JOIN TABLE
                // itself.
                s.sourceVersion = getTargetMajor();
                s.targetVersion = getSourceMajor();
                si.setSourceMajor(getTargetMajor());
                si.setSourceMinor(getTargetMinor());
                si.setTargetMajor(getSourceMajor());
                si.setTargetMinor(getSourceMinor());
                s.add(si);

                v.add(s);
                return v;
        }

        /*
         * (non-Javadoc)
         *
         * @see edu.ucla.cs.db.prism.backend.smo.SMOImpl#getAllDEDs()
         */
        @Override
        public DEDSet getAllDEDs(Schema inputSchema) {

                // The source and both output tables are covered by getDEDs, so they are passed as
                // the exclude list to the identity DED generation.
                Vector<String> excludeList = new Vector<String>();
                excludeList.add(getTableName());
                excludeList.add(getTableName2());
                excludeList.add(getTableName3());

                // The clone keeps the caller's schema unchanged, and getDEDs clones again for each
                // of its four mappings.
                DEDSet ds = getDEDs(inputSchema.clone());
                ds.addAll(getIdentityDEDs(inputSchema, excludeList));
                return ds;
        }

        @Override
        public Vector<String> getIdentitySQLViews(Schema inputSchema, String dbname) {

                // The same three tables are excluded from the identity views, because this
                // operator's own views are produced by getSQLView.
                Vector<String> excludeList = new Vector<String>();
                excludeList.add(getTableName());
                excludeList.add(getTableName2());
                excludeList.add(getTableName3());

                return getIdentitySQLView(inputSchema, dbname, excludeList);

        }

        public boolean isICInfPreserving(ICSchema curSchema)
                        throws noColumnsMatchInfPres, noCommonColumnInfPres,
                        NoTableInSchemaException, NoKeyInCommonInfPresException {
                // This call throws if a source column is lost, or if no column is shared and no
                // inverse is assigned. Its boolean result is not used here.
                isInfPreserving(curSchema);
                if (assignedInverse != null) { // if there is an assigned
                        // inverse, we stop
                        // here, the inverse will
                        // check that the IC is not
                        // compromised.
                        return true;
                }
                // The key is taken from the source table as it stands in the current schema,
                // before the decomposition.
                PrimaryKey sourcepk = curSchema.getTable(this.getTableName()).getPrimaryKey();
                // For example, with outputs (b,c) and (a,c) the overlap is (c). A key of (c)
                // passes the check below, while a key of (a) fails it.
                Vector<String> overlapp = this.getOverlappingAttributes();
                if (sourcepk == null) {
                        throw new NoKeyInCommonInfPresException(
                                        "The table "
                                                        + this.getTableName()
                                                        + " does not have a primary key. There is no guarantee that the overlap between the output tables would join in a lossless way");
                }
                // The overlap must contain the whole key, because the key is what lets the two
                // outputs join back one-to-one. containsAll compares exact strings.
                if (!overlapp.containsAll(sourcepk.getFields())) {
                        throw new NoKeyInCommonInfPresException(
                                        "Some of the fields of the PrimaryKey of table "
                                                        + this.getTableName()
                                                        + " are not in the overlap of attributes of the two output tables");
                }

                return true;
        }

        /**
         * The result keeps the order of attribute list 2, including any duplicates it has, and
         * matches against list 3 case-sensitively.
         */
        private Vector<String> getOverlappingAttributes() {
                Vector<String> res = new Vector<String>();
                for (String att : this.getAttributeList2()) {
                        if (this.getAttributeList3().contains(att))
                                res.add(att);
                }

                return res;
        }

        @Override
        public boolean isInfPreserving(Schema curSchema)
                        throws noColumnsMatchInfPres, noCommonColumnInfPres,
                        NoTableInSchemaException {

                // A negative index means the schema has no table with the source name.
                int index1 = curSchema.indexOf(getTableName());
                if (index1 < 0) {
                        throw new NoTableInSchemaException("Table "
                                        + getTableName() + " is not in the schema");
                }

                Table table = curSchema.getTable(index1);
                Vector<String> cols = table.getColumns();
                // The list is cloned so that the addAll below does not grow the operator's stored
                // attribute list 2. Duplicate names in the union do not affect containsAll.
                Vector<String> targetlists = (Vector<String>) getAttributeList2()
                                .clone();
                targetlists.addAll((Collection<String>) getAttributeList3().clone());

                // For example, source (a,b,c) with lists (b,c) and (a,c) covers every column.
                // Lists (b) and (c) would leave a uncovered and throw.
                if (targetlists.containsAll(cols) == false)
                        throw new noColumnsMatchInfPres(
                                        "Columns of source table missing in the destination(s)");

                // The loop stops at the first list-2 column that also appears in list 3.
                // Objects.equals tolerates null entries. If nothing matches, i ends at the size of
                // list 2.
                int i = 0;
                for (i = 0; i < getAttributeList2().size(); i++) {
                        int j = 0;
                        while (j < getAttributeList3().size()
                                        && !Objects.equals(getAttributeList2().elementAt(i),
                                                        getAttributeList3().elementAt(j))) {
                                j++;
                        }
                        if (j < getAttributeList3().size()) {
                                break;
                        }
                }

                boolean flag = true;
                // When no column is shared, the result is false; this throws only when no inverse
                // has been assigned.
                if (i >= getAttributeList2().size()) {
                        flag = false; // flag=false has implications, check if it's
                        // part of a perfect inverse
                        if (assignedInverse == null)
                                throw new noCommonColumnInfPres(
                                                "Reason: The Destination tables must have atleast one matching column");
                }

                return flag;

        }

        /*
         * computes the DEDs mapping the source table to each of the two
         * output tables, in both directions
         */
        public DEDSet getDEDs(Schema inputSchema) {

                // The set carries the source and target major and minor versions of this operator.
                DEDSet ds = new DEDSet(getSourceMajor(), getSourceMinor(),
                                getTargetMajor(), getTargetMinor());

                // All four DEDs get a null id, and they are told apart only by the names genDed
                // builds.
                String dedId = null;
                // genDed appends the output table and the direction to this base name, for example
                // a base plus "_Table2_dm".
                String dedName = removeSpaces(getOperatorType()) + "_" + getTableName();
                Vector<String> sourceTables = new Vector<String>();
                sourceTables.add(getTableName());
                Vector<String> targetTables = new Vector<String>();
                // The same two lists serve both directions for table2, with their source and
                // target roles swapped in the second call.
                targetTables.add(getTableName2());

                // forward mapping
                genDed(inputSchema.clone(), ds, dedId, dedName, true, sourceTables,
                                targetTables, "t2");
                // reverse mapping
                genDed(inputSchema.clone(), ds, dedId, dedName, false, targetTables,
                                sourceTables, "t2");

                // A new vector is created instead of clearing the old one, so the vector already
                // passed for table2 keeps its content.
                targetTables = new Vector<String>();
                targetTables.add(getTableName3());
                // These are the same forward and reverse mappings as above, made for table3.
                genDed(inputSchema.clone(), ds, dedId, dedName, true, sourceTables,
                                targetTables, "t3");
                genDed(inputSchema.clone(), ds, dedId, dedName, false, targetTables,
                                sourceTables, "t3");

                return ds;

        }

        // type=t2 or t3
        private void genDed(Schema inputSchema, DEDSet ds, String dedId,
                        String dedName, boolean chaseFlag, Vector<String> sourceTables,
                        Vector<String> targetTables, String type) {

                // set name
                String tt = null;
                // A type of "t2" in any case selects table2; every other value selects table3.
                if (type.equalsIgnoreCase("t2")) {
                        tt = getTableName2();
                } else {
                        tt = getTableName3();
                }
                // dedName is a local copy of the parameter, so appending here does not change the
                // caller's base name.
                dedName += "_" + tt;

                // A true flag marks the forward, data-migration direction from source to output
                // (suffix _dm). A false flag marks the reverse direction (suffix _qr).
                if (chaseFlag) { // direction is of dm (data
                        // migration)
                        dedName += "_dm";

                } else {
                        dedName += "_qr";
                }

                DED d = new DED(dedId, dedName, chaseFlag, sourceTables, targetTables,
                                null);

                Quantifier q1 = null;

                // set for clause
                if (chaseFlag) {
                        // Relation names follow "v" + major + "m" + minor + "_" + table; for
                        // example, version 1 minor 0 of Table1 gives v1m0_Table1. R0 is
                        // universally quantified over the side being mapped from.
                        q1 = new Quantifier("all", "R0", "v"
                                        + getSourceMajor() + "m" + getSourceMinor() + "_"
                                        + getTableName());
                } else { // for reverse mapping (from ns->os)
                        q1 = new Quantifier("all", "R0", "v"
                                        + getTargetMajor() + "m" + getTargetMinor() + "_" + tt);
                }
                d.globalQuantifiers.quantifiers.add(q1);

                // set then clause
                QuantifiedDisjunctive tc1 = new QuantifiedDisjunctive();
                // tc1 is added before it is filled in; the later changes still show in the DED
                // because the same object is held.
                d.thenClauses.add(tc1);
                // from-> conjunct #0
                if (chaseFlag) {
                        // R1 is existentially quantified over the opposite side from R0.
                        q1 = new Quantifier("some", "R1", "v" + getTargetMajor() + "m"
                                        + getTargetMinor() + "_" + tt);
                } else { // for reverse mapping (from ns->os)
                        q1 = new Quantifier("some", "R1", "v" + getSourceMajor() + "m"
                                        + getSourceMinor() + "_" + getTableName());
                }
                tc1.quantifiers.add(q1);
                Conjunctive c1 = new Conjunctive();
                tc1.disjunctive.add(c1);
                c1.predicates = new Vector<Predicate>();

                // The source table is fetched before applySMO changes the schema, because its
                // column list drives the predicates. inputSchema is a clone, and an
                // IllegalSMOException is only printed.
                Table inTable = inputSchema.getTable(getTableName());
                try {
                        inputSchema.applySMO(this);
                } catch (IllegalSMOException e) {
                        e.printStackTrace();
                }

                Iterator<String> inColumns = inTable.getColumns().iterator();

                // Each source column kept in the chosen output adds R0.col = R1.col. For example,
                // source (a,b,c) with table2 list (b,c) gives R0.b = R1.b and R0.c = R1.c. Both
                // directions get the same predicates; only the quantifiers differ.
                while (inColumns.hasNext()) {
                        String inCol = (String) inColumns.next();
                        if (inList(type, inCol) == true) {
                                Predicate p1 = new Predicate();
                                c1.predicates.add(p1);
                                p1.term1 = new Term("R0", inCol);
                                p1.term2 = new Term("R1", inCol);
                                p1.op = "=";
                        }
                }

                ds.add(d);

        }

        /**
         * The list is chosen by the same rule as genDed: "t2" selects attribute list 2, and
         * anything else selects list 3. Names are matched case-insensitively.
         */
        private boolean inList(String type, String inCol) {
                Vector<String> v = null;
                if (type.equalsIgnoreCase("t2")) {
                        v = getAttributeList2();
                } else {
                        v = getAttributeList3();
                }

                Iterator<String> it = v.iterator();
                while (it.hasNext()) {
                        String curCol = (String) it.next();
                        if (curCol.equalsIgnoreCase(inCol) == true) {
                                return true;
                        }
                }

                return false;
        }

        @Override
        public String getSQLView(Schema schema, String inputDBname,
                        String outputDBName) {
                String sql = "";
                // The base names are the same for both versions; the suffixes are added below.
                String nulls = "", collist = "", sourceTabName1 = this.getTableName(), targetTabName1 = this
                                .getTableName(), sourceTabName2 = this.getTableName2(), targetTabName2 = this
                                .getTableName2(), sourceTabName3 = this.getTableName3(), targetTabName3 = this
                                .getTableName3();

                // A minor version above zero appends "_" + minor; for example, Table1 at minor 2
                // becomes Table1_2. Minor 0 keeps the plain name.
                if (getSourceMinor() > 0) {
                        sourceTabName1 += "_" + getSourceMinor();
                        sourceTabName2 += "_" + getSourceMinor();
                        sourceTabName3 += "_" + getSourceMinor();
                }
                if (getTargetMinor() > 0) {
                        targetTabName1 += "_" + getTargetMinor();
                        targetTabName2 += "_" + getTargetMinor();
                        targetTabName3 += "_" + getTargetMinor();
                }

                // Q1
                sql += "CREATE VIEW " + outputDBName + "." + targetTabName2 + "(";
                // The view's column list is attribute list 2 joined with commas.
                Iterator<String> cols = this.getAttributeList2().iterator();
                while (cols.hasNext()) {
                        collist += cols.next();
                        nulls += "null";
                        if (cols.hasNext()) {
                                collist += ",";
                                nulls += ",";
                        }
                }
                sql += collist + ") AS ";
                // For example, this yields CREATE VIEW out.Table2(b,c) AS ( SELECT b,c FROM
                // in.Table1 ); where the source name carries any minor suffix.
                sql += "( SELECT " + collist + " FROM " + inputDBname + "."
                                + sourceTabName1 + " );\n";

                // The column list is reset so that the second view gets only the list-3 columns.
                collist = "";
                // Q2
                sql += "CREATE VIEW " + outputDBName + "." + targetTabName3 + "(";
                Iterator<String> cols2 = this.getAttributeList3().iterator();
                while (cols2.hasNext()) {
                        collist += cols2.next();
                        nulls += "null";
                        if (cols2.hasNext()) {
                                collist += ",";
                                nulls += ",";
                        }
                }
                sql += collist + ") AS ";
                // Both views select from the versioned source table, so each output is a
                // projection of the same rows.
                sql += "( SELECT " + collist + " FROM " + inputDBname + "."
                                + sourceTabName1 + " );\n";

                return sql;
        }

        @Override
        public String getSQLDDL(Schema schema, String outputDBname) {

                String sqlddl = "";
                String colAndType2 = "";
                String collist2 = "";
                String collistNotIn2 = "";
                String temp = "";
                boolean firstFlag = true;
                Vector<String> attributeList2;
                Vector<String> attributeList3;
                int i = 0;
                attributeList3 = this.getAttributeList3();
                attributeList2 = this.getAttributeList2();

                // When the source keeps its name as table3, the two lists swap roles. The loop
                // then builds table2 from list 2 and drops from the source the list-2 columns that
                // are not in list 3.
                if (this.getTableName().equalsIgnoreCase(this.getTableName3())) {
                        Vector<String> tempList = attributeList3;
                        attributeList3 = attributeList2;
                        attributeList2 = tempList;
                }
                Iterator<String> cols2 = attributeList3.iterator();

                // Column types are read from the source table in the given schema, so that schema
                // must still contain the source table under its original name.
                while (cols2.hasNext()) {
                        temp = cols2.next();
                        collist2 += temp;
                        colAndType2 += temp
                                        + " "
                                        + schema.getTable(this.getTableName()).getColType(temp);
                        if (cols2.hasNext()) {
                                collist2 += ",";
                                colAndType2 += ",";
                        }
                        // Columns of the copied list that the kept table does not need are
                        // dropped. Several drops are joined as " DROP COLUMN a, DROP COLUMN d".
                        // The string stays empty when every copied column is also kept.
                        if (!attributeList2.contains(temp)) {
                                if (!firstFlag) {
                                        collistNotIn2 += ",";
                                }
                                collistNotIn2 += " DROP COLUMN " + temp;
                                firstFlag = false;
                        }

                }

                // In this case the new table2 is created and filled from the source, and the
                // source is then trimmed in place to become table3.
                if (this.getTableName().equalsIgnoreCase(this.getTableName3())) {

                        sqlddl += "CREATE TABLE " + outputDBname + "."
                                        + this.getTableName2() + " (" + colAndType2 + ");\n";
                        sqlddl += "INSERT INTO " + outputDBname + "."
                                        + this.getTableName2() + " (SELECT " + collist2 + " FROM "
                                        + outputDBname + "." + this.getTableName() + ");\n";
                        sqlddl += "ALTER TABLE " + outputDBname + "."
                                        + this.getTableName() + collistNotIn2 + ";\n";
                        return sqlddl;
                }

                // The rename is skipped when the source already has table2's name, because the
                // source becomes table2 in place.
                if (!getTableName().equalsIgnoreCase(getTableName2())) {
                        sqlddl += "RENAME TABLE " + outputDBname + "."
                                        + this.getTableName() + " TO " + outputDBname + "."
                                        + this.getTableName2() + ";\n";
                }

                sqlddl += "CREATE TABLE " + outputDBname + "." + this.getTableName3()
                                + " (" + colAndType2 + ");\n";
                // For example, Table1(a,b,c) split into Table2(b,c) and Table3(a,c) gives: rename
                // Table1 to Table2, create Table3(a,c), INSERT the a,c values from Table2, then
                // drop a from Table2. The insert reads the renamed table and must come before the
                // drop.
                sqlddl += "INSERT INTO " + outputDBname + "." + this.getTableName3()
                                + " (SELECT " + collist2 + " FROM " + outputDBname + "."
                                + this.getTableName2() + ");\n";
                sqlddl += "ALTER TABLE " + outputDBname + "." + this.getTableName2()
                                + collistNotIn2 + ";\n";

                return sqlddl;

        }

}
