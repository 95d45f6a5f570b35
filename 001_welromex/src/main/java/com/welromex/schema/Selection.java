package com.welromex.schema;

import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;

/**
* A Selection is an object that establishes whether a particular name matches a particular
* compiled selection path.
*
*/


public interface Selection {

    /**
    * Check whether a given element can be selected by this path. This should only be used
    * if this path is known to be an element path
    * @param stack an array holding a stack of ancestor elements of the element to be tested, represented
    * by their name codes
    * @param top the item on the stack to be examined
    * @param nameTested The nameCode of the element to be tested for matching
    */

    public boolean matchesElement(int[] stack, int top, int nameTested);

    /**
    * Check whether a given attribute can be selected by this path. This should only be used
    * if this path is known to be an attribute path. <br>
    * @param nodeNameCode  The name of the attribute to be tested for matching
    */

    public boolean matchesAttribute(int nodeNameCode)
            throws ValidationException;

    /**
    * Say whether it is possible for an attribute to match.
    * @return true if the path can select attributes
    */

    public boolean canMatchAttributes();


    /**
    * Say whether it is possible for an element besides the document element to match.
    * @return true if descendants of the document element can match
    */

    public boolean canMatchElementContent();


    /**
    * Type-check the compiled path against a context item type.
    */

    public String typeCheck(StaticContext env, ItemType contextItemType);

    /**
    * Get the item type of the items that this path can select.
    */

    public ItemType getItemType(TypeHierarchy th);

}
