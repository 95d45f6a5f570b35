/*
 * Compiles a copy-of instruction into generated Java that writes a copy of each selected item to
 * the outputter. compilePush reads the static item type of the select expression. If that type is
 * atomic or names one node kind, it picks the right copy code at compile time. Otherwise it emits
 * a run-time switch on getNodeKind(), wrapped in an instanceof NodeInfo test when nodes and atomic
 * values may both occur. Each private helper emits the code for one item kind, writing through the
 * variable named by getOutputterVariableName(). Namespace and missing-start-tag exceptions are
 * caught in the generated code and rethrown with error codes.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.instruct.CopyOf;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.Validation;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Compiler for the CopyOf instruction.
 */
public class CopyOfCompiler extends PushExpressionCompiler {

    public void compilePush(CompilerService service, Expression exp) {

        CopyOf inst = (CopyOf)exp;
        // Validation mode BY_TYPE is refused at compile time with the saxon:validate-type message, so no
        // code is generated for it.
        if (inst.getValidationMode() == Validation.BY_TYPE) {
            throw new UnsupportedOperationException("Cannot compile a query using saxon:validate-type");
        }
        // The static type of the select expression decides how much of the kind dispatch is
        // resolved now and how much is left to run time.
        Expression child = inst.getSelectExpression();
        TypeHierarchy th = service.getTypeHierarchy();
        ItemType type = child.getItemType(th);
        boolean atomic = th.isSubType(type, BuiltInAtomicType.ANY_ATOMIC);
        boolean nodes = th.isSubType(type, Type.NODE_TYPE);
        // Mixed means the type is neither all nodes nor all atomic, as with item()*. Only then is
        // the instanceof NodeInfo test generated.
        boolean mixed = !nodes && !atomic;
        // For node types, the primitive type yields the node kind. Otherwise XS_ANY_ATOMIC_TYPE is used. It is
        // outside the node-kind range and selects the atomic branch of the switch below.
        final int kind = (nodes ? type.getPrimitiveType() : StandardNames.XS_ANY_ATOMIC_TYPE);   // anything >13 is good

        // When true, the run-time switch below raises XQTY0030 for attribute, text, comment,
        // processing-instruction and namespace nodes instead of copying them.
        final boolean mustBeDocumentOrElement = inst.isDocumentOrElementRequired();

        // For example, a select type of element() gives kind ELEMENT, so singleKind is true and
        // each item gets one compileElementCopy call. A generic node type gives a kind outside
        // this list, so the run-time switch is generated.
        final boolean singleKind = atomic || kind == Type.DOCUMENT ||
                kind == Type.ELEMENT || kind == Type.ATTRIBUTE ||
                kind == Type.TEXT || kind == Type.COMMENT ||
                kind == Type.PROCESSING_INSTRUCTION || kind == Type.NAMESPACE;

        final boolean copyNamespaces = inst.isCopyNamespaces();

        // compileAsLoop calls compileAction with the name of the generated variable holding the
        // current item. Everything emitted here runs once per item.
        service.compileAsLoop(child, new LoopAction() {
            public void compileAction(CompilerService service, String item) {
                // The kind is known statically, so the switch runs in the compiler and the
                // generated code holds a single copy call.
                if (singleKind) {
                    switch (kind) {
                        case Type.ELEMENT:
                            compileElementCopy(service, item, copyNamespaces);
                            break;
                        case Type.ATTRIBUTE:
                            compileAttributeCopy(service, item);
                            break;
                        case Type.NAMESPACE:
                            compileNamespaceCopy(service, item);
                            break;
                        case Type.DOCUMENT:
                            compileDocumentCopy(service, item, copyNamespaces);
                            break;
                        case Type.TEXT:
                            compileTextCopy(service, item);
                            break;
                        case Type.COMMENT:
                            compileCommentCopy(service, item);
                            break;
                        case Type.PROCESSING_INSTRUCTION:
                            compileProcessingInstructionCopy(service, item);
                            break;
                        case StandardNames.XS_ANY_ATOMIC_TYPE:     // not a node kind: copying an atomic item
                            compileAtomicCopy(service, item);
                            break;
                    }
                } else {
                    // A node test is generated only for mixed types. The matching else branch,
                    // opened below, copies atomic values.
                    if (mixed) {
                        service.emit("if (" + item + " instanceof NodeInfo) {");
                    }
                    if (mixed || nodes) {
                        // Generated switch on the node kind at run time. Each case opens a brace
                        // block and ends with break, so the cases never fall through.
                        service.emit("switch (((NodeInfo)" + item + ").getNodeKind()) {");
                        service.emit("case Type.DOCUMENT: {");
                        compileDocumentCopy(service, item, copyNamespaces);
                        service.emit("break;");
                        service.emit("}");
                        service.emit("case Type.ELEMENT: {");
                        compileElementCopy(service, item, copyNamespaces);
                        service.emit("break;");
                        service.emit("}");
                        service.emit("case Type.ATTRIBUTE: {");
                        if (mustBeDocumentOrElement) {
                            // The error is emitted into the generated code, so it is raised only
                            // if such a node actually occurs at run time.
                            service.emitDynamicError("validate{} expression cannot be applied to an attribute node", "XQTY0030");
                        } else {
                            compileAttributeCopy(service, item);
                        }
                        service.emit("break;");
                        service.emit("}");
                        service.emit("case Type.TEXT: {");
                        if (mustBeDocumentOrElement) {
                            service.emitDynamicError("validate{} expression cannot be applied to a text node", "XQTY0030");
                        } else {
                            compileTextCopy(service, item);
                        }
                        service.emit("break;");
                        service.emit("}");
                        service.emit("case Type.COMMENT: {");
                        if (mustBeDocumentOrElement) {
                            service.emitDynamicError("validate{} expression cannot be applied to a comment node", "XQTY0030");
                        } else {
                            compileCommentCopy(service, item);
                        }
                        service.emit("break;");
                        service.emit("}");
                        service.emit("case Type.PROCESSING_INSTRUCTION: {");
                        if (mustBeDocumentOrElement) {
                            service.emitDynamicError("validate{} expression cannot be applied to a processing instruction node", "XQTY0030");
                        } else {
                            compileProcessingInstructionCopy(service, item);
                        }
                        service.emit("break;");
                        service.emit("}");
                        service.emit("case Type.NAMESPACE: {");
                        if (mustBeDocumentOrElement) {
                            service.emitDynamicError("validate{} expression cannot be applied to a namespace node", "XQTY0030");
                        } else {
                            compileNamespaceCopy(service, item);
                        }
                        service.emit("break;");
                        service.emit("}");
                        service.emit("}");
                    }
                    // Closes the node branch and starts the atomic branch of the instanceof test,
                    // so a non-node item reaches compileAtomicCopy.
                    if (mixed) {
                        service.emit("} else {");
                    }
                    if (mixed || atomic) {
                        compileAtomicCopy(service, item);
                    }
                    if (mixed) {
                        service.emit("}");
                    }
                }
            }
        });
    }

