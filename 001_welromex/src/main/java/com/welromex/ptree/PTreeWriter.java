/*
 * Serializes a Saxon tiny tree into a compact binary stream, and offers a command-line entry that
 * parses an XML file, optionally stripping whitespace, and writes its tree to a file. writeTree
 * writes a header of counts, then a name table built by handleNames, then one record per node in
 * document order. Names are replaced by dense indices that allocateNameCode hands out and keeps in
 * the shared names list and codeIndex map, and the whole table is filled before any node record
 * refers to it. Small integers take one to four bytes whose length is packed into flag bytes, and
 * long strings are split into chunks by writeText.
 */
package com.welromex.ptree;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.Stripper;
import net.sf.saxon.om.AllElementStripper;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.sort.IntToIntHashMap;
import net.sf.saxon.tinytree.TinyDocumentImpl;
import net.sf.saxon.tinytree.TinyTextImpl;
import net.sf.saxon.tinytree.TinyTree;
import net.sf.saxon.tinytree.WhitespaceTextImpl;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

import org.xml.sax.SAXParseException;

/**
 * Create a binary serialization of a tiny tree.
 */

public class PTreeWriter {

    /**
     * Name pool of the tree being written, set at the start of writeTree and used to turn name
     * codes into prefix, URI and local name.
     */
    NamePool pool;
    /**
     * Dense name table: entry n is a three-string array of prefix, URI and local name, and n is
     * the index written in place of a pool name code.
     */
    List names = new ArrayList(500);
    /**
     * Maps a pool name code to its index in names; the constructor sets the missing-key value to
     * -1, which allocateNameCode reads as not yet seen.
     */
    IntToIntHashMap codeIndex = new IntToIntHashMap(500);

    public PTreeWriter() {
        codeIndex.setDefaultValue(-1);
    }


