/*
 * Generates Java source for codepoints-to-string: the argument is compiled to an iterator over
 * codepoints, which CodepointsToString.unicodeToString turns into a string at run time, wrapped as
 * a StringValue in a fresh variable whose name is returned.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.CodepointsToString;
import net.sf.saxon.value.StringValue;

public class CodepointsToStringCompiler extends SingletonExpressionCompiler {

        public String compileToItem(CompilerService compiler, Expression baseExp) {
            String uvar = compiler.compileToIterator(((CodepointsToString)baseExp).getArguments()[0]);
            String var = "chars" + compiler.getUniqueNumber();
            compiler.declare(StringValue.class, var,
                             "StringValue.makeStringValue(CodepointsToString.unicodeToString(" +
                            uvar + ", " + compiler.getContextVariableName() + "))", true);
            return var;
        }

    }
