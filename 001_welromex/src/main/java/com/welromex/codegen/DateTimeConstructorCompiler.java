package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.DateTimeConstructor;
import net.sf.saxon.value.CalendarValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.TimeValue;

/**
 * Extension (binding) to Compiler to compile calls to the dateTime() constructor function
 */

public class DateTimeConstructorCompiler extends SingletonExpressionCompiler {

    /**
     * Emit the code for returning a single item object at run-time
     */

    public String compileToItem(CompilerService compiler, Expression exp) {

        DateTimeConstructor datetime = (DateTimeConstructor)exp;
        // Both arguments are compiled first, so their variables are declared before
        // makeDateTimeValue refers to them.
        String dateItem = compiler.compileToItem(datetime.getArguments()[0]);
        String timeItem = compiler.compileToItem(datetime.getArguments()[1]);

        String dt = "dt" + compiler.getUniqueNumber();

        // Each argument item is cast to DateValue and TimeValue in the generated source, and the
        // combined result is declared as a CalendarValue.
        compiler.declare(CalendarValue.class, dt,
                    "DateTimeValue.makeDateTimeValue("
                    + compiler.cast(dateItem, DateValue.class)
                    + ", "
                    + compiler.cast(timeItem, TimeValue.class)
                    + ")",
                    true);

        return dt;
    }

}
