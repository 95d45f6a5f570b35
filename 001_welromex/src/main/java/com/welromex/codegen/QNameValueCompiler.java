/*
 * Turns a QName atomic value known at compile time into a Java constructor expression that
 * rebuilds it from its prefix, namespace URI and local name, each escaped as a string literal.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QualifiedNameValue;

public class QNameValueCompiler extends ValueCompiler {

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        AtomicType type = value.getTypeLabel();
        String tc = "";
        // A compiled type argument is appended only for a type label other than the built-in QName
        // type; otherwise the three-argument constructor is used.
        if (!type.equals(BuiltInAtomicType.QNAME)) {
            String ti = compiler.compileItemType(type);
            tc = ", (AtomicType)" + ti;
        }
        QualifiedNameValue v = (QualifiedNameValue)value;
        String prefix = v.getPrefix();
        String uri = v.getNamespaceURI();
        String local = v.getLocalName();
        return "new QNameValue(" + CompilerService.javaEscape(prefix) + ", " +
                      CompilerService.javaEscape(uri) + ", " +
                      CompilerService.javaEscape(local) + tc + ")";
    }

}
