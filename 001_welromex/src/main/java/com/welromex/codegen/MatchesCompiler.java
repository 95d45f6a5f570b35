/*
 * Generates Java for matches(), writing the boolean result through the supplied ReturnAction.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Matches;
import net.sf.saxon.java.JRegularExpression;
import net.sf.saxon.regex.RegularExpression;

/**
 * Code generation for the matches() function (XPath 2.0)
 */

public class MatchesCompiler extends ToBooleanCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expression, ReturnAction action) {
        Matches fn = (Matches)expression;
        Expression[] args = fn.getArguments();

        int id = compiler.getUniqueNumber();

        String strVar = compiler.compileToCharSequence(args[0]);
        String regexVar;
        // A regex already compiled during analysis is reused through its Java pattern and flag
        // bits; otherwise the generated code compiles the pattern at run time.
        if (fn.getCompiledRegularExpression() != null) {
            JRegularExpression jre = (JRegularExpression)fn.getCompiledRegularExpression();
            regexVar = compiler.compileRegularExpression(jre.getJavaRegularExpression(), jre.getFlagBits());
        } else {
            String patternVar = compiler.compileToCharSequence(args[1]);
            String flagVar;
            // Without a third argument the flags default to the empty string literal.
            if (fn.getNumberOfArguments() == 3) {
                flagVar = compiler.compileToCharSequence(args[2]);
            } else  {
                flagVar = "\"\"";
            }

            // The unique id keeps names distinct, so id 7 gives regex7.
            regexVar = "regex" + id;

            compiler.declare(
                    RegularExpression.class,
                    regexVar,
                    "config.getPlatform().compileRegularExpression(" + patternVar + ", true, " + flagVar + ")", true
            );
        }

    compiler.emit(
        action.output(compiler,
            regexVar + ".containsMatch(" + strVar + ")"
        ));
    // The boolean is then available under the action's variable name.
    return action.getVariableName();

    }
}
