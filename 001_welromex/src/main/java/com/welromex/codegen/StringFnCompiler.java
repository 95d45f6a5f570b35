package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.StringFn;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;

/**
 * Expression compiler for fn:string()
 */

public class StringFnCompiler extends SingletonExpressionCompiler {

    /**
     * Compile the string value of the operand into a StringValue
     * @param compiler the compiler service
     * @param baseExp the fn:string() call
     * @return name of variable
     */
    public String compileToItem(CompilerService compiler, Expression baseExp) {
        StringFn exp = (StringFn)baseExp;
        String val = compiler.compileToItem(exp.getArguments()[0]);
        int u = compiler.getUniqueNumber();
        String resultName = "m" + u;
        // makeStringValue is given the operand's CharSequence, so the result wraps its string
        // value rather than the item itself.
        String init = "StringValue.makeStringValue(" + val + ".getStringValueCS())";
        // The empty sequence compiles to null; fn:string of an empty argument gives the
        // zero-length string rather than failing.
        if (Cardinality.allowsZero(exp.getArguments()[0].getCardinality())) {
            init = "(" + val + "==null ? StringValue.EMPTY_STRING : " + init + ")";
        }
        // declare returns the name of the variable holding the result, and that name is what the
        // caller uses in later generated code.
        return compiler.declare(
                StringValue.class,
                resultName,
                init,
                true);
    }


    /**
     * Compile the string-valued operand into a CharSequence
     */

    public String compileToCharSequence(CompilerService compiler, Expression baseExp) {
        StringFn exp = (StringFn)baseExp;
        String val = compiler.compileToItem(exp.getArguments()[0]);
        int u = compiler.getUniqueNumber();
        String resultName = "m" + u;
        String init = val + ".getStringValueCS()";
        if (Cardinality.allowsZero(exp.getArguments()[0].getCardinality())) {
            // This mirrors compileToItem, but it yields an empty Java string literal, since the
            // result here is a CharSequence rather than a StringValue.
            init = "(" + val + "==null ? \"\" : " + init + ")";
        }
        return compiler.declare(
                CharSequence.class,
                resultName,
                init,
                true);
    }
}
