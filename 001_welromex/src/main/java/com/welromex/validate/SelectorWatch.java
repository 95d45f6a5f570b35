/*
 * Collects one row of field values for each element picked by an identity constraint's selector,
 * and checks each row against earlier rows held in a table that lives as long as this watch.
 * activate starts a fresh row and returns a WatchManager holding one FieldWatch per field. Each
 * FieldWatch is given this watch, the shared row and its column number, and addFieldValue stores a
 * value into a row cell. deactivate passes the finished row to checkRow. checkRow keys rows by a
 * string built from value hash codes, then compares rows with the same key value by value and
 * reports duplicates or missing values through reportValidationError. setPipelineConfiguration
 * must be called before any error is reported.
 */
package com.welromex.validate;

import com.welromex.extra.WatchManager;
import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.IdentityField;
import com.welromex.schema.Key;
import com.welromex.schema.KeyRef;
import com.welromex.schema.Selection;
import com.welromex.schema.Unique;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.Err;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.ExpressionLocation;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Value;

/**
 * Left abstract, so subclasses supply the rest of the Watch behaviour; the table below keeps rows
 * across every activation of one instance.
 */
public abstract class SelectorWatch implements Watch {

    PipelineConfiguration pipe;

    IdentityConstraint identityConstraint;
    ConstraintChecker constraintChecker;
    private NamespaceResolver namespaceResolver;

    Selection selection;
    /**
     * Only stored and returned here.
     */
    int originDepth;
    int numberOfColumns;
    /**
     * Row for the most recently activated element that has not yet been deactivated; null when no
     * selected element is open.
     */
    Value[] currentRow;
    /**
     * Created on the first nested activation; holds the partly filled rows of outer selected
     * elements while an inner one is filled.
     */
    Stack activationStack = null;
    /**
     * Maps a hash key string to a List of ValueEntry objects; rows sharing a key may still differ,
     * so checkRow compares them field by field.
     */
    HashMap table = new HashMap(100);


    /**
     * Create a SelectorWatch
     * @param cc the controlling ConstraintChecker
     * @param ic the Identity constraint for which this Watch validates the selector
     */


    public SelectorWatch(ConstraintChecker cc, IdentityConstraint ic) {
        identityConstraint = ic;
        constraintChecker = cc;
        selection = ic.getSelector().getSelection();
        // Fixed at construction, so every row array built by activate has this length.
        numberOfColumns = ic.getFields().size();
    }

    /**
     * Get the corresponding identity constraint (key, keyref, or unique)
     */

    public IdentityConstraint getIdentityConstraint() {
        return identityConstraint;
    }

    /**
     * Get the associated Selection for the selector
     */

    public Selection getSelection() {
        return selection;
    }


    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    public void setOriginDepth(int d) {
        originDepth = d;
    }

    public int getOriginDepth() {
        return originDepth;
    }

    /**
     * Initialize when a matched node is selected
     */

    public Receiver activate(int properties) throws ValidationException {
        // A selected element inside another selected element arrives while the outer row is
        // unfinished; the outer row is saved here and restored by deactivate.
        if (currentRow != null) {
            if (activationStack == null) {
                activationStack = new Stack();
            }
            activationStack.push(currentRow);
        }
        // The FieldWatch objects built below all hold this same array, so values they store land
        // in the row that deactivate later checks.
        currentRow = new Value[numberOfColumns];
        Iterator iter = identityConstraint.iterateFields();
        int f = 0;
        WatchManager wm = new WatchManager();
        // The Sink discards the events once the field watches have seen them; only the values put
        // into the row matter.
        wm.setUnderlyingReceiver(new Sink());
        wm.setPipelineConfiguration(constraintChecker.getPipelineConfiguration());
        while (iter.hasNext()) {
            IdentityField idf = (IdentityField)iter.next();
            Selection field = idf.getSelection();
            // Column numbers follow the order of iterateFields, starting at 0; the FieldWatch uses
            // this number to address its cell.
            FieldWatch fv = new FieldWatch(this, field, currentRow, f++);
            fv.setNamespaceResolver(namespaceResolver);
            wm.addWatch(fv);
        }
        // we get the XML tree dissected for us to give us the values we want
        return wm;
    }

