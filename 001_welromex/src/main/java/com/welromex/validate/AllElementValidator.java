/*
 * Validates the child elements of a complex type whose content model is an xs:all group, leaving
 * attributes to the inherited checks. The constructor sorts the group's particles by element
 * fingerprint into a required map and an optional map. startElement looks up each child, removes
 * the matched particle so that a second occurrence is no longer found, falls back to substitution
 * group heads, and builds the validator that getChildValidator hands out. Any entry still in the
 * required map when endElement runs is reported as missing, unless the element is nilled or is
 * empty where the group allows that.
 */
package com.welromex.validate;

import net.sf.saxon.om.StandardNames;
import com.welromex.schema.AllCompositor;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ElementParticle;
import com.welromex.schema.UserComplexType;

import java.util.Iterator;

import net.sf.saxon.Err;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.sort.IntIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Whitespace;

/**
 * This class handles validation in a model group whose compositor is <b>all</b>. This
 * class handles only the child element content - other things such as attributes are 
 * handled by {@link AttributeValidator}, which is the superclass. 
 */

public class AllElementValidator extends AttributeValidator {

    /**
     * Used in the error message about character content; startElement declares a local of the same
     * name that hides it.
     */
    private ComplexType type;
    boolean mixed;
    boolean empty;
    boolean emptiable;
    /**
     * Both maps are keyed by element fingerprint and shrink as children are matched; nothing
     * refills them after construction.
     */
    IntHashMap optionalElements = new IntHashMap(10);   // minOccurs = 0
    IntHashMap requiredElements = new IntHashMap(10);   // minOccurs > 0
    ContentValidator childValidator;
    boolean ignoreIgnorable;

    public AllElementValidator(UserComplexType type) throws ValidationException {
        try {
            this.type = type;
            mixed = type.isMixedContent();
            empty = true;

            setAnnotation(type.getFingerprint());

            setAttributeGroup(type.getCombinedAttributeGroup());

            AllCompositor c = type.getAllCompositor();
            if (c == null) {
                throw new IllegalStateException("Calling 'all' validator, cannot find 'all' compositor");
            }
            emptiable = c.isEmptiable();
            
            Iterator particles = c.iterateParticles();
            while (particles.hasNext()) {
                ElementParticle p = (ElementParticle) particles.next();
                int fingerprint = p.getFingerprint();
                // A particle with maxOccurs 0 can never match, so it goes into neither map.
                if (p.getMaxOccurs() == 0) continue;
                if (p.getMinOccurs() == 0) {
                    optionalElements.put(fingerprint, p);
                } else {
                    requiredElements.put(fingerprint, p);
                }
            }

        } catch (UnresolvedReferenceException err) {
            throw new ValidationException(err);
        }
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // Any stripping mode other than NONE makes whitespace-only text in element-only content be
        // dropped rather than passed on.
        ignoreIgnorable = getConfiguration().getStripsWhiteSpace() != Whitespace.NONE;
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
    	int fingerprint = nameCode & NamePool.FP_MASK;
    	ElementDecl decl = null;
        SchemaType type = null;
        SchemaType childType = null;
        NamePool pool = getConfiguration().getNamePool();
        empty = false;

		// Each pass tries the current fingerprint in the required map, then in the optional map,
		// and otherwise moves to the substitution group head. Example: child B has head A, which
		// is required. Pass one finds no B particle, records B's type and sets fingerprint to A.
		// Pass two finds A, keeps B's type and removes A.
		while (true) {
			IntHashMap source = requiredElements;
			ElementParticle p = (ElementParticle) source.get(fingerprint);

			decl = (p==null ? null : p.getDeclaration());

			// An abstract declaration found in the required map is not accepted, so the optional
			// map is tried instead.
			if(decl == null || decl.isAbstract()) {
				source = optionalElements;
				p = (ElementParticle) source.get(fingerprint);
				decl = (p==null ? null : p.getDeclaration());
			}

			if (decl != null && !decl.isAbstract()) {
				// Only the first type found is kept, so a substitution member's type wins over its
				// head's type.
				if (type == null) {
					type = decl.getType();
					if (childType == null) {
						childType = type;
					}
				}
				// the particle has now been used up
				source.remove(fingerprint);
				break;
			} else {
				// consult the substitution group to look for something either required or optional
				decl = (ElementDecl)getConfiguration().getElementDeclaration(fingerprint);
				int head = -1;
				if (decl != null) {
					// This is overwritten by each global declaration looked up, so it holds the
					// type of the last name consulted, not the particle's type.
					childType = decl.getType();
					if (decl.isAbstract()) {
						reportValidationError(
								"Element " + Err.wrap(pool.getDisplayName(nameCode),Err.ELEMENT) + " is invalid: it is declared as abstract",
								true,
								locationId);
	                    // The rejected element is still passed downstream, annotated as
	                    // xs:anyType.
	                    super.startElement(
								nameCode, 
								StandardNames.XS_ANY_TYPE,
								locationId, 
								properties);

						return;
					}
					head = decl.getSubstitutionGroupHead();
				}
				// A head of -1 means there is no substitution group, so the search has nowhere
				// left to go.
				if (head == -1) {
					reportValidationError(
							"Content model does not allow element " + Err.wrap(pool.getDisplayName(nameCode),Err.ELEMENT),
							true,
							locationId);
                    super.startElement(
							nameCode, 
							StandardNames.XS_ANY_TYPE,
							locationId, 
							properties);

					return;
				} else {
					type = decl.getType();
					fingerprint = head;
				}
			}
		}

        if (type == null) {
            throw new IllegalStateException("During 'all' validation, found an element declaration but no type");
        }
        try {
            // For a substituted child, decl here is the head's particle declaration, while
            // childType is the member's type.
            childValidator = makeValidator(
                    getConfiguration(),
                    childType,
                    xsiType,
                    decl);            
            // Uses the child's own fingerprint, not the head fingerprint that the loop may have
            // switched to.
            childValidator.setContainingElement(nameCode & NamePool.FP_MASK, locationId);
        } catch (ValidationException err) {
            reportValidationError(err.getMessage(), true, locationId);
            // Falls back to a validator that accepts any content, so the child's subtree can still
            // be processed.
            childValidator = new AnyTypeValidator();
            super.startElement(
                    nameCode,
                    StandardNames.XS_ANY_TYPE,
                    locationId,
                    properties);
            return;
        }
        super.startElement(
                nameCode,
                childValidator.getAnnotation(),
                locationId,
                properties);
    }

