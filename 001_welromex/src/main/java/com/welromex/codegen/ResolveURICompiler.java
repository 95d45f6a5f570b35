/*
 * Generates Java for resolve-uri, which resolves the relative argument with the platform's
 * makeAbsolute. The base is the static base URI, a string literal inlined as escaped Java text, or
 * a value computed at run time. The result goes into an AnyURIValue variable declared in advance.
 * If the relative argument may be empty, the resolution is wrapped in a null test that leaves the
 * variable null. A URISyntaxException raised during resolution becomes error FORG0002.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

public class ResolveURICompiler extends SingletonExpressionCompiler
{

    public ResolveURICompiler()
    {
    }

    public String compileToItem(CompilerService compiler, Expression exp)
    {
        ResolveURI func = (ResolveURI)exp;
        Expression relative = func.getArguments()[0];
        int n = compiler.getUniqueNumber();
        String uri = "uri" + n;
        // The variable is declared first with null, so it is assigned on the empty-input path and
        // is visible after the try block.
        compiler.declare(AnyURIValue.class, uri, "null", false);
        boolean conditional = false;
        int card = relative.getCardinality();
        String relative_value;
        // With cardinality EMPTY, the relative argument is never compiled and the literal null is
        // passed as the relative URI.
        if(card == StaticProperty.EMPTY)
        {
            relative_value = "null";
        } else
        {
            String relative_item = compiler.compileToItem(relative);
            // If the argument may be empty, an if/else is opened here, and conditional records
            // that the else branch must be closed after the try/catch.
            if(Cardinality.allowsZero(card))
            {
                conditional = true;
                compiler.emit("if (" + relative_item + " == null) {");
                compiler.emit(uri + " = null;");
                compiler.emit("} else {");
            }
            relative_value = relative_item + ".getStringValue()";
        }
        String base_value;
        if(func.getNumberOfArguments() == 1)
        {
            String base = func.getStaticBaseURI();
            base_value = CompilerService.javaEscape(base);
        } else
        {
            Expression base_exp = func.getArguments()[1];
            // Only a string literal base is inlined as constant text; any other base expression is
            // compiled and its string value is used at run time.
            Value base_val = (base_exp instanceof Literal) ? ((Literal)base_exp).getValue() : null;
            if(base_val instanceof StringValue)
            {
                String base = ((StringValue)base_val).getStringValue();
                base_value = CompilerService.javaEscape(base);
            } else
            {
                String base_item = compiler.compileToItem(base_exp);
                base_value = base_item + ".getStringValue()";
            }
        }
        String result_value = "new AnyURIValue(config.getPlatform().makeAbsolute(" + relative_value + ", " + base_value + ").toString())";
        compiler.emit("try {");
        compiler.assign(uri, result_value);
        compiler.emit("} catch (java.net.URISyntaxException err) {");
        compiler.emitDynamicError("Base URI is invalid", "FORG0002");
        compiler.emit("}");
        if(conditional)
            compiler.emit("}");
        return uri;
    }
}
