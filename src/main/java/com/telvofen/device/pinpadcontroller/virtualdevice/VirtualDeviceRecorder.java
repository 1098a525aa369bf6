/*
 * Each Record method builds a Response node with VirtualDeviceResponseFormatter, tagged with the
 * static method name. recordResponse then loads the file, creating it from createDefaultXml when
 * missing. A repeated method name adds a CallBack to the last Response; a new one appends a
 * numbered Response. The whole file is rewritten each time. The device and method name sit in
 * static fields, so getInstance and setMethodName must run before recording.
 */
package com.telvofen.device.pinpadcontroller.virtualdevice;

import android.os.Environment;
import android.util.Base64OutputStream;

import com.telvofen.device.pinpadcontroller.common.PinPadDevice;
import com.telvofen.device.pinpadcontroller.enums.DeviceEnums;
import com.telvofen.device.pinpadcontroller.model.CardData;
import com.telvofen.logger.LogLevel;
import com.telvofen.logger.Logger;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Records virtual device responses into an XML file on external storage.
 */

public class VirtualDeviceRecorder {
    /**
     * Static but assigned by the private constructor, so it is null until getInstance has run
     * once.
     */
    private static String fileName;
    private static VirtualDeviceRecorder instance;
    /**
     * Stays the same across recordings until setMethodName changes it; it starts as an empty
     * string.
     */
    private static String methodName = "";
    private static PinPadDevice pinPadDevice;
    private final static String logTag = VirtualDeviceRecorder.class.getSimpleName();

    public static void setMethodName(String methodName) {
        VirtualDeviceRecorder.methodName = methodName;
    }

    /**
     * Replaces the stored device on every call, so createDefaultXml describes the device from the
     * latest call.
     */
    public static VirtualDeviceRecorder getInstance(PinPadDevice device) {
        if (instance == null) {
            instance = new VirtualDeviceRecorder();
        }

        pinPadDevice = device;
        return instance;
    }

    private VirtualDeviceRecorder() {
        this.fileName = "DeviceResponses.xml";
    }

    private static void saveDocument(Document document) {
        writeToFile(XmlUtils.convertDocumentToString(document));
    }

    private void writeXml(String XmlToWrite) {
        writeToFile(XmlToWrite);
    }

    /**
     * Overwrites the file with the full string. It does not create the folder, so it depends on
     * recordResponse having run mkdirs; a missing folder or write failure is only logged.
     */
    private static void writeToFile(String stringToWrite) {
        File sdCardDir = Environment.getExternalStorageDirectory();
        sdCardDir = new File(sdCardDir.getAbsolutePath() + File.separator + "EdgeLinkMobile" + File.separator);

        try {

            if (sdCardDir.isDirectory()) {
                File file = new File(sdCardDir, fileName);
                try (Writer wr = new BufferedWriter(new FileWriter(file))) {
                    wr.write(stringToWrite);
                }
            } else {
                throw new IOException("Unable to create virtual device directory");
            }
        } catch (IOException e) {
            Logger.logEvent(logTag, e.getMessage(), LogLevel.Error);
        }
    }

    private void recordResponse(String xmlNodeToSave) {
        File dir = Environment.getExternalStorageDirectory();
        dir = new File(dir.getAbsolutePath() + File.separator + "EdgeLinkMobile" + File.separator);
        dir.mkdirs();

        try {
            if (dir.isDirectory()) {
                File deviceResponsesFile = new File(dir, fileName);

                if (!deviceResponsesFile.exists()) {
                    writeXml(createDefaultXml());
                }

                String fileFormattedData = XmlUtils.getXmlData(deviceResponsesFile.toString());
                Document deviceResponsesDoc = XmlUtils.convertStringToDocument(fileFormattedData);
                // //Response[last()] picks the last Response child of each parent, so item(0) is
                // the newest Response when all of them sit under the root. With no Response,
                // item(0) is null and getMethodName throws; the catch logs this and nothing is
                // saved.
                Node lastResponse = selectNodes(deviceResponsesDoc, "//Response[last()]").item(0);
                String lastResponseMethodName = getMethodName(lastResponse);

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource responseIs = new InputSource(new StringReader(xmlNodeToSave));
                Document responseDoc = db.parse(responseIs);
                Element responseNode = responseDoc.getDocumentElement();
                String responseMethodName = getMethodName(responseNode);

                if (lastResponseMethodName.equals(responseMethodName)) {
                    //Append as new callback instance
                    appendCallBack(deviceResponsesDoc, xmlNodeToSave);
                } else {
                    //Create a new instance
                    Node importedNode = deviceResponsesDoc.importNode(responseNode, true);
                    // Counts every element already carrying this MethodName: with two earlier
                    // Responses for it, the new one gets Sequence 3.
                    int sequence = nextSequence(deviceResponsesDoc, "//node()[@MethodName='" + getMethodName(importedNode) + "']");
                    ((Element) importedNode).setAttribute("Sequence", String.valueOf(sequence));
                    deviceResponsesDoc.getDocumentElement().appendChild(importedNode);
                }

                saveDocument(deviceResponsesDoc);
            } else {
                throw new IOException("Unable to create virtual device directory");
            }
        } catch (Exception e) {
            Logger.logEvent(logTag, e.getMessage(), LogLevel.Error);
        }
    }