    /**
     * Writes the header, name table and node records to out, then closes out. names and codeIndex
     * are not cleared here, so a second call on the same instance writes a table that also holds
     * the earlier tree's names.
     */
    public void writeTree(TinyTree tree, DataOutputStream out) throws IOException {

        int numberOfNodes = tree.getNumberOfNodes();
        int[] nicknameArray = tree.getNameCodeArray();
        byte[] kindArray = tree.getNodeKindArray();
        short[] depthArray = tree.getNodeDepthArray();
        int[] typeArray = tree.getTypeCodeArray();
        int[] alphaArray = tree.getAlphaArray();
        int[] betaArray = tree.getBetaArray();
        CharSequence charBuffer = tree.getCharacterBuffer();
        CharSequence commentBuffer = tree.getCommentBuffer();
        int numberOfAttributes = tree.getNumberOfAttributes();
        int[] attNameArray = tree.getAttributeNameCodeArray();
        int[] attParentArray = tree.getAttributeParentArray();
        int[] attTypeArray = tree.getAttributeTypeCodeArray();
        CharSequence[] attValueArray = tree.getAttributeValueArray();
        int numberOfNamespaces = tree.getNumberOfNamespaces();
        int[] namespaceCodeArray = tree.getNamespaceCodeArray();
        int[] namespaceParentArray = tree.getNamespaceParentArray();

        pool = tree.getNamePool();

        // Header: a fixed marker int, two zero ints, then the node, attribute and namespace counts
        // and the length of the character buffer.
        out.writeInt(0xbee9ac1d);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(numberOfNodes);
        out.writeInt(numberOfAttributes);
        out.writeInt(numberOfNamespaces);
        out.writeInt(charBuffer.length());
        
        // The name table goes before the node records because element, type and attribute names in
        // the records are indices into it.
        handleNames(out, nicknameArray, typeArray, attNameArray, attTypeArray);

        for (int i = 0; i < numberOfNodes; i++) {
            // depth encoding: 0 = same as previous, 1 = one deeper, 2 = explicit byte, 3 = explicit int
            int depth = 0;
            // The first node always gets code 0. Example: depths 1 then 2 give code 1; depths 3
            // then 1 give code 2 plus a byte 1; a depth above 255 gets code 3 plus a four-byte
            // int.
            if (i != 0 && depthArray[i] != depthArray[i-1]) {
                if (depthArray[i]==depthArray[i-1]+1) {
                    depth = 1;
                } else if (depthArray[i]<=255) {
                    depth = 2;
                } else {
                    depth = 3;
                }
            }
            // The node kind shares this byte with the depth code, which sits in the top two bits.
            out.writeByte(kindArray[i] | (depth << 6));
            if (depth==2) {
                out.writeByte(depthArray[i]);
            } else if (depth==3) {
                out.writeInt(depthArray[i]);
            }

            switch (kindArray[i]) {
            case Type.ELEMENT: {
                int nodeNameCode = allocateNameCode(nicknameArray[i]);
                int nicknameLen = integerLength(nodeNameCode);

                // Flag byte: bits 7-6 hold the name index length minus one, bit 5 marks
                // attributes, bit 4 marks namespaces, bits 3-2 the type index length. Example:
                // name index 300 has length 2, so an element with attributes only starts with 64 |
                // 32 = 96.
                int b = ((nicknameLen-1) << 6) | ((alphaArray[i]>=0 ? 32 : 0) |
                        (betaArray[i]>=0 ? 16 : 0));

                int typeLen = 0;
                int typeCode = 0;
                // A type index is written only when the tree has type codes and this element has
                // one; otherwise bits 3-2 stay zero and no type bytes follow.
                if (typeArray!=null && typeArray[i]>=0) {
                    typeCode = allocateNameCode(typeArray[i]);
                    typeLen = integerLength(typeCode);
                    b |= (typeLen&3) << 2;
                }
                out.writeByte(b);

                writeVariableInt(out, nodeNameCode, nicknameLen);
                if (typeLen > 0) {
                    writeVariableInt(out, typeCode, typeLen);
                }

                // The element's namespaces start at betaArray[i]; counting stops at the first
                // entry whose parent is another node, so only that run is written, as a short
                // count followed by prefix and URI pairs.
                if (betaArray[i] >= 0) {
                    int ns = betaArray[i];
                    int count = 0;
                    while (ns < numberOfNamespaces) {
                        if (namespaceParentArray[ns++] == i) {
                            count++;
                        } else {
                            break;
                        }
                    }
                    out.writeShort(count);
                    for (int n=0; n<count; n++) {
                        int code = namespaceCodeArray[betaArray[i]+n];
                        String prefix = pool.getPrefixFromNamespaceCode(code);
                        String uri = pool.getURIFromNamespaceCode(code);
                        out.writeUTF(prefix);
                        out.writeUTF(uri);
                    }
                }

                // Attributes are counted the same way from alphaArray[i]; each is passed to
                // writeAttribute with its name index, its type index or -1 when untyped, and its
                // value.
                if (alphaArray[i] >= 0) {
                    int att = alphaArray[i];
                    int count = 0;
                    while (att < numberOfAttributes) {
                        if (attParentArray[att++] == i) {
                            count++;
                        } else {
                            break;
                        }
                    }
                    out.writeShort(count);
                    for (int a=0; a<count; a++) {
                        int attType = -1;
                        if (attTypeArray!=null && attTypeArray[alphaArray[i]+a]>=0) {
                            attType = allocateNameCode(attTypeArray[alphaArray[i]+a]);
                        }
                        writeAttribute(out,
                                allocateNameCode(attNameArray[alphaArray[i]+a]),
                                attType,
                                attValueArray[alphaArray[i]+a].toString());
                    }
                }

                break;
            }
            case Type.TEXT: {
                CharSequence cs = TinyTextImpl.getStringValue(tree, i);
                String s = cs.toString();
                // writeUTF throws when the text's modified UTF-8 form is too long; the text then
                // follows in chunked form after an empty string.
                try {
                    out.writeUTF(s);
                } catch (UTFDataFormatException utf) {
                    // too long for writeUTF: write an empty marker followed by the chunked text
                    out.writeUTF(""); // emergency value
                    writeText(s, out); 
                }
                break;
            }
            case Type.WHITESPACE_TEXT: {
                // The long is read as bytes from its high end, stopping at the first zero byte.
                // Example: if the top three bytes are non-zero and the fourth is zero, len is 3
                // and those three bytes follow the length byte.
                long val = WhitespaceTextImpl.getLongValue(tree, i);
                int len = 0;
                for (int b = 56; b >= 0; b -= 8) {
                    byte wsByte = (byte)((val>>>b) & 255L);
                    if (wsByte != 0) {
                        len++;
                    } else {
                        break;
                    }
                }
                out.writeByte((byte)len);
                for (int b = 56; b >= 0; b -= 8) {
                    byte wsByte = (byte)((val>>>b) & 255L);
                    if (wsByte != 0) {
                        out.writeByte(wsByte);
                    } else {
                        break;
                    }
                }
                break;
            }
            case Type.PROCESSING_INSTRUCTION: {
                // Processing instruction and comment text lies in the comment buffer at offset
                // alphaArray[i] with length betaArray[i]; the target is written from the node's
                // local name.
                CharSequence piText = commentBuffer.subSequence(
                        alphaArray[i], alphaArray[i]+betaArray[i]);
                out.writeUTF(pool.getLocalName(nicknameArray[i]));
                writeText(piText.toString(), out);
                break;
            }

            case Type.COMMENT: {
                CharSequence comText = commentBuffer.subSequence(
                        alphaArray[i], alphaArray[i]+betaArray[i]);
                writeText(comText.toString(), out);
                break;
            }

            // Other node kinds get only the kind-and-depth byte.
            default:
                // no action
            }

        }
        // This also closes the file stream that main wraps in out.
        out.close();
    }

