/*
 * Generates Java source for fn:id, declaring an iterator over the elements whose IDs match the
 * argument values. compileRootArgument, which IdrefCompiler also uses, first declares and checks
 * the document root that the lookup searches.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Id;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;

public class IdCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expr) {
        Id instr = (Id)expr;
        int slot = compiler.getUniqueNumber();
        String resultName = "id" + slot;

        String root = compileRootArgument(slot, instr, compiler);

        Expression arg = instr.getArguments()[0];
        // A possibly multi-item argument goes to getIdMultiple as an iterator; otherwise the
        // single item's string value goes to getIdSingle.
        if (Cardinality.allowsMany(arg.getCardinality())) {
            String idSeq = compiler.compileToIterator(arg);
            compiler.declare(SequenceIterator.class, resultName,
                    "Id.getIdMultiple(" + root + ", " + idSeq + ")", true);
        } else {
            String idval = compiler.compileToItem(arg);
            String result = "Id.getIdSingle(" + root + ", " + idval + ".getStringValue())";
            // An optional argument may compile to null, so the ternary yields an empty iterator
            // before getStringValue could be called on it.
            if (Cardinality.allowsZero(arg.getCardinality())) {
                result = "(" + idval + " == null ? EmptyIterator.getInstance() : " + result + ")";
            }
            compiler.declare(SequenceIterator.class, resultName, result, true);
        }
        return resultName;

    }

    /**
     * Declares root<slot> as the document that lookups search, taken from the second argument when
     * there are two arguments, otherwise from the context item.
     */
    public static String compileRootArgument(
            int slot,
            SystemFunction instr,
            CompilerService compiler) {
        String root;
        boolean staticallyKnownToBeNonNull = false;
        String rootName = "root" + slot;
        if (instr.getNumberOfArguments() == 2) {
            Expression arg1 = instr.getArguments()[1];
            String node = compiler.compileToItem(arg1);
            TypeHierarchy th = compiler.getTypeHierarchy();
            // A second argument that is statically a document node is itself the root and cannot
            // be null, so the run-time check is skipped; any other node goes through
            // getDocumentRoot(), whose result is null-checked below.
            if (th.isSubType(arg1.getItemType(th), NodeKindTest.DOCUMENT)) {
                staticallyKnownToBeNonNull = true;
                root = compiler.cast(node, DocumentInfo.class);
            } else {
                root = compiler.cast(node, NodeInfo.class) + ".getDocumentRoot()";
            }
        } else {
            root = "getContext(" + compiler.getContextItemVariableName() + ").getDocumentRoot()";
        }
        compiler.declare(DocumentInfo.class, rootName, root, true);
        // A null root raises dynamic error FODC0001 in the generated code, with the message naming
        // the second argument or the context item as the input at fault.
        if (!staticallyKnownToBeNonNull) {
            compiler.emit("if (" + rootName + " == null) {");
            compiler.emitDynamicError("The " + (instr.getNumberOfArguments() == 2 ? "second argument" : "context item") +
                    " for " + instr.getDisplayName() + "() must be a node in a tree whose root is a document node",
                    "FODC0001");
            compiler.emit("}");
        }
        return rootName;
    }
}
