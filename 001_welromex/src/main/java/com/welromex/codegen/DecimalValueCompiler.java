package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.Value;

/**
 * A binding to Compiler extension methods for compiling an AtomicValue of type DecimalValue into a Java expression
 */

public class DecimalValueCompiler extends ValueCompiler {

    /**
     * Emit code to test the effective boolean value of the item determined by a value
     */

    public String compileToEffectiveBooleanValue(CompilerService compiler, Value value, ReturnAction action) {
        DecimalValue d = (DecimalValue)value;
        // The effective boolean value is decided at compile time, so only a constant is emitted:
        // zero gives false and any other value gives true.
        compiler.emit(action.output(compiler, d.compareTo(0L) == 0 ? "false" : "true"));
        return action.getVariableName();
    }

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        AtomicType type = ((DecimalValue)value).getTypeLabel();
        // The value is rebuilt from its string form through BigDecimal rather than a double. A
        // type label other than xs:decimal also passes the compiled item type.
        if (type.equals(BuiltInAtomicType.DECIMAL)) {
            return "new DecimalValue(new java.math.BigDecimal(\"" + value.getStringValueCS() + "\"))";
        } else {
            return "new DecimalValue(new java.math.BigDecimal(\"" + value.getStringValueCS() +
                "\")," + compiler.compileItemType(type)  + ")";
        }
    }

}
