package com.welromex.codegen;

import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;

/**
 * Compiles the empty sequence literal "()"
 */

public class EmptySequenceCompiler extends ValueCompiler {

    /**
     * Emits no code: the shared empty iterator stands for the whole result.
     */
    public String compileToIterator(CompilerService service, Value value) {
        return "EmptyIterator.getInstance()";
    }

    public String compileToEffectiveBooleanValue(CompilerService service, Value value, ReturnAction action) {
        // The effective boolean value of the empty sequence is always false, so the action gets a
        // constant.
        service.emit(action.output(service, "false"));
        return action.getVariableName();
    }

    /**
     * The empty sequence holds no atomic value; as a Java constant it is the empty sequence itself
     */

    public String toJavaExpression(AtomicValue value, CompilerService service) {
        return "EmptySequence.getInstance()";
    }
}
