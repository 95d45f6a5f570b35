package com.welromex.deploy;

import net.sf.saxon.value.AtomicValue;

/**
 * Decides whether two atomic values satisfy one fixed comparison.
 */
public interface SimpleAtomicComparer
{
    /**
     * Perform simple comparison of two atomic values
     * @param v0 the first value
     * @param v1 the second value
     * @return true if the comparison is satisfied
     */
    boolean compare(AtomicValue v0, AtomicValue v1);
}
