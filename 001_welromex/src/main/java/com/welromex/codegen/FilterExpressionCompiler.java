/*
 * Generates Java source text that evaluates an XPath filter expression such as E[P]. The strategy
 * depends on the predicate's static type, its focus dependencies, and whether it is a literal.
 * compileToIterator builds an ItemMappingIterator or SubsequenceIterator over the base iterator
 * and returns that variable's name. compileAsLoop and compilePush wrap the base sequence's loop
 * with a per-item predicate test, and compileToItem indexes a variable directly when it can. The
 * compiler keeps stacks naming the Java variables for context item, position and size; each push
 * is paired with a pop made after the predicate is compiled, and any case not handled here falls
 * back to the superclass.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.om.EmptyIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;

/**
 * Every method casts exp to FilterExpression, so passing any other expression type fails with a
 * ClassCastException.
 */
public class FilterExpressionCompiler extends SequenceExpressionCompiler {

    /**
     * The base expression is compiled first so that its declarations come before the filter's in
     * the generated code. n is a unique suffix that keeps variable names distinct when filters are
     * nested.
     */
    public String compileToIterator(CompilerService compiler, Expression exp) {
        FilterExpression filter = (FilterExpression) exp;
        Expression predicate = filter.getFilter();
        // filterValue is non-null only for a literal predicate such as E[3]; only the
        // numeric-literal branch reads it.
        Value filterValue = (predicate instanceof Literal ? ((Literal) predicate).getValue() : null);
        String base = compiler.compileToIterator(filter.getBaseExpression());
        int n = compiler.getUniqueNumber();

        // A predicate that calls last() needs the sequence length before the first item is tested,
        // so the whole base is materialised into a SequenceExtent.
        boolean dependsOnLast = ((predicate.getDependencies() & StaticProperty.DEPENDS_ON_LAST) != 0);
        if (dependsOnLast) {
            String extent = "extent" + n;
            compiler.declare(
                    SequenceExtent.class, 
                    extent, 
                    "new SequenceExtent(" + base + ")", 
                    true);
            String last = "last" + n;
            compiler.declare(
                    Int64Value.class, 
                    last, 
                    "new Int64Value(" + extent  + ".getLength())", 
                    true);
            // From here until the pop near the end of the method, last() inside the predicate
            // compiles to this variable, in every branch below.
            compiler.pushContextSizeVariable(last);
            String sub = "extentIter" + n;
            compiler.declare(
                    SequenceIterator.class, 
                    sub, 
                    extent + ".iterate()", 
                    true);
            // Later branches read from the extent's own iterator, because the original base
            // iterator was consumed while the extent was built.
            base = sub;
        }

        String sequence = "s" + n;

        TypeHierarchy th = compiler.getTypeHierarchy();
        ItemType it = predicate.getItemType(th);

        // Boolean, node, string and anyURI predicates are never numeric, so they can be decided by
        // effective boolean value with no comparison against the position.
        if (th.isSubType(it, BuiltInAtomicType.BOOLEAN)         // common case
                || th.isSubType(it, AnyNodeTest.getInstance())  // common case
                || th.isSubType(it, BuiltInAtomicType.STRING)
                || th.isSubType(it, BuiltInAtomicType.ANY_URI)) {

            // The position counter is generated only when the predicate actually calls position().
            boolean depends = ((predicate.getDependencies() & StaticProperty.DEPENDS_ON_POSITION) != 0);
            String p = "pos" + n;
            String last = "position" + n;
            String f = "filter" + n;
            boolean isNodeTest = th.isSubType(filter.getItemType(th), AnyNodeTest.getInstance());
            String v = (isNodeTest ? "node" : "item") + n;
            // In the generated map method, returning null drops the item and returning the item
            // keeps it.
            compiler.emit("ItemMappingFunction " + f + " = new ItemMappingFunction() { // boolean filter predicate");
            if (depends) {
                // position counter, incremented for each item of the base sequence
                compiler.declare(int.class, p, "0", false);
            }
            compiler.emit("public Item map(Item " + v + ") throws XPathException {");
            compiler.pushContextItemVariable(v);
            if (depends) {
                // The pre-increment gives the first item position 1; on the third call pos goes
                // from 2 to 3.
                compiler.declare(Int64Value.class, last, "Int64Value.makeIntegerValue(++" + p + ")", true);
                compiler.pushContextPositionVariable(last);
            }
            String b = "b" + n;
            // Yields Java expression text for the test, which may use b<n> as a temporary holding
            // the boolean.
            String test = compiler.compileToEffectiveBooleanValue(
                    predicate,
                    new JavaDeclaration(boolean.class, b));

            compiler.emit("return (" + test + " ? " + v + " : null);");
            // Pops happen only after the predicate is compiled, so that the predicate's code
            // refers to v and the position variable.
            compiler.popContextItemVariable();
            if (depends) {
                compiler.popContextPositionVariable();
            }
            compiler.emit("}");
            compiler.emit("};");
            // then declare the iterator
            compiler.declare(
                    SequenceIterator.class,
                    sequence,
                    "new ItemMappingIterator(" + base + ", " + f + ")",
                    true);

        } else if (filterValue instanceof NumericValue) {
            // A numeric literal picks one position, which can be fixed when the code is generated.
            NumericValue pos = (NumericValue) filterValue;
            // Only a whole number of at least 1 can match a position. For example, E[3] becomes
            // SubsequenceIterator.make(base, 3, 3), while E[0] or E[2.5] becomes the empty
            // iterator.
            if (pos.isWholeNumber() && pos.compareTo(1L) >= 0) {
                try {
                    compiler.declare(
                            SequenceIterator.class,
                            sequence,
                            "SubsequenceIterator.make(" + base + ", " + pos.longValue() + ", "
                            + pos.longValue() + ")",
                            true);
                } catch (XPathException e) {
                    throw new UnsupportedOperationException("Numeric index out of range");
                }
            } else {
                compiler.declare(
                        EmptyIterator.class, 
                        sequence, 
                        "EmptyIterator.getInstance()", 
                        true);
            }


        } else if (th.isSubType(predicate.getItemType(th), BuiltInAtomicType.NUMERIC)
                && !Cardinality.allowsMany(predicate.getCardinality())) {
            // filter predicate is a single number
            if ((predicate.getDependencies() & StaticProperty.DEPENDS_ON_FOCUS) != 0) {

                // A numeric predicate that depends on the focus, such as one using the context
                // item, is evaluated per item and compared with the running position.
                boolean refersToPosition = ((predicate.getDependencies() & StaticProperty.DEPENDS_ON_POSITION) != 0);
                boolean isNodeTest = th.isSubType(filter.getItemType(th), AnyNodeTest.getInstance());
                String f = "filter" + n;
                String v = (isNodeTest ? "node" : "item") + n;
                String p = "p" + n;
                String last = "position" + n;
                compiler.emit("ItemMappingFunction " + f
                        + " = new ItemMappingFunction() { // filter predicate");
                // p is declared in the anonymous class body, before map, so the count survives
                // from one call of map to the next.
                compiler.declare(int.class, p, "0", false);
                compiler.emit("public Item map(Item " + v + ") throws XPathException {");
                compiler.pushContextItemVariable(v);
                // The increment comes before the predicate runs, so the first item is compared
                // against 1.
                compiler.emit(p + "++;");
                if (refersToPosition) {
                    compiler.declare(IntegerValue.class, last, "Int64Value.makeIntegerValue(" + p + ")", true);
                    compiler.pushContextPositionVariable(last);
                }
                // The item expression may evaluate to null when the predicate yields the empty
                // sequence, which the null check in the return statement handles.
                String test = compiler.compileToItem(predicate);
                // The comparison uses compareTo(), which is exact. A computed value of 2.7
                // therefore matches no position, and an empty value drops the item.
                compiler.emit("return (" + test + " != null && "
                        + compiler.cast(test, NumericValue.class) + ".compareTo(" + p + ") == 0"
                        + " ? " + v + " : null);");
                compiler.popContextItemVariable();
                compiler.emit("}");
                compiler.emit("};");
                // then declare the iterator
                compiler.declare(
                        SequenceIterator.class,
                        sequence,
                        "new ItemMappingIterator(" + base + ", " + f + ")",
                        true);
                // The position variable is popped only after the iterator is declared, whereas the
                // context item was popped inside the map method.
                if (refersToPosition) {
                    compiler.popContextPositionVariable();
                }
            } else {
                // A focus-independent single number is evaluated once. SubsequenceIterator then
                // selects that one position.
                String test = compiler.compileToItem(predicate);
                // Selects one position from a value computed once. For example, a value of 4 gives
                // SubsequenceIterator.make(base, 4, 4), and a non-whole value gives the empty
                // iterator. The (int) cast truncates the long.
                String apply = "(" + compiler.cast(test, NumericValue.class) + ".isWholeNumber() ? "
                        + "SubsequenceIterator.make(" + base + ", (int)"
                        + compiler.cast(test, NumericValue.class) + ".longValue()"
                        + ", (int)"
                        + compiler.cast(test, NumericValue.class) + ".longValue()"
                        + ") : EmptyIterator.getInstance())";
                // When the predicate may be empty, a null test comes first, because apply
                // dereferences the value.
                if (Cardinality.allowsZero(predicate.getCardinality())) {
                    // The variable is declared with no initial value and then assigned in both
                    // arms of the generated if.
                    compiler.declare(SequenceIterator.class, sequence, null, false);
                    compiler.emit("if (" + test + " == null) {");
                    compiler.assign(sequence, "EmptyIterator.getInstance()");
                    compiler.emit("} else {");
                    compiler.assign(sequence, apply);
                    compiler.emit("}");
                } else {
                    compiler.declare(SequenceIterator.class, sequence, apply, true);
                }
            }

        } else {
            // not known statically to be boolean, numeric, node, uri, or string

            boolean isNodeTest = th.isSubType(filter.getItemType(th), AnyNodeTest.getInstance());
            // General case: the predicate's runtime type decides at run time whether the test is
            // positional or uses effective boolean value.
            String f = "filter" + n;
            String v = (isNodeTest ? "node" : "item") + n;
            String p = "p" + n;
            String last = "position" + n;
            compiler.emit("ItemMappingFunction " + f
                    + " = new ItemMappingFunction() { // untyped filter predicate");
            compiler.declare(int.class, p, "0", false);
            compiler.emit("public Item map(Item " + v + ") throws XPathException {");
            compiler.pushContextItemVariable(v);
            compiler.emit(p + "++;");
            // Position is always tracked here, because the predicate might turn out to be numeric
            // at run time.
            compiler.declare(IntegerValue.class, last, "Int64Value.makeIntegerValue(" + p + ")", true);
            compiler.pushContextPositionVariable(last);

            // Save memory - we know the predicate will only be used for this one item, so don't
            // load the whole sequence into memory.
            String predIter = compiler.compileToIterator(predicate);
            String first = "first" + n;
            // If the expression ever returns more than one item, this will be detected in the
            // call to emitDynamicError below.
            compiler.declare(Item.class, first, predIter + ".next()", true);

            // This code needs to cater for all possible static types of the filter predicate not captured
            // by the code above.

            // First, if the predicate yields () return () and stop
            compiler.emit("if (" + first + " == null) {");
            // An empty predicate result means false, so the item is dropped.
            compiler.emit("return null;");
            compiler.emit("}");
            // Second, if the predicate yields a node, return the input node
            compiler.emit("if (" + first + " instanceof NodeInfo) {");
            // If the first item is a node, the effective boolean value is true whatever follows,
            // so there is no check for more items in this case.
            compiler.emit("return " + v + ";");
            compiler.emit("}");
            // If the predicate yields more than one item, return an error
            compiler.emit("if (" + predIter + ".next() != null) {");
            compiler.emitDynamicError("Filter expression evaluates to a sequence containing more than one atomic value",
                    "XPTY0004");
            compiler.emit("return null;");
            compiler.emit("}");
            // Boolean keeps the item when true. Numeric keeps it when equal to the position, so 2
            // keeps only the second item. String keeps it when non-empty, so "abc" keeps the item
            // and "" drops it.
            compiler.emit("if (" + first + " instanceof BooleanValue) {");
            compiler.emit("return (((BooleanValue)" + first + ").getBooleanValue() ? " + v + " : null );");
            compiler.emit("} else if (" + first + " instanceof NumericValue) {");
            compiler.emit("return (((NumericValue)" + first + ").compareTo(" + p + ") == 0" +
                    " ? " + v + " : null );");
            compiler.emit("} else if (" + first + " instanceof StringValue) {");
            compiler.emit("return (((StringValue)" + first + ").isZeroLength()" +
                    " ? null : " + v + ");");

            compiler.emit("} else {");
            // Any other atomic type reaches this branch and raises XPTY0004 at run time.
            compiler.emitDynamicError("Filter expression evaluates to an atomic value that is not boolean, numeric, or string",
                    "XPTY0004");
            compiler.emit("return null;");
            compiler.emit("}");

            // Closes the generated map method; the anonymous class is closed after the context
            // pops below.
            compiler.emit("}");
            compiler.popContextItemVariable();
            compiler.popContextPositionVariable();
            compiler.emit("};");
            // then declare the iterator
            compiler.declare(
                    SequenceIterator.class,
                    sequence,
                    "new ItemMappingIterator(" + base + ", " + f + ")",
                    true);
        }

        // Matches the push of the context size variable made when the predicate depends on last().
        if (dependsOnLast) {
            compiler.popContextSizeVariable();
        }

        // The caller receives the name of the iterator variable, which reads only the items that
        // pass the filter.
        return sequence;
    }


