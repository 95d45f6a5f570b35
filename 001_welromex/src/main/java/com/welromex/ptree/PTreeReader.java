/*
 * Rebuilds a TinyTree from a binary PTree stream by replaying the stored nodes as TinyBuilder
 * events. readTree checks the header, sizes the builder, then handleNames loads the name table
 * into a map that readAttribute and the element case use to turn file-local name indexes into name
 * pool codes. Each node record then gives a depth relative to the previous node, and the loop
 * issues endElement calls to climb back up before starting the next node. Text, comments and PIs
 * may carry long strings in chunks read by readText. main reads a file and serializes it back out.
 */
package com.welromex.ptree;

import net.sf.saxon.om.StandardNames;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.sort.IntToIntHashMap;
import net.sf.saxon.tinytree.CompressedWhitespace;
import net.sf.saxon.tinytree.TinyBuilder;
import net.sf.saxon.tinytree.TinyDocumentImpl;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;

/**
 * This class reads a Saxon binary serialized document into a TinyTree,
 * using the NamePool of the supplied Configuration.
 */

public class PTreeReader {

    /**
     * Maps each name index in the file (its position in the name table) to the name code allocated
     * in the configuration's name pool; it is filled by handleNames and only read afterwards.
     */
    private IntToIntHashMap names = new IntToIntHashMap(500);

