package com.welromex.schema;

import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;

/**
* A Selection formed by the union of two others
*/

public class UnionSelection implements Selection {

   private Selection first;
   private Selection second;

   public UnionSelection(Selection first, Selection second) {
       this.first = first;
       this.second = second;
   }

   /**
    * Determine whether an element is selected by this selection
    * @param path an array representing the ancestors of the node
    * @param depth the depth of the element to be tested.
    * @param fingerprint the fingerprint of the element to be tested.
    * @return true if the element is selected by either of the two selections.
    */

    public boolean matchesElement(int[] path, int depth, int fingerprint) {
        // A short-circuit OR, so the second selection is not asked once the first one matches.
        return first.matchesElement(path, depth, fingerprint) ||
               second.matchesElement(path, depth, fingerprint);
    }

   /**
   * Determine whether an attribute is selected by this selection
   * @param fingerprint the fingerprint of the attribute to be tested.
   * @return true if the attribute is selected
   */

   public boolean matchesAttribute(int fingerprint) throws ValidationException {
        // A ValidationException thrown by the first selection stops the call before the second one
        // is consulted.
        return first.matchesAttribute(fingerprint) ||
               second.matchesAttribute(fingerprint);
   }

    /**
     * Determine whether this selection can possibly select attributes
     * @return true if requests to matchAttribute may sometimes return true
     */

    public boolean canMatchAttributes() {
        return first.canMatchAttributes() ||
               second.canMatchAttributes();
    }

    /**
     * Determine whether this pattern matches element content
     * @return true if either of the two selections may match element content
     */

    public boolean canMatchElementContent() {
        return first.canMatchElementContent() ||
               second.canMatchElementContent();
    }

    /**
    * Type-check the pattern.
    * @return null if the pattern is OK; otherwise an error message.
    */

    public String typeCheck(StaticContext env, ItemType contextItemType) {
        // Returns the first selection's error if it has one; the second is checked only when the
        // first passes, so at most one message comes back.
        String e1 = first.typeCheck(env, contextItemType);
        if (e1==null) {
            return second.typeCheck(env, contextItemType);
        }
        return e1;
    }

    /**
     * Get the ItemType of the selection: the common supertype of the two selections' item types.
     */

    public ItemType getItemType(TypeHierarchy th) {
        // The item type is the common supertype of both branches, so it can be wider than either
        // one. For example, element plus attribute gives a general node type.
        return Type.getCommonSuperType(first.getItemType(th),
                                       second.getItemType(th),
                                       th);
    }

}