    /**
     * Emits a loop that runs the supplied action once for each base item that passes the
     * predicate, without building an iterator.
     */
    public void compileAsLoop(CompilerService compiler, Expression exp, final LoopAction action) {
        FilterExpression filter = (FilterExpression) exp;
        Expression predicate = filter.getFilter();

            // Positional filters are handed to the superclass implementation unchanged.
            if (filter.isPositional(compiler.getTypeHierarchy())) {
                super.compileAsLoop(compiler, exp, action);
                return;
            }

            TypeHierarchy th = compiler.getTypeHierarchy();
            boolean isNodeTest = th.isSubType(filter.getItemType(th), AnyNodeTest.getInstance());
            int n = compiler.getUniqueNumber();

            boolean depends = ((predicate.getDependencies() & StaticProperty.DEPENDS_ON_POSITION) != 0);

            boolean dependsOnLast = ((predicate.getDependencies() & StaticProperty.DEPENDS_ON_LAST) != 0);
            String v;
            // When the predicate uses last(), the base is materialised and walked by index, so the
            // size is known before the loop starts.
            if (dependsOnLast) {
                String base = compiler.compileToIterator(filter.getBaseExpression());
                String baseList =
                        compiler.declare(
                        SequenceExtent.class,
                        "baseExtent" + n,
                        "new SequenceExtent(" + base + ")",
                        true);
                String last = "last" + n;
                String p = "pos" + n;
                String sizeVar =
                        compiler.declare(Int64Value.class, last,
                        "new Int64Value(" + baseList + ".getLength())",
                        true);
                compiler.pushContextSizeVariable(sizeVar);
                String i = "i" + n;
                // The generated loop calls getLength() on each pass. i runs from 0, one less than
                // the XPath position.
                compiler.emit("for (int " + i + "=0; " + i + "<" + baseList + ".getLength(); " + i + "++) {");
                v = (isNodeTest ? "node" : "item") + n;
                compiler.declare(Item.class, v, baseList + ".itemAt(" + i + ")", true);
                compiler.pushContextItemVariable(v);
                if (depends) {
                    // Position is i+1, so index 0 becomes position 1.
                    compiler.declare(Int64Value.class, p, "new Int64Value(" + i + "+1)", true);
                    compiler.pushContextPositionVariable(p);
                }

                // A fresh unique number keeps this boolean temporary distinct from the names that
                // use n.
                String b = "b" + compiler.getUniqueNumber();
                String test = compiler.compileToEffectiveBooleanValue(
                    filter.getFilter(),
                    new JavaDeclaration(boolean.class, b));
                compiler.emit("if (" + test + ") {");
                action.compileAction(compiler, v);
                compiler.emit("}");
                compiler.popContextItemVariable();
                if (depends) {
                    compiler.popContextPositionVariable();
                }
                compiler.emit("}");
                // Popped after the loop is closed, so every predicate compiled inside it saw the
                // size variable.
                compiler.popContextSizeVariable();

            } else {
                // Otherwise the filter is streamed by wrapping the caller's action around the base
                // expression's own loop.
                String position = "position" + n;
                if (depends) {
                    // Declared outside the loop and starting at ZERO, so that the increment before
                    // each test gives positions 1, 2, 3 and so on.
                    compiler.declare(Int64Value.class, position, "IntegerValue.ZERO", false);
                }
                // The wrapper sets the focus, tests the predicate, and runs the original action
                // only for items that pass. Its pushes and pops are balanced within each call.
                LoopAction o = new LoopAction() {
                    public void compileAction(CompilerService compiler, String v) {
                        if (depends) {
                            compiler.emit(position + " = Int64Value.makeIntegerValue(" + position + ".longValue()+1);");
                            compiler.pushContextPositionVariable(position);
                        }
                        compiler.pushContextItemVariable(v);
                        String b = "b" + compiler.getUniqueNumber();
                        String test = compiler.compileToEffectiveBooleanValue(
                                filter.getFilter(),
                                new JavaDeclaration(boolean.class, b));
                        compiler.emit("if (" + test + ") {");
                        action.compileAction(compiler, v);
                        compiler.emit("}");

                        compiler.popContextItemVariable();
                        if (depends) {
                            compiler.popContextPositionVariable();
                        }
                    }
                };
                // The base expression chooses its own loop form and calls the wrapper for each
                // item it produces.
                compiler.compileAsLoop(filter.getBaseExpression(), o);
            }


    }