    /**
     * The end index adds 11, the length of "</CallBack>". The opening tag must match exactly,
     * spaces around "=" included. A missing tag gives index -1, and the substring throws before
     * the try, landing in recordResponse's catch.
     */
    private void appendCallBack(Document deviceRespDoc, String sourceXmlResponseNode) {
        // Cut out the first CallBack element, up to and including its closing tag
        String callBackXml = sourceXmlResponseNode.substring(sourceXmlResponseNode.indexOf("<" + "CallBack" + " Sequence = \"1\">"), sourceXmlResponseNode.indexOf("</" + "CallBack" + ">") + 8 + 3);

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource responseIs = new InputSource(new StringReader(callBackXml));
            Document responseDoc = db.parse(responseIs);
            Element callBackNode = responseDoc.getDocumentElement();
            NodeList nodeList = selectNodes(deviceRespDoc, "//Response[last()]/MethodSpecificData");
            Node targetLocationNode = nodeList.item(nodeList.getLength() - 1);
            Node importedNode = deviceRespDoc.importNode(callBackNode, true);
            // The copied node carries Sequence 1, so it is renumbered after the CallBacks already
            // under the last Response: with two there, it becomes 3.
            int sequence = nextSequence(deviceRespDoc, "//Response[last()]/MethodSpecificData/CallBack");
            ((Element) importedNode).setAttribute("Sequence", String.valueOf(sequence));
            targetLocationNode.appendChild(importedNode);
        } catch (Exception e) {
            Logger.logEvent(logTag, e.getMessage(), LogLevel.Error);
        }
    }

    /**
     * Returns null after logging when the expression cannot be compiled or evaluated.
     */
    private static NodeList selectNodes(Document xmlDoc, String nodeExpression) {

        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        XPathExpression expr;
        NodeList nodeList = null;
        try {
            expr = xpath.compile(nodeExpression);
            nodeList = (NodeList) expr.evaluate(xmlDoc, XPathConstants.NODESET);
        } catch (Exception e) {
            Logger.logEvent(logTag, e.getMessage(), LogLevel.Error);
        }
        return nodeList;
    }

    /**
     * One more than the number of matches, so none gives 1 and three give 4; an error also falls
     * back to 1.
     */
    private static int nextSequence(Document document, String xPathExpression) {
        int sequence = 1;
        try {
            XPathFactory xPathfactory = XPathFactory.newInstance();
            XPath xpath = xPathfactory.newXPath();
            XPathExpression expr = xpath.compile(xPathExpression);
            NodeList nodeList = (NodeList) expr.evaluate(document, XPathConstants.NODESET);

            if (nodeList.getLength() > 0) {
                sequence = nodeList.getLength() + 1;
            }
        } catch (Exception e) {
            Logger.logEvent(logTag, e.getMessage(), LogLevel.Error);
            sequence = 1;
        }

        return sequence;
    }

    /**
     * Throws NullPointerException for a null node or one without a MethodName attribute; callers'
     * catch blocks absorb it.
     */
    private static String getMethodName(Node node) {
        return node.getAttributes().getNamedItem("MethodName").getNodeValue();
    }

    /**
     * Returns an empty string, after printing the stack trace, when building the document fails.
     */
    public static String createDefaultXml() {
        String output;

        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document newDocument = docBuilder.newDocument();

            // root elements
            Element rootElement = newDocument.createElement("DeviceResponses");
            newDocument.appendChild(rootElement);

            Node importedDocument = newDocument.importNode(VirtualDeviceResponseFormatter.GetSupportedFeatures(pinPadDevice), true);
            rootElement.appendChild(importedDocument);

            output = XmlUtils.convertDocumentToString(newDocument);

        } catch (Exception e) {
            e.printStackTrace();
            output = "";
        }

        return output;
    }

    public void RecordOnDeviceResponseCallBackMethod(DeviceEnums.ResponseCodes responseCodes) {
        String xmlNodeToSave = VirtualDeviceResponseFormatter.FormatOnDeviceResponseCallbackMethod(methodName, responseCodes.toString());
        recordResponse(xmlNodeToSave);
    }

    public void RecordOnCardDataReadCallBackMethod(DeviceEnums.ResponseCodes responseCode, CardData cardData) {
        String serializedCardData = serializeCardData(cardData);
        String xmlNodeToSave = VirtualDeviceResponseFormatter.FormatOnCardDataReadCallbackMethod(methodName, responseCode.toString(),
                serializedCardData);
        recordResponse(xmlNodeToSave);
    }

    /**
     * Java-serializes the card data into Base64 with no padding or line breaks, giving one line of
     * ASCII that fits inside the XML. A CardData that cannot be serialized is logged and yields an
     * empty string.
     */
    private String serializeCardData(CardData cardData) {
        String output;

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ObjectOutputStream so;

        try {
            Base64OutputStream base64Output = new Base64OutputStream(bo, android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
            so = new ObjectOutputStream(base64Output);
            so.writeObject(cardData);
            // Closing before reading bo flushes the object stream and makes the Base64 stream
            // write its final partial group.
            so.close();
            output = bo.toString("UTF-8");
        } catch (Exception e) {
            Logger.logEvent(logTag, e.getMessage(), LogLevel.Error);
            output = "";
        }

        return output;
    }

    public void RecordRequestSelectApplicationCallBackMethod(List<String> listApplications) {
        String xmlNodeToSave = VirtualDeviceResponseFormatter.FormatRequestSelectApplicationCallbackMethod(methodName, listApplications);
        recordResponse(xmlNodeToSave);
    }
}