    /**
     * Read a tree from an input stream
     *
     * @param input  the stream containing the PTree
     * @param systemId the system ID to give to the resulting document
     * @param config the configuration whose name pool is used
     * @return the document read in.
     * @throws IOException in the event of a read error
     * @throws PTreeException if something appears to be wrong with the PTree
     * @throws XPathException if the tree cannot be built
     */
    public DocumentInfo readTree(DataInputStream input, String systemId, Configuration config)
            throws IOException, PTreeException, XPathException {
        // Names are allocated in the configuration's name pool
        NamePool pool = config.getNamePool();
        // Node, attribute, namespace and character counts from the header; nl is also the number
        // of node records the main loop reads.
        int nl = -1, al = -1, nsl = -1, chl = -1;
        TinyBuilder builder = new TinyBuilder();
        builder.setPipelineConfiguration(config.makePipelineConfiguration());

        // The header is seven ints in order: signature, version (only 0 accepted), host language,
        // then the four counts.
        int sig = input.readInt();
        if (sig != -1091982307) {
            throw new PTreeException("Input file is not a Saxon PTree");
        }
        int version = input.readInt();
        if (version != 0) {
            throw new PTreeException("Input PTree is an unsupported version (" + version + ')');
        }
        // host language, not checked
        input.readInt();
        nl = input.readInt();
        al = input.readInt();
        nsl = input.readInt();
        chl = input.readInt();
        // Each count is passed to the builder one larger than stored, as the initial sizes of its
        // arrays.
        builder.setSizeParameters(new int[]{nl + 1, al + 1, nsl + 1, chl + 1});

        builder.open();

        // The name table sits before the node records and must be loaded first, since every
        // element and attribute record refers to it by index.
        handleNames(input, pool);

        // Construct the tree by traversing the list, and invoking Builder
        // methods to build the tree structure.

        int prevLevel = 0;
        // True only while the last node read was an element, whose endElement is still owed if the
        // next node is not its child.
        boolean childrenPending = false;

        for (int i = 0; i < nl; i++) {
            // The top two bits of the header byte say how depth is coded: 0 same as the previous
            // node, 1 one deeper, 2 a following byte, 3 a following int; the low four bits are the
            // node kind.
            int hdr = input.readUnsignedByte();
            int levelType = (hdr >> 6) & 3;
            int level = 0;
            if (levelType == 0) {
                level = prevLevel;
            } else if (levelType == 1) {
                level = prevLevel + 1;
            } else if (levelType == 2) {
                level = input.readUnsignedByte();
            } else if (levelType == 3) {
                level = input.readInt();
            }
            int kind = (hdr & 0xf);

            // A node at or above the previous depth closes elements: for example, an element at
            // level 3 with childrenPending followed by a node at level 1 gives one endElement for
            // that element plus 3-1=2 more for its open ancestors at levels 2 and 1. After a text
            // node at level 3, only the two ancestors are closed.
            if (level < prevLevel + 1) {
                if (childrenPending) {
                    builder.endElement();
                }
                for (int j = 0; j < prevLevel - level; j++) {
                    builder.endElement();
                }
            }
            prevLevel = level;
            childrenPending = false;

            switch (kind) {
            case 9: // document
                builder.startDocument(0);
                break;

            case 1: // element
                // Read name code
                int elenc = input.readUnsignedByte();
                // The element byte holds, from the top, the name-index length minus one in bits
                // 6-7 (1 to 4 bytes), an attributes flag in bit 5, a namespaces flag in bit 4 and
                // the type-index length in bits 2-3, where 0 means no type index follows.
                int elenclen = ((elenc >> 6) & 3) + 1;
                boolean nsdef = ((elenc >> 4) & 1) != 0;
                boolean atts = ((elenc >> 5) & 1) != 0;
                int atypeLen = ((elenc >> 2) & 3);

                int nc = readVariableInt(input, elenclen);
                int typeLen = -1;
                if (atypeLen > 0) {
                    typeLen = readVariableInt(input, atypeLen);
                }
                // With no type index, typeLen stays -1 and allocate returns -1 unchanged; a real
                // type is reduced to its fingerprint with FP_MASK.
                int typeCode = allocate(typeLen);
                if (typeCode != -1) {
                    typeCode &= NamePool.FP_MASK;
                }
                // Any type code the configuration does not know as a schema type is replaced by
                // XS_ANY_TYPE.
                if (config.getSchemaType(typeCode) == null) {
					// undeclared types fall back to 'untyped'
                    typeCode = StandardNames.XS_ANY_TYPE;
                }
                builder.startElement(allocate(nc), typeCode, 0, 0);

				// Declarations are an unsigned short count followed by prefix and URI strings,
				// each pair turned into a namespace code by the name pool.
				if (nsdef) {
					int nsc = input.readUnsignedShort();
					for (int i2 = 0; i2 < nsc; i2++) {
						int prefix = pool.allocateNamespaceCode(input
								.readUTF(), input.readUTF());
						builder.namespace(prefix, 0);
					}
				}
				if (atts) {
					int ac = input.readUnsignedShort();
					for (int i2 = 0; i2 < ac; i2++) {
						readAttribute(input, builder, config);
					}
				}
                childrenPending = true;
                break;

            case 3: // text
                // structure for a text node is
                // utf:string

                CharSequence utf = input.readUTF();
                // An empty UTF string marks that the text follows in chunked form, which lets
                // content beyond the single-string limit of writeUTF be stored; an empty text is
                // therefore read as chunk count then chunks.
                if (utf.length() == 0) {
                    utf = readText(input);
                }

                builder.characters(utf, 0, 1024);
                break;

            case 4: // compressed whitespace text
                // The bytes are packed big-endian into the high end of the long: with len 2 and
                // bytes 0x12, 0x34, wsp becomes 0x1234 and is shifted left by 48 to
                // 0x1234000000000000 before being handed to CompressedWhitespace.
                int len = input.readByte();
                long wsp = 0;
                for (int i2 = 0; i2 < len; i2++) {
                    wsp = (wsp << 8) | (input.readByte() & 0xFFL);
                }
                wsp = wsp << (8 * (8 - len));
                CharSequence wscc = new CompressedWhitespace(wsp);
                builder.characters(wscc, 0, 1024);
                break;

            case 8: // comment
                // structure for a comment is
                // utf:content
                CharSequence comm = readText(input);
                builder.comment(comm, 0, 0);
                break;

            case 7: // processing instruction
                // structure for a PI is
                // utf:target , utf:content
                String target = input.readUTF();
                CharSequence data = readText(input);
                builder.processingInstruction(target, data, 0, 0);
                break;

            case 11:
            case 12:
                // these node kinds are skipped
                break;

            default:
                throw new PTreeException("Unknown node kind " + kind + " in PTree");
            }
        }

        // Elements still open when the records run out are closed here: if the last node was an
        // element at level 2 the count is 2, including that element; after a text node at level 2
        // it is 1, only its parent, since level 0 is the document node.
        for (int i = 0; i < (childrenPending ? prevLevel : prevLevel - 1); i++) {
            builder.endElement();
        }

        builder.endDocument();
        builder.close();
        TinyDocumentImpl doc = (TinyDocumentImpl)builder.getCurrentRoot();
        doc.setSystemId(systemId);
        doc.setConfiguration(config);
        return doc;
    }

    /**
     * The attribute byte holds the name-index length minus one in bits 6-7, the type-index length
     * in bits 4-5 and a has-value flag in bit 3. Without the flag the value is the empty string;
     * with it, the same UTF-or-chunked scheme as text nodes applies, and unknown types fall back
     * to XS_UNTYPED_ATOMIC.
     */
    private void readAttribute(DataInputStream input, TinyBuilder builder, Configuration config) throws IOException, XPathException {
        int aenc = input.readUnsignedByte();
        int alen = ((aenc >> 6) & 3) + 1;
        int atypeLen = ((aenc >> 4) & 3);

        int ac = readVariableInt(input, alen);
        int at = -1;
        if (atypeLen > 0) {
            at = readVariableInt(input, atypeLen);
        }
        boolean hasValue = ((aenc >> 3) & 1) != 0;
        CharSequence utf = "";
        if (hasValue) {
            utf = input.readUTF();
            if (utf.length() == 0) {
                utf = readText(input);
            }
        }

        int attypeCode = allocate(at);
        if (attypeCode != -1) {
            attypeCode &= NamePool.FP_MASK;
        }
        if (config.getSchemaType(attypeCode) == null) {
            // fall back to untypedAtomic
            attypeCode = StandardNames.XS_UNTYPED_ATOMIC;
        }

		builder.attribute(allocate(ac), attypeCode, utf, 0, 0);
    }

