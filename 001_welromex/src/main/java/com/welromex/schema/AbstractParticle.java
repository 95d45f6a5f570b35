package com.welromex.schema;

import net.sf.saxon.expr.StaticProperty;

public abstract class AbstractParticle extends SchemaStructure implements Particle {

    private int maxOccurs = 1;
    private int minOccurs = 1;
    /**
     * Sentinel for maxOccurs="unbounded"; the cardinality check below tests it explicitly because
     * it is below 1.
     */
    public static int UNBOUNDED = -1;

    protected AbstractParticle() {
    }

    public final int getMaxOccurs() {
        return maxOccurs;
    }

    public final int getMinOccurs() {
        return minOccurs;
    }

    public final void setMaxOccurs(int max) {
        maxOccurs = max;
    }

    public final void setMinOccurs(int min) {
        minOccurs = min;
    }

    public abstract Term getTerm();

    public boolean isPointless(Particle parentParticle) {
        return false;
    }

    /**
     * Maps an occurrence range to a cardinality. Any max other than UNBOUNDED, 1 or above 1 (in
     * practice 0) yields 0. A min of 1 or more with a larger max gives one-or-more, since any
     * min >= 1 selects one-or-more.
     */
    public static int computeParticleCardinality(int min, int max) {

        if (max == AbstractParticle.UNBOUNDED || max > 1) {
            if (min >= 1) {
                // '+'
                return StaticProperty.ALLOWS_ONE_OR_MORE;
            } else {
                // '*'
                return StaticProperty.ALLOWS_ZERO_OR_MORE;
            }
        } else if (max == 1) {
            if (min == 0) {
                // '?'
                return StaticProperty.ALLOWS_ZERO_OR_ONE;
            } else {
                // '1'
                return StaticProperty.EXACTLY_ONE;
            }
        } else {
            // '0'
            return 0;
        }
    }
}
