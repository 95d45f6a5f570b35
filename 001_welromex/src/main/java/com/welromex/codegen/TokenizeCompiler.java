/*
 * Generates code for tokenize(). The input is compiled to a CharSequence expression. The regular
 * expression comes either from the one already compiled during analysis or from generated code
 * that compiles it at run time. A SequenceIterator variable holding that regex's tokenize() over
 * the input is then declared, and its name is returned.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Tokenize;
import net.sf.saxon.java.JRegularExpression;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.regex.RegularExpression;

/**
* TokenizeCompiler compiles calls on the tokenize() function. Optimized code is generated
* for cases where the regular expression is known statically.
*/
public class TokenizeCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expr) {
        Tokenize f = (Tokenize)expr;
        Expression[] args = f.getArguments();

        // One unique number is drawn up front so that the regex and token variables share a
        // suffix; for example, 12 gives regex12 and tok12.
        int uniq = compiler.getUniqueNumber();
        // compile the input string expression
        String input = compiler.compileToCharSequence(args[0]);

        String regexp;

        // Special case if the regexp argument is a literal
        if (f.getCompiledRegularExpression() != null) {
            final JRegularExpression jre = (JRegularExpression)f.getCompiledRegularExpression();
            regexp = compiler.compileRegularExpression(jre.getJavaRegularExpression(), jre.getFlagBits());
        } else {
            String glue = compiler.compileToCharSequence(args[1]);
            String flags;
            if (f.getNumberOfArguments()==3) {
                flags = compiler.compileToCharSequence(args[2]);
            } else {
                // When there is no flags argument, the Java literal for an empty string is passed
                // as the flags.
                flags = "\"\"";
            }

            regexp = "regex" + uniq;

            compiler.declare(RegularExpression.class,
            regexp,
            "config.getPlatform().compileRegularExpression(" + glue + ", true, " + flags + ")",
            true);

            // Only the run-time compiled case is checked here. If the pattern matches an empty
            // string, the generated code raises dynamic error FORX0003.
            compiler.emit("if (" + regexp + ".matches(\"\")) {");
            compiler.emitDynamicError("The regular expression in tokenize() must not be one that matches a zero-length string", "FORX0003");
            compiler.emit("}");
        }

        String toks = "tok" + uniq;
        String iteratorVar = compiler.declare(SequenceIterator.class,
        toks,
        regexp + ".tokenize(" + input + ")", true);

        return iteratorVar;
    }
}
