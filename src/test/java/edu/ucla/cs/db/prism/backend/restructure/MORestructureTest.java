/*
 * Feeds one text of every SMO and ICMO form to MOFactory.createMOFromString and checks the exact
 * class returned and the tables, columns, types, functions, flags and conditions it extracted. The
 * generic helper mo asserts the concrete class before casting, so a wrong operator fails with the
 * input text as its message instead of a ClassCastException; smo narrows the same check to SMOImpl
 * results. Several cases also pin the normalized text: conditions come back with spaces around
 * operators, and an added primary key's toString is parsed again to check that it round-trips.
 */
package edu.ucla.cs.db.prism.backend.restructure;

import static org.junit.Assert.assertEquals;

import edu.ucla.cs.db.prism.backend.icmo.AddForeignKey;
import edu.ucla.cs.db.prism.backend.icmo.AddPrimaryKey;
import edu.ucla.cs.db.prism.backend.icmo.AddValueConstraint;
import edu.ucla.cs.db.prism.backend.icmo.DropForeignKey;
import edu.ucla.cs.db.prism.backend.icmo.DropPrimaryKey;
import edu.ucla.cs.db.prism.backend.icmo.DropValueConstraint;
import edu.ucla.cs.db.prism.backend.icmo.MOFactory;
import edu.ucla.cs.db.prism.backend.icmo.MOImpl;
import edu.ucla.cs.db.prism.backend.smo.AddColumnSMO;
import edu.ucla.cs.db.prism.backend.smo.CopyTableSMO;
import edu.ucla.cs.db.prism.backend.smo.CreateTableSMO;
import edu.ucla.cs.db.prism.backend.smo.DecomposeTableSMO;
import edu.ucla.cs.db.prism.backend.smo.DropColumnSMO;
import edu.ucla.cs.db.prism.backend.smo.DropTableSMO;
import edu.ucla.cs.db.prism.backend.smo.JoinTableSMO;
import edu.ucla.cs.db.prism.backend.smo.MergeTableSMO;
import edu.ucla.cs.db.prism.backend.smo.NopSMO;
import edu.ucla.cs.db.prism.backend.smo.PartitionTableSMO;
import edu.ucla.cs.db.prism.backend.smo.RenameColumnSMO;
import edu.ucla.cs.db.prism.backend.smo.RenameTableSMO;
import edu.ucla.cs.db.prism.backend.smo.SMOImpl;
import edu.ucla.cs.db.prism.backend.smo.exception.SMOParsingErrorException;

import java.util.Arrays;

import org.junit.Test;

/**
 * Every SMO and ICMO form, parsed and restructured by MOFactory (SmoRestructure or IcmoRestructure),
 * gives its operator with the tables, columns and conditions of the text.
 */
public class MORestructureTest {

	/**
	 * The unchecked cast is sound only because assertEquals has already shown that the runtime
	 * class is exactly type; even a subclass of type fails that check.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends MOImpl> T mo(String text, Class<T> type) throws SMOParsingErrorException {
		MOImpl mo = MOFactory.createMOFromString(text);
		assertEquals(text, type, mo.getClass());
		return (T) mo;
	}

	/**
	 * Delegates to mo with T inferred from the wildcard, so callers get an SMOImpl and can use the
	 * SMO getters below.
	 */
	private static SMOImpl smo(String text, Class<? extends SMOImpl> type) throws SMOParsingErrorException {
		return mo(text, type);
	}

