/*
 * Generates Java source for a substring() call. Each argument is compiled to an item variable. A
 * new StringValue built by the runtime Substring.substring helper is then assigned to a fresh,
 * uniquely numbered variable, and that variable's name is returned to the caller.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Substring;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

/**
* SubstringCompiler compiles calls on the substring() function
*/
public class SubstringCompiler extends SingletonExpressionCompiler { 

	public SubstringCompiler() {
	}

    public String compileToItem(CompilerService compiler, Expression expr) {
        Substring f = (Substring)expr;
        // Exactly two arguments take the first branch. Any other count is handled as three, which
        // reads argument index 2 and also passes the context variable.
        if (f.getNumberOfArguments()==2) {
            String start = compiler.compileToItem(f.getArguments()[0]);
            String length = compiler.compileToItem(f.getArguments()[1]);
            String var = "substring" + compiler.getUniqueNumber();

            // The first argument is cast to StringValue as the source string, and the second is
            // cast to NumericValue as the starting position. For example, unique number 7 yields a
            // statement declaring substring7.
            compiler.emit("StringValue " + var + " = new StringValue(Substring.substring(" +
                compiler.cast(start, StringValue.class) +
                ", " +
                compiler.cast(length, NumericValue.class) +
                "));");

            return var;
        } else {
            String start = compiler.compileToItem(f.getArguments()[0]);
            String length = compiler.compileToItem(f.getArguments()[1]);
            String endpos = compiler.compileToItem(f.getArguments()[2]);
            String var = "substring" + compiler.getUniqueNumber();

            compiler.declare(StringValue.class,
                var,
                "new StringValue(Substring.substring(" +
                compiler.cast(start, StringValue.class) +
                ", " +
                compiler.cast(length, NumericValue.class) +
                ", " +
                compiler.cast(endpos, NumericValue.class) +
                ", " +
                compiler.getContextVariableName() + "))",
                true);
            return var;
        }
    }

}
