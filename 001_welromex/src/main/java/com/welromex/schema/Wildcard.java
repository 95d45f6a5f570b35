package com.welromex.schema;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sf.saxon.type.SchemaException;

/**
 * Abstract superclass representing the common characteristics of wildcard object.
 * Used to represent xs:any and xs:anyAttribute wildcards.
 */

public abstract class Wildcard extends SchemaStructure implements SerializableSchemaComponent
{
    /**
     * A null set admits every namespace, while an empty set (from setNoNamespacesAllowed) admits
     * none. The empty string in the set stands for no namespace.
     */
    protected Set allowedNamespaces = null;      // if null, allow all namespaces
    private String disallowedNamespace = null;
    private String processContents = "strict";

    public final boolean allowsAny() { return allowedNamespaces==null && disallowedNamespace==null; }

    public void setNoNamespacesAllowed()
    {
        allowedNamespaces = new HashSet(3);
    }

    public void addNamespace(String namespace)
    {
        // The first call replaces the null allow-all state, so from then on only the added
        // namespaces match.
        if (allowedNamespaces == null) {
            allowedNamespaces = new HashSet(3);
        }
        allowedNamespaces.add(namespace);
    }

    public void setDisallowedNamespace(String namespaceToDisallow)
    {
        disallowedNamespace = namespaceToDisallow;
    }

    public String getDisallowedNamespace() {
        return disallowedNamespace;
    }

    /**
     * Identify if a particular namespace URI is matched by this wildcard
     * @param uri the URI to be tested
     * @return true if there is a match
     */

    public boolean matches(String uri)
    {
        if (uri.equals(disallowedNamespace)) {
            return false;
        }
        // A disallowed namespace also excludes the empty URI. With "a" disallowed, both "a" and ""
        // fail, and any other URI passes unless an allowed set excludes it.
        if (uri.equals("") && disallowedNamespace != null) {
            return false;
        }
        if (allowedNamespaces != null) {
            return allowedNamespaces.contains(uri);
        }
        return true;
    }

    /**
     * Returns null, not an empty iterator, when every namespace is allowed, so callers must tell
     * that apart from an empty set.
     */
    public Iterator getAllowedNamespaces()
    {
        if (allowedNamespaces == null) {
            return null;
        }
        return allowedNamespaces.iterator();
    }

    public String getProcessContents()  { return processContents; }

    public void setProcessContents(String mode)  { processContents = mode;  }


	public boolean validate(SchemaCompiler compiler) throws SchemaException {
		return true;
	}



    public String toString()
    {
        // The disallowed namespace takes precedence over the allowed set here, just as it is
        // tested first in matches.
        if (disallowedNamespace != null) {
            return "##other";
        } else if (allowedNamespaces == null) {
            return "##all";
        } else {
            StringBuffer buff = new StringBuffer(100);
            buff.append('{');
            for (Iterator i=allowedNamespaces.iterator(); i.hasNext(); ) {
                buff.append((String)i.next());
                buff.append(' ');
            }
            // Length 1 means only the opening brace was written, so the set is empty. A set
            // holding just "a" gives "{a}:*".
            if (buff.length()==1) {
                return "##nothing (no permitted namespaces)";
            }
            // replace the final space character by "}:*"
            buff.replace(buff.length()-1, buff.length(), "}:*");
            return buff.toString();
        }
    }

	public boolean isIntensionalSubset(Wildcard other) {
		// return true if I am an intensional subset of the other Wildcard
		// i.e. if every name that matches me also matches the other

		// logic: true if: the other allows any;
		// or the other is the same disallowed
        // or the other allows namespaces which are a superset of mine
        // or the other disallows a namespace, and I match neither that namespace nor no namespace


        if (other.allowedNamespaces==null && other.disallowedNamespace==null) {
			// it allows any
			return true;
        } else if (disallowedNamespace!=null && disallowedNamespace.equals(other.disallowedNamespace)) {
			// it disallows the same namespace as me
            return true;
        } else if (allowedNamespaces!=null) {
            if (other.allowedNamespaces!=null && 
                    other.allowedNamespaces.containsAll(allowedNamespaces)){
                // it allows a superset of my namespaces
                return true;
            } else if (other.disallowedNamespace != null && 
                    !matches(other.disallowedNamespace) && !matches("")) {
                // it disallows neither me nor no namespace
                return true;
            }
        }
        return false;
	}

    /**
     * Identify whether two Wildcards overlap.
     * Returns true if either Wildcard allows any, or if both disallow a namespace,
     * or if they allow some namespaces in common.
     * @param other The other Wildcard
     * @return true if the Wildcards overlap
     */
    public boolean overlaps(Wildcard other) {

        // if either allows any, return true.
        if (allowedNamespaces==null && disallowedNamespace==null) {
            return true;
        }
        if (other.allowedNamespaces==null && other.disallowedNamespace==null) {
            return true;
        }
        if (disallowedNamespace!=null && other.disallowedNamespace!=null) {
            // both disallow a namespace: they still have names in common
            return true;
        }
        // if a Wildcard disallows a namespace, and the other allows only that namespace
        // and/or no namespace, they have nothing in common.
        if (disallowedNamespace!=null && other.allowedNamespaces!=null){
            // A disallowed namespace d also excludes no namespace. So a one-element set is
            // disjoint from it if it holds d or "", and a two-element set is disjoint if it holds
            // both. A larger set always keeps some other namespace in common.
            switch (other.allowedNamespaces.size()){
                case 1:
                    if (other.allowedNamespaces.contains(disallowedNamespace) ||
                            other.allowedNamespaces.contains("")) {
                        return false;
                    }
                    break;
                case 2:
                    if (other.allowedNamespaces.contains(disallowedNamespace) &&
                            other.allowedNamespaces.contains("")) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }
        // the same test the other way round
        if (other.disallowedNamespace!=null && allowedNamespaces!=null) {
            switch (allowedNamespaces.size()){
                case 1:
                    if (allowedNamespaces.contains(other.disallowedNamespace) ||
                            allowedNamespaces.contains("")) {
                        return false;
                    }
                    break;
                case 2:
                    if (allowedNamespaces.contains(other.disallowedNamespace) &&
                            allowedNamespaces.contains("")) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }

        // if both list allowed namespaces, they must have a namespace in common
        // (which may be no namespace).

        if (allowedNamespaces != null && other.allowedNamespaces != null) {
            // The set is copied so that retainAll does not modify the other wildcard's set.
            HashSet allowThis = new HashSet(other.allowedNamespaces);

            allowThis.retainAll(allowedNamespaces);

            return !allowThis.isEmpty();
        }
        return true;

    }

	public static boolean isNotStronger(String process, String thanProcess) {
		// return true if not stronger, i.e. process is thanProcess or is weaker
		String order = "skip lax strict";
		// Strength follows the position in the string. For example, lax against strict compares 5
		// with 9, which gives true.
		return (order.indexOf(process) <= order.indexOf(thanProcess));
	}

}
