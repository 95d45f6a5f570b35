package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Concat;
import net.sf.saxon.om.FastStringBuffer;

public class ConcatCompiler extends SingletonExpressionCompiler {
    /**
     * Compile an expression of this class to Java source code that will create
     * an item representing its value: typically an atomic value or a node.
     *
     * @param service enables all kinds of callback information to be obtained
     * @param exp the expression being compiled
     * @return a Java expression (in the generated code) representing the
     * value of this expression
     */
    public String compileToItem(CompilerService service, Expression exp) {
        // The buffer variable from compileToCharSequence is wrapped so that the caller gets a
        // StringValue item rather than a CharSequence.
        String s = compileToCharSequence(service, exp);
        return "new StringValue(" + s + ")";
    }

    /**
     * Compile an expression to Java source code that will create
     * a CharSequence representing its value: typically a StringBuffer,
     * a String, or a cheap-string wrapper such as a UnicodeString
     *
     * @param service enables all kinds of callback information to be obtained
     * @param exp the expression being compiled
     * @return the variable name (in the generated code) representing the
     * value of this expression
     */

    public String compileToCharSequence(CompilerService service, Expression exp) {
        Concat fcall = (Concat)exp;
        int num = service.getUniqueNumber();
        String sbname = "sb" + num;
        // The initial capacity assumes about 20 characters per argument, so three arguments give
        // 60. It only sizes the first allocation.
        int est = 20 * fcall.getNumberOfArguments();
        service.declare(
                    FastStringBuffer.class,
                        sbname,
                        "new FastStringBuffer(" + est + ")", true);
        for (int i=0; i<fcall.getNumberOfArguments(); i++) {
            String s2 = service.compileToCharSequence(fcall.getArguments()[i]);
            // An argument that compiles to the literal text "null" gets no append. It adds nothing
            // to the result.
            if (!"null".equals(s2)) {
                service.emit(sbname + ".append(" + s2 + ");");
            }
        }
        return sbname;
    }
}