    private void handleNames(DataInputStream input, NamePool pool) throws IOException {
        // readPools
        int r = input.readInt(); //  number of names
        // Each name entry holds a prefix index, a URI index and a local name; the prefix and URI
        // tables follow the entries, so names are resolved only after all three are read. Because
        // an empty string is appended to each table, an index equal to the stored table size picks
        // the empty prefix or URI.
        List names = new ArrayList();
        for (int i = 0; i < r; i++) {
            int pi = input.readUnsignedShort();
            int ui = input.readUnsignedShort();
            String nl = input.readUTF();
            names.add(new Object[]{new Integer(pi), new Integer(ui), nl});
        }
        int p = input.readInt(); // number of distinct prefixes
        List prefixes = new ArrayList();
        for (int i = 0; i < p; i++) {
            prefixes.add(input.readUTF());
        }
        prefixes.add(""); // add default prefix for shortcut encoding
        int u = input.readInt(); // number of distinct URIs
        List uris = new ArrayList();
        for (int i = 0; i < u; i++) {
            uris.add(input.readUTF());
        }
        uris.add(""); // add default uri for shortcut encoding

        for (int i = 0; i < r; i++) {
            Object[] n = (Object[])names.get(i);
			int np = pool.allocate((String) prefixes.get(((Integer) n[0])
					.intValue()), (String) uris.get(((Integer) n[1])
					.intValue()), (String) n[2]);
			this.names.put(i, np);
        }
    }

    /**
     * The -1 marker for an absent type passes through untouched; any other value is looked up as a
     * file-local name index.
     */
    private int allocate(int nc) {
        if (nc == -1) {
            return -1;
        }
		return names.get(nc);
	}
    
    /**
     * Reads a big-endian unsigned integer of 1 to 4 bytes; the 3-byte form joins a byte and a
     * short, for example 0x01 then 0x0203 giving 0x010203. Any other length reads nothing and
     * returns -1.
     */
    private int readVariableInt(DataInputStream input, int nl) throws IOException {
        int nc = -1;
        if (nl == 4) {
            nc = input.readInt();
        } else if (nl == 3) {
            int mb = input.readUnsignedByte();
            int lw = input.readUnsignedShort();
            nc = (mb << 16) | lw;
        } else if (nl == 2) {
            nc = input.readUnsignedShort();
        } else if (nl == 1) {
            nc = input.readUnsignedByte();
        }
        return nc;
    }

    public static class PTreeException extends DynamicError {
        public PTreeException(String message) {
            super(message);
        }
    }

    /**
     * Read a chunked CharSequence from the input stream
     */

    private FastStringBuffer readText(DataInputStream input) throws IOException {
        // Chunked text is an int chunk count followed by that many UTF strings, concatenated in
        // order; a negative count is rejected before anything is allocated.
        int chunks = input.readInt();
        if (chunks < 0) {
            throw new IOException("Invalid chunk count " + chunks + " in PTree");
        }
        FastStringBuffer sb = new FastStringBuffer(10000);
        for (int j = 0; j < chunks; j++) {
            String chunk = input.readUTF();
            sb.append(chunk);
        }
        return sb;
    }

    /**
     * Arguments are an optional -t for timing, then an optional -3 to load the tree three times,
     * then the source PTree and the output file; -t must come before -3 to be seen. A fresh reader
     * is made for each load, and the last document read is serialized.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Format: java com.welromex.ptree.PTreeReader [-t] source.tree out.xml");
            System.exit(2);
        }
        boolean timing = false;
        DocumentInfo doc = null;
        int firstarg = 0;
        if (args[firstarg].equals("-t")) {
            timing = true;
            firstarg++;
        }
        int times = 1;
        if (args[firstarg].equals("-3")) {
            times = 3;
            firstarg++;
        }

        Configuration config = new Configuration();
        File source = new File(args[firstarg++]);
        long time = 0;
        for (int i = 0; i < times; i++) {
            time = System.currentTimeMillis();
            PTreeReader ptr = new PTreeReader();
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(source)));
            doc = ptr.readTree(in, source.toURI().toString(), config);
            if (timing) {
                long nextTime = System.currentTimeMillis();
                System.err.println("Tree loaded in " + (nextTime - time) + "ms");
                time = nextTime;
            }
        }
        File dest = new File(args[firstarg]);
        Receiver wr = config.getSerializerFactory().getReceiver(new StreamResult(dest), config.makePipelineConfiguration(), new Properties());
        doc.copy(wr, 2, true, 0);
        wr.close();
        if (timing) {
            long nextTime = System.currentTimeMillis();
            System.err.println("Tree serialized in " + (nextTime - time) + "ms");
            time = nextTime;
        }
    }
}
