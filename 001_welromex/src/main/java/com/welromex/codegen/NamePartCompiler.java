/*
 * Generates Java source for the name-related functions name(), local-name(), namespace-uri(),
 * document-uri(), node-name() and generate-id(). The function's opcode picks the branch. Each
 * branch first compiles the single argument to a variable, then emits declarations (and, for
 * document-uri, an if/else block) that fill a result variable. Only that variable's name goes back
 * to the caller.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.NamePart;
import net.sf.saxon.om.DocumentPool;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.StringValue;

/**
 * Compile calls to extract various parts of a name from a node or QName
 */

public class NamePartCompiler extends SingletonExpressionCompiler {

    public NamePartCompiler() {
    }

    /**
     * Returns the name of a generated variable holding the result; that variable is null wherever
     * the generated code means the empty sequence.
     */
    public String compileToItem(/*@NotNull*/ CompilerService compiler, Expression expr) {
        NamePart call = (NamePart)expr;
        int part = call.getDetails().opcode;
        Expression[] args = call.getArguments();

        // The generated argument variable is null when the argument is empty. The name,
        // local-name, namespace-uri, document-uri and node-name branches test for that null.
        String arg = compiler.compileToItem(args[0]);

        // With n = 7, the result variable is m7 and the helpers become pool7, uri7, m7nc or m7fsb.
        int n = compiler.getUniqueNumber();
        String ls = "m" + n;
        switch (part) {
            case NamePart.NAME:
                // name()
                compiler.declare(StringValue.class, ls, "StringValue.makeStringValue(" +
                    "(" + arg + " == null ? \"\" : " +
                    compiler.cast(arg, NodeInfo.class) + ".getDisplayName()))", true);
                break;
            case NamePart.LOCAL_NAME:
                // local-name()
                compiler.declare(StringValue.class, ls, "StringValue.makeStringValue(" +
                    "(" + arg + " == null ? \"\" : " +
                    compiler.cast(arg, NodeInfo.class) + ".getLocalPart()))", true);
                break;
            case NamePart.NAMESPACE_URI:
                // namespace-uri()
                compiler.declare(AnyURIValue.class, ls, "new AnyURIValue(" +
                        "(" + arg + " == null ? \"\" : " +
                        compiler.cast(arg, NodeInfo.class) + ".getURI()))", true);
                break;
            case NamePart.DOCUMENT_URI:
                // document-uri()
                compiler.declare(StringValue.class, ls, null, false);
                // Only a document node can yield a URI; a null argument or any other node kind
                // takes the else arm and gets null.
                compiler.emit("if ( " + arg + " != null && " +
                        compiler.cast(arg, NodeInfo.class) + ".getNodeKind() == Type.DOCUMENT) {");
                String pool = "pool" + n;
                String docuri = "uri" + n;
                compiler.declare(DocumentPool.class, pool,
                        compiler.getContextVariableName() + ".getController().getDocumentPool()", true);
                // The document pool is asked first; the node's system id is used only when the
                // pool returns null.
                compiler.declare(String.class, docuri, pool + ".getDocumentURI(" +
                        compiler.cast(arg, NodeInfo.class) + ")", false);
                compiler.emit("if (" + docuri + " == null) {");
                compiler.assign(docuri, compiler.cast(arg, NodeInfo.class) + ".getSystemId()");
                compiler.emit("}");
                // A null or zero-length URI becomes a null result rather than an empty string
                // value.
                compiler.emit(ls + " = " +
                        "(" + docuri + "==null || " + docuri + ".length()==0 " +
                        "? null : StringValue.makeStringValue(" + docuri + "));");
                compiler.emit("} else {");
                compiler.assign(ls, "null");
                compiler.emit("}");
                break;
            case NamePart.NODE_NAME:
                // node-name()
                String nc = ls + "nc";
                // A null argument gives name code -1, and any negative code then gives a null
                // result instead of a QNameValue.
                String nameCode = "(" + arg + " == null ? -1 : " +
                                    compiler.cast(arg, NodeInfo.class) + ".getNameCode())";
               compiler.declare(int.class, nc, nameCode, true);
               compiler.declare(QualifiedNameValue.class, ls,
                        "(" + nc + " < 0 ? null : new QNameValue(namePool, " + nc + "))", true);
                break;
            case NamePart.GENERATE_ID:
                // generate-id()
                String fsb = ls + "fsb";
                compiler.declare(FastStringBuffer.class, fsb, "new FastStringBuffer(25)", true);
                // The buffer must be filled by generateId before the StringValue is built from it,
                // so this emit precedes the declaration.
                compiler.emit(compiler.cast(arg, NodeInfo.class) + ".generateId(" + fsb + ");");
                compiler.declare(StringValue.class, ls,
                        "new StringValue(" + fsb + ")", true);
                break;
            default:
                // An unrecognised opcode fails while compiling, before any Java is generated for
                // the call.
                throw new UnsupportedOperationException("Unknown name operation");
        }

        return ls;
    }

}