    public void deactivate(int properties) throws ValidationException {
        // The row is checked at element end, so onMultipleValues is false and missing Key fields
        // are reported.
        checkRow(currentRow, false, properties);
        // Restores the outer element's row if one was saved by a nested activate; otherwise no row
        // is open.
        if (activationStack == null || activationStack.isEmpty()) {
            currentRow = null;
        } else {
            currentRow = (Value[])activationStack.pop();
        }
    }

    public void close() throws ValidationException {
    }

    public void addFieldValue(Value[] row, int col, Value value, boolean nillable, int locationId)
    throws ValidationException {
        // A filled cell means the field selected a second node for the same element; after the
        // error is reported the later value replaces the earlier one below.
        if (row[col] != null) {
            ValidationException err = new ValidationException("Identity constraint " + Err.wrap(identityConstraint.getName())
                                                     + ": the " + identifyField(col) + " selects more than one node");
            // The error code depends on the host language; under any other host language only the
            // constraint reference is set.
            if (constraintChecker.getPipelineConfiguration().getHostLanguage() == Configuration.XSLT) {
                err.setErrorCode("XTTE1555");
            } else if (constraintChecker.getPipelineConfiguration().getHostLanguage() == Configuration.XQUERY) {
                err.setErrorCode("XQDY0027");
            }
            err.setConstraintReference(1, "cvc-identity-constraint", "3");
            reportValidationError(err, locationId);
        }
        // Checked on each stored value, so every nillable field value in an xs:key row reports an
        // error.
        if (nillable && identityConstraint instanceof Key) {
            ValidationException err = new ValidationException("The element declaration of a field in an xs:key constraint must not be nillable");
            if (constraintChecker.getPipelineConfiguration().getHostLanguage() == Configuration.XSLT) {
                err.setErrorCode("XTTE1555");
            } else if (constraintChecker.getPipelineConfiguration().getHostLanguage() == Configuration.XQUERY) {
                err.setErrorCode("XQDY0027");
            }
            err.setConstraintReference(1, "cvc-identity-constraint", "4.2.3");
            reportValidationError(err, locationId);
        }
        row[col] = value;
    }

    /**
     * Examples: with one column, "field"; col 0 gives "first field"; col 3 gives "4th field"; col
     * 19 gives "20th field"; col 20 gives "field 21".
     */
    private String identifyField(int col) {
        if (numberOfColumns == 1) {
            return "field";
        } else if (col == 0) {
            return "first field";
        } else if (col == 1) {
            return "second field";
        } else if (col == 2) {
            return "third field";
        } else if (col < 20) {
            return (col + 1) + "th field";
        } else {
            return "field " + (col + 1);
        }
    }

    /**
     * Check whether the current row of values is valid
     * @param row The Row to be checked
     * @param onMultipleValues true if the method is called upon encountering more than
     * one value for a field; false if the method is called at the end of an element
     * @param locationId location
     * @throws ValidationException if the row is invalid
     */

