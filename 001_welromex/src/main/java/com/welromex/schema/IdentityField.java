/*
 * Holds a field's XPath text, stored at construction through setXPath, and a Selection that stays
 * null until setSelection assigns it.
 */
package com.welromex.schema;

public class IdentityField extends SchemaStructure {

    private String xpath;
    private Selection selection;

    public IdentityField( String xpath ) {
        setXPath(xpath);
    }

    public String getXPath(){
        return xpath;
    }

    public Selection getSelection(){
        return selection;
    }

    public void setXPath(String xpath){
        this.xpath = xpath;
    }

    public void setSelection(Selection selection){
        this.selection = selection;
    }
}