    /**
     * Writes the low len bytes of code, most significant first; len comes from integerLength, and
     * any value outside 1 to 4 writes nothing.
     */
    private void writeVariableInt(DataOutputStream out, int code, int len) throws IOException {
        if (len==4) {
            out.writeInt(code);
        } else if (len==3) {
            out.writeByte(code >>> 16);
            out.writeByte(code >>> 8);
            out.writeByte(code);
        } else if (len==2) {
            out.writeByte(code >>> 8);
            out.writeByte(code);
        } else if (len==1) {
            out.writeByte(code);
        }
    }

    /**
     * Indexes every name and type code from all four arrays first, so the node loop only ever
     * finds existing indices. Then writes the name count and, per name, a short prefix index, a
     * short URI index and the local name; the prefix and URI tables follow, so those indices point
     * into tables written after the names.
     */
    private void handleNames(DataOutputStream out, int[] nicknameArray, int[] typeArray, int[] attNameArray, int[] attTypeArray) throws IOException {
        indexNames(nicknameArray);
        indexNames(typeArray);
        indexNames(attNameArray);
        indexNames(attTypeArray);

        out.writeInt(names.size());
        HashMap uris = new HashMap(16);
        List uriValues = new ArrayList(16);
        HashMap prefixes = new HashMap(16);
        List prefixValues = new ArrayList(16);
        for (int j = 0; j < names.size(); j++) {
            String[] qname = (String[])names.get(j);

            Object prefixen = prefixes.get(qname[0]);
            if (prefixen==null) {
                // Prefix and URI indices are assigned in first-seen order and kept as Short
                // values, which is how they are written below.
                prefixen = new Short((short)prefixes.size());
                prefixes.put(qname[0], prefixen);
                prefixValues.add(qname[0]);
            }
            Object patter = uris.get(qname[1]);
            if (patter==null) {
                patter = new Short((short)uris.size());
                uris.put(qname[1], patter);
                uriValues.add(qname[1]);
            }

            out.writeShort(((Short)prefixen).shortValue());
            out.writeShort(((Short)patter).shortValue());
            // A null local name is stored and written as an empty string.
            if (qname[2]==null) {
                qname[2] = "";
            }
            out.writeUTF(qname[2]);
        }

        out.writeInt(prefixes.size());
        for (int p=0; p<prefixValues.size(); p++) {
            out.writeUTF((String)prefixValues.get(p));
        }

        out.writeInt(uris.size());
        for (int p=0; p<uriValues.size(); p++) {
            out.writeUTF((String)uriValues.get(p));
        }

    }

    /**
     * Negative entries mean no name and are skipped; a null array, such as an absent type array,
     * is ignored.
     */
    private void indexNames(int[] nickArray) {
        if (nickArray!=null) {
            for (int i = 0; i < nickArray.length; i++) {
                if (nickArray[i]>=0) {
                    allocateNameCode(nickArray[i]);
                }
            }
        }
    }

    /**
     * Returns the dense index for a pool code, adding the code's prefix, URI and local name to
     * names the first time the code is seen. Example: codes 1024, 2048, 1024 return 0, 1, 0.
     */
    private int allocateNameCode(int code) {
        int recyc = codeIndex.get(code);
        if (recyc==-1) {
            String prefix = pool.getPrefix(code);
            String uri = pool.getURI(code);
            String local = pool.getLocalName(code);
            String[] qname = new String[]{prefix, uri, local};
            int index = names.size();
            names.add(qname);
            codeIndex.put(code, index);
            return index;
        } else {
            return recyc;
        }
    }