    /**
     * The namespace flag passed to copy is ALL_NAMESPACES when copy-namespaces is set, else
     * NO_NAMESPACES. A CopyNamespaceSensitiveException gets XTTE0950 under XSLT or XQTY0086
     * otherwise, and is then rethrown.
     */
    private void compileDocumentCopy(CompilerService service, String item, boolean copyNamespaces) {
        String nsFlags = copyNamespaces ? "NodeInfo.ALL_NAMESPACES" : "NodeInfo.NO_NAMESPACES";
        service.emit("try {" );
        service.emit(service.cast(item, NodeInfo.class) +
                ".copy(" + service.getOutputterVariableName() + ", " + nsFlags + ", true, 0);");
        service.emit("} catch (CopyNamespaceSensitiveException e) {");
        service.emit("e.setErrorCode(\"" + (service.isXSLT() ? "XTTE0950" : "XQTY0086") + "\");");
        service.emit("throw e;");
        service.emit("}");
    }

    /**
     * Emits the same generated code as compileDocumentCopy: the same flags, the same arguments to
     * copy and the same error-code mapping.
     */
    private void compileElementCopy(CompilerService service, String item, boolean copyNamespaces) {
        String nsFlags = copyNamespaces ? "NodeInfo.ALL_NAMESPACES" : "NodeInfo.NO_NAMESPACES";
        // catch a CopyNamespaceSensitiveException
        service.emit("try {" );
        service.emit(service.cast(item, NodeInfo.class) +
                     ".copy(" + service.getOutputterVariableName() + ", " + nsFlags + ", true, 0);");
        service.emit("} catch (CopyNamespaceSensitiveException e) {");
        service.emit("e.setErrorCode(\"" + (service.isXSLT() ? "XTTE0950" : "XQTY0086") + "\");");
        service.emit("throw e;");
        service.emit("}");
    }