    protected void checkRow(Value[] row, boolean onMultipleValues, int locationId)
    throws ValidationException {

        // Each column's schema-comparable hash code is appended in decimal with no separator:
        // codes 12 and 3 give "123", the same key as 1 and 23. Rows under one key are therefore
        // compared value by value below.
        StringBuffer hash = new StringBuffer(100);
        for (int col=0; col<numberOfColumns; col++) {
            Value val = row[col];
            // A missing value ends the check without recording the row, except for a Key at
            // element end. There each missing column is reported and skipped, so the key is built
            // from the remaining columns.
            if (val==null) {
                if (onMultipleValues) {
                    // duplicates cannot be detected
                    return;
                } else if (identityConstraint instanceof Unique) {
                    return;  // if a field has no value, uniqueness is not diagnosed
                } else if (identityConstraint instanceof Key) {
                    ValidationException err = new ValidationException(
										"The " + identifyField(col) + 
										" in constraint " + Err.wrap(identityConstraint.getName()) + " has no value");
                    if (constraintChecker.getPipelineConfiguration().getHostLanguage() == Configuration.XSLT) {
                        err.setErrorCode("XTTE1555");
                    } else if (constraintChecker.getPipelineConfiguration().getHostLanguage() == Configuration.XQUERY) {
                        err.setErrorCode("XQDY0027");
                    }
                    err.setConstraintReference(1, "cvc-identity-constraint", "4.2.1");
                    reportValidationError(err, locationId);
                    continue;
                } else {
                    return;  // keyRefs not diagnosed if any fields are missing
                }
            }
            hash.append(val.getSchemaComparable().hashCode() + "");
        }
        // Look for the hash code of this row in the ConstraintTable

        List valueList = (List)table.get(hash.toString());
        if (valueList != null) {

            // Found a matching hash code
            // Look at each value having the same hash code, and compare value-by-value using
            // the schema equality rules for each field

            boolean found = false;
            boolean match = false;
            // Every entry under the key is scanned; the loop does not stop at the first match.
            for (Iterator iter = valueList.iterator(); iter.hasNext();) {
                ValueEntry ve = (ValueEntry)iter.next();
                Value[] mapRow = ve.values;
                // see if it is equal to the current row
                match = true;
                for (int k=0; k<row.length; k++) {
                    try {
                        // Values whose comparables are of incompatible types raise
                        // ClassCastException and count as unequal; a null cell raises
                        // NullPointerException and counts the same way.
                        match &= ( row[k].getSchemaComparable().equals(mapRow[k].getSchemaComparable())  );
                    } catch (ClassCastException e) {
                        match = false;
                        break;
                    } catch (NullPointerException e) {
                        match = false;
                        break;
                    }
                }   // end of scan for a matching row

                if (match) {
                    // found it!
                    found = true;
                    if (onMultipleValues) {
                        // the count of matches is held in the top 16 bits of the flags
                        int onerror = (ve.flags >> 16);
                        onerror++;
                        ve.flags = ((onerror << 16) | (ve.flags & 0xffff));

                        // ve.flags % 2 tests bit 0, meaning the entry was seen at element end.
                        if (onerror > 1 && (ve.flags % 2)!=0) {
                            ValidationException err = new ValidationException(
                                "More than one referenced value found for keyRef " + Err.wrap(identityConstraint.getName()) +
                                    "\n    " + displayRow(row));
                            if (constraintChecker.getPipelineConfiguration().getHostLanguage() == Configuration.XSLT) {
                                err.setErrorCode("XTTE1555");
                            } else if (constraintChecker.getPipelineConfiguration().getHostLanguage() == Configuration.XQUERY) {
                                err.setErrorCode("XQDY0027");
                            }
                            err.setConstraintReference(1, "cvc-identity-constraint", "3");
                            reportValidationError(err, locationId);
                        }
                    } else if (identityConstraint instanceof KeyRef) {
                        // count the same row in different (or the same) keyref
                        ve.flags |= 1;
                        int onerror = (ve.flags >> 16);
                        if (onerror > 1) {
                            ValidationException err = new ValidationException(
                                "More than one referenced value found for keyRef " + Err.wrap(identityConstraint.getName()) +
                                    "\n    " + displayRow(row));
                            if (constraintChecker.getPipelineConfiguration().getHostLanguage() == Configuration.XSLT) {
                                err.setErrorCode("XTTE1555");
                            } else if (constraintChecker.getPipelineConfiguration().getHostLanguage() == Configuration.XQUERY) {
                                err.setErrorCode("XQDY0027");
                            }
                            err.setConstraintReference(1, "cvc-identity-constraint", "3");
                            reportValidationError(err, locationId);
                        }
                        // A matched keyref row is never stored as a new entry.
                        return;
                    } else {
                        // duplicate row error found
                        ValidationException err = new ValidationException(
                                "Non-unique value found for constraint " + identityConstraint.getName() + ": " + displayRow(row));
                        if (constraintChecker.getPipelineConfiguration().getHostLanguage() == Configuration.XSLT) {
                            err.setErrorCode("XTTE1555");
                        } else if (constraintChecker.getPipelineConfiguration().getHostLanguage() == Configuration.XQUERY) {
                            err.setErrorCode("XQDY0027");
                        }
                        err.setConstraintReference(1, "cvc-identity-constraint",
                                (identityConstraint instanceof Unique
                                        ? "4.1"
                                        : "4.2.2"));
                        reportValidationError(err, locationId);
                    }
                }

            }
            // Same key but no equal row: the row is stored beside the others under that key.
            if (!found) {
                // no match was found; add this row to the list
                ValueEntry ve = new ValueEntry();
                ve.values = row;
                // Under an existing key, a multiple-value row starts with a count of 0, and an
                // end-of-element row has bit 0 set.
                ve.flags = (onMultipleValues ? 0 : 1);
                valueList.add(ve);
            }
        } else {
            // create a valueList containing this row, keyed by the hash code
            List newList = new ArrayList(10);
            ValueEntry ve = new ValueEntry();
            ve.values = row;
            // Under a new key, a multiple-value row starts with a count of 1 (0x10000), and an
            // end-of-element row has bit 0 set.
            ve.flags = (onMultipleValues ? 1<<16 : 1);
            newList.add(ve);
            table.put(hash.toString(), newList);
        }
    }   // end of checkRow()

