/*
 * Compiles key() into code that asks the controller's key manager for the nodes matching a key
 * value in a document. The key name must be known statically. It is registered through
 * makeKeyDefinitionFunction and rebuilt as a StructuredQName literal in the generated code. A key
 * argument that may hold several values is looked up item by item, and a single value is looked up
 * once.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.KeyFn;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
 * Compilation method for the key(key-name, key-value, doc) function
 */
public class KeyFnCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compilerService, Expression expression) {
        KeyFn expr = (KeyFn)expression;
        StructuredQName keyName = expr.getStaticKeyName();
        if (keyName == null) {
            throw new UnsupportedOperationException("Can't compile code using dynamic calls on key()");
        }
        // The allocated name code is masked to its low 20 bits before it is used to set up the key
        // definition.
        int fp = compilerService.getNamePool().allocate(keyName.getPrefix(), keyName.getNamespaceURI(), keyName.getLocalName()) & 0xfffff;
        compilerService.makeKeyDefinitionFunction(fp);
        String keyNameExpr = "new StructuredQName(" + CompilerService.javaEscape(keyName.getPrefix()) + ", " +
                CompilerService.javaEscape(keyName.getNamespaceURI()) + ", " + CompilerService.javaEscape(keyName.getLocalName()) + ")";
        int uid = compilerService.getUniqueNumber();
        String si = "s" + uid;
        String root;
        // With a third argument, that item is the search root; otherwise the root is the document
        // root of the context item.
        if (expr.getNumberOfArguments() == 3) {
            root = compilerService.compileToItem(expr.getArguments()[2]);
        } else {
            root = "root" + uid;
            compilerService.declare(
                    NodeInfo.class,
                    root,
                    "getContext(" + compilerService.getContextItemVariableName() + ").getDocumentRoot()", true);
        }

        Expression key = expr.getArguments()[1];
        // When the key expression may yield several values, a MappingFunction looks up each value
        // and MappingIterator joins the node sequences, so values a and b give the nodes for a
        // followed by the nodes for b.
        if (Cardinality.allowsMany(key.getCardinality())) {
            String it = compilerService.compileToIterator(key);
            String cmf = "cmf" + uid;
            compilerService.emit("MappingFunction " + cmf + " = new MappingFunction() { // key() expression");
            compilerService.emit("public SequenceIterator map(Item item) throws XPathException {");
            compilerService.emit("return " + compilerService.getContextVariableName() +
                    ".getController().getKeyManager().selectByKey(" + keyNameExpr + ", " +
                    compilerService.cast(root, DocumentInfo.class) + ", " +
                    compilerService.cast("item", AtomicValue.class) +
                        ", " + compilerService.getContextVariableName() + ");");
            compilerService.emit("}");
            compilerService.emit("};");


            compilerService.declare(
                    SequenceIterator.class,
                    si, "new MappingIterator(" + it + ", " + cmf + ")", true);

        } else {
            // A single value calls selectByKey directly, with the root cast to DocumentInfo and
            // the value cast to AtomicValue.
            String keyValueExpr = compilerService.compileToItem(key);
            compilerService.declare(
                    SequenceIterator.class,
                    si, compilerService.getContextVariableName() + ".getController().getKeyManager().selectByKey(" +
                    keyNameExpr + ", " +
                    compilerService.cast(root, DocumentInfo.class) +
                         ", " + compilerService.cast(keyValueExpr, AtomicValue.class) + ", " +
                        compilerService.getContextVariableName() + ")", true);
        }
        return si;
    }


}
