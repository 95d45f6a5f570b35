/*
 * Generates Java for namespace-uri-for-prefix: it builds an in-scope namespace resolver on the
 * element argument and asks it for the prefix's URI, producing a string value or null.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.NamespaceForPrefix;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.StringValue;

public class NamespaceForPrefixCompiler extends SingletonExpressionCompiler {

    public NamespaceForPrefixCompiler() {
    }

    public String compileToItem(/*@NotNull*/ CompilerService compiler, Expression expr) {
        NamespaceForPrefix call = (NamespaceForPrefix)expr;
        Expression[] args = call.getArguments();
        int n = compiler.getUniqueNumber();
        String ls = "nsuri" + n;
        String nsr = "resolver" + n;
        String uri = "uri" + n;
        String prefix = compiler.compileToCharSequence(args[0]);
        // When the compiled prefix is the literal text null, the empty string literal is used
        // instead. Otherwise the char sequence is converted with toString().
        if (prefix.equals("null")) {
            prefix = "\"\"";
        } else {
            prefix = prefix + ".toString()";
        }
        String element = compiler.compileToItem(args[1]);
        compiler.declare(NamespaceResolver.class, nsr,
                    "new InscopeNamespaceResolver(" + compiler.cast(element, NodeInfo.class) + ")", true);
        compiler.declare(String.class, uri,
                    nsr + ".getURIForPrefix(" + prefix + ", true)", true);
        // A prefix with no binding gives a null URI, so the result is null rather than a string
        // value.
        compiler.declare(StringValue.class, ls,
                  "(" + uri + " == null ? null : StringValue.makeStringValue(" + uri + "))", true);
        return ls;
    }

}
