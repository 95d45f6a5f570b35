// PRIMA script of a small employee database: version 4, and version 5 where emp is renamed
// empacct and gets a title column. Used by MainHSMOTest, MainHTMappingTest and MainScriptInput.
SCHEMA h V 4 := h { emp(empno, name, salary, deptno, PRIMARY KEY (empno)), dept(deptno, dname) };
VERSIONSTARTTIME h V 4 := h "2008-01-01";
VERSIONSTARTTIME h V 5 := h "2009-01-01";
SMO h V 4 TO 5 := h { RENAME TABLE emp INTO empacct; ADD COLUMN title INTO empacct; };
QUERY q := SELECT S0=R0.salary FROM empacct R0;
COMPUTE TRANSLATE ALL QUERY q FROM SCHEMA V 5 TO IN SCHEMA V 4;
