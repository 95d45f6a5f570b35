/*
 * Compiles the range expression "a to b" into generated code, either as a sequence iterator or as
 * an inline counted loop. Both paths evaluate each operand to a single item and open an if/else
 * for an operand that may be empty. They count the opened blocks so that the matching closing
 * braces can be emitted at the end. In the iterator path, a null operand assigns an empty
 * iterator, and otherwise a RangeIterator is built over the two long values. In the loop path, a
 * null operand skips the body.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.RangeExpression;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.NumericValue;

public class RangeExpressionCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression exp) {
        Expression[] ops = ((RangeExpression)exp).getOperands();
		int uniq = compiler.getUniqueNumber();
		int endMarker = 0;
		String range = "range" + uniq;
		// The iterator is declared without a value before any branch, so every branch can assign
		// it and it stays in scope after the braces close.
		compiler.declare(SequenceIterator.class, range, null, false);
		
		String s1 = compiler.compileToItem(ops[0]);
		if (Cardinality.allowsZero(ops[0].getCardinality())) {
			compiler.emit("if (" + s1 + " == null) {");
			compiler.emit(range + " = EmptyIterator.getInstance();");
			compiler.emit("} else {");
			// endMarker counts the open else blocks; each one needs a closing brace once the range
			// is built.
			endMarker++;
		}
		
		String s2 = compiler.compileToItem(ops[1]);
		if (Cardinality.allowsZero(ops[1].getCardinality())) {
			compiler.emit("if (" + s2 + " == null) {");
			compiler.emit(range + " = EmptyIterator.getInstance();");
			compiler.emit("} else {");
			endMarker++;
		}

        String s1a = s1 + "m";
        s1a = compiler.declare(NumericValue.class, s1a,
                compiler.cast(s1, NumericValue.class), true);

        String s2a = s2 + "n";
        s2a = compiler.declare(NumericValue.class, s2a,
                compiler.cast(s2, NumericValue.class), true);
        // Both bounds are read through NumericValue.longValue().
        compiler.emit(range + " = new RangeIterator(" + s1a + ".longValue(), " + s2a + ".longValue());" );
		for (int i=0; i<endMarker; i++) {
			compiler.emit("}");
		}
		return range;
	}

    public void compileAsLoop(CompilerService compiler, Expression exp, LoopAction action) {
        Expression[] ops = ((RangeExpression)exp).getOperands();
	    int uniq = compiler.getUniqueNumber();

        int endMarker = 0;

        String s1 = compiler.compileToItem(ops[0]);
        if (Cardinality.allowsZero(ops[0].getCardinality())) {
            compiler.emit("if (" + s1 + " == null) {");
            compiler.emit("// no action");
            compiler.emit("} else {");
            endMarker++;
        }

        String s2 = compiler.compileToItem(ops[1]);
        if (Cardinality.allowsZero(ops[1].getCardinality())) {
            compiler.emit("if (" + s2 + " == null) {");
            compiler.emit("// no action");
            compiler.emit("} else {");
            endMarker++;
        }

        // The bound variables are named after the operand variables with a suffix rather than with
        // the unique number.
        String start = s1 + "start";
        compiler.declare(long.class, start,
                "((NumericValue)" + compiler.cast(s1, AtomicValue.class) + ").longValue();", true);

        String end = s2 + "end";
        compiler.declare(long.class, end,
                "((NumericValue)" + compiler.cast(s2, AtomicValue.class) + ").longValue();", true);

        String it = "i" + uniq;
        String val = "ival" + uniq;
        // This test opens one more block. With bounds 3 and 5 the action sees 3, 4 and 5 in turn,
        // and with 5 and 3 it runs no pass.
        compiler.emit("if (" + start + " <= " + end + ") {");
        endMarker++;
        compiler.emit("for (long " + it + "=" + start + "; " + it + "<=" + end + "; " + it + "++) {");
        // The counter is wrapped in an Int64Value on each pass and handed to the action as its
        // item expression. The action's code is therefore emitted inside the for body, before all
        // the braces are closed.
        compiler.declare(Int64Value.class, val, "Int64Value.makeIntegerValue(" + it + ")", true);
        endMarker++;
        action.compileAction(compiler, val);
        for (int i=0; i<endMarker; i++) {
            compiler.emit("}");
        }
    }

}
