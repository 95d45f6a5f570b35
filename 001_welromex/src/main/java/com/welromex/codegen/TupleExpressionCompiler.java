package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.sort.TupleExpression;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
* TupleExpressionCompiler compiles a TupleExpression object, that is constructed for the purpose
* of doing a composite sort. The expression combines a sequence of two or more expressions into
* a single ObjectValue.
*/
public class TupleExpressionCompiler extends SingletonExpressionCompiler {

    public TupleExpressionCompiler() {
    }

    /**
     * Compile an expression to produce an Item. The result may be an expression that
     * when evaluated uses run-time code to return the desired Iterator, or it may be generated code
     * that is injected into the caller's runtime code, returning an Iterator as its result, or it may
     * be a combination. In general, if the expression has Cardinality.exactlyOne(), prefer the latter.
     * The result returned is usually a string of the form v27, which is a Java variable holding
     * the desired value.
     */
    public String compileToItem(CompilerService compiler, Expression expr) {
        TupleExpression te = (TupleExpression)expr;
        // One unique number names both the array variable and the ObjectValue variable.
        int uniq = compiler.getUniqueNumber();
        String var = "tuple" + uniq;
        String var2 = "values" + uniq;
        Expression[] components = te.getComponents();
        FastStringBuffer expression = new FastStringBuffer(100);
        // Builds a Java array initializer; three components give text such as "{v1, v2, v3}".
        expression.append("{");
        for (int i=0; i<components.length; i++) {
            // Components that may hold many items are compiled to a value representation, while
            // singletons are compiled to an item.
            if (Cardinality.allowsMany(components[i].getCardinality()) ) {
                String value = compiler.compileToValueRepresentation(components[i]);
                expression.append(value);
            } else {
                String value = compiler.compileToItem(components[i]);
                // An item not statically known to be an AtomicValue is wrapped in Value.asValue in
                // the generated code.
                if (!compiler.isInstance(value, AtomicValue.class)) {
                    value = "Value.asValue(" + value + ")";
                }
                expression.append(value);
            }
            // The closing brace is added only after the last component, so at least one component
            // is required.
            if (i == components.length-1) {
                expression.append("}");
            } else {
                expression.append(", ");
            }
        }

        // An array initializer in braces is valid Java only in a declaration, so it goes through
        // declare() and not an assignment.
        compiler.declare(ValueRepresentation[].class,
           var2,
           expression.toString(),
           true);

        compiler.emit("ObjectValue " + var + " = new ObjectValue(" + var2 + ");");
        return var;
    }

}
