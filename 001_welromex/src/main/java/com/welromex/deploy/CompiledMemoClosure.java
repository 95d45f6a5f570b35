package com.welromex.deploy;

import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.om.ArrayIterator;
import net.sf.saxon.om.EmptyIterator;
import net.sf.saxon.om.GroundedIterator;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;

/**
* A MemoClosure is a Closure that maintains a buffer of the items already read. It acts as an iterator
* over the input sequence, but reads the input sequence only on demand, remembering the values it has
* read so that it can use them a second time.
 *
 */

public class CompiledMemoClosure extends CompiledClosure {

    /**
     * The buffer in which items that have been read are saved.
     */

    private Item[] reservoir = null;     // will be created on first read

    /**
     * The number of items held in the reservoir array. This index is used to control
     * the use of spare space in the array during incremental reading.
     */

    private int used;

    /**
     * The variable "state" indicates the state of input iterator.
     * state values are:
     * UNREAD - initial state when no iterator was instantiated
     * MAYBE_MORE - iterator was instantiated and there might be more
     * input in the input sequence or input sequence is not read yet
     * ALL_READ - input is read completely
     * BUSY - we are actually reading the input at the moment
     * EMPTY - the input is an empty sequence
     */
    protected int state = UNREAD;
    /**
     * The values only need to be distinct. Reading goes UNREAD, then BUSY, then either EMPTY or
     * MAYBE_MORE, and from MAYBE_MORE to ALL_READ once the input runs out.
     */
    private static final int UNREAD = 0;
    private static final int MAYBE_MORE = 1;
    private static final int ALL_READ = 3;
    private static final int BUSY = 4;
    protected static final int EMPTY = 5;


    /**
     * Construct a memo closure for an iterator.
     *
     * @param iterator The inputIterator of the closure must be regarded as
     *                 a token: getAnother() must be called to get multiple copies of it
     */

    public CompiledMemoClosure(SequenceIterator iterator, int primitiveType, int cardinality) {
        super(iterator, primitiveType, cardinality);
    }

    /**
     * Construct a memo closure as a wrapper around another closure
     *
     * @param cfv the closure whose iterator, type and cardinality are taken over
     */

    public CompiledMemoClosure(CompiledClosure cfv) {
        super(cfv.inputIterator, cfv.primitiveType, cfv.cardinality);
    }

    /**
     * Get the value of the expression as a SequenceIterator.
     * Each call on iterate() delivers a new iterator
     * giving access to the values in the sequence from the beginning.
     * This method changes the state of the Closure: in the case of an unread inputIterator,
     * it changes it to an inputIterator over a stored
     * sequence in memory. In doing this, it may consume the original inputIterator.
     */

    public SequenceIterator iterate() throws XPathException {
        switch (state) {

            // BUSY is set before anything else is done, so any call to iterate() made before the
            // state is moved on fails with XTDE0640 instead of starting a second read.
            case UNREAD:
                // change the state to BUSY: we are now actively
                // reading values from inputIterator
                state = BUSY;
                // The input has not yet been read at all: we must allocate a buffer to hold
                // the input values as they are read, unless the input is an empty sequence.

                if (inputIterator instanceof EmptyIterator) {
                    // The original empty iterator is returned without a buffer. Later calls use
                    // the shared EmptyIterator instance instead.
                    state = EMPTY;
                    // The input is a wrapper for an empty sequence. Don't allocate a buffer.
                    return inputIterator;
                }

                // The buffer starts at 50 slots and grows by doubling in append(), so it goes 50,
                // 100, 200.
                reservoir = new Item[50];
                used = 0;
                state = MAYBE_MORE;
                ProgressiveIterator iter = new ProgressiveIterator();
                return iter;

            // Every ProgressiveIterator shares reservoir and used. An iterator behind the others
            // is served from the buffer; only one at the end of the buffer pulls from
            // inputIterator.
            case MAYBE_MORE:
                // The buffer has been allocated, and items are still available from
                // the input sequence. Return a new iterator to iterate over the buffered
                // values, and have it read additional values on demand
                iter = new ProgressiveIterator();
                return iter;

            // Only the first used slots are exposed. Any slots after them are spare capacity.
            case ALL_READ:
                // The buffer has been populated, and all values read. Return an
                // iterator over the buffered values.
                return new ArrayIterator(reservoir, 0, used);

            // XTDE0640 is the error code for a circular reference: the variable is used while it
            // is being evaluated.
            case BUSY:
                // The first read of this inputIterator is still active: the variable
                // is being referenced while it is being evaluated.
                DynamicError e = new DynamicError(
                        "Attempt to access a variable while it is being evaluated");
                e.setErrorCode("XTDE0640");
                throw e;

            case EMPTY:
                // The input is a wrapper for an empty sequence.
                return EmptyIterator.getInstance();

            default:
                throw new IllegalStateException("Unknown iterator state");

        }

    }

