package com.welromex.codegen;

import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;

/**
 * Compiles a literal sequence of several atomic values, such as ("a", "b"). The inherited
 * compileToIterator builds an array of the items.
 */

public class SequenceExtentCompiler extends ValueCompiler {

    /**
     * The effective boolean value of a constant sequence is known at compile time; when it is an
     * error (FORG0006), the generated code raises that error.
     */

    public String compileToEffectiveBooleanValue(CompilerService service, Value value, ReturnAction action) {
        try {
            // A literal's items are fixed, so the effective boolean value is computed once here
            // instead of in the generated code.
            boolean b = ExpressionTool.effectiveBooleanValue(value.iterate());
            service.emit(action.output(service, b ? "true" : "false"));
        } catch (XPathException err) {
            // The error is emitted as code, so it is raised only if the generated code reaches
            // this point.
            service.emitDynamicError(err.getMessage(), err.getErrorCodeLocalPart());
            // The action is still applied after the error, so its variable is assigned and the
            // generated Java stays well-formed.
            service.emit(action.output(service, "false"));
        }
        return action.getVariableName();
    }

    /**
     * A single item of the sequence is translated by the compiler for its own class
     */

    public String toJavaExpression(AtomicValue value, CompilerService service) {
        // Each item is handed to the value compiler for its own class, so no atomic type is
        // handled here.
        return service.getValueCompiler(value).toJavaExpression(value, service);
    }
}