    protected ContentValidator getChildValidator() {
        // Once this element is invalid, each child gets a fresh permissive validator instead of
        // the one built in startElement.
        if (invalid) {
            return new AnyTypeValidator();
        } else {
            return childValidator;
        }
    }


    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        // Mixed text goes straight downstream and marks the element non-empty. It skips the
        // superclass check on text under xsi:nil.
        if (mixed) {
            nextReceiver.characters(chars, locationId, properties);
            empty = false;
        } else {
            // In element-only content, whitespace is dropped or forwarded depending on
            // ignoreIgnorable, and any other text is an error.
            if (Whitespace.isWhite(chars)) {
                if (!ignoreIgnorable) {
                    nextReceiver.characters(chars, locationId, properties);
                }
            } else {
                reportValidationError("The content model for the type " + type.getDescription() +
                        " does not allow character content", true, locationId);
            } 
        }
    }

    public void endElement() throws XPathException {
        if (isNil() && !empty) {
        }
        // Particles are removed as children match, so any left here were never seen. No error is
        // raised when the group is emptiable and no child or mixed text came, when xsi:nil is
        // true, or when none remain.
        if ((empty && emptiable) || isNil() || requiredElements.size() <= 0) {
        } else if (requiredElements.size() == 1) {
            IntIterator iter = requiredElements.keyIterator();
            if (iter.hasNext()) {
                int fp = iter.next();
                String message = getConfiguration().getNamePool().getDisplayName(fp);
                reportValidationError("Required element " +
                        Err.wrap(message,Err.ELEMENT) + " is missing", true, getContainingElementLocationId());
            }
        } else {
            NamePool pool = getConfiguration().getNamePool();
            StringBuffer sb = new StringBuffer(80);
            IntIterator iter = requiredElements.keyIterator();
            if (iter.hasNext()) {
                // Joins the names with commas: if a and b remain, the message is "2 required
                // elements are missing (a, b)", in the map's key order.
                while (true) {
                    int fp = iter.next();
                    String s = pool.getDisplayName(fp);
                    sb.append(s);
                    if (iter.hasNext()) {
                        sb.append(", ");
                    } else {
                        break;
                    }
                }
            }
            reportValidationError(
                    requiredElements.size() +
                    " required elements are missing (" + sb + ')', true, getContainingElementLocationId());

        }
        // The end event is forwarded whether or not an error was reported.
        nextReceiver.endElement();
    }
}