    /**
     * Writes the attribute through the outputter's attribute call, using the node's name code and
     * string value with type UNTYPED_ATOMIC. A NoOpenStartTagException is turned into a
     * DynamicError that carries the local part of its error code.
     */
    private void compileAttributeCopy(CompilerService service, String item) {
        service.emit("try {" );
        // The last argument to attribute is 0 under XSLT and 32 otherwise.
        int options = (service.isXSLT() ? 0 : 32);
        service.emit(
                service.getOutputterVariableName() + ".attribute(" +
                service.cast(item, NodeInfo.class) +
                ".getNameCode(), Type.UNTYPED_ATOMIC, " +
                service.cast(item, NodeInfo.class) +
                ".getStringValueCS(), 0, " + options + ");");
        service.emit("} catch (NoOpenStartTagException err) {");
        service.emit("DynamicError e = new DynamicError(err.getMessage());");
        service.emit("e.setErrorCode(err.getErrorCodeLocalPart());");
        service.emit("throw e;");
        service.emit("}");
    }

    /**
     * Text, comment and processing-instruction copies write only the string value, so no exception
     * is caught around them.
     */
    private void compileTextCopy(CompilerService service, String item) {
        service.emit(service.getOutputterVariableName() + ".characters(" +
                service.cast(item, NodeInfo.class) +
                ".getStringValueCS(), 0, 0);");
    }

    private void compileCommentCopy(CompilerService service, String item) {
        service.emit(service.getOutputterVariableName() + ".comment(" +
                service.cast(item, NodeInfo.class) +
                ".getStringValueCS(), 0, 0);");
    }

    /**
     * The node's display name is passed as the processing-instruction target and its string value
     * as the content.
     */
    private void compileProcessingInstructionCopy(CompilerService service, String item) {
        service.emit(service.getOutputterVariableName() + ".processingInstruction(" +
                service.cast(item, NodeInfo.class) + ".getDisplayName(), " +
                service.cast(item, NodeInfo.class) +
                ".getStringValueCS(), 0, 0);");
    }

    /**
     * Copies the namespace node with NO_NAMESPACES and false as arguments. A
     * NoOpenStartTagException is converted into a DynamicError in the same way as for attributes.
     */
    private void compileNamespaceCopy(CompilerService service, String item) {
        service.emit("try {");
        service.emit(service.cast(item, NodeInfo.class) +
                ".copy( " +
                service.getOutputterVariableName() + ", " +
                "NodeInfo.NO_NAMESPACES, " +
                "false, " +
                "0);");
        service.emit("} catch (NoOpenStartTagException err) {");
        service.emit("DynamicError e = new DynamicError(err.getMessage());");
        service.emit("e.setErrorCode(err.getErrorCodeLocalPart());");
        service.emit("throw e;");
        service.emit("}");
    }

    /**
     * The atomic item is passed to append as it is, without the NodeInfo cast the node helpers
     * apply.
     */
    private void compileAtomicCopy(CompilerService service, String item) {
        service.emit(service.getOutputterVariableName() + ".append(" + item + ", 0, 0);");
    }

}
