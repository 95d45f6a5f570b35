/*
 * Generates Java source that reads the controller's current date-time at run time and stores it in
 * a newly numbered variable. The kind of value stored depends on the primitive type of the call's
 * static item type: a date-time, a date, a time, or a timezone duration. compileToItem returns
 * that variable's name so callers can splice it into later emitted code. It returns null, and
 * declares nothing, when the item type is none of the handled kinds.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.CurrentDateTime;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.DayTimeDurationValue;
import net.sf.saxon.value.TimeValue;

/**
 * Compiler for calls on current-dateTime() and the related functions handled by CurrentDateTime.
 * The kind of value produced is chosen from the primitive type of the call's item type.
 */


public class CurrentDateTimeCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression exp) {

        CurrentDateTime call = (CurrentDateTime)exp;
        // The primitive type of the static item type selects the branch. For example, an xs:date
        // item type leads to the XS_DATE case and a DateValue variable.
        int type = call.getItemType(compiler.getTypeHierarchy()).getPrimitiveType();
        // The number keeps variable names apart when several calls are compiled into one body, as
        // in now7 and now8.
        String now = "now" + compiler.getUniqueNumber();

    	switch (type) {
    	    case StandardNames.XS_DATE_TIME:
                compiler.declare(DateTimeValue.class,
                        now,
                        compiler.getContextVariableName() + ".getController().getCurrentDateTime()",
                        true);
    	        break;
    	    case StandardNames.XS_TIME:
                compiler.declare(TimeValue.class,
                        now,
                        "(TimeValue)" + compiler.getContextVariableName() + ".getController().getCurrentDateTime()" +
                            ".convert(BuiltInAtomicType.TIME, "+compiler.getContextVariableName()+")",
                        true);
    	        break;
    	    case StandardNames.XS_DATE:
                compiler.declare(DateValue.class,
                        now,
                        "(DateValue)" + compiler.getContextVariableName() + ".getController().getCurrentDateTime()" +
                            ".convert(BuiltInAtomicType.DATE, "+compiler.getContextVariableName()+")",
                        true);
    	        break;
            // The current date-time is first converted to a time, and the timezone component is
            // then read from it. The one DayTimeDurationValue variable serves both the
            // xs:dayTimeDuration and the xs:duration item types.
            case StandardNames.XS_DAY_TIME_DURATION:
            case StandardNames.XS_DURATION:
                // this must be implicit timezone of the current date/time
                compiler.declare(DayTimeDurationValue.class,
                        now,
                        "(DayTimeDurationValue)" + compiler.getContextVariableName() + ".getController().getCurrentDateTime()" +
                            ".convert(BuiltInAtomicType.TIME, "+compiler.getContextVariableName()+")" +
                            ".getComponent(Component.TIMEZONE)",
                        true);
                break;
    	    default:
    	        // No variable is declared on this path, so null is the only signal to the caller
    	        // that nothing was compiled.
    	        return null;
    	}
        return now;

    }


}
