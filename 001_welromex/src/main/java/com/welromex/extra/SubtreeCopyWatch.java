package com.welromex.extra;

import com.welromex.schema.Selection;
import com.welromex.validate.Watch;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tinytree.TinyBuilder;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.EmptySequence;

/**
* This class is used in streaming, to copy the subtrees selected by a Selection.
*/

public class SubtreeCopyWatch implements Watch {

	Selection selection;
	SequenceWriter pusher;
	/**
	 * This holds a PendingItem for element-content matches and an AttributeCopier otherwise.
	 * Entries are popped in the reverse order of activation, one per deactivate.
	 */
	Stack<Object> builderStack = new Stack<Object>();
	List pendingOutput = new ArrayList(5);
	PipelineConfiguration pipe;
	int forestSize = 0;
	TinyBuilder prevBuilder;

    /**
     * Create a Watch to be used for copying a selection of elements and attributes
     * @param selection the selection to be copied
     * @param pipe the pipeline configuration to be used
     * @param pusher the SequenceWriter for the selection results
     */

	public SubtreeCopyWatch(Selection selection, PipelineConfiguration pipe, SequenceWriter pusher) {
		this.selection = selection;
		this.pipe = pipe;
		this.pusher = pusher;
	}

    /**
     * Activate the Watch on encountering an element that matches the Selection
     * @param locationId location id (for error reporting)
     */

	public Receiver activate(int locationId) throws ValidationException {
        if (selection.canMatchElementContent()) {
            TinyBuilder builder;
		    // A builder may be reused only when nothing is pending, that is, when no enclosing
		    // match is still building. A nested match needs a fresh builder because the outer one
		    // is still in use.
		    if (pendingOutput.size()==0) {
			    // After 50 reuses, or on the first call, a fresh builder is started so one builder
			    // does not grow without bound.
			    if (forestSize >= 50 || prevBuilder == null) {
				    // Discard pre-allocated document
			    	forestSize = 0;
				    builder = new TinyBuilder();
				    prevBuilder = builder;
			    } else {
				    builder = prevBuilder;
				    forestSize++;
			    }
		    } else {
			    builder = new TinyBuilder();
		    }
		    builder.setPipelineConfiguration(pipe);

            // The slot index is reserved at start time. Nested matches finish before their
            // ancestors, so output order follows start order, not end order.
            PendingItem item = new PendingItem(pendingOutput.size(), builder);


            // The placeholder keeps the slot until deactivate stores the built node there.
            pendingOutput.add(EmptySequence.getInstance());
            builderStack.push(item);

		    return builder;
        } else {
            AttributeCopier copier = new AttributeCopier(selection, pusher);

            builderStack.push(copier);

            return copier;
        }
	}

    /**
	 * Close the Watch
	 */

	public void close() throws XPathException {
		pusher.close();
	}

	/**
	 * De-activate the Watch
	 */

	public void deactivate(int locationId) throws XPathException {
    	Object currentItem = builderStack.pop();

        // AttributeCopier entries write directly to the pusher, so only element captures fill a
        // slot.
        if ( currentItem instanceof PendingItem) {

            PendingItem thisItem = (PendingItem)currentItem;
            TinyBuilder thisBuilder = thisItem.builder;
            int thisPos = thisItem.sequence;

            NodeInfo node = thisBuilder.getCurrentRoot();
            pendingOutput.set(thisPos, node);
		}



		// Output is flushed only when the outermost active match ends, by which point every
		// reserved slot has been filled.
		if (builderStack.isEmpty()) {
			for (int i=0; i<pendingOutput.size(); i++) {
				pusher.write((NodeInfo)pendingOutput.get(i));
			}
			pendingOutput.clear();
		}
	}


	public void setNamespaceResolver(NamespaceResolver resolver) {}

	/**
     * Ignored: this Watch does not record an origin depth
     * @param depth the stack depth at which the selection began to match
	 */

	public void setOriginDepth(int depth) {}

	/**
	 * Get the origin depth, which is always -1 for this Watch
	 */

	public int getOriginDepth() {
		return -1;
	}

	/**
	 * Get the Selection
	 */

	public Selection getSelection() {
		return selection;
	}

	/**
	 * Set the PipelineConfiguration
	 */

	public void setPipelineConfiguration(PipelineConfiguration pipe) {
		this.pipe = pipe;
	}

    private static class PendingItem {
        public int sequence;
        public TinyBuilder builder;

        public PendingItem(int sequence, TinyBuilder builder) {
            this.sequence = sequence;
            this.builder = builder;
        }



    }

}
