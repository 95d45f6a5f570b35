/*
 * Generates Java that builds an element with a computed name at run time. The name is first turned
 * into an int name code. When a schema type or strict or lax validation applies, the outputter is
 * redirected through a validator. The element is then started, its content is pushed and the
 * element is ended. The static name helpers handle string or QName names, at compile time for
 * literals or in emitted code, and ComputedAttributeCompiler shares them.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.Validation;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.ComputedElement;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

public class ComputedElementCompiler extends PushExpressionCompiler {

    public ComputedElementCompiler() {
    }

    public void compilePush(CompilerService compiler, Expression exp) {
        ComputedElement inst = (ComputedElement)exp;
        int c = compiler.getUniqueNumber();
        compiler.emitComment("create element (computed)");
        String elemName = compileComputedName(inst.getNameExpression(),
                                              inst.getNamespaceExpression(),
                                              compiler, c,
                                              inst.getNamespaceResolver(),
                                              "element");

        int validation = inst.getValidationMode();
        // type annotation: xs:anyType when validation mode PRESERVE is used, xs:untyped otherwise
        int fp = validation == Validation.PRESERVE ? StandardNames.XS_ANY_TYPE : StandardNames.XS_UNTYPED;

        String target = compiler.getOutputterVariableName();
        String pipe = "pipe" + c;

        // The same test at the end pops the context variable pushed here, so the two conditions
        // must stay identical.
        if (inst.getSchemaType() != null || inst.getValidationMode() == Validation.STRICT || inst.getValidationMode() == Validation.LAX) {
            String schemaType;
            if (inst.getSchemaType() == null) {
                schemaType = "null";
            } else {
                // The type fingerprint is declared as a name code so that the generated code can
                // look up the schema type through config.
                int typeFP = inst.getSchemaType().getFingerprint();
                String typeName = compiler.declareNameCode(typeFP);
                schemaType = "config.getSchemaType(" + typeName + ")";
            }
            compiler.emit("Receiver validator = config.getElementValidator(" +
                    target + ", " + elemName + ", " +
                    inst.getLocationId() + ", " +
                    schemaType + ", " + validation + ");");
            // The outputter is replaced only when the validator differs from it. The content then
            // gets a minor context whose receiver is a TreeReceiver around the validator.
            compiler.emit("if (validator != " + target + ") {");
            String vce = "c" + c;
            compiler.declare(XPathContext.class, vce, compiler.getContextVariableName() + ".newMinorContext();", true);
            compiler.emit(vce + ".setOrigin(this);");
            // Code compiled for the content, up to popContextVariable, uses this minor context.
            compiler.pushContextVariable(vce);
            compiler.emit(target + " = new TreeReceiver(validator);");
            compiler.emit("final PipelineConfiguration " + pipe + " = " +
                    compiler.getContextVariableName() + ".getController().makePipelineConfiguration();");
            compiler.emit(pipe + ".setHostLanguage(getHostLanguage());");
            compiler.emit(target + ".setPipelineConfiguration(" + pipe + ");");
            compiler.emit(vce + ".setReceiver(" + target + ");");
            compiler.emit("}");
            // A receiver with no system id gets the element's new base URI, computed from the
            // minor context.
            compiler.emit("if (" + target + ".getSystemId() == null) {");
            compiler.emit(target + ".setSystemId(getNewBaseURI(" + vce + "));");
            compiler.emit("}");
        }

        int mask = inst.isInheritNamespaces() ? 0 : 128;
        String tc = compiler.declareNameCode(fp);

        compiler.emit(target + ".startElement(" + elemName + ", " + tc + ", " + inst.getLocationId() + ", " + mask + ");");

        // The content is compiled between startElement and endElement, so its events fall inside
        // the element.
        compiler.compilePush(inst.getContentExpression());

        compiler.emit(target + ".endElement();");

        if (inst.getSchemaType() != null || inst.getValidationMode() == Validation.STRICT || inst.getValidationMode() == Validation.LAX) {
            compiler.popContextVariable();
        }
    }

    /**
     * Handle a name that is supplied as a code or an expression.
     */

    protected static String compileComputedName(Expression nameExp, Expression namespaceExp, CompilerService compiler,
                                         int c, NamespaceResolver nsResolver, String nodeKind) {

        String elemName;
        // Only a Literal has a compile-time value. For other expressions name is null, and the
        // branches rely on the static item type.
        Value name = nameExp instanceof Literal ? ((Literal)nameExp).getValue() : null;
        TypeHierarchy th = compiler.getTypeHierarchy();
        ItemType nameItemType = nameExp.getItemType(th);
        // A string literal with no namespace expression is resolved now: "p:item" splits into "p"
        // and "item", and "p" is looked up in the static resolver. An invalid QName fails
        // compilation with IllegalArgumentException rather than raising a dynamic error. A string
        // literal with a namespace expression takes the next branch.
        if (name instanceof StringValue && namespaceExp == null) {
            // the name is a string literal
            String nameString = ((StringValue)name).getStringValue();
            String[] parts;
            try {
                parts = compiler.getConfiguration().getNameChecker().getQNameParts(nameString);
            } catch (QNameException err) {
                throw new IllegalArgumentException("Invalid QName for constructed " + nodeKind + ": " + err);
            }
            String uri = nsResolver.getURIForPrefix(parts[0], true);
            int fp = compiler.getNamePool().allocate(parts[0], uri, parts[1]);
            elemName = compiler.declareNameCode(fp);

        } else if (th.isSubType(nameItemType, BuiltInAtomicType.STRING) ||
                nameItemType == BuiltInAtomicType.UNTYPED_ATOMIC) {
            // the name is a string-valued expression

            String ne0 = compiler.compileToItem(nameExp);
            // String or untypedAtomic names are parsed and resolved in emitted code, which
            // declares a new int variable.
            elemName = computeNameAsString(c, compiler, "nc"+c, true, ne0, nsResolver, nodeKind);

        } else if (name instanceof QNameValue) {
            // A QName literal already holds its prefix, URI and local name, so its name code is
            // allocated now.
            String prefix = ((QNameValue)name).getPrefix();
            String uri = ((QNameValue)name).getNamespaceURI();
            String local = ((QNameValue)name).getLocalName();
            int fp = compiler.getNamePool().allocate(prefix, uri, local);
            elemName = compiler.declareNameCode(fp);

        } else if (th.isSubType(nameItemType, BuiltInAtomicType.QNAME)) {
            String ne0 = compiler.compileToItem(nameExp);
            elemName = computeNameAsQName(compiler, "nc" + c, true, ne0);

        } else {
            String ne0 = compiler.compileToItem(nameExp);
            elemName = "nc" + c;
            // When the static type allows neither a string nor a QName, the variable starts at -1.
            // The emitted code then picks the string or QName path by the item's run-time class
            // and raises XPTY0004 for anything else. declare is false because the variable already
            // exists.
            compiler.emit("int " + elemName + " = -1;");
            compiler.emit("if (" + ne0 + " instanceof StringValue) {");
            computeNameAsString(c, compiler, "nc" + c, false, ne0, nsResolver, nodeKind);
            compiler.emit("} else if (" + ne0 + " instanceof QNameValue) {");
            elemName = computeNameAsQName(compiler, "nc" + c, false, ne0);
            compiler.emit("} else {");
            compiler.emitDynamicError("Name of " + nodeKind + " must be either a string or a QName", "XPTY0004");
            compiler.emit("}");

        }
        return elemName;
    }

    /**
     * Emits an allocation of the QName's prefix, URI and local name in the run-time name pool and
     * assigns it to var, adding "int " only when declare is true.
     */
    protected static String computeNameAsQName(CompilerService compiler, String var, boolean declare, String ne0) {
        compiler.emit((declare ? "int " : "") +
                var + " = " +
                compiler.getContextVariableName() + ".getNamePool().allocate(" +
                compiler.cast(ne0, QNameValue.class) + ".getPrefix(), " +
                compiler.cast(ne0, QNameValue.class) + ".getNamespaceURI(), " +
                compiler.cast(ne0, QNameValue.class) + ".getLocalName());");
        return var;
    }

    /**
     * Emits code that splits the string value into prefix and local part, resolves the prefix
     * through the compiled namespace context and allocates the name code into var. c keeps the
     * names of the parts and uri variables unique.
     */
    protected static String computeNameAsString(int c, CompilerService compiler, String var, boolean declare, String ne0, NamespaceResolver nsResolver, String nodeKind) {
        String parts = "parts" + c;
        compiler.declare(String[].class, parts, null, false);
        compiler.emit("try {");
        compiler.emit(parts + " = config.getNameChecker().getQNameParts(" + ne0 + ".getStringValueCS());");
        compiler.emit("} catch (QNameException err) {");
        // A malformed lexical QName, such as "1a:b", raises XQDY0074.
        compiler.emitDynamicError("Invalid QName in " + nodeKind + " constructor", "XQDY0074");
        compiler.emit(parts + " = null;");
        compiler.emit("}");
        String nsResolverName = compiler.compileNamespaceContext(nsResolver);
        String uri = "uri" + c;
        compiler.declare(String.class, uri, nsResolverName + ".getURIForPrefix(" + parts + "[0], true)", true);
        // A prefix with no binding, such as "q" in "q:item", also raises XQDY0074.
        compiler.emit("if (" + uri + " == null ) {");
        compiler.emitDynamicError("Undeclared prefix in " + nodeKind + " constructor", "XQDY0074");
        compiler.emit("}");
        compiler.emit((declare ? "int " : "") +
                var + " = " +
                compiler.getContextVariableName() + ".getNamePool().allocate(" +
                parts + "[0], " +
                uri + ", " +
                parts + "[1]);");
        return var;
    }

    /**
     * Returns the base URI recorded on the instruction as its static base URI.
     */
    public String getStaticBaseURI(Expression exp) {
        return ((ComputedElement)exp).getBaseURI();
    }

}
