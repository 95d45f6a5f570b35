/*
 * Generates Java source for the collection function as an iterator: the URI is resolved at run
 * time by the configuration's collection URI resolver against the expression's static base URI,
 * and the resolver's results are passed through Collection.getResolverResults.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.functions.Collection;
import net.sf.saxon.om.SequenceIterator;

public class CollectionCompiler extends SequenceExpressionCompiler {

        public String compileToIterator(CompilerService compiler, Expression baseExp) {
            Collection exp = (Collection)baseExp;
            int num = compiler.getUniqueNumber();
            String iter1 = "collection" + num;
            String arg0; 
            // No argument passes a null URI; a string literal is escaped into the source at
            // compile time, while any other argument is evaluated as a character sequence and
            // turned into a String at run time.
            if (exp.getNumberOfArguments() == 0) {
                arg0 = "null";
            } else if(exp.getArguments()[0] instanceof StringLiteral) {
                arg0 = CompilerService.javaEscape(
                                ((StringLiteral)exp.getArguments()[0]).getStringValue());
            } else {
                arg0 = compiler.compileToCharSequence(exp.getArguments()[0]) + ".toString()"; 
            }
            String base = exp.getStaticBaseURI();
            String iter = "iter" + num; 
            // The name returned by declare is the one used in the next declaration.
            String iter0 =
                    compiler.declare(SequenceIterator.class, iter,
                                     "config.getCollectionURIResolver().resolve(" + arg0 + ", " +
                                     CompilerService.javaEscape(base) +
                                     ", " + compiler.getContextVariableName() + ')', true);
            compiler.declare(SequenceIterator.class, iter1,
                             "net.sf.saxon.functions.Collection.getResolverResults(" + iter0 + ", " +
                                   CompilerService.javaEscape(base) +
                                   ", " + compiler.getContextVariableName() + ", " +
                                   "null" +
                                   ')', true);
            return iter1;
        }

    }
