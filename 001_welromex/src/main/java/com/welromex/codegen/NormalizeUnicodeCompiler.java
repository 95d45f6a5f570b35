/*
 * Generates Java for normalize-unicode(). It builds a normalizer for the requested form and
 * applies it to the compiled first argument, yielding a CharSequence variable that compileToItem
 * wraps as a StringValue.
 */
package com.welromex.codegen;

import net.sf.saxon.codenorm.Normalizer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.NormalizeUnicode;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;

public class NormalizeUnicodeCompiler extends SingletonExpressionCompiler {

    public NormalizeUnicodeCompiler() {
    }

    public String compileToCharSequence(/*@NotNull*/ CompilerService compiler, Expression expr) {
        NormalizeUnicode call = (NormalizeUnicode)expr;
        Expression[] args = call.getArguments();
        int n = compiler.getUniqueNumber();
        String ls = "norm" + n;

        boolean mightBeEmpty = Cardinality.allowsZero(args[0].getCardinality());
        String arg0 = compiler.compileToCharSequence(args[0]);
        // The block opened here stays open while the normalizer is declared. As a result, the
        // normalizer is built only when the argument is non-null, and a null argument yields "".
        if (mightBeEmpty) {
            compiler.declare(CharSequence.class, ls, null, false);
            compiler.emit("if (" + arg0 + " == null) {");
            compiler.emit(ls + " = \"\";");
            compiler.emit("} else {");
        }
        String normalizer = "normalizer" + n;
        // With one argument, the normalization form is NFC.
        if (args.length == 1) {
            compiler.declare(Normalizer.class, normalizer,
                "new net.sf.saxon.codenorm.Normalizer(\"NFC\")", true);
        } else if (Literal.isAtomic(args[1]) && ((Literal)args[1]).getValue() instanceof StringValue) {
             compiler.declare(Normalizer.class, normalizer,
                                 "new net.sf.saxon.codenorm.Normalizer(" +
                                 CompilerService.javaEscape(((StringValue)((Literal)args[1]).getValue()).getStringValue()) + ")", true);
        } else {
            String arg1 = compiler.compileToCharSequence(args[1]);
            compiler.declare(Normalizer.class, normalizer,
                                 "new net.sf.saxon.codenorm.Normalizer(" + arg1 + ")", true);
        }
        String e = normalizer + ".normalize(" + arg0 + ")";
          if (mightBeEmpty) {
            compiler.assign(ls, e);
            compiler.emit("}");
        } else {
            compiler.declare(CharSequence.class, ls, e, true);
        }
        return ls;
    }

    public String compileToItem(/*@NotNull*/ CompilerService compiler, Expression expr) {
        String charVar = compileToCharSequence(compiler, expr);
        // This returns constructor text, not a variable name, so each use of the result builds a
        // new StringValue around the normalized sequence.
        return "new StringValue(" + charVar + ")";
    }
}
