/*
 * Compiles lang() into a call to Lang.isLang on a language string and a node.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Lang;
import net.sf.saxon.om.NodeInfo;

/**
 * Compilation method for the lang() function
 */
public class LangCompiler extends ToBooleanCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compilerService, Expression expression, ReturnAction action) {

        Lang expr = (Lang)expression;
        String language = compilerService.compileToItem(expr.getArguments()[0]);
        // When the compiled argument is the literal null, an empty string is passed directly;
        // otherwise a null item is turned into an empty string at run time.
        String lang = (language.equals("null") ? "\"\"" :
                "(" + language + " == null ? \"\" : " + language + ".getStringValue())");
        String node;
        // Without a second argument, the context item is the node being tested.
        if (expr.getNumberOfArguments() == 2) {
            node = compilerService.compileToItem(expr.getArguments()[1]);
        } else {
            node = compilerService.getContextItemVariableName();
        }

        compilerService.emit(action.output(compilerService,
                "Lang.isLang(" + lang + ", " + compilerService.cast(node,
                NodeInfo.class) + ")"));
        return action.getVariableName();
    }


}
