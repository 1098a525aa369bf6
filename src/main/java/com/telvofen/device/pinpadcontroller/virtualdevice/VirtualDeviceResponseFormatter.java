/*
 * Builds recorded-response XML text in the layout that VirtualDeviceResponseParser searches: a
 * Response element carrying MethodName, which wraps MethodSpecificData, which wraps either
 * CallBack entries or a FeatureList. The three public Format methods each build one CallBack with
 * Sequence 1 and a type-specific child, then pass it to wrapResponse. GetSupportedFeatures instead
 * asks a device which features it supports, wraps that list with Sequence All, and parses the text
 * back into a DOM element.
 */
package com.telvofen.device.pinpadcontroller.virtualdevice;

import android.text.TextUtils;

import com.telvofen.device.pinpadcontroller.common.PinPadDevice;
import com.telvofen.device.pinpadcontroller.enums.DeviceEnums;
import com.telvofen.logger.LogLevel;
import com.telvofen.logger.Logger;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class VirtualDeviceResponseFormatter {

    private static final String logTag = "VirtualDeviceResponseFormatter";

    public static String FormatOnDeviceResponseCallbackMethod(String MethodName, String responseCode){
        String returnVal = "";

        // The method name and the response code must both be non-null and non-empty; otherwise
        // nothing is built and the empty string is returned.
        if (MethodName != null && MethodName.length() != 0 && responseCode != null && responseCode.length() != 0) {
            String newLine = "\n";
            String responseBody = "      <CallBack Sequence = \"" + "1" + "\">" + newLine +
                    "        <CallBackType>ONDEVICERESPONSE</CallBackType>" + newLine +
                    "        <ResponseCode>"+ responseCode + "</ResponseCode>" + newLine +
                    "      </CallBack>";
            returnVal = wrapResponse(MethodName, responseBody);
        }
        return returnVal;
    }

    /**
     * Unlike the other formatters, this one has no empty-input check. Applications are joined with
     * commas, so [A, B] gives A,B, which virtualDevice.runCallBackMethods splits back on commas.
     */
    public static String FormatRequestSelectApplicationCallbackMethod(String MethodName, List<String> listOfApplications){
        String newLine = "\n";
        String responseBody = "      <CallBack Sequence = \"" + "1" + "\">" + newLine +
                "        <CallBackType>REQUESTSELECTAPPLICATION</CallBackType>" + newLine +
                "        <ListApplications>" + TextUtils.join(",", listOfApplications) + "</ListApplications>" + newLine +
                "      </CallBack>";
        return wrapResponse(MethodName, responseBody);
    }

    public static String FormatOnCardDataReadCallbackMethod(String MethodName, String responseCode, String cardDataBase64){
        String returnVal = "";
        // Only the method name and response code are checked. cardDataBase64 is inserted as given,
        // so a null becomes the text null.
        if (MethodName != null && MethodName.length() != 0 && responseCode != null && responseCode.length() != 0) {
            String newLine = "\n";
            String responseBody = "      <CallBack Sequence = \"" + "1" + "\">" + newLine +
                    "        <CallBackType>ONCARDDATAREAD</CallBackType>" + newLine +
                    "        <ResponseCode>"+ responseCode + "</ResponseCode>" + newLine +
                    "        <CardData>" + cardDataBase64 + "</CardData>" + newLine +
                    "      </CallBack>";
            returnVal = wrapResponse(MethodName, responseBody);
        }
        return returnVal;
    }

    /**
     * The Response gets no Sequence attribute, so the parser accepts it for any call number.
     */
    private static String wrapResponse(String MethodName, String data){
        String formatter = "  <Response MethodName = \"%s\">" + "\n" +
                "    <MethodSpecificData>" + "\n" +
                "%s"  + "\n" +
                "    </MethodSpecificData>" + "\n" +
                "  </Response>";

        return String.format(formatter, MethodName, data);
    }

    /**
     * A Sequence of All also makes the parser accept this Response for every call number; the
     * parser compares that value ignoring case.
     */
    private static String wrapResponseAllSequences(String MethodName, String data){
        String formatter = "  <Response MethodName = \"%s\" Sequence=\"All\">" + "\n" +
                "    <MethodSpecificData>" + "\n" +
                "%s"  + "\n" +
                "    </MethodSpecificData>" + "\n" +
                "  </Response>";
        return String.format(formatter, MethodName, data);
    }

    public static Node GetSupportedFeatures(PinPadDevice device){
        StringBuilder sbReturn = new StringBuilder();
        sbReturn.append("      <FeatureList>\n");
        for (DeviceEnums.Features feature: DeviceEnums.Features.values()  ) {
            // Only features reported as supported get an element. Unsupported ones are left out,
            // and virtualDevice.supportsFeature also reads a missing element as false.
            if (device.supportsFeature(feature)){
                sbReturn.append("        <Feature FeatureName=\"" + feature.toString() + "\" Support = \"True\"/>\n");
            }
        }
        sbReturn.append("      </FeatureList>");

        Document doc = null;
        Element objElement = null;
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            // The layout matches the MethodSpecificData/FeatureList/Feature path that
            // virtualDevice.supportsFeature queries, and supportsFeature is the method name it
            // looks up.
            InputSource source = new InputSource( new StringReader(wrapResponseAllSequences("supportsFeature", sbReturn.toString())));
            doc = documentBuilder.parse( source );
            objElement = doc.getDocumentElement();
        } catch (Exception err) {
            // A parse failure is logged here, and the method then returns null.
            Logger.logEvent(logTag, err.getMessage(), LogLevel.Error);
        }

        return objElement;
    }
}
