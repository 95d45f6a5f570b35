/*
 * Holds the set of version numbers for one relation alias and provides the set operations that the
 * temporal optimizer combines. These cover membership, intersection, union, and in-place filters
 * that trim versions against another RV. Most results come back sorted. The bound-based filters
 * read versions.get(0) and the last element as the minimum and maximum, so they rely on both
 * vectors already being in ascending order. A version block is a maximal run of consecutive
 * integers, found by getLastIndexOfThisVersionBlock. The ForEachBlock methods walk these blocks
 * left to right, deleting from versions and adjusting their indices as they go.
 */
package edu.ucla.cs.db.prism.backend.temporalOptimize;

import edu.ucla.cs.db.prism.backend.util.Sort;

import java.util.Vector;

public class RV {
	public String relationAlias;
	/**
	 * Public and mutable: the in-place methods edit or replace this vector, and RVSet assigns it
	 * directly.
	 */
	public Vector<Integer> versions;

	public RV() {
		relationAlias = null;
		versions = new Vector<Integer>();
	}

	/**
	 * Copy constructor that builds a new vector of fresh Integer entries, so later edits to either
	 * versions list do not affect the other; the alias String is shared.
	 */
	public RV(RV rv) {
		relationAlias = rv.relationAlias;
		versions = new Vector<Integer>();
		for (int i = 0; i < rv.versions.size(); i++)
			versions.add(new Integer(rv.versions.get(i).intValue()));
	}

	/**
	 * Fills the inclusive range, e.g. ("r", 3, 5) gives [3, 4, 5]; if firstVersion > lastVersion
	 * the RV stays empty.
	 */
	public RV(String relationAlias, int firstVersion, int lastVersion) {
		this.relationAlias = relationAlias;
		versions = new Vector<Integer>();
		if (firstVersion <= lastVersion) {
			for (int i = firstVersion; i <= lastVersion; i++)
				versions.add(new Integer(i));
		} else
			return;
	}

	/**
	 * Copies the argument and then sorts the copy, so the caller's vector keeps its order.
	 */
	public RV(String relationAlias, Vector<Integer> versions) {
		this.relationAlias = relationAlias;
		this.versions = new Vector<Integer>();
		for (int i = 0; i < versions.size(); i++)
			this.versions.add(new Integer(versions.get(i).intValue()));
		sortVersions();
	}

	/**
	 * Linear scan by int value; the intersection loops call it once per element, which makes them
	 * O(n·m).
	 */
	public boolean contains(int version) {
		for (int i = 0; i < versions.size(); i++)
			if (versions.get(i).intValue() == version)
				return true;
		return false;
	}

	/**
	 * Returns null when rv2 is null or its alias differs; otherwise returns a new sorted RV
	 * holding this RV's versions that rv2 also has.
	 */
	public RV intersection(RV rv2) {
		if (rv2 == null)
			return null; // any RV intersected with null is null.
		if (!relationAlias.equals(rv2.relationAlias))
			return null;
		RV rv3 = new RV();
		rv3.relationAlias = relationAlias;
		for (int i = 0; i < versions.size(); i++) {
			int version = versions.get(i).intValue();
			if (rv2.contains(version))
				rv3.versions.add(new Integer(version));
		}
		rv3.sortVersions();
		return rv3;
	}

	/**
	 * Keeps v1's elements that v2 contains (Vector.contains uses equals, so Integers match by
	 * value), then passes the result to Sort.sortIntegerVector.
	 */
	public static Vector<Integer> intersection(Vector<Integer> v1, Vector<Integer> v2) {
		if (v2 == null)
			return null; // any vector intersected with null is null.
		Vector<Integer> v3 = new Vector<Integer>();
		for (int i = 0; i < v1.size(); i++) {
			Integer tVersion = v1.get(i);
			if (v2.contains(tVersion))
				v3.add(new Integer(tVersion.intValue()));
		}
		Sort.sortIntegerVector(v3);
		return v3;
	}

	/**
	 * Like intersection but without the alias check: the result keeps this alias whatever rv2's
	 * alias is.
	 */
	public RV differentRelationAliasesIntersection(RV rv2) {
		if (rv2 == null)
			return null; // any RV intersected with null is null.
		RV rv3 = new RV();
		rv3.relationAlias = relationAlias;
		for (int i = 0; i < versions.size(); i++) {
			int version = versions.get(i).intValue();
			if (rv2.contains(version))
				rv3.versions.add(new Integer(version));
		}
		rv3.sortVersions();
		return rv3;
	}