    /**
     * Fast path for a focus-independent numeric predicate applied to a variable, such as $seq[2].
     * The item is fetched by index rather than by iterating.
     */
    public String compileToItem(CompilerService compiler, Expression exp) {
        FilterExpression filter = (FilterExpression) exp;
        TypeHierarchy th = compiler.getTypeHierarchy();
        boolean isNodeTest = th.isSubType(filter.getItemType(th), AnyNodeTest.getInstance());
        if (filter.isIndependentNumericFilter() &&
                (filter.getBaseExpression() instanceof VariableReference)) {
            VariableReference base = (VariableReference) filter.getBaseExpression();
            String v = VariableReferenceCompiler.getJavaVariableName(compiler, base);
            // The fast path applies only when the Java variable holds a ValueRepresentation, which
            // the generated code converts to a Value.
            if (compiler.isInstance(v, ValueRepresentation.class)) {
                int n = compiler.getUniqueNumber();
                String i = "i" + n;
                String var = (isNodeTest ? "node" : "item") + n;
                // The predicate is evaluated once into i<n> before indexing.
                String pos = compiler.declare(NumericValue.class, i,
                        compiler.cast(compiler.compileToItem(filter.getFilter()), NumericValue.class),
                        true);
                // XPath positions start at 1 and itemAt indexes from 0, so $seq[2] becomes
                // itemAt(1). A non-whole index yields null, meaning no item.
                return compiler.declare(
                        Item.class,
                        var,
                        "(" + compiler.cast(pos, NumericValue.class) + ".isWholeNumber() ? "
                                + "Value.asValue(" + v + ").itemAt((int)" +
                                compiler.cast(pos, NumericValue.class) +
                                ".longValue() - 1) : null)",
                        true);
            }
        }
        // Any other filter uses the superclass's generic single-item compilation.
        return super.compileToItem(compiler, exp);
    }

