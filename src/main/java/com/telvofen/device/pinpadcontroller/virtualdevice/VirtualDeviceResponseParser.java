/*
 * Reads the recorded-response XML file afresh on every lookup and finds every element whose
 * MethodName attribute equals the requested name. It picks one of those elements according to the
 * call's sequence number. It returns the outer XML of that element's MethodSpecificData child, or
 * the empty string when no element qualifies.
 */
package com.telvofen.device.pinpadcontroller.virtualdevice;

import android.os.Environment;

import com.telvofen.logger.LogLevel;
import com.telvofen.logger.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VirtualDeviceResponseParser {

    /**
     * A fixed file under the external storage root. Because the file is read on each call, edits
     * to it apply from the next lookup.
     */
    private String responseFilePath = Environment.getExternalStorageDirectory().getPath() + "/EdgeLinkMobile/DeviceResponses.xml";
    private static final String logTag = "VirtualDeviceResponseParser";

    public VirtualDeviceResponseParser(){
    }

    public String getResponseDataForMethod(String MethodName, int sequence){
        Document doc = XmlUtils.convertStringToDocument(XmlUtils.getXmlData(responseFilePath));
        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xpath = xPathFactory.newXPath();

        NodeList foundNodes = null;
        try {
            // //node() searches the whole document, so any element with that MethodName attribute
            // matches, not only Response elements.
            XPathExpression expr = xpath.compile("//node()[@MethodName='" + MethodName + "']");

            foundNodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
        } catch (XPathExpressionException err){
            Logger.logEvent(logTag, err.getMessage(), LogLevel.Error);
        }

        //Method Not Found
        if (foundNodes.getLength() == 0){
            return "";
        }

        // With exactly one match, the Sequence attribute is never read. If that element has no
        // MethodSpecificData child, control falls through to the loop below.
        if (foundNodes.getLength() == 1){
            //This Method has ONLY ONE Response no Need to check Sequence
            NodeList methodNodeChildren = foundNodes.item(0).getChildNodes();
            for (int nodeIndex = 0; nodeIndex < methodNodeChildren.getLength(); nodeIndex++) {
                Node n = methodNodeChildren.item(nodeIndex);

                if (n.getNodeName().equals("MethodSpecificData")) {
                    return XmlUtils.getOuterXml(n);
                }
            }
        }

        Node nodeToUse = null;

        // A later qualifying match overwrites an earlier one, so the last one wins. Example:
        // elements with no Sequence, Sequence 2 and Sequence All, in that order; for call 2 all
        // three qualify and the All element is used.
        for(int i = 0; i < foundNodes.getLength(); i++){
            NamedNodeMap attributes = foundNodes.item(i).getAttributes();
            //If Method has specific Sequence response return that
            if (attributes.getNamedItem("Sequence") == null){
                nodeToUse = foundNodes.item(i);
            }

            else if (attributes.getNamedItem("Sequence").getNodeValue().length() > 0){
                // An empty Sequence disqualifies the element. All is matched ignoring case, so all
                // or ALL also qualify.
                if (attributes.getNamedItem("Sequence").getNodeValue().toUpperCase().equals("ALL")) {
                    nodeToUse = foundNodes.item(i);
                }
                else {
                    try{
                    // A non-numeric Sequence makes parseInt throw; the error is logged and that
                    // element is skipped.
                    if (sequence == Integer.parseInt(attributes.getNamedItem("Sequence").getNodeValue()))
                        nodeToUse = foundNodes.item(i);
                    }catch (Exception err) {
                        Logger.logEvent(logTag, err.getMessage(), LogLevel.Error);
                    }
                }
            }

        }

        if (nodeToUse != null) {
            NodeList methodNodeInnerChildren = nodeToUse.getChildNodes();
            for (int z = 0; z < methodNodeInnerChildren.getLength(); z++) {
                Node n = methodNodeInnerChildren.item(z);

                if (n.getNodeName().equals("MethodSpecificData")) {
                    return XmlUtils.getOuterXml(n);
                }
            }
        }
        Logger.logEvent(logTag, "Virtual Device Method Data Not Found: " + MethodName, LogLevel.Info);
        return "";
    }
}
