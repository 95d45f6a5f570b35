package edu.ucla.cs.db.prism.backend.icmo;

/**
 * Creates an empty ICMO of the given type, e.g. "ADD PRIMARY KEY" or "DROP VALUE CONSTRAINT"
 * (ADD or DROP followed by the two keywords, upper case, single spaces).
 */
public class ICMOFactory {

	/**
	 * The match is exact and case-sensitive, and a null type throws NullPointerException. The
	 * result carries only its type, so id, versions and tables must be set afterwards.
	 */
	public static ICMOImpl createICMO(String type) throws ICMOTypeUnknownException {
		if (type.equals("ADD PRIMARY KEY"))
			return new AddPrimaryKey(type);
		if (type.equals("ADD FOREIGN KEY"))
			return new AddForeignKey(type);
		if (type.equals("ADD VALUE CONSTRAINT"))
			return new AddValueConstraint(type);
		if (type.equals("DROP PRIMARY KEY"))
			return new DropPrimaryKey(type);
		if (type.equals("DROP FOREIGN KEY"))
			return new DropForeignKey(type);
		if (type.equals("DROP VALUE CONSTRAINT"))
			return new DropValueConstraint(type);
		throw new ICMOTypeUnknownException("Unknown ICMO type: " + type);
	}
}