    /**
     * Emits code that writes the filtered items directly to the current outputter, rather than
     * returning a sequence.
     */
    public void compilePush(CompilerService compiler, Expression exp) {
        FilterExpression filter = (FilterExpression) exp;
        Expression predicate = filter.getFilter();
        TypeHierarchy th = compiler.getTypeHierarchy();
        ItemType it = predicate.getItemType(th);
        // Filters that use last() need the full base length, so they take the superclass's generic
        // path.
        if ((predicate.getDependencies() & StaticProperty.DEPENDS_ON_LAST) != 0) {
            super.compilePush(compiler, filter);    // filter uses last()

        } else if (th.isSubType(it, BuiltInAtomicType.BOOLEAN) // common case
                || th.isSubType(it, AnyNodeTest.getInstance())) { // common case

            // As in compileAsLoop, a position counter is kept only when the predicate uses
            // position().
            boolean depends =
                    ((predicate.getDependencies() & StaticProperty.DEPENDS_ON_POSITION) != 0);
            int n = compiler.getUniqueNumber();
            String position = "position" + n;
            if (depends) {
                compiler.declare(Int64Value.class, position, "IntegerValue.ZERO", false);
            }
            // For each base item, the wrapper sets the focus, tests the predicate, and appends the
            // item to the outputter when the test is true.
            LoopAction o = new LoopAction() {
                public void compileAction(CompilerService compiler, String v) {
                    if (depends) {
                        compiler.emit(position + " = Int64Value.makeIntegerValue(" + position + ".longValue()+1);");
                        compiler.pushContextPositionVariable(position);
                    }
                    compiler.pushContextItemVariable(v);
                    String b = "b" + compiler.getUniqueNumber();
                    String test = compiler.compileToEffectiveBooleanValue(
                            filter.getFilter(),
                            new JavaDeclaration(boolean.class, b));
                    compiler.emit("if (" + test + ") {");
                    // Appends the kept item to the outputter variable that the compiler names,
                    // passing NodeInfo.ALL_NAMESPACES.
                    compiler.emit(compiler.getOutputterVariableName() + ".append(" + v + ", 0, NodeInfo.ALL_NAMESPACES);");
                    compiler.emit("}");
                    compiler.popContextItemVariable();
                    if (depends) {
                        compiler.popContextPositionVariable();
                    }
                }
            };
            // The base expression's own loop drives the wrapper once per item.
            compiler.compileAsLoop(filter.getBaseExpression(), o);

        } else {
            // Numeric, string and untyped predicates, which may need positional comparison, take
            // the superclass's generic path.
            super.compilePush(compiler, filter);    // safe generic case
        }
    }
}