	// rv1 = rv1 \cap rv2
	public void inPlaceDifferentRelationAliasesIntersection(RV rv2) {
		RV newRV = differentRelationAliasesIntersection(rv2);
		versions = newRV.versions;
	}

	/**
	 * Returns this itself when rv2 is null and null when aliases differ; otherwise returns a
	 * sorted copy that adds each rv2 version not already present, so no duplicates are added.
	 */
	public RV union(RV rv2) {
		if (rv2 == null)
			return this;
		if (!relationAlias.equals(rv2.relationAlias))
			return null;
		RV rv3 = new RV(this);
		for (int i = 0; i < rv2.versions.size(); i++) {
			int version = rv2.versions.get(i).intValue();
			boolean found = false;
			if (rv3.contains(version))
				found = true;
			if (!found) {
				rv3.versions.add(new Integer(version));
			}
		}
		rv3.sortVersions();
		return rv3;
	}

	// intersect this rv with another rv.
	public RV inPlaceIntersectionRV2AndGreater(RV rv2) { // only keep versions
															// >= min ( rv2 );
		if (rv2.versions.size() == 0) {
			versions = new Vector<Integer>();
			return this;
		} else {
			// Takes the first element as rv2's minimum, so rv2 must be sorted; e.g. this [1,3,5]
			// with rv2 [3,4] keeps [3,5].
			int rv2MinVersion = rv2.versions.get(0);
			int size = versions.size();
			for (int i = 0; i < size; i++)
				if (versions.get(i) < rv2MinVersion) {
					// Removal shifts the next element into slot i, so i and size step back to
					// re-check that slot.
					versions.remove(i);
					i--;
					size--;
				}
		}
		return this;
	}

	// intersect this rv with another rv.
	public RV inPlaceIntersectionRV2AndLess(RV rv2) { // only keep versions <=
														// max ( rv2 );
		if (rv2.versions.size() == 0) {
			versions = new Vector<Integer>();
			return this;
		} else {
			// Takes the last element as rv2's maximum; e.g. this [1,3,5] with rv2 [2,3] keeps
			// [1,3].
			int rv2MaxVersion = rv2.versions.get(rv2.versions.size() - 1);
			int size = versions.size();
			for (int i = 0; i < size; i++)
				if (versions.get(i) > rv2MaxVersion) {
					versions.remove(i);
					i--;
					size--;
				}
		}
		return this;
	}

	/**
	 * Deletes each whole block whose first version is above rv2's last version; an empty rv2
	 * clears this RV. E.g. [1,2,3,7,8] with rv2 [2,5] keeps [1,2,3].
	 */
	public RV inPlaceAllOrNoneByR2IntersectingOrFollowingForEachBlock(RV
	 rv2) {
		// remove each version block that starts after max ( rv2 );
		if (versions.size() == 0)
			return this;
		if (rv2.versions.size() == 0) {
			versions = new Vector<Integer>();
			return this;
		} else {
			int beginningOfVB = 0, endOfVB = -1;
			while (true) {
				endOfVB = getLastIndexOfThisVersionBlock(versions, beginningOfVB);
				if (endOfVB == -1)
					break;
				// After a block is deleted, later elements slide down to beginningOfVB, so the
				// index is not advanced.
				if (versions.get(beginningOfVB) > rv2.getLastVersion()) {
					// this version block is all removed.
					for (int i = beginningOfVB; i <= endOfVB; i++)
						versions.remove(beginningOfVB);
				} else
					beginningOfVB = endOfVB + 1;
				}
		}
		return this;
	}

	/**
	 * Deletes each whole block whose last version is below rv2's first version; e.g. [1,2,3,7,8]
	 * with rv2 [5,9] keeps [7,8].
	 */
	public RV inPlaceAllOrNoneByR2IntersectingOrPreceedingForEachBlock(RV
	 rv2) {
		// remove each version block that ends before min ( rv2 );
		if (versions.size() == 0)
			return this;
		if (rv2.versions.size() == 0) {
			versions = new Vector<Integer>();
			return this;
		} else {
			int beginningOfVB = 0, endOfVB = -1;
			while (true) {
				endOfVB = getLastIndexOfThisVersionBlock(versions, beginningOfVB);
				if (endOfVB == -1)
					break;
				if (versions.get(endOfVB) < rv2.getFirstVersion()) {
					// this version block is all removed.
					for (int i = beginningOfVB; i <= endOfVB; i++)
						versions.remove(beginningOfVB);
				} else
					beginningOfVB = endOfVB + 1;
			}
		}
		return this;
	}

