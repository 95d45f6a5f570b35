/*
 * Compiles doc() into Java that loads a document node into a new variable, resolving the URI
 * against the static base URI. It returns that variable's name.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.Doc;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * Extension (binding) to Compiler to compile a call to doc()
 */

public class DocCompiler extends SingletonExpressionCompiler {

    /**
     * Emit the code for returning a single item object at run-time
     */

    public String compileToItem(CompilerService compiler, Expression exp) {

        Doc df = (Doc)exp;
        int num = compiler.getUniqueNumber();

        // Produce code to load the document

        String doc = "doc" + num;
        String docName;
        Expression var = df.getArguments()[0];
        Value fixed = (var instanceof Literal ? ((Literal)var).getValue() : null);
        String docItem = null;
        // The argument's static cardinality decides whether the generated code needs a guard for
        // an empty argument.
        boolean canBeEmpty = Cardinality.allowsZero(var.getCardinality());
        if (fixed instanceof StringValue) {
            docName = CompilerService.javaEscape(((StringValue)fixed).getStringValue());
        } else {
            docItem = compiler.compileToItem(var);
            docName = docItem + ".getStringValue()";
        }

        // Document.makeDoc receives the URI text, the escaped static base URI, the current context
        // variable and null.
        String definition = "Document.makeDoc(" + docName + ", " + CompilerService.javaEscape(df.getStaticBaseURI()) +
            ", " + compiler.getContextVariableName() + ", null)";
        if (canBeEmpty) {
                // An empty argument compiles to a null item. The guard then yields a null node
                // instead of calling getStringValue on null.
                definition = "(" + docItem + " == null ? null : " + definition + ')';
        }
        compiler.declare(NodeInfo.class, doc, definition, true);
        return doc;
    }

}
