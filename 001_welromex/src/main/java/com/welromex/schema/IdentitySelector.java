/*
 * Holds a selector's XPath text, stored at construction through setXPath, and a Selection that
 * stays null until setSelection assigns it.
 */
package com.welromex.schema;

import javax.xml.transform.ErrorListener;

import net.sf.saxon.type.SchemaException;

public class IdentitySelector extends SchemaStructure {

    private String xpath;
    private Selection selection;


    public IdentitySelector( String xpath ) throws SchemaException {
       setXPath(xpath);
    }

    public String getXPath(){
        return xpath;
    }

    public Selection getSelection(){
        return selection;
    }

    public void setXPath(String xpath) throws SchemaException {
        this.xpath = xpath;
    }

    public void setSelection(Selection selection){
        this.selection = selection;
    }

    /**
     * Ignores errorListener and always returns true, so no problem with the XPath text is reported
     * through this call.
     */
    public boolean validate(ErrorListener errorListener) throws SchemaException {
          // no checks are performed on the selector
          return true;
    }
}
