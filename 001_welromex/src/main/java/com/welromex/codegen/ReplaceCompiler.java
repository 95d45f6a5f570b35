/*
 * Generates Java source for a replace() call over strings. The input and replacement arguments are
 * compiled to character-sequence expressions. The regex comes either from one the function already
 * holds, handed to compileRegularExpression, or from code that compiles the pattern and flags at
 * run time. The emitted statements are ordered so that the regex and the replacement check come
 * before the declaration of the result variable, whose name is returned.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Replace;
import net.sf.saxon.java.JRegularExpression;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.value.StringValue;

public class ReplaceCompiler extends SingletonExpressionCompiler
{

    public ReplaceCompiler()
    {
    }

    public String compileToItem(CompilerService compiler, Expression exp)
    {
        Replace func = (Replace)exp;
        Expression args[] = func.getArguments();
        // n keeps every generated name unique; for example, with n = 7 the names are regex7, msg7
        // and rep7.
        int n = compiler.getUniqueNumber();
        String input_value = compiler.compileToCharSequence(args[0]);
        String replacement_value = compiler.compileToCharSequence(args[2]);

        String regex_value;
        // When the function already holds a compiled regex, its Java pattern and flag bits are
        // passed on, and no zero-length check is emitted on this path.
        if(func.getCompiledRegularExpression() != null)
        {
            JRegularExpression jr = (JRegularExpression)func.getCompiledRegularExpression();
            String javaRE = jr.getJavaRegularExpression();
            regex_value = compiler.compileRegularExpression(javaRE, jr.getFlagBits());
        } else
        {
            String pat_value = compiler.compileToCharSequence(args[1]);
            // Flags are taken from the fourth argument only when exactly four arguments are
            // present.
            String flags_value = func.getNumberOfArguments() != 4 ? "\"\"" : compiler.compileToCharSequence(args[3]);
            regex_value = "regex" + n;
            compiler.declare(RegularExpression.class, regex_value, "config.getPlatform().compileRegularExpression(" + pat_value + ", true, " + flags_value + ")", true);
            // The pattern is only known at run time, so the check is made then; a pattern that
            // matches the empty string raises FORX0003.
            compiler.emit("if (" + regex_value + ".matches(\"\")) {");
            compiler.emitDynamicError("The regular expression in replace() must not be one that matches a zero-length string", "FORX0003");
            compiler.emit("}");
        }
        String msg_value = "msg" + n;
        // The replacement string is checked before replacing; a non-null message from
        // checkReplacement becomes error FORX0004.
        compiler.declare(String.class, msg_value, "Replace.checkReplacement(" + replacement_value + ")", true);
        compiler.emit("if (" + msg_value + " != null ) {");
        compiler.emit("dynamicError(" + msg_value + ", \"FORX0004\", " + compiler.getContextVariableName() + ");");
        compiler.emit("}");
        String rep_value = "rep" + n;
        compiler.declare(StringValue.class, rep_value, "StringValue.makeStringValue(" + regex_value + ".replace(" + input_value + ", " + replacement_value + "))", true);
        return rep_value;
    }
}