	/**
	 * Within each block, removes versions from the front until reaching one that rv2 contains; a
	 * block with no version in rv2 vanishes. E.g. [1,2,3,7,8] with rv2 [2,8] gives [2,3,8].
	 */
	public RV inPlaceEarliestIntersectionAndFollowingForEachBlock(RV rv2) {
		// in each version block, drop the leading versions not in rv2;
		if (versions.size() == 0)
			return this;
		if (rv2.versions.size() == 0) {
			versions = new Vector<Integer>();
			return this;
		} else {
			int beginningOfVB = 0, endOfVB = -1;
			while (true) {
				endOfVB = getLastIndexOfThisVersionBlock(versions, beginningOfVB);
				if (endOfVB == -1)
					break;
				for (int i = beginningOfVB; i <= endOfVB; i++)
					if (!rv2.contains(versions.get(i))) {
						// i and endOfVB step back with each removal; if the whole block goes,
						// endOfVB becomes beginningOfVB - 1, so the next block is read from the
						// same index.
						versions.remove(i);
						i--;
						endOfVB--;
					} else
						break;
				beginningOfVB = endOfVB + 1;
			}
		}
		return this;
	}

	/**
	 * Mirror of the method above, trimming from the back of each block; e.g. [1,2,3,7,8] with rv2
	 * [2,7] gives [1,2,7].
	 */
	public RV inPlaceLastIntersectionAndPreceedingForEachBlock(RV rv2) {
		// in each version block, drop the trailing versions not in rv2;
		if (versions.size() == 0)
			return this;
		if (rv2.versions.size() == 0) {
			versions = new Vector<Integer>();
			return this;
		} else {
			int beginningOfVB = 0, endOfVB = -1;
			while (true) {
				endOfVB = getLastIndexOfThisVersionBlock(versions, beginningOfVB);
				if (endOfVB == -1)
					break;
				for (int i = endOfVB; i >= beginningOfVB; i--)
					if (!rv2.contains(versions.get(i))) {
						versions.remove(i);
						endOfVB--;
					} else
						break;
				beginningOfVB = endOfVB + 1;
			}
		}
		return this;
	}

	/**
	 * Returns the index where the run starting at the given index ends, that is, before the first
	 * step larger than one (equal neighbours stay together), or -1 past the end. E.g. [1,2,3,7,8]
	 * gives 2 from 0 and 4 from 3.
	 */
	private int
			getLastIndexOfThisVersionBlock(Vector<Integer> versions, int beginningOfThisVersionBlock) {
		if (beginningOfThisVersionBlock >= versions.size())
			return -1;
		else
			for (int i = beginningOfThisVersionBlock; i < versions.size() - 1; i++) {
				if (versions.get(i).intValue() + 1 < versions.get(i + 1).intValue())
					return i;
			}
		return versions.size() - 1;
	}

	/**
	 * Compares the alias, then the versions position by position, so the same versions in a
	 * different order are unequal; it takes an RV parameter, so it overloads Object.equals.
	 */
	public boolean equals(RV rv2) {
		if (!relationAlias.equals(rv2.relationAlias))
			return false;
		if (!(versions.size() == rv2.versions.size()))
			return false;
		for (int i = 0; i < versions.size(); i++)
			if (versions.get(i).intValue() != rv2.versions.get(i).intValue())
				return false;
		return true;
	}

	public int getFirstVersion() {
		return (versions.size() == 0) ? -1 : versions.get(0);
	}

	public int getLastVersion() {
		return (versions.size() == 0) ? -1 : versions.get(versions.size() - 1);
	}

	/**
	 * Exchange sort, O(n²): removing j before i keeps i's index valid, and the two reinsertions
	 * swap the pair.
	 */
	public void sortVersions() {
		for (int i = 0; i < versions.size(); i++) {
			for (int j = i + 1; j < versions.size(); j++) {
				if (versions.get(i).intValue() > versions.get(j).intValue()) {
					Integer Integer1 = versions.remove(j);
					Integer Integer2 = versions.remove(i);
					versions.add(i, Integer1);
					versions.add(j, Integer2);
				}
			}
		}
	}

	public String toString() {
		return relationAlias + " : " + versions.toString();
	}
}
