/*
 * Generates Java for resolve-QName. The configuration's name checker splits the lexical QName into
 * parts, and the prefix in parts[0] is looked up among the in-scope namespaces of the node
 * argument. A QNameValue is then built from the prefix, the URI and the local name in parts[1].
 * The declarations are emitted in dependency order, checker then parts then uri, and the returned
 * name refers to the final QName variable.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.ResolveQName;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.QNameValue;

public class ResolveQNameCompiler extends SingletonExpressionCompiler
{

    public ResolveQNameCompiler()
    {
    }

    public String compileToItem(CompilerService compiler, Expression exp)
    {
        ResolveQName func = (ResolveQName)exp;
        Expression name = func.getArguments()[0];
        Expression node = func.getArguments()[1];
        int n = compiler.getUniqueNumber();
        String qname_value = compiler.compileToCharSequence(name);
        String node_value = compiler.compileToItem(node);
        String parts = "parts" + n;
        String qname = "qname" + n;
        String checker = "checker" + n;
        String uri = "uri" + n;
        compiler.declare(NameChecker.class, checker, "config.getNameChecker()", true);
        compiler.declare(String[].class, parts, checker + ".checkQNameParts(" + qname_value + ")", true);
        compiler.declare(String.class, uri, "new InscopeNamespaceResolver(" + compiler.cast(node_value, NodeInfo.class) + ").getURIForPrefix(" + parts + "[0], true)", true);
        // A null URI means the prefix has no binding on that node; this is reported as FONS0004
        // before the QName is built.
        compiler.emit("if (" + uri + " == null) {");
        compiler.emitDynamicError("Namespace prefix is not in scope for the selected element", "FONS0004");
        compiler.emit("}");
        compiler.declare(QNameValue.class, qname, "new QNameValue(" + parts + "[0], " + uri + ", " + parts + "[1], " + "BuiltInAtomicType.QNAME, " + checker + ")", true);
        return qname;
    }
}
