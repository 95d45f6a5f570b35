package com.welromex.extra;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A bounded buffer passing items from a producer thread to a consumer thread.
 * An error signalled by the producer is rethrown to the consumer.
 */

class Conduit {

    XPathException exception;

    /**
     * Used as a ring buffer: both indexes wrap modulo 32, and numberUnread tells a full buffer
     * from an empty one.
     */
    Item[] items = new Item[32];          // max 32 messages in the conduit at a time
    int numberUnread = 0;                 // number of unread items on the conduit
    int firstUnread = 0;
    int nextToBeWritten = 0;
    boolean consumerIsWaiting = false;
    boolean producerIsWaiting = false;

    public synchronized Item read() throws XPathException {
        // The error is checked before and after waiting, so it is thrown even when items are still
        // unread.
        if (exception != null) {
            throw exception;
        }
        // Re-tested after every wake-up because notifyAll wakes any waiter and interrupts are
        // ignored.
        while (numberUnread == 0 && exception == null) {
            try {
                consumerIsWaiting = true;
                wait();
            } catch (InterruptedException err) {
                // no action
            }
        }
        if (exception != null) {
            throw exception;
        }
        consumerIsWaiting = false;
        numberUnread--;
        if (producerIsWaiting) {
            notifyAll();
        }
        Item temp = items[firstUnread];
        firstUnread = (firstUnread + 1) % items.length;
        return temp;
    }

    public synchronized void write(Item item) {
        // The producer waits while more than 28 items are unread (32 - 4), so at most 29 are ever
        // held.
        while (numberUnread > items.length - 4) {
            try {
                producerIsWaiting = true;
                wait();
            } catch (InterruptedException err) {
                // no action
            }
        }
        producerIsWaiting = false;
        items[nextToBeWritten] = item;
        nextToBeWritten = (nextToBeWritten + 1) % items.length;
        numberUnread++;
        if (consumerIsWaiting) {
            notifyAll();
        }
    }

    public synchronized void finish() {
        // Null marks the end of the stream; read returns it like any other item.
        write(null);
    }

    /**
     * Does not block. The exception is never cleared, so every later read throws it.
     */
    public synchronized void signalError(XPathException err) {
        exception = err;
        if (consumerIsWaiting) {
            notifyAll();
        }
    }

}
