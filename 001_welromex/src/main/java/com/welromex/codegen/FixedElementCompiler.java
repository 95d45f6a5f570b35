package com.welromex.codegen;

import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.Validation;
import net.sf.saxon.instruct.FixedElement;
import net.sf.saxon.type.SchemaType;

/**
 * A FixedElementCompiler allows an XSLT literal result element to be constructed.
 * <p/>
 * <p>The compilePush method generates Java source code that carries out the same
 * actions as a given XSLT construct interpreted at run time.</p>
 */

public class FixedElementCompiler extends PushExpressionCompiler {

    public FixedElementCompiler() {
    }

    public String getStaticBaseURI(Expression exp) {
        return ((FixedElement) exp).getBaseURI();
    }


    public void compilePush(CompilerService cs, Expression exp) {
        FixedElement fixedElement = (FixedElement) exp;
        int n = cs.getUniqueNumber();
        int elcode = fixedElement.getNameCode(null);
        int validation = fixedElement.getValidationMode();
        // type annotation chosen by the validation mode
        int typecode = (validation == Validation.PRESERVE ?
                StandardNames.XS_ANY_TYPE :
                StandardNames.XS_UNTYPED
        );
        final String outputterVar = cs.getOutputterVariableName();
        String newOutputterVar = "out" + n;
        cs.emitComment("create element " + cs.getNamePool().getDisplayName(elcode));

        boolean localOutputter = false;

        // When validating, the content is sent through a validator that wraps the current
        // outputter. Its variable is pushed so nested content writes to it, and it is popped after
        // endElement.
        if (fixedElement.getSchemaType() != null || fixedElement.getValidationMode() == Validation.STRICT || fixedElement.getValidationMode() == Validation.LAX) {
            // Call the element validator on the outputter

            localOutputter = true;
            String typeVar = "type" + n;
            SchemaType type = fixedElement.getSchemaType();
            if (type != null) {
                String tc = cs.declareNameCode(type.getFingerprint());
                // The generated initializer already ends with ';', so the emitted declaration
                // holds an empty statement; this is harmless in Java.
                cs.declare(SchemaType.class, typeVar, "config.getSchemaType(" + tc + ");", true);
            }
            cs.declare(SequenceReceiver.class, newOutputterVar,
                    "config.getElementValidator(" + outputterVar + ", " + elcode + ", " + fixedElement.getLocationId() + ", " +
                            (type == null ? "null" : typeVar) + ", " + validation + ")", false);
            cs.pushOutputterVariable(newOutputterVar);

            // Wrap the validator in a TreeReceiver if it differs from the original outputter
            cs.emit("if (" + newOutputterVar + " != " + outputterVar + ") {");
            cs.emit(newOutputterVar + " = new TreeReceiver(" + newOutputterVar + ");");
            cs.emit(newOutputterVar + ".setPipelineConfiguration(" + outputterVar + ".getPipelineConfiguration());");
            cs.emit("}");

            // Ensure that newOutputterVar at least has a SystemId, so the validator can report top-level errors
            cs.emit("if (" + newOutputterVar + ".getSystemId() == null) {");
            cs.emit(newOutputterVar + ".setSystemId(" + CompilerService.javaEscape(fixedElement.getBaseURI()) + ");");
            cs.emit("}");

        } else {
            newOutputterVar = outputterVar;
        }

        // Call the runtime out to the outputter's "startElement" method.

        int properties = 0;
        // DISINHERIT_NAMESPACES is set when namespaces must not be inherited by child elements.
        if (!fixedElement.isInheritNamespaces()) properties = ReceiverOptions.DISINHERIT_NAMESPACES;
        String elementVar = cs.declareNameCode(elcode);
        String typeVar = cs.declareNameCode(typecode);
        cs.emit(newOutputterVar + ".startElement(" + elementVar + ", " + typeVar +
                ", " + fixedElement.getLocationId() + ", " + properties + ");");

        // And call the "namespace" method for each namespace declaration

        int[] locals = fixedElement.getActiveNamespaces();
        // Namespace events must follow startElement and come before any content.
        if (locals != null) {
            for (int i = 0; i < locals.length; i++) {
                String nsVar = cs.declareNamespaceCode(locals[i]);
                cs.emit(newOutputterVar + ".namespace(" + nsVar + ", 0);");
            }
        }

        // generate the content

        cs.compilePush(fixedElement.getContentExpression());

        // Generate the end tag.

        cs.emit(newOutputterVar + ".endElement();");

        // Popped only if pushed, so the outputter stack stays balanced.
        if (localOutputter) cs.popOutputterVariable();

    }

}
