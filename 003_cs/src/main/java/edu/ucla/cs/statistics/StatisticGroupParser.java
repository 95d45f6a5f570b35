/*
 * Reads the statistics groups XML file into StatisticGroup objects with a DOM parser, with
 * external entities and external DTD loading turned off. Each element named group directly under
 * the root yields one group, whose name, title, subtitle and page come from child elements with
 * the matching tag names; its statistic list stays empty. Parser configuration, I/O and XML errors
 * are printed to standard error and an empty list is returned, while a tag with no content ends
 * the process.
 */
package edu.ucla.cs.statistics;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class StatisticGroupParser {

    /**
     * fileName goes to DocumentBuilder.parse(String), which treats it as a URI.
     */
    public ArrayList<StatisticGroup> parse(String fileName) {
        ArrayList<StatisticGroup> groups = new ArrayList<StatisticGroup>();
        //get a factory
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            //do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            //get a new instance of parser
            DocumentBuilder db = dbf.newDocumentBuilder();
            //parse the XML-File
            Document doc = db.parse(fileName);
            //root element
            Element root = doc.getDocumentElement();

            // getChildNodes also returns the text and comment nodes between groups; the name test
            // below skips them, since only the elements are named group.
            NodeList rootNodeList = root.getChildNodes();

            for (int i = 0; i < rootNodeList.getLength(); i++) {
                // Only direct children of the root are examined; group elements nested deeper are
                // ignored.
                if (rootNodeList.item(i).getNodeName().compareTo("group") == 0) {
                    StatisticGroup group = new StatisticGroup();
                    NodeList statisticChild = rootNodeList.item(i).getChildNodes();
                    for (int j = 0; j < statisticChild.getLength(); j++) {
                        Node child = statisticChild.item(j);
                        // Whitespace text between tags is skipped, unknown element names have no
                        // effect, and a repeated tag overwrites the earlier value.
                        if (child.getNodeType() == Node.ELEMENT_NODE) {
                            try {
                                if (child.getNodeName().compareTo("group-name") == 0) {
                                    // The value is the first child's node value, taken as it is
                                    // without trimming; an empty tag has no child, so the
                                    // NullPointerException that follows is caught below.
                                    String value = child.getFirstChild().getNodeValue();
                                    group.setGroupName(value);
                                }
                                if (child.getNodeName().compareTo("group-title") == 0) {
                                    String value = child.getFirstChild().getNodeValue();
                                    group.setGroupTitle(value);
                                }
                                if (child.getNodeName().compareTo("group-subtitle") == 0) {
                                    String value = child.getFirstChild().getNodeValue();
                                    group.setGroupSubTitle(value);
                                }
                                if (child.getNodeName().compareTo("group-page") == 0) {
                                    String value = child.getFirstChild().getNodeValue();
                                    group.setGroupPage(value);
                                }
                            } catch (NullPointerException nEx) {
                                // A tag with no value is fatal: the message names the tag, and
                                // System.exit(1) stops the whole JVM instead of returning a
                                // partial list.
                                System.out.println("Groups file bad formed: the tag " + child.getNodeName() + " is missing the value");
                                System.exit(1);
                            }
                        }
                    }
                    // A group is added even if none of its four tags appeared, and those fields
                    // are then left null.
                    groups.add(group);
                }
            }

        } catch (ParserConfigurationException pce) {
            pce.printStackTrace(System.err);
        } catch (IOException ioe) {
            ioe.printStackTrace(System.err);
        } catch (SAXException se) {
            se.printStackTrace(System.err);
        }
        return groups;
    }

    public void writeStatistic() {
    }
}
