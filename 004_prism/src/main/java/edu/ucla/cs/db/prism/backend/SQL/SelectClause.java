/*
 * Holds the ordered list of SelectAttribute items for one SELECT clause and renders them in three
 * styles by delegating to each item's matching method. Lookups go by position or by output name,
 * and getAttributesByAlias filters by relation alias.
 */
package edu.ucla.cs.db.prism.backend.SQL;

import java.io.Serializable;
import java.util.Vector;

public class SelectClause implements Serializable {

    /**
	 * Default serial UID.
	 */
	static final long serialVersionUID = 0;

	// Public data
	public Vector<SelectAttribute> selectAttributes;

    public SelectClause() {
        selectAttributes = new Vector<>();
    }

    /**
     * Each item goes through SelectAttribute.clone, so the new clause holds separate item objects.
     */
    public SelectClause clone() {
        SelectClause newSelectClause = new SelectClause();
        for (int i = 0; i < selectAttributes.size(); ++i) {
            newSelectClause.selectAttributes.add(selectAttributes.get(i).clone());
        }
        return newSelectClause;
    }

    public int selectAttributesSize() {
        return selectAttributes.size();
    }

    public void addSelectAttribute(SelectAttribute selectAttribute) {
        selectAttributes.add(selectAttribute);
    }

    public SelectAttribute getSelectAttribute(int index) {
        return selectAttributes.get(index);
    }

    public SelectAttribute get(int index) {
        return selectAttributes.get(index);
    }

    /**
     * Returns the first item whose output name matches, or null; every item must have a non-null
     * output name, since equals is called on it.
     */
    public SelectAttribute get(String outputAttributeName) {
        for (int i = 0; i < selectAttributes.size(); i++) {
            SelectAttribute sa = selectAttributes.get(i);
            if (sa.outputAttributeName.equals(outputAttributeName)) {
                return sa;
            }
        }
        return null;
    }

    /**
     * Joins items with comma-space and no trailing separator, for example SELECT S0=t.a1, S1=t.a2;
     * an empty list returns SELECT followed by a space.
     */
    public String toString() {
        String result = "SELECT ";
        if (selectAttributes.isEmpty())
            return result;
        int i;
        for (i = 0; i < selectAttributes.size() - 1; i++) {
            result += selectAttributes.get(i).toString() + ", ";
        }
        result += selectAttributes.get(i).toString();
        return result;
    }

    public String toStringBenchmark() {
        String result = "SELECT ";
        if (selectAttributes.isEmpty())
            return result;
        int i;
        for (i = 0; i < selectAttributes.size() - 1; i++) {
            result += selectAttributes.get(i).toStringBenchmark() + ", ";
        }
        result += selectAttributes.get(i).toStringBenchmark();
        return result;
    }
    
    public String toViewString() {
        String result = "SELECT ";
        if (selectAttributes.isEmpty())
            return result;
        int i;
        for (i = 0; i < selectAttributes.size() - 1; i++) {
            result += selectAttributes.get(i).toViewString() + ", ";
        }
        result += selectAttributes.get(i).toViewString();
        return result;
    }

    /**
     * Calls equals on the argument, so items with a null alias simply fail to match; the returned
     * vector is new but holds the same item objects, so changing them changes this clause.
     */
    public Vector<SelectAttribute> getAttributesByAlias(String alias) {
        Vector<SelectAttribute> v = new Vector<>();
        for (SelectAttribute sa : selectAttributes) {
            if (alias.equals(sa.relationAlias)) {
                v.add(sa);
            }
        }
        return v;
    }

}
