package com.welromex.codegen;

import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;

/**
 * Abstract class ValueCompiler: the common base class for classes that generate Java
 * source code from a sequence value that is a literal value
 */

public abstract class ValueCompiler {

    /**
     * compilePush: generate code that appends each item of a sequence to the outputter
     * @param service the CompilerService
     * @param value the value to be written
    */

    public void compilePush(CompilerService service, Value value) {
        // Any XPathException from iterating a literal is rethrown as an AssertionError, so a
        // literal that cannot be iterated stops code generation rather than producing partial
        // output.
        try {
            SequenceIterator iter = value.iterate();
            while(true) {
                // Every item of a literal is assumed to be atomic; a node item would fail this
                // cast with a ClassCastException.
                AtomicValue val = (AtomicValue)iter.next();
                // A null from next() marks the end of the sequence, so an empty literal emits no
                // code at all.
                if (val==null) {
                    break;
                }
                // Each item picks its own compiler by dynamic type, so a mixed sequence such as a
                // string followed by an integer is handled item by item.
                ValueCompiler vc = service.getValueCompiler(val);
                // The two trailing zeros are passed to append as fixed arguments in the generated
                // call.
                service.emit(service.getOutputterVariableName() + ".append(" +
                    vc.compileToItem(service, val) + ", 0, 0);");
            }
        } catch (XPathException e) {
            throw new AssertionError("Failed to compile literal value");
        }
    }


    /**
     * compileToItem: Generate code that creates an Saxon object representation of this sequence value.
     * @param service Provides services (such as subexpression analysis) to the code generator
     * @param value   The sequence value to be translated to a Java expression
     * @return the name of the instance variable that holds the object representation of the value
     */

    public String compileToItem(CompilerService service, AtomicValue value) {
        // The expression is built before the variable is declared, because it becomes that
        // variable's initializer.
        String expr = toJavaExpression(value, service);
        // Only values with a built-in type get true for both flags; a value labelled with a
        // user-defined type gets false for both.
        if (value.getTypeLabel().isBuiltInType()) {
            return service.emitInstanceVariable(getJavaClass(value), null, expr, true, true);
        } else {
            return service.emitInstanceVariable(getJavaClass(value), null, expr, false, false);
        }
    }


    /**
     * compileToIterator: translate this expression to Java source code, to be evaluated
     * subsequently.
     * @param service provides services such as generating instance variables
     * @param value the value to be translated
     * @return the name of a variable that holds the result of evaluating
     * this sub-expression, in the form of a SequenceIterator.
     */

    public String compileToIterator(CompilerService service, Value value) {
        try {
            // A single atomic value becomes a singleton iterator over its constant expression,
            // with no array.
            if (value instanceof AtomicValue) {
                AtomicValue item = (AtomicValue)value;
                // The unique number keeps names apart when several literals compile into the same
                // generated method.
                String s = "s" + service.getUniqueNumber();
                String expr = "SingletonIterator.makeIterator(" + toJavaExpression(item, service) + ")";
                service.declare(SequenceIterator.class, s, expr, true);
                return s;
            } else {
                // The array is sized from the literal's length, so an empty sequence yields a
                // zero-length array and an iterator that returns nothing.
                int length = value.getLength();
                int uniq = service.getUniqueNumber();
                // The array and iterator names share one unique number, for example items7 and
                // seq7.
                String arrayName = "items" + uniq;
                service.emit("AtomicValue[] " + arrayName + " = new AtomicValue[" + length + "];");
                for (int i=0; i<length; i++) {
                    AtomicValue val = (AtomicValue)value.itemAt(i);
                    ValueCompiler vc = service.getValueCompiler(val);
                    // The cast is needed because compileToItem may declare the variable with a
                    // narrower or different class than AtomicValue.
                    service.emit(arrayName + "[" + i + "] = " + service.cast(vc.compileToItem(service, val), AtomicValue.class) + ";");
                }
                String s = "seq" + uniq;
                service.declare(SequenceIterator.class, s, "new ArrayIterator(" + arrayName + ")", true);
                return s;
            }
        } catch (XPathException e) {
            throw new AssertionError("Failed to compile literal value");
        }
    }


   /**
    * Generate expression code to get the effective boolean value
    * of the value. This method is only available when implemented.
    * @param service provides services such as generating instance variables
    * @param value the value whose effective boolean value is required
    * @param action the desired return action
    */

    public String compileToEffectiveBooleanValue(CompilerService service, Value value, ReturnAction action) {
        // Subclasses that support effective boolean value override this; the base class always
        // throws.
        throw new UnsupportedOperationException("Effective Boolean Value not defined for value type " + value.getClass().getName());
    }


    /**
    * compileToCharSequence: generate code to get the String or AppendableCharSequence
    * representation of this value.
    * @param service Provides services (such as subexpression analysis) to the code generator
    * @param value The value to be translated to a Java expression
    * @return an expression
    */

    public String compileToCharSequence(CompilerService service, AtomicValue value) {
        String item = compileToItem(service, value);
        // This goes through the item variable, so any value type gets its string form without
        // special-case code.
        return item + ".getStringValueCS()";
    }

    /**
     * toJavaExpression: translate the value into an expression that can be used in a Java
     * simple initializer context (that is, it must be a constant).
     * @param value the value to be translated
     * @param service Provides services such as subexpression analysis
     * @return the expression (in Java syntax)
     */

    public abstract String toJavaExpression(AtomicValue value, CompilerService service);


    /**
     * Get the (Saxon) Java class used for representing this value. The default implementation
     * returns the dynamic type of the value; subclasses may override this.
     * @param value the value for which the Java class is required
     * @return the Java class
     */

    public Class getJavaClass(AtomicValue value) {
        // The runtime class is used, so a subclass instance is declared with that subclass as its
        // type.
        return value.getClass();
    }
}
