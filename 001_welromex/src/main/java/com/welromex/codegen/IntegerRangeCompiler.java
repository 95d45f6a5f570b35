/*
 * Compiles a constant integer range either into a RangeIterator or into an inline Java for loop
 * whose body comes from the caller's LoopAction.
 */
package com.welromex.codegen;

import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerRange;
import net.sf.saxon.value.Value;

/**
 * Code compiler for a IntegerRange value
 */
public class IntegerRangeCompiler extends ValueCompiler {

    public String compileToIterator(CompilerService compilerService, Value value) {
        IntegerRange range = (IntegerRange)value;
        int uid = compilerService.getUniqueNumber();
        String iterName = "range" + uid;
        // The start and end are written into the generated code as literals, so the range is fixed
        // when the code is generated.
        compilerService.emit("RangeIterator " + iterName + " = new RangeIterator(" +
                range.getStart() + ", " + range.getEnd() + ");");
        return iterName;
    }

    public void compileAsLoop(CompilerService compilerService, Value value, LoopAction action) {
        IntegerRange range = (IntegerRange)value;
        int uid = compilerService.getUniqueNumber();
        String iName = "i" + uid;
        String itemName = "ival" + uid;
        // The end bound is inclusive, and the unique number keeps names distinct when loops nest;
        // the range 1 to 3 runs the body with 1, 2 and 3, each wrapped as an Int64Value.
        compilerService.emit("for (int " + iName + "=" + range.getStart() + "; " +
                iName + "<=" + range.getEnd() + "; " + iName + "++) {");
        compilerService.declare(
                Int64Value.class,
                itemName,
                "Int64Value.makeIntegerValue(" + iName + ")", true);

        action.compileAction(compilerService, itemName);
        compilerService.emit("}");
    }

    public String toJavaExpression(AtomicValue value, CompilerService compilerService) {
        return null;
    }

}
