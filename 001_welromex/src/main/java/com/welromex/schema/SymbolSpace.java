package com.welromex.schema;

/**
 * This class contains identifiers for each symbol space. These numeric constants are used internally to identify the
 * symbol space in which a schema component is registered.
 */

public abstract class SymbolSpace {

	/**
	 * The private constructor means the class cannot be instantiated; it only holds constants.
	 */
	private SymbolSpace () {}

    /**
     * Number used to identify the ELEMENT symbol space
     */

    public final static int ELEMENT = 801;

    /**
     * Number used to identify the ATTRIBUTE symbol space
     */

    public final static int ATTRIBUTE = 802;

    /**
     * Number used to identify the TYPE symbol space
     */

    public final static int TYPE = 803;

    /**
     * Number used to identify the GROUP symbol space
     */

    public final static int GROUP = 804;

    /**
     * Number used to identify the ATTRIBUTE_GROUP symbol space
     */

    public final static int ATTRIBUTE_GROUP = 805;

    /**
     * Number used to identify the NOTATION symbol space
     */

    public final static int NOTATION = 806;

    /**
     * Number used to identify the IDENTITY_CONSTRAINT symbol space
     */

    public final static int IDENTITY_CONSTRAINT = 807;

    /**
     * Get a name for the symbol space (for diagnostics)
     * @param symbolSpace an integer representing the symbol space
     * @return the name of the symbol space if known, or null otherwise.
     */

    public static String getSymbolSpaceName(int symbolSpace) {
        switch(symbolSpace) {
            case SymbolSpace.ATTRIBUTE:
                return "attribute";
            case SymbolSpace.ATTRIBUTE_GROUP:
                return "attributeGroup";
            case SymbolSpace.ELEMENT:
                return "element";
            case SymbolSpace.GROUP:
                return "group";
            case SymbolSpace.IDENTITY_CONSTRAINT:
                return "identityConstraint";
            case SymbolSpace.NOTATION:
                return "notation";
            case SymbolSpace.TYPE:
                return "type";
            default:
                // UnresolvedReferenceExceptionImpl puts this result straight into its message, so
                // an unknown code shows up as the text "null".
                return null;
        }
    }
}
