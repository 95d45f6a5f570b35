/*
 * Generates Java source for upper-case() and lower-case() on one argument, either as a Java String
 * or as a StringValue item. Both entry points compile the argument to an item variable, then
 * declare a result variable named from the function name plus a unique number. When the argument
 * may be empty, the result is declared first and set inside an if/else, so an absent argument
 * yields the empty string.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.ForceCase;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;

/**
* This class generates Java code to evaluate built-in functions taking a single string
* argument and returning a string as the result: functions upper-case() and lower-case()
*/

public class ForceCaseCompiler extends SingletonExpressionCompiler {

	public String compileToCharSequence(CompilerService compilerService, Expression expression) {

		ForceCase exp = (ForceCase)expression;

		Expression[] operands = exp.getArguments();
		// The opcode selects the conversion; only UPPERCASE and LOWERCASE are accepted.
		int code = exp.getDetails().opcode;

		int n = compilerService.getUniqueNumber();
		// The unique number keeps names apart when the same function appears more than once, e.g.
		// 5 is appended to the Java-safe form of the function name.
		String resultVariable = compilerService.makeValidJavaName(exp.getDetails().name) + n;

		String arg0;
		String valueExp;
		boolean declared = false;

        arg0 = compilerService.compileToItem(operands[0]);

	    // An argument that allows zero items compiles to an item variable that may be null at run
	    // time.
	    if (Cardinality.allowsZero(operands[0].getCardinality())) {
	    	declared = true;
	    	// Declared without an initial value because both branches of the emitted if/else
	    	// assign it.
	    	compilerService.declare(String.class, resultVariable, null, false);
	    	compilerService.emit("if (" + arg0 + " == null) {");
	    	compilerService.emit(resultVariable + " = \"\";");
	    	compilerService.emit("} else {");
	    }
        // The conversion is built here and assigned inside the else branch when the null check was
        // emitted.
        valueExp = getValueExpression(code, arg0);
        if (declared) {
            compilerService.assign(resultVariable, valueExp);
            compilerService.emit("}");
        } else {
            // A non-empty argument needs no check, so one declaration with the converted value is
            // enough.
            compilerService.declare(String.class, resultVariable, valueExp, true);
        }

        return resultVariable;

	}

	/**
	 * Returns expression text only and emits nothing, so both callers can embed it in a
	 * declaration or an assignment.
	 */
	private String getValueExpression(int code, String arg0) {
		String valueExp;
		switch (code) {
	    	case ForceCase.UPPERCASE:
	        	valueExp = arg0 + ".getStringValue().toUpperCase()";
	        	break;

	    	case ForceCase.LOWERCASE:
	        	valueExp = arg0 + ".getStringValue().toLowerCase()";
	        	break;

	    	default:
	    		// if this happens, compile-time validation has failed
	    		throw new UnsupportedOperationException("Unrecognized case operator " + code);
		}
        return valueExp;
	}

    public String compileToItem(CompilerService compilerService, Expression expression) {

		ForceCase exp = (ForceCase)expression;

		Expression[] operands = exp.getArguments();
		int code = exp.getDetails().opcode;

		String arg0;
		String valueExp;
        
		int n = compilerService.getUniqueNumber();
        String resultVariable = compilerService.makeValidJavaName(exp.getDetails().name) + n;

		boolean declared = false;

        arg0 = compilerService.compileToItem(operands[0]);

	    if (Cardinality.allowsZero(operands[0].getCardinality())) {
        	declared = true;
        	compilerService.declare(StringValue.class, resultVariable, null, false);
        	compilerService.emit("if (" + arg0 + " == null) {");
        	// An empty argument yields the empty StringValue constant rather than null.
        	compilerService.emit(resultVariable + " = StringValue.EMPTY_STRING;");
        	compilerService.emit("} else {");
        }
        // The same conversion as the String form, wrapped into a StringValue so the result is an
        // item.
        valueExp = "StringValue.makeStringValue(" + getValueExpression(code, arg0) + ")";
        if (declared) {
            compilerService.assign(resultVariable, valueExp);
            compilerService.emit("}");
        } else {
            compilerService.declare(StringValue.class, resultVariable, valueExp, true);
        }

        return resultVariable;

	}

}
