/*
 * Generates Java source that evaluates XPath string-join. Each method emits statements through the
 * CompilerService and returns the name of a generated variable that holds the result.
 * compileToItem and compileToCharSequenceOLD pull items from a compiled iterator, with explicit
 * branches for zero, one and more items. compileToCharSequence and compileAsLoop instead hand a
 * LoopAction to a compiled loop over the first argument. Every generated name carries a number
 * from getUniqueNumber, so nested or repeated joins in one generated method do not clash.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.StringJoin;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.Item;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

public class StringJoinCompiler extends SingletonExpressionCompiler {

    public StringJoinCompiler() {
        super();
    }

    /**
     * The result is a StringValue variable. Empty input yields StringValue.EMPTY_STRING, and a
     * single item is cast and returned without copying. Two or more items are concatenated into a
     * FastStringBuffer, with the separator between each pair.
     */
    public String compileToItem(CompilerService compiler, Expression expression) {
        StringJoin sj = (StringJoin)expression;
        Expression operand = sj.getArguments()[0];
        String operandIter = compiler.compileToIterator(operand);
        int uniq = compiler.getUniqueNumber();
        String var = "m" + uniq;
        String first = "first" + uniq;
        String next = "next" + uniq;
        String sb = "sb" + uniq;
        String sep = "sep" + uniq;
        compiler.declare(Item.class, var, null, false);
        // Reading the first item before any branch lets the generated code settle the empty case
        // without building a buffer.
        compiler.declare(Item.class, first, operandIter + ".next()", true);
        compiler.emit("if (" + first + " == null) {");
        compiler.emit(var + " = StringValue.EMPTY_STRING;");
        compiler.emit("} else {");
        compiler.declare(Item.class, next, operandIter + ".next()", false); // it is guaranteed to be a string
        compiler.emit("if (" + next + " == null) {");
        // With exactly one item no separator is needed, so the generated code never evaluates the
        // separator expression for zero or one item.
        compiler.emit(var + " = (StringValue)" + first + ";");
        compiler.emit("} else {");      
        // 256 is only the initial capacity; the buffer grows as items are appended.
        compiler.declare(FastStringBuffer.class, sb, "new FastStringBuffer(256)", true);
        compiler.emit(sb + ".append(" + first + ".getStringValueCS());");



        // optimize so the separator is declared as a CharSequence and not as a StringValue when it is a literal
        Expression sep2 = sj.getArguments()[1];
        // A string literal separator compiles to an inline char sequence. Any other separator is
        // compiled as an item and read through getStringValueCS, and it is evaluated once, before
        // the loop.
        Value literalValue = (sep2 instanceof Literal ? ((Literal)sep2).getValue() : null);
        if (literalValue instanceof StringValue) {
            compiler.declare(CharSequence.class, sep, compiler.compileToCharSequence(sep2), true);
        } else {
            String sep1 = compiler.compileToItem(sep2);
            compiler.declare(CharSequence.class, sep, sep1 + ".getStringValueCS()", true);
        }



        // The first two items are appended before the loop, so the loop only handles the third and
        // later items. For ("a","b","c") with "-", the buffer is "a-b" on entry and "a-b-c" when
        // next becomes null.
        compiler.emit(sb + ".append(" + sep + ");");
        compiler.emit(sb + ".append(" + next + ".getStringValueCS());");
        compiler.emit("while (true) {");
        compiler.assign(next, operandIter + ".next()");
        compiler.emit("if (" + next + " == null) {");
        // When the iterator is exhausted, the buffer is condensed and wrapped as a StringValue in
        // the result variable.
        compiler.assign(var, "new StringValue(" + sb + ".condense())");
        compiler.emit("break;");
        compiler.emit("} // end if");
        compiler.emit(sb + ".append(" + sep + ");");
        compiler.emit(sb + ".append(" + next + ".getStringValueCS());");
        compiler.emit("} // end while");
        compiler.assign(var, "new StringValue(" + sb + ")");
        compiler.emit("} // end if");
        compiler.emit("} // end if");
        return var;
    }

    /**
     * Uses the same branching as compileToItem, but the result variable is a CharSequence. Empty
     * input gives the Java literal "" and one item gives its string value. With more items, the
     * FastStringBuffer itself is left in the result variable.
     */
    public String compileToCharSequenceOLD(CompilerService compiler, Expression expression) {
        StringJoin sj = (StringJoin)expression;
        String operand = compiler.compileToIterator(sj.getArguments()[0]);
        int uniq = compiler.getUniqueNumber();
        String var = "m" + uniq;
        String first = "first" + uniq;
        String next = "next" + uniq;
        String sb = "sb" + uniq;
        String sep = "sep" + uniq;
        compiler.declare(CharSequence.class, var, null, false);
        compiler.declare(Item.class, first, operand + ".next()", true);
        compiler.emit("if (" + first + " == null) {");
        compiler.emit(var + " = \"\";");
        compiler.emit("} else {");
        compiler.declare(Item.class, next, operand + ".next()", false); // it is guaranteed to be a string
        compiler.emit("if (" + next + " == null) {");
        compiler.assign(var, first + ".getStringValueCS()");
        compiler.emit("} else {");
        compiler.declare(FastStringBuffer.class, sb, "new FastStringBuffer(256)", true);
        compiler.emit(sb + ".append(" + first + ".getStringValueCS());");

        // optimize so the separator is declared as a CharSequence and not as a StringValue when it is a literal
        Expression sep2 = sj.getArguments()[1];
        Value literalValue = (sep2 instanceof Literal ? ((Literal)sep2).getValue() : null);
        if (literalValue instanceof StringValue) {            
            compiler.declare(CharSequence.class, sep, compiler.compileToCharSequence(sep2), true);
        } else {
            String sep1 = compiler.compileToItem(sep2);
            compiler.declare(CharSequence.class, sep, sep1 + ".getStringValueCS()", true);
        }

        compiler.emit(sb + ".append(" + sep + ");");
        compiler.emit(sb + ".append(" + next + ".getStringValueCS());");
        compiler.emit("while (true) {");
        compiler.assign(next, operand + ".next()");        
        compiler.emit("if (" + next + " == null) {");
        // The buffer is assigned directly, without copying it into a StringValue.
        compiler.assign(var, sb);
        compiler.emit("break;");
        compiler.emit("} // end if");
        compiler.emit(sb + ".append(" + sep + ");");
        compiler.emit(sb + ".append(" + next + ".getStringValueCS());");
        compiler.emit("} // end while");
        compiler.emit("} // end if");
        compiler.emit("} // end if");
        return var;
    }

    /**
     * Builds the join inside a compiled loop rather than from a pre-read iterator. It returns a
     * CharSequence variable that starts as "", so empty input needs no special branch.
     */
    public String compileToCharSequence(CompilerService compiler, Expression expression) {
        final StringJoin join = (StringJoin)expression;
        final boolean unboxed;
        Expression sep2 = join.getArguments()[1];
        CharSequence fixedSep = null;
        Value literalValue = (sep2 instanceof Literal ? ((Literal)sep2).getValue() : null);
        if (literalValue instanceof StringValue) {
            // For a literal separator, the escaped Java literal text becomes sepVar itself. The
            // generated appends then use the constant directly, and no separator variable is
            // declared.
            fixedSep = CompilerService.javaEscape(((StringValue)literalValue).getStringValueCS());
        }
        final boolean fixed = (fixedSep != null);

        int uniq = compiler.getUniqueNumber();
        final String countVar = "j" + uniq;
        final String sepVar = (fixedSep == null ? "sep" + uniq : fixedSep.toString());
        final String resultVar = "str" + uniq;

        // countVar counts the items seen at run time and decides which branch of the loop body
        // runs.
        compiler.declare(int.class, countVar, "0", false);
        compiler.declare(CharSequence.class, resultVar, "\"\"", false);
        if (!fixed) {
            compiler.declare(CharSequence.class, sepVar, "null", false);
        }

        final Expression operand = join.getArguments()[0];
        // When the operand converts its items to xs:string, the loop delivers char sequences
        // directly, so the generated code leaves out the getStringValueCS calls.
        unboxed = operand instanceof AtomicSequenceConverter &&
        ((AtomicSequenceConverter)operand).getRequiredPrimitiveType()
                .equals(BuiltInAtomicType.STRING);

        // The first item becomes the result without copying. On the second item, the result is
        // wrapped in a FastStringBuffer and a non-literal separator is evaluated once; from then
        // on each item is appended after the separator. For ("a","b","c") with ",", the result
        // goes "a", then "a,b", then "a,b,c".
        LoopAction action = new LoopAction() {
            public void compileAction(CompilerService compiler, String next) {
                compiler.emit(countVar + "++;");
                compiler.emit("if (" + countVar + " == 1) {");
                compiler.assign(resultVar, next + (unboxed ? "" : ".getStringValueCS()"));
                compiler.emit("} else {");
                compiler.emit("if (" + countVar + " == 2) {");
                if (!fixed) {
                    String sep = compiler.compileToCharSequence(join.getArguments()[1]);
                    compiler.assign(sepVar, sep);
                }
                // The casts on later appends depend on this wrap having happened at count 2.
                compiler.assign(resultVar, "new FastStringBuffer(" + resultVar + ")");
                compiler.emit("}");
                compiler.emit("((FastStringBuffer)" + resultVar + ").append(" + sepVar + ");");
                compiler.emit("((FastStringBuffer)" + resultVar + ").append(" + next + (unboxed ? "" : ".getStringValueCS()") + ");");
                compiler.emit("}");
             }
        };

        // The unboxed case goes through AtomicSequenceConverterCompiler so that the loop variable
        // is a char sequence rather than an item.
        if (unboxed) {
            AtomicSequenceConverterCompiler.compileAsCharSequenceLoop(
                    compiler, (AtomicSequenceConverter)operand, action);
        } else {
            compiler.compileAsLoop(operand, action);
        }
        return resultVar;
    }

    /**
     * Streams the join to the outputter. The caller's action emits each item, and this wrapper
     * appends the separator to the outputter before the second and each later item, so nothing is
     * written ahead of the first item.
     */
    public void compileAsLoop(CompilerService compiler, Expression expression, final LoopAction action) {
        final StringJoin join = (StringJoin)expression;
        int uniq = compiler.getUniqueNumber();
        final String countVar = "j" + uniq;
        final String sepVar = "sep" + uniq;

        // These declarations are emitted ahead of the loop so that the counter and separator keep
        // their values across iterations.
        compiler.emit("int " + countVar + " = 0;");
        compiler.emit("CharSequence " + sepVar + " = null;");

        LoopAction internalAction = new LoopAction() {
            public void compileAction(CompilerService compiler, String next) {

                compiler.emit(countVar + "++;");

                compiler.emit("if (" + countVar + " == 1) {");
                // first item
                action.compileAction(compiler, next);
                compiler.emit("} else if (" + countVar + " == 2) {");
                // second item
                String sep = compiler.compileToCharSequence(join.getArguments()[1]);
                compiler.emit(sepVar + " = " + sep + ";");

                compiler.emit(compiler.getOutputterVariableName() + ".append(" + sepVar + ");");

                action.compileAction(compiler, next);

                compiler.emit("} else {");
                // third and subsequent items

                compiler.emit(compiler.getOutputterVariableName() + ".append(" + sepVar + ");");

                action.compileAction(compiler, next);

                compiler.emit("}");

            }
        };

        compiler.compileAsLoop(join.getArguments()[0], internalAction);
    }

}
