/*
 * Models one item of a SELECT list: an output name bound to a constant, a function call over Term
 * arguments, a plain alias.attribute column, or an aggregate over such a column. Each rendering
 * method checks those forms in that fixed order, so a set constant wins over everything and a
 * function is used only when its argument list is also non-null. toString writes name=value pairs
 * and toStringBenchmark drops the output name. toViewString matches the benchmark form except that
 * constants are rewrapped in double quotes.
 */
package edu.ucla.cs.db.prism.backend.SQL;

import edu.ucla.cs.db.prism.backend.smo.util.Term;

import java.io.Serializable;
import java.util.Vector;

/**
 * This class represents the trait of a select attribute,
 * including output attribute name, relation alias, attribute, aggregate, and constant.
 * Aggregate and constant attributes are null by default. 
 */
public class SelectAttribute implements Serializable {

    /**
	 * Default serial UID.
	 */
	static final long serialVersionUID = 0;

	// Public data
    public String outputAttributeName, relationAlias, attribute, aggregate, constant, function;
    /**
     * Arguments of function; null unless set directly, and replaceFunctionArg edits this list in
     * place.
     */
    public Vector<Term> functionArgs;

    public SelectAttribute() {
        outputAttributeName = null;
        relationAlias = null;
        attribute = null;
        aggregate = null;
        constant = null;
        function = null;
        functionArgs = null;
    }

    /**
     * Builds positional names: output index 3 and attribute index 1 give S3 and a1. An attribute
     * index above 1 prints a message and throws SelectAttributeException after the fields have
     * already been assigned.
     */
    public SelectAttribute(int outputAttributeIndex, String relationAlias, int attributeIndex) throws SelectAttributeException {
        this.outputAttributeName = "S" + new Integer(outputAttributeIndex).toString();
        this.relationAlias = relationAlias;
        this.attribute = "a" + new Integer(attributeIndex).toString();
        if (attributeIndex > 1) {
            System.out.println("Unexpected Error: attributeIndex > 1");
            throw new SelectAttributeException("Unexpected Error: attributeIndex > 1");
        }
    }

    public SelectAttribute(String outputAttribute, String relationAlias, String attribute) {
        this.outputAttributeName = outputAttribute;
        this.relationAlias = relationAlias;
        this.attribute = attribute;
        this.aggregate = null;
        this.constant = null;
        this.function = null;
        this.functionArgs = null;
    }

    public SelectAttribute clone() {
        SelectAttribute newSelectAttribute = new SelectAttribute();
        newSelectAttribute.outputAttributeName = this.outputAttributeName;
        newSelectAttribute.relationAlias = this.relationAlias;
        newSelectAttribute.aggregate = this.aggregate;
        newSelectAttribute.attribute = this.attribute;
        return newSelectAttribute;
    }

    /**
     * Uses the same S-prefixed scheme as the positional constructor, so index 0 gives S0.
     */
    public void setOutputAttributeName(int index) {
        this.outputAttributeName = "S" + new Integer(index).toString();
    }

    public void setRelationAlias(String relationAlias) {
        this.relationAlias = relationAlias;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public String getOutputAttributeName() {
        return this.outputAttributeName;
    }

    public String getRelationAlias() {
        return this.relationAlias;
    }

    public String getAttribute() {
        return this.attribute;
    }

    /**
     * Replace function arguments with the new terms for the given relation alias.
     * TODO: The user needs to provide a complete set of terms.
     * @param relationAlias
     * @param newTerms
     */
    public void replaceFunctionArg(String relationAlias, Term[] newTerms) {
        // Returns early when there is no function, so plain, constant and aggregate attributes are
        // left as they are.
        if (function == null)
            return;
        for (int i = 0; i < functionArgs.size(); i++) {
            // A column term on the given alias is swapped by position: the column name after its
            // first character is parsed as an index, so a1 selects newTerms[1], and a clone of
            // that entry goes into the same slot. Nested function terms recurse with the same
            // alias and terms.
            if (functionArgs.get(i).isRATerm()
                    && functionArgs.get(i).tableName.equals(relationAlias)) {
            	int attributeIndex = Integer.parseInt(functionArgs.get(i).columnName.substring(1));
                // Removing and then inserting at i keeps the argument order and list size
                // unchanged, so the loop index stays valid.
                functionArgs.remove(i);
                functionArgs.add(i, newTerms[attributeIndex].clone());
            } else if (functionArgs.get(i).isFunctionTerm())
                functionArgs.get(i).replaceFunctionArg(relationAlias, newTerms);
        }
    }

    /**
     * For output S0, alias t and attribute a1 this gives S0=t.a1, or S0=MAX(t.a1) when aggregate
     * is MAX; a constant prints as S0= followed by the constant with its outer quotes stripped
     * once.
     */
    public String toString() {
        if (constant != null) {
            return outputAttributeName + "=" + stripQuote(constant);
        } else if (function != null && functionArgs != null) {
            String result = outputAttributeName + "=" + function + "(";
            for (int i = 0; i < functionArgs.size(); i++) {
                result += functionArgs.get(i);
                if (i < functionArgs.size() - 1) {
                    result += ",";
                }
            }
            result += ")";
            return result;
        } else if (aggregate == null) {
            return outputAttributeName + "=" + relationAlias + "." + attribute;
        } else {
            return outputAttributeName + "=" + aggregate + "(" + relationAlias + "." + attribute + ")";
        }

    }

    public String toStringBenchmark() {
        if (constant != null) {
            return constant;
        } else if (function != null && functionArgs != null) {
            String result = function + "(";
            for (int i = 0; i < functionArgs.size(); i++) {
                result += functionArgs.get(i);
                if (i < functionArgs.size() - 1) {
                    result += ",";
                }
            }
            result += ")";
            return result;
        } else if (aggregate == null) {
            return relationAlias + "." + attribute;
        } else {
            return aggregate + "(" + relationAlias + "." + attribute + ")";
        }

    }

    public String toViewString() {
        if (constant != null) {
        	return getSingleQuoteConstant();
        } else if (function != null && functionArgs != null) {
            String result = function + "(";
            for (int i = 0; i < functionArgs.size(); i++) {
                result += functionArgs.get(i);
                if (i < functionArgs.size() - 1) {
                    result += ",";
                }
            }
            result += ")";
            return result;
        } else if (aggregate == null) {
            return relationAlias + "." + attribute;
        } else {
            return aggregate + "(" + relationAlias + "." + attribute + ")";
        }
    }
    
    // Strip quotation marks from input
    public String stripQuote(String str) {
    	// If we are passed an empty string or a null string, return the
    	// parameter value unchanged
    	if(str == null)
    		return null;
    	if(str.equals(""))
    		return str;
    	
    	// Otherwise, if it starts with a quotation mark, drop the first and last characters
        if (str.charAt(0) == '"') {
            // Removes the first and last characters together, so a value written as "abc" with
            // quotes becomes abc.
            str = str.substring(1, str.length() - 1);
        }
        
        return str;
    }
    
    // Strip the constant's quotation marks via stripQuote and
    // wrap the result in double quotation marks
    public String getSingleQuoteConstant() {
    	// Strip existing quotations twice
        return "\"" + stripQuote(stripQuote(constant)) + "\"";
	}
}