    protected String displayRow(Value[] row) {
        // One column prints the bare value; several print as "(a, (), c)", with "()" standing for
        // a missing value.
        if (numberOfColumns == 1) {
            return displayValue(row[0]);
        }
        StringBuffer sb = new StringBuffer(100);
        sb.append('(');
        for (int col=0; col<numberOfColumns; col++) {
            if (col != 0) {
                sb.append(", ");
            }
            sb.append(displayValue(row[col]));
        }
        sb.append(')');
        return sb.toString();
    }

    private String displayValue(Value value) {
        if (value==null) {
            return "()";
        } else {
            return value.toString();
        }
    }

    /**
     * One stored row plus the flags word described in checkRow.
     */
    static class ValueEntry {
        Value[] values;
        int flags;
    }

    /**
     * Report a validation error to the error listener.
     * @param err the exception describing the error
     * @throws ValidationException if the error listener decides to throw an exception
     */

    protected void reportValidationError(ValidationException err, int locationId)
    throws ValidationException {
        // The checker is marked invalid before the listener is called, so it stays invalid even
        // when the listener returns normally.
        constraintChecker.setInvalid(true);
        // Needs pipe to have been set through setPipelineConfiguration; the location provider
        // turns locationId into a source locator.
        err.setSourceLocator(ExpressionLocation.getSourceLocator(locationId, pipe.getLocationProvider()));
        ErrorListener listener = pipe.getErrorListener();
        // Falls back to the configuration's listener when the pipeline has none.
        if (listener == null) {
            listener = pipe.getConfiguration().getErrorListener();
        }
        try {
            // If the listener returns normally, validation carries on after the error.
            listener.fatalError(err);
            err.setHasBeenReported();
        } catch (TransformerException e) {
            err.setHasBeenReported();
            // A ValidationException thrown directly or wrapped by the listener is rethrown as it
            // is; any other TransformerException is wrapped in a new one.
            if (e instanceof ValidationException) {
                throw (ValidationException)e;
            }
            if (e.getException() instanceof ValidationException) {
                throw (ValidationException)e.getException();
            }
            throw new ValidationException(e);
        }
    }

}
