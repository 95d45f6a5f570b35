package com.welromex.codegen;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.om.Item;

/**
* VariableReferenceCompiler generates Java source code corresponding to a variable reference
*/

public class VariableReferenceCompiler extends SequenceExpressionCompiler {

    /**
     * Get the Java expression that refers to a global variable.
     * @param service provides services such as generating instance variables
     * @param binding the binding of the global variable
     */

    private static String globalVariableReference(CompilerService service, Binding binding) {
        // In servlet mode a global is read through a method that takes the context; otherwise it
        // is read as a plain field named by its slot.
        if (service.isInServletMode()) {
            return "global" + binding.getLocalSlotNumber() + "(" + service.getContextVariableName() + ")";
        } else {
            return "global" + binding.getLocalSlotNumber();
        }

    }

    public String compileToIterator(CompilerService service, Expression expr) {
        VariableReference ref = (VariableReference)expr;
        Binding binding = ref.getBinding();
        String name;
        // Global bindings are checked first, so for a global the slot number is used only to build
        // the field or method name.
        if (binding.isGlobal()) {
            name = "v" + service.getUniqueNumber();
            service.emit("SequenceIterator " + name + " = Value.asIterator(" +
                            globalVariableReference(service, binding) + ");");
        	return name;
        } else if (binding.getLocalSlotNumber() != -1) {
            name = "v" + service.getUniqueNumber();
            service.emit("SequenceIterator " + name + " = Value.asIterator(" +
                            service.getXPathVariableName(binding.getLocalSlotNumber()) + ");");
        	return name;
        } else {
            throw new UnsupportedOperationException("Can't yet compile this kind of variable reference");
        }
    }

    public String compileToItem(CompilerService service, Expression expr) {
        VariableReference ref = (VariableReference)expr;
        // The name is reserved in advance and is discarded if the variable can be returned
        // directly.
        String name = "v" + service.getUniqueNumber();
        Binding binding = ref.getBinding();
        if (binding.isGlobal()) {
            String ref2 = globalVariableReference(service, binding);
            // If the variable already holds an Item, it is returned as is and no wrapping
            // declaration is emitted.
            if (service.isInstance(ref2, Item.class)) {
                name = ref2;
            } else {
                service.declare(Item.class, name, "Value.asItem(" + ref2 + ")", true);
            }
            return name;
        } else if (binding.getLocalSlotNumber() != -1) {
            String ref2 = service.getXPathVariableName(binding.getLocalSlotNumber());
            if (service.isInstance(ref2, Item.class)) {
                name = ref2;
            } else {
                service.declare(Item.class, name, "Value.asItem(" + ref2 + ")", true);
            }
            return name;
        } else {
            throw new UnsupportedOperationException("Can't yet compile this kind of variable reference");
        }
    }

    /**
     * Get the Java variable name used by the code generator for a variable reference
     * @param service provides services such as generating instance variables
     * @param ref the variable reference to be compiled
     */

    public static String getJavaVariableName(CompilerService service, VariableReference ref) {
        // Unlike the compile methods, this does not check for slot -1 and passes the slot straight
        // through.
        if (ref.getBinding().isGlobal()) {
            return globalVariableReference(service, ref.getBinding());
        } else {
            return service.getXPathVariableName(ref.getBinding().getLocalSlotNumber());
        }
    }

}
