/*
 * Generates Java source that adjusts a date, time or dateTime item's timezone, emitting statements
 * through the CompilerService and returning the name of the CalendarValue variable that holds the
 * result. The first argument becomes an item variable, and a null guard wraps the work when it may
 * be empty. The second argument, if present, chooses between removing the timezone and adjusting
 * by a duration.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.Adjust;
import net.sf.saxon.value.CalendarValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DayTimeDurationValue;

/**
 * Compiler for the adjust-dateTime-to-timezone, adjust-date-to-timezone, and adjust-time-to-timezone functions
 */

public class AdjustCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression exp) {
        Adjust f = (Adjust)exp;
        Expression arg0 = f.getArguments()[0];
        String item0 = compiler.compileToItem(arg0);
        // The unique number keeps the result name distinct within the generated method, e.g.
        // "adjusted7".
        int n = compiler.getUniqueNumber();
        String varName = "adjusted" + n;
        compiler.declare(  CalendarValue.class, varName, "null", false);

        boolean nullPossible = Cardinality.allowsZero(arg0.getCardinality());
        if (nullPossible) {
            compiler.emit("if (" + item0 + " == null) {");
            compiler.emit(varName + " = null;");
            compiler.emit("} else {");
        }

        // With one argument the value is adjusted to the implicit timezone of the run-time context.
        if (f.getNumberOfArguments()==1) {
            compiler.assign(varName,
                    compiler.cast(item0,  CalendarValue.class) + ".adjustTimezone(" + compiler.getContextVariableName() + ".getImplicitTimezone())");
        } else {
            // A literal empty timezone is known at compile time, so only removeTimezone is
            // emitted, with no run-time test.
            if (Literal.isEmptySequence(f.getArguments()[1])) {
                compiler.assign(varName,
                    compiler.cast(item0, CalendarValue.class) + ".removeTimezone()");
            } else {
                String timezone = compiler.compileToItem(f.getArguments()[1]);
                // Otherwise the generated code tests the timezone: null removes the timezone, and
                // any other value is cast to DayTimeDurationValue and applied.
                compiler.emit("if (" + timezone + " == null) {");
                compiler.assign(varName,
                    compiler.cast(item0, CalendarValue.class) + ".removeTimezone()");
                compiler.emit("} else {");
                compiler.assign(varName,
                compiler.cast(item0,
                        CalendarValue.class) + ".adjustTimezone(" +
                compiler.cast(timezone, DayTimeDurationValue.class) + ")");
                compiler.emit("}");
            }
        }

        // Closes the else block opened by the null guard above, so the emitted braces balance.
        if (nullPossible) {
            compiler.emit("}");
        }

        return varName;
	}
}
