package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QualifiedNameValue;

/**
 * A ValueCompiler that generates a Java expression constructing a NOTATION value.
 */

public class NotationValueCompiler extends ValueCompiler {

    public NotationValueCompiler() {
    }

    /**
     * Get a Java expression that constructs a Saxon Value that represents this value,
     * with a given type
     */

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        AtomicType resultType = value.getTypeLabel();
        String constructor = "";
        // The type label goes to the constructor only when it is not xs:NOTATION itself. Otherwise
        // the constructor's default type applies.
        if (!resultType.equals(BuiltInAtomicType.NOTATION)) {
            constructor = ", (AtomicType)" + compiler.compileItemType(resultType);
        }
        // Every value passed here is cast to QualifiedNameValue. Its prefix, URI and local name
        // are emitted as escaped Java string literals.
        QualifiedNameValue qnv = (QualifiedNameValue)value;
        String prefix = qnv.getPrefix();
        String uri = qnv.getNamespaceURI();
        String local = qnv.getLocalName();

        return "new NotationValue(" +
            CompilerService.javaEscape(prefix) + ", " +
               CompilerService.javaEscape(uri) + ", " +
                 CompilerService.javaEscape(local) + constructor + ')';
    }

}
