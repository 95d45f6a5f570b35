package com.welromex.schema;

/**
 * A <b>Term</b> is what a particle stands for in a content model: an element declaration,
 * an element wildcard, or a model group (compositor). The finite state machines label their
 * edges with terms.
 */

public interface Term {
}