	@Test
	public void everySmoAndIcmoFormRestructuresIntoItsOperator() throws SMOParsingErrorException {
		// Column c has no type and is given varchar(255). Types with spaces or commas, such as
		// int(10) unsigned and enum('x','y'), stay whole.
		SMOImpl s = smo("CREATE TABLE t (a int, b int(10) unsigned, c, d enum('x','y'))", CreateTableSMO.class);
		assertEquals("t", s.getTableName());
		assertEquals(Arrays.asList("a", "b", "c", "d"), s.getColumnNameList());
		assertEquals(Arrays.asList("int", "int(10) unsigned", "varchar(255)", "enum('x','y')"), s.getColumnTypeList());

		assertEquals("test1", smo("DROP TABLE test1", DropTableSMO.class).getTableName());

		// A trailing semicolon is accepted.
		s = smo("RENAME TABLE test1 INTO renamed;", RenameTableSMO.class);
		assertEquals("test1", s.getTableName());
		assertEquals("renamed", s.getTableName2());

		// Keywords are accepted in lower case as well.
		s = smo("copy table test1 into test4", CopyTableSMO.class);
		assertEquals("test1", s.getTableName());
		assertEquals("test4", s.getTableName2());

		// Each partition keeps its own condition, and both print with spaces, so test1.a!="0"
		// reads back as test1.a != "0".
		s = smo("PARTITION TABLE test1 INTO part1 WITH test1.a=\"0\", part2 WITH test1.a!=\"0\"", PartitionTableSMO.class);
		assertEquals(Arrays.asList("test1", "part1", "part2"), Arrays.asList(s.getTableName(), s.getTableName2(), s.getTableName3()));
		assertEquals("test1.a = \"0\"", s.getTargetConditions2().toString());
		assertEquals("test1.a != \"0\"", s.getTargetConditions3().toString());

		s = smo("MERGE TABLE test1 WITH test1.a>\"0\", tabletomerge WITH tabletomerge.a<=\"0\" INTO test5", MergeTableSMO.class);
		assertEquals(Arrays.asList("test1", "tabletomerge", "test5"), Arrays.asList(s.getTableName(), s.getTableName2(), s.getTableName3()));
		assertEquals("test1.a > \"0\"", s.getTargetConditions2().toString());
		assertEquals("tabletomerge.a <= \"0\"", s.getTargetConditions3().toString());
		// toString reprints the whole operator with the same spacing and ends in a newline.
		assertEquals("MERGE TABLE test1 WITH test1.a > \"0\", tabletomerge WITH tabletomerge.a <= \"0\" INTO test5\n", s.toString());

		// Without a type, the new column again gets varchar(255), and the expression after AS is
		// split into a function name and its argument list.
		s = smo("ADD COLUMN d AS funct(b,c) INTO test1", AddColumnSMO.class);
		assertEquals("d", s.getColumnName());
		assertEquals("test1", s.getTableName());
		assertEquals("varchar(255)", s.getColumnType());
		assertEquals("funct", s.getFunctionName());
		assertEquals(Arrays.asList("b", "c"), s.getFunctionArgs());
		// With a type and a quoted literal after AS, the literal keeps its quotes as the default
		// constant.
		s = smo("ADD COLUMN c int(10) unsigned AS \"7\" INTO t", AddColumnSMO.class);
		assertEquals("int(10) unsigned", s.getColumnType());
		assertEquals("\"7\"", s.getDefaultConstant());

		s = smo("DROP COLUMN a FROM test1", DropColumnSMO.class);
		assertEquals("a", s.getColumnName());
		assertEquals("test1", s.getTableName());

		// The two spaces before the table name are tolerated.
		s = smo("RENAME COLUMN k1 IN  test1 TO k3", RenameColumnSMO.class);
		assertEquals(Arrays.asList("k1", "test1", "k3"), Arrays.asList(s.getColumnName(), s.getTableName(), s.getColumnName2()));

		// The AND between join conditions is printed in lower case.
		s = smo("JOIN TABLE test1,tabletojoin INTO joinedtable WHERE test1.k1=tabletojoin.fk1 AND test1.k2=tabletojoin.fk2", JoinTableSMO.class);
		assertEquals(Arrays.asList("test1", "tabletojoin", "joinedtable"), Arrays.asList(s.getTableName(), s.getTableName2(), s.getTableName3()));
		assertEquals("test1.k1 = tabletojoin.fk1 and test1.k2 = tabletojoin.fk2", s.getTargetConditions().toString());

		// Each target table keeps its own attribute list, so the shared key columns k1 and k2
		// appear in both.
		s = smo("DECOMPOSE TABLE test1 INTO t1(k1,k2,a,b),t2(k1,k2,c)", DecomposeTableSMO.class);
		assertEquals(Arrays.asList("test1", "t1", "t2"), Arrays.asList(s.getTableName(), s.getTableName2(), s.getTableName3()));
		assertEquals(Arrays.asList("k1", "k2", "a", "b"), s.getAttributeList2());
		assertEquals(Arrays.asList("k1", "k2", "c"), s.getAttributeList3());

		smo("NOP", NopSMO.class);

		// The quoted id comes back without quotes. ENFORCE sets only the enforce flag; the flags
		// are listed in the order check, enforce, declare.
		AddPrimaryKey pk = mo("ALTER TABLE test1 ADD PRIMARY KEY \"pk1\" (k1,k2) ENFORCE", AddPrimaryKey.class);
		assertEquals(Arrays.asList("test1", "pk1"), Arrays.asList(pk.getTableName(), pk.id));
		assertEquals(Arrays.asList("k1", "k2"), pk.columns);
		assertEquals(Arrays.asList(false, true, false), Arrays.asList(pk.check, pk.enforce, pk.declare));
		// the stored form (toString) parses back to the same key
		AddPrimaryKey stored = mo(pk.toString(), AddPrimaryKey.class);
		assertEquals(Arrays.asList("pk1", "k1", "k2"), Arrays.asList(stored.id, stored.columns.get(0), stored.columns.get(1)));

		// An unquoted id and lower-case keywords are accepted; declare sets only the declare flag.
		AddForeignKey fk = mo("alter table test2 add foreign key fk1 (fk1, fk2) references test1(k1, k2) declare", AddForeignKey.class);
		assertEquals(Arrays.asList("test2", "test1", "fk1"), Arrays.asList(fk.getTableName(), fk.getTableName2(), fk.id));
		assertEquals(Arrays.asList("fk1", "fk2"), fk.sourceColumns);
		assertEquals(Arrays.asList("k1", "k2"), fk.targetColumns);
		assertEquals(Arrays.asList(false, false, true), Arrays.asList(fk.check, fk.enforce, fk.declare));

		// With no mode keyword, the value constraint has check set and enforce and declare
		// cleared. The condition is kept as text after the id.
		AddValueConstraint vc = mo("ALTER TABLE test1 ADD VALUE CONSTRAINT vc2 c = \"test\"", AddValueConstraint.class);
		assertEquals(Arrays.asList("test1", "vc2", "c = \"test\""), Arrays.asList(vc.getTableName(), vc.id, vc.condition));
		assertEquals(Arrays.asList(true, false, false), Arrays.asList(vc.check, vc.enforce, vc.declare));
		// a negative literal keeps its sign
		assertEquals("a > -1", mo("ALTER TABLE test1 ADD VALUE CONSTRAINT vc3 a > -1", AddValueConstraint.class).condition);

		// The quoted id PRIMARY comes back without quotes.
		DropPrimaryKey dpk = mo("ALTER TABLE ABC DROP PRIMARY KEY \"PRIMARY\"", DropPrimaryKey.class);
		assertEquals(Arrays.asList("ABC", "PRIMARY"), Arrays.asList(dpk.getTableName(), dpk.id));
		DropForeignKey dfk = mo("ALTER TABLE test3 DROP FOREIGN KEY test3fk1", DropForeignKey.class);
		assertEquals(Arrays.asList("test3", "test3fk1"), Arrays.asList(dfk.getTableName(), dfk.id));
		DropValueConstraint dvc = mo("ALTER TABLE test1 DROP VALUE CONSTRAINT vc1", DropValueConstraint.class);
		assertEquals(Arrays.asList("test1", "vc1"), Arrays.asList(dvc.getTableName(), dvc.id));
	}
}