    /**
     * Append a value to the reservoir, doubling its size when it is full.
     *
     * @param item is the value
     */

    private void append(Item item) {
        if (used >= reservoir.length) {
            // The new array is twice the current count. For example, a full 50-slot buffer becomes
            // 100 slots.
            Item[] done = new Item[used * 2];
            System.arraycopy(reservoir, 0, done, 0, used);
            reservoir = done;
        }
        reservoir[used] = item;
        used++;
    }

    /**
     * Return the item at a given position within the sequence, counting from zero.
     */

    public Item itemAt(int n) throws XPathException {
        if (n < 0) {
            return null;
        }

        // Items already buffered are served without touching the input, in any state.
        if (reservoir != null && n < used) {
            // shortcut: the answer is already in the buffer
            return reservoir[n];
        }

        int diff;

        // In these states the whole sequence is known, so n is past the end.
        if (state == ALL_READ || state == EMPTY) {
            return null;
        } else if (state == UNREAD) {
            // nothing has been read yet: use the superclass implementation
            return super.itemAt(n);
        } else {
            // we have already read items up to "used" but not beyond;
            // read to N inclusive
            diff = n - used + 1;
            // This reads just enough to reach index n. For example, with used = 3 and n = 5, diff
            // = 3, and items 3, 4 and 5 are read.
            while (diff-- > 0) {
                Item i = inputIterator.next();
                if (i == null) {
                    // we have now found the length
                    state = ALL_READ;
                    condense();
                    // The retry always returns null, because the state is now ALL_READ and n is at
                    // or beyond used.
                    return itemAt(n);  // try again

                } else {
                    // add the item to the buffer
                    append(i);
                    state = MAYBE_MORE;
                }
            }
            // When the loop completes, used is n + 1, so this slot is filled.
            return reservoir[n];
        }

    }

    public int getLength() throws XPathException {
        if (state == ALL_READ) {
            return used;
        }

        if (state == EMPTY) {
            return 0;
        }

        // In the other states this goes through the overridden iterate(), so counting also fills
        // the buffer.
        return super.getLength();
    }

    // Shrink the reservoir to the number of items used if much of it is spare
    private void condense() {
        // Trims only when more than 30 slots are spare. A 50-slot buffer holding 12 items is cut
        // to 12; one holding 25 is kept.
        if (reservoir.length - used > 30) {
            Item[] done = new Item[used];
            System.arraycopy(reservoir, 0, done, 0, used);
            reservoir = done;
        }
    }

    /**
     * Inner class ProgressiveIterator - an iterator that serves items out of a MemoClosure prepared
     * to read more items from the input sequence to satisfy the client request if necessary
     */

    public final class ProgressiveIterator
            implements SequenceIterator, LastPositionFinder, GroundedIterator {

        /**
         * The value -1 means before the first item. The value -2 means this iterator has reached
         * the end; from then on next() keeps returning null.
         */
        int position = -1;

        public Item next() throws XPathException {
            if (position == -2) {
                return null;
            }
            // An iterator that lags behind the buffer reads stored items and never touches the
            // input.
            if (++position < used) {
                return reservoir[position];
            } else {
                Item i = inputIterator.next();
                if (i == null) {
                    state = ALL_READ;
                    condense();
                    position = -2;
                    return null;
                } else {
                    // Taken before append(), so position is the index the new item lands at.
                    position = used;
                    append(i);
                    state = MAYBE_MORE;
                    return i;
                }
            }
        }

        public Item current() {
            if (position < 0) {
                return null;
            }
            return reservoir[position];
        }

        public int position() {
            return position + 1;
        }

        public SequenceIterator getAnother() {
            return new ProgressiveIterator();
        }

        /**
         * Reading ahead goes through next(), which buffers every remaining item. The position is
         * then put back, so the caller's iteration carries on where it was.
         */
        public int getLastPosition() throws XPathException {
            if (state == ALL_READ) {
                return used;
            }

            if (state == EMPTY) {
                return 0;
            }

            // save current position
            int savePos = position;

            // read all remaining items into the buffer
            while (next() != null) {
                ;
            }

            // restore current position
            position = savePos;

            return used;
        }

        public GroundedValue materialize() throws XPathException {
            if (state == ALL_READ) {
                return new SequenceExtent(reservoir, 0, used);
            }

            if (state == EMPTY) {
                return EmptySequence.getInstance();
            }

            // Not fully read yet, so the value is built from a new iterator starting at the first
            // item. This also fills the buffer.
            return new SequenceExtent(iterate());
        }

        /**
         * Length and grounding are only advertised once the whole input is in the buffer.
         */
        public int getProperties() {
            if (state == EMPTY || state == ALL_READ) {
                return LAST_POSITION_FINDER | GROUNDED;
            } else {
                return 0;
            }
        }
    }


}
