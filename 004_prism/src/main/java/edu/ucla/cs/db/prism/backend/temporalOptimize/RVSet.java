/*
 * Groups RVs by relation alias and lifts the RV operations to whole sets, always building a new
 * RVSet. Matching goes through get, which returns the first RV with a given alias. intersection
 * keeps only aliases present in both sets. union and setUnionElementIntersection keep aliases from
 * either side, copy unmatched RVs, and combine matched ones by RV.union or RV.intersection
 * respectively.
 */
package edu.ucla.cs.db.prism.backend.temporalOptimize;

import edu.ucla.cs.db.prism.backend.util.Sort;

import java.util.Vector;

public class RVSet {
	public Vector<RV> rvs = new Vector<RV>();

	public RVSet() {
	}

	public RVSet(RVSet rvSet) {
		for (int i = 0; i < rvSet.rvs.size(); i++)
			rvs.add(new RV(rvSet.rvs.get(i)));
	}

	/**
	 * Each getAllVersions call builds a new vector, so the RVs do not share one; the order follows
	 * VISet's intervals and is not sorted.
	 */
	public RVSet(Vector<String> relationAliases, VersionIntervalSet VISet) {
		for (int i = 0; i < relationAliases.size(); i++) {
			RV rv = new RV();
			rv.relationAlias = relationAliases.get(i);
			rv.versions = VISet.getAllVersions();
			rvs.add(rv);
		}

	}

	public RVSet deepCopy() {
		return new RVSet(this);
	}

	public RV get(String relationAlias) {
		for (int i = 0; i < rvs.size(); i++) {
			if (rvs.get(i).relationAlias.equals(relationAlias))
				return rvs.get(i);
		}
		return null;
	}

	/**
	 * Removes and returns the first RV with this alias, or null if there is none; any later RV
	 * with the same alias stays.
	 */
	public RV remove(String relationAlias) {
		for (int i = 0; i < rvs.size(); i++) {
			if (rvs.get(i).relationAlias.equals(relationAlias))
				return rvs.remove(i);
		}
		return null;
	}

	public RVSet intersection(RVSet rvSet2) {
		RVSet rvSet3 = new RVSet();
		for (int i = 0; i < rvs.size(); i++) {
			RV rv1 = rvs.get(i);
			RV rv2 = rvSet2.get(rv1.relationAlias);
			if (rv2 != null)
				rvSet3.rvs.add(rv1.intersection(rv2));
		}
		return rvSet3;
	}

	/**
	 * Aliases match by construction, so intersection never returns null here; rv2 only borrows the
	 * given vector.
	 */
	public RVSet intersection(Vector<Integer> versions) {
		RVSet rvSet3 = new RVSet();
		for (int i = 0; i < rvs.size(); i++) {
			RV rv1 = rvs.get(i);
			RV rv2 = new RV();
			rv2.relationAlias = rv1.relationAlias;
			rv2.versions = versions;
			rvSet3.rvs.add(rv1.intersection(rv2));
		}
		return rvSet3;
	}

	public RVSet union(RVSet rvSet2) {
		RVSet rvSet3 = new RVSet();
		for (int i = 0; i < this.rvs.size(); i++) {
			RV rv1 = this.rvs.get(i);
			RV rv2 = rvSet2.get(rv1.relationAlias);
			if (rv2 == null)
				rvSet3.rvs.add(new RV(rv1));
			else
				rvSet3.rvs.add(rv1.union(rv2));
		}
		// Second pass adds copies of RVs whose alias appears only in rvSet2.
		for (int i = 0; i < rvSet2.rvs.size(); i++) {
			RV rv2 = rvSet2.rvs.get(i);
			RV rv1 = this.get(rv2.relationAlias);
			if (rv1 == null)
				rvSet3.rvs.add(new RV(rv2));
		}
		return rvSet3;
	}

	public RVSet setUnionElementIntersection(RVSet rvSet2) {
		RVSet rvSet3 = new RVSet();
		for (int i = 0; i < this.rvs.size(); i++) {
			RV rv1 = this.rvs.get(i);
			RV rv2 = rvSet2.get(rv1.relationAlias);
			if (rv2 == null)
				rvSet3.rvs.add(new RV(rv1));
			else
				rvSet3.rvs.add(rv1.intersection(rv2));
		}
		for (int i = 0; i < rvSet2.rvs.size(); i++) {
			RV rv2 = rvSet2.rvs.get(i);
			RV rv1 = this.get(rv2.relationAlias);
			if (rv1 == null)
				rvSet3.rvs.add(new RV(rv2));
		}
		return rvSet3;

	}

	/**
	 * Order-insensitive: the sizes must match and each RV here must have an equal RV by alias.
	 */
	public boolean equals(RVSet rvSet2) {
		if (this.rvs.size() != rvSet2.rvs.size())
			return false;
		for (int i = 0; i < this.rvs.size(); i++) {
			RV rv1 = this.rvs.get(i);
			RV rv2 = rvSet2.get(rv1.relationAlias);
			if (rv2 == null)
				return false;
			if (!rv1.equals(rv2))
				return false;
		}
		return true;
	}

	public boolean hasEmptyRV() {
		for (int i = 0; i < rvs.size(); i++) {
			if (rvs.get(i).versions.size() == 0)
				return true;
		}
		return false;
	}

	/**
	 * Removes duplicates by Integer value before handing the list to Sort.sortIntegerVector.
	 */
	public Vector<Integer> getAllVersionsUnioned() {
		Vector<Integer> versionSet = new Vector<Integer>();
		for (int i = 0; i < rvs.size(); i++) {
			RV rv = rvs.get(i);
			for (int j = 0; j < rv.versions.size(); j++) {
				Integer version = rv.versions.get(j);
				if (!versionSet.contains(version))
					versionSet.add(version);
			}
		}
		Sort.sortIntegerVector(versionSet);
		return versionSet;
	}

	public String toString() {
		String str = "";
		for (int i = 0; i < rvs.size(); i++) {
			str += rvs.get(i).toString() + "\n";
		}
		return str;
	}
}
