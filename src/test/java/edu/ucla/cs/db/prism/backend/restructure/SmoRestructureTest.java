package edu.ucla.cs.db.prism.backend.restructure;

import static org.junit.Assert.assertEquals;

import edu.ucla.cs.db.prism.backend.parser.parser.ParseException;
import edu.ucla.cs.db.prism.backend.parser.parser.PrimaRParser;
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

import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;

public class SmoRestructureTest {

	private static SMOImpl smo(String text, Class<?> type) throws ParseException {
		SMOImpl smo = SmoRestructure.restructure(new PrimaRParser(new StringReader(text)).Smo());
		assertEquals(text, type, smo.getClass());
		return smo;
	}

	@Test
	public void everySmoFormRestructuresIntoItsOperator() throws ParseException {
		SMOImpl s = smo("CREATE TABLE t (a int, b int(10) unsigned, c)", CreateTableSMO.class);
		assertEquals("t", s.getTableName());
		assertEquals(Arrays.asList("a", "b", "c"), s.getColumnNameList());
		assertEquals(Arrays.asList("int", "int(10) unsigned", "varchar(255)"), s.getColumnTypeList());

		assertEquals("test1", smo("DROP TABLE test1", DropTableSMO.class).getTableName());

		s = smo("RENAME TABLE test1 INTO renamed;", RenameTableSMO.class);
		assertEquals("test1", s.getTableName());
		assertEquals("renamed", s.getTableName2());

		s = smo("copy table test1 into test4", CopyTableSMO.class);
		assertEquals("test1", s.getTableName());
		assertEquals("test4", s.getTableName2());

		s = smo("PARTITION TABLE test1 INTO part1 WITH test1.a=\"0\", part2 WITH test1.a!=\"0\"", PartitionTableSMO.class);
		assertEquals(Arrays.asList("test1", "part1", "part2"), Arrays.asList(s.getTableName(), s.getTableName2(), s.getTableName3()));
		assertEquals("test1.a = \"0\"", s.getTargetConditions2().toString());
		assertEquals("test1.a != \"0\"", s.getTargetConditions3().toString());

		s = smo("MERGE TABLE test1 WITH test1.a>\"0\", tabletomerge WITH tabletomerge.a<=\"0\" INTO test5", MergeTableSMO.class);
		assertEquals(Arrays.asList("test1", "tabletomerge", "test5"), Arrays.asList(s.getTableName(), s.getTableName2(), s.getTableName3()));
		assertEquals("test1.a > \"0\"", s.getTargetConditions2().toString());
		assertEquals("tabletomerge.a <= \"0\"", s.getTargetConditions3().toString());

		s = smo("ADD COLUMN d AS funct(b,c) INTO test1", AddColumnSMO.class);
		assertEquals("d", s.getColumnName());
		assertEquals("test1", s.getTableName());
		assertEquals("varchar(255)", s.getColumnType());
		assertEquals("funct", s.getFunctionName());
		assertEquals(Arrays.asList("b", "c"), s.getFunctionArgs());
		s = smo("ADD COLUMN c int(10) unsigned AS \"7\" INTO t", AddColumnSMO.class);
		assertEquals("int(10) unsigned", s.getColumnType());
		assertEquals("\"7\"", s.getDefaultConstant());

		s = smo("DROP COLUMN a FROM test1", DropColumnSMO.class);
		assertEquals("a", s.getColumnName());
		assertEquals("test1", s.getTableName());

		s = smo("RENAME COLUMN k1 IN  test1 TO k3", RenameColumnSMO.class);
		assertEquals(Arrays.asList("k1", "test1", "k3"), Arrays.asList(s.getColumnName(), s.getTableName(), s.getColumnName2()));

		s = smo("JOIN TABLE test1,tabletojoin INTO joinedtable WHERE test1.k1=tabletojoin.fk1 AND test1.k2=tabletojoin.fk2", JoinTableSMO.class);
		assertEquals(Arrays.asList("test1", "tabletojoin", "joinedtable"), Arrays.asList(s.getTableName(), s.getTableName2(), s.getTableName3()));
		assertEquals("test1.k1 = tabletojoin.fk1 and test1.k2 = tabletojoin.fk2", s.getTargetConditions().toString());

		s = smo("DECOMPOSE TABLE test1 INTO t1(k1,k2,a,b),t2(k1,k2,c)", DecomposeTableSMO.class);
		assertEquals(Arrays.asList("test1", "t1", "t2"), Arrays.asList(s.getTableName(), s.getTableName2(), s.getTableName3()));
		assertEquals(Arrays.asList("k1", "k2", "a", "b"), s.getAttributeList2());
		assertEquals(Arrays.asList("k1", "k2", "c"), s.getAttributeList3());

		smo("NOP", NopSMO.class);
	}
}
