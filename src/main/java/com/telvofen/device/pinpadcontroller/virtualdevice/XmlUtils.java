/*
 * XML helpers for the virtual device package. File text is read and parsed into a DOM Document,
 * and nodes or whole documents are written back to text. Each helper logs failures and returns a
 * fallback (an empty document, "" or null) instead of throwing.
 */
package com.telvofen.device.pinpadcontroller.virtualdevice;

import com.telvofen.logger.LogLevel;
import com.telvofen.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

class XmlUtils {

    private static final String logTag = "XmlUtils";

    /*
        Parses the text; unreadable or empty text gives an empty document.
     */
    static Document convertStringToDocument(String xml) {
        try {
            // Failing to create the builder is the one case that returns null; a parse error below
            // returns an empty document instead.
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            if (xml == null || xml.trim().isEmpty()) {
                return builder.newDocument();
            }
            try {
                return builder.parse(new InputSource(new StringReader(xml)));
            } catch (Exception e) {
                Logger.logEvent(logTag, e.getMessage(), LogLevel.Error);
                return builder.newDocument();
            }
        } catch (Exception e) {
            Logger.logEvent(logTag, e.getMessage(), LogLevel.Error);
            return null;
        }
    }

    /*
        Reads the whole file as UTF-8 text; "" when it can't be read.
     */
    static String getXmlData(String filePath) {
        File file = new File(filePath);
        // The buffer is sized from the file length. A missing file gives 0 here and then fails to
        // open, so the result is "".
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            // read can return fewer bytes than asked, so the loop repeats until the buffer is full
            // or the stream ends. Only the bytes actually read are decoded, so a file that shrinks
            // meanwhile leaves no trailing zero bytes.
            while (read < data.length) {
                int count = in.read(data, read, data.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
            return new String(data, 0, read, "UTF-8");
        } catch (Exception e) {
            Logger.logEvent(logTag, e.getMessage(), LogLevel.Error);
            return "";
        }
    }

    /*
        The node's markup, its own start and end tags included.
     */
    static String getOuterXml(Node node) {
        return serialize(node, true);
    }

    static String convertDocumentToString(Document doc) {
        return serialize(doc, false);
    }

    private static String serialize(Node node, boolean omitDeclaration) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Documents keep the <?xml ...?> declaration, while single nodes omit it so their
            // markup can be placed inside other XML.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            Logger.logEvent(logTag, e.getMessage(), LogLevel.Error);
            return "";
        }
    }
}