    /**
     * Byte count for writeVariableInt: negative values need 4, and the thresholds 255, 65535 and
     * 16777216 choose 1, 2, 3 or 4. Example: 254 gives 1 and 255 gives 2.
     */
    private int integerLength(int numb) {
        if (numb < 0) {
            return 4;
        } else if (numb < 255) {
            return 1;
        } else if (numb < 65535) {
            return 2;
        } else if (numb < 16777216) {
            return 3;
        } else {
            return 4;
        }
    }

    /**
     * Flag byte: bits 7-6 hold the name index length minus one, bits 5-4 the type index length
     * when typeCode is not -1, and bit 3 is set when the value is non-empty; an empty value writes
     * no string.
     */
    private void writeAttribute(DataOutputStream out, int nicknameCode, int typeCode, String value) throws IOException {
        int nicknameLen = integerLength(nicknameCode);
        int b = (nicknameLen - 1) << 6;

        int typeCodeLen = integerLength(typeCode);
        if (typeCode >= 0) {
            b = b | ((typeCodeLen & 3) << 4);
        }

        b |= (value.length()>0 ? 8 : 0);
        out.writeByte(b);

        writeVariableInt(out, nicknameCode, nicknameLen);
        if (typeCode >= 0) {
            writeVariableInt(out, typeCode, typeCodeLen);
        }
        if (value.length() > 0) {
            // Overlong values fall back to an empty string followed by writeText chunks, as text
            // nodes do.
            try {
                out.writeUTF(value);
            } catch (UTFDataFormatException utf) {
                out.writeUTF(""); // emergency value
                writeText(value, out); 
            }
        }
    }


    private void writeText(CharSequence value, DataOutputStream out) throws IOException {
        // DataOutputStream.writeUTF fails on any string whose UTF-8 representation is longer
        // than 64K bytes. Chop it up into smaller chunks.

        if (value == null) {
            value = "";
        }

        int len = value.length();
        // Number of 10000-character chunks, rounded up; 10000 characters take at most 30000 bytes
        // in modified UTF-8, below the writeUTF limit. Example: 25000 characters give 3 chunks of
        // 10000, 10000 and 5000; an empty string writes only a zero count.
        int chunk = (len + 9999) / 10000;
        int offset = 0;
        out.writeInt(chunk);
        for (int i=0; i<chunk; i++) {
            // End index of this chunk, capped at the text length.
            int pairs = Math.min(offset + 10000, len);
            out.writeUTF(value.subSequence(offset, pairs).toString());
            offset += 10000;
        }
    }

    public static void main(String[] args) throws Exception {
        // Arguments: an optional -strip flag first, then the source XML file and the output file.
        if (args.length < 2) {
            System.err.println("Format: java com.welromex.PTreeWriter [-strip] source.xml out.tree");
            System.exit(2);
        }
        int argp = 0;
        boolean strip = false;
        if (args[argp].equals("-strip")) {
            strip = true;
            argp++;
        }

        DocumentInfo doc = build(new File(args[argp++]), strip);
        File outFile = new File(args[argp]);
        FileOutputStream fos = new FileOutputStream(outFile);
        DataOutputStream dos = new DataOutputStream(fos);
        // getTree needs the built document to be a TinyDocumentImpl; writeTree closes dos when it
        // is done.
        TinyTree tree = ((TinyDocumentImpl)doc).getTree();
        new PTreeWriter().writeTree(tree, dos);
    }

    /**
     * Parses input into a document, stripping all whitespace-only text when strip is set.
     */
    private static DocumentInfo build(File input, boolean strip) throws XPathException {
        Stripper stripper = null;
        if (strip) {
            stripper = AllElementStripper.getInstance();
            stripper.setStripAll();
        }
        StreamSource source = new StreamSource(input.toURI().toString());
        Configuration config = new Configuration();
        try {
            return (Builder.build(source, stripper, config).getDocumentRoot());
        } catch (XPathException err) {
            Throwable cause = err.getException();
            if (cause != null && cause instanceof SAXParseException) {
                SAXParseException spe = (SAXParseException) cause;
                if (spe.getException() instanceof RuntimeException) {
                    config.reportFatalError(err);
                }
            } else {
                while (err.getException() instanceof XPathException) {
                    err = (XPathException) err.getException();
                }
                config.reportFatalError(err);
            }
            throw err;
        }
    }

}
