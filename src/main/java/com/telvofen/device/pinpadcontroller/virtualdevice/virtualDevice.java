/*
 * Replays recorded pin-pad responses in place of a physical device. Each operation bumps a
 * per-method call counter and asks VirtualDeviceResponseParser for that method's recorded
 * MethodSpecificData at that count. It then either reads a value out of the data (supportsFeature,
 * getDeviceEncryptedData) or turns each CallBack element into a VirtualDeviceCallBack handed to
 * its own CallBackDispatchTask. The counters live in a static map, so calls through any instance
 * advance the same sequence, and nothing here resets them. Apart from the feature asked about in
 * supportsFeature, operation arguments are not used.
 */
package com.telvofen.device.pinpadcontroller.virtualdevice;

import android.content.Context;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Log;

import com.openedgemobile.telvofen.edgemobilesdk.R;
import com.telvofen.device.pinpadcontroller.IDevice;
import com.telvofen.device.pinpadcontroller.common.PinPadDevice;
import com.telvofen.device.pinpadcontroller.enums.DeviceEnums;
import com.telvofen.device.pinpadcontroller.model.CardData;
import com.telvofen.device.pinpadcontroller.model.DeviceParameters;
import com.telvofen.device.pinpadcontroller.model.EmvCardData;
import com.telvofen.logger.LogLevel;
import com.telvofen.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public abstract class virtualDevice extends PinPadDevice {

    private static String logTag = "virtualDevice";
    protected IDevice mDeviceCallback;
    protected Context mContext;
    protected VirtualDeviceResponseParser mVirtualDeviceResponseParser;
    /**
     * Maps a method name to the sequence number its next call will get; a name that is absent
     * means the next call is number 1.
     */
    protected static HashMap<String, Integer> methodSequences = new HashMap<String, Integer>();

    /**
     * Only this constructor sets the listener and context; the no-argument constructor leaves both
     * null.
     */
    public virtualDevice(Context context, IDevice deviceCallback) {
        Logger.logEvent(logTag, "Icmp()", LogLevel.Info);
        Log.e("ICMP", "Icmp(Context context, IDevice deviceCallback)");
        mDeviceCallback = deviceCallback;
        mContext = context;
        mVirtualDeviceResponseParser = new VirtualDeviceResponseParser();
        // name receives a string resource id, not the text itself.
        this.name = R.string.device_virtual;
    }

    public virtualDevice() {
        mVirtualDeviceResponseParser = new VirtualDeviceResponseParser();
        this.name = R.string.device_virtual;
    }

    @Override
    public void listDevices() {
    }

    @Override
    public void connect(String deviceName) {

        // The device name is ignored. Which callbacks fire depends only on the recorded response
        // for connect and on how many times connect has run.
        runCallBackMethods("connect");
    }

    @Override
    public void startInteraction(DeviceParameters parameters){

        runCallBackMethods("startInteraction");
    }

    @Override
    public void disconnect() {
        runCallBackMethods("disconnect");
    }

    @Override
    public void startEmv(final DeviceParameters parameters){

        runCallBackMethods("startEmv");
    }

    @Override
    public void sendFinalConfirmResult() {

        runCallBackMethods("sendFinalConfirmResult");
    }

    @Override
    public void cancelCheckCard(){

        runCallBackMethods("cancelCheckCard");
    }

    @Override
    public boolean supportsFeature(DeviceEnums.Features feature){
        boolean returnVal = false;
        // Every query consumes one supportsFeature sequence number, whatever feature is asked, so
        // three queries read sequences 1, 2 and 3.
        int sequence = GetSequenceValueAndIncrement("supportsFeature");

        String responseXmlData = mVirtualDeviceResponseParser.getResponseDataForMethod("supportsFeature", sequence);

        Document doc = XmlUtils.convertStringToDocument(responseXmlData);
        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xpath = xPathFactory.newXPath();

        NodeList foundNodes = null;

        try {
            // The path starts at MethodSpecificData because the parser returns that element as the
            // root. FeatureName must equal the enum's toString text.
            XPathExpression expr = xpath.compile("/MethodSpecificData/FeatureList/Feature[@FeatureName='" + feature + "']");
            foundNodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
        } catch (XPathExpressionException err){
            Logger.logEvent(logTag, err.getMessage(), LogLevel.Error);
        }

        // No matching Feature, more than one match, or a missing Support attribute all give false.
        // Boolean.valueOf accepts true in any case, so the formatter's True counts as true.
        if (foundNodes !=null && foundNodes.getLength() == 1) {
            NamedNodeMap attributes = foundNodes.item(0).getAttributes();
            if (attributes.getNamedItem("Support") == null) {
                Logger.logEvent(logTag,"Feature Requested: " + feature + " Supported: False", LogLevel.Info);
            }
            else {
                returnVal = Boolean.valueOf(attributes.getNamedItem("Support").getNodeValue());
            }
        }
        else{
            Logger.logEvent(logTag,"Feature Requested: " + feature + " Supported: False", LogLevel.Info);
        }

        return returnVal;
    }

    @Override
    public void completeDeviceInteraction(String responseCode, String issuerAuthData, String script1, String script2) {

        runCallBackMethods("completeDeviceInteraction");
    }

    @Override
    public void setSelectedApplication(int selection){

        runCallBackMethods("setSelectedApplication");
    }

    @Override
    public String getDeviceEncryptedData(CardData cardData){
        int sequence = GetSequenceValueAndIncrement("getDeviceEncryptedData");

        String data = mVirtualDeviceResponseParser.getResponseDataForMethod("getDeviceEncryptedData", sequence);
        // Yields the text between the first pair of DeviceEncryptedData tags in the recorded
        // response, or the empty string if there are none.
        return extractValueFromXmlString(data, "DeviceEncryptedData");
    }

    @Override
    public void releaseResources(){
        runCallBackMethods("releaseResources");
    }

    /**
     * The first call for a name returns 1 and stores 2; later calls return the stored value and
     * store one more. Three connect calls get 1, 2 and 3 and leave 4 stored.
     */
    protected int GetSequenceValueAndIncrement(String MethodName){
        int sequence = 1;

        if (methodSequences.containsKey(MethodName)){
            sequence = methodSequences.get(MethodName);
            methodSequences.put(MethodName, sequence + 1);
        }
        else{
            methodSequences.put(MethodName, 2);
        }
        return sequence;
    }

    protected String extractValueFromXmlString(String xmlData, String xmlElementName) {
        String returnvalue = "";

        try {
            // The opening tag may carry only a quoted numeric Sequence attribute, e.g. <CallBack
            // Sequence = "1">. Because > must follow at once, <CallBackType> is never taken for
            // <CallBack>, and Sequence All does not match.
            String openingElementWithAttribute = "(<" + xmlElementName + ")(\\s*Sequence\\s*=\\s*)?(\"\\d+\")?>";
            String closingElement = "</" + xmlElementName + ">";
            Pattern p = Pattern.compile(openingElementWithAttribute);
            Matcher m = p.matcher(xmlData);
            // With no match, group throws IllegalStateException, which the catch logs, so a
            // missing element yields the empty string.
            m.find();
            String result = m.group();
            int startIndex = xmlData.indexOf(result);
            int endIndex = xmlData.indexOf(closingElement);

            returnvalue = xmlData.substring(startIndex + result.length(), endIndex);
        } catch (Exception err){
            Logger.logEvent(logTag, err.getMessage(), LogLevel.Error);
        }

        return returnvalue;
    }
    /**
     * Returns each element's inner text in document order; two CallBack elements give a list of
     * two. Each search restarts at the previous closing tag. If a closing tag is missing,
     * substring throws, the error is logged, and the values found so far are returned.
     */
    protected List<String> extractValuesFromXmlString(String xmlData, String xmlElementName) {
        List<String> returnvalues = new ArrayList<>();

        try {
            String openingElementWithAttribute = "(<" + xmlElementName + ")(\\s*Sequence\\s*=\\s*)?(\"\\d+\")?>";
            String closingElement = "</" + xmlElementName + ">";
            Pattern p = Pattern.compile(openingElementWithAttribute);
            Matcher m = p.matcher(xmlData);

            int startIndex = 0;
            int endIndex = 0;

            while (m.find(endIndex)) {
                String result = m.group();
                startIndex = m.start();
                endIndex = xmlData.indexOf(closingElement, startIndex);
                String returnValue = xmlData.substring(startIndex + result.length(), endIndex);
                returnvalues.add(returnValue);
            }
        } catch (Exception err){
            Logger.logEvent(logTag, err.getMessage(), LogLevel.Error);
        }

        return returnvalues;
    }

    /**
     * The string is Base64 text of a Java-serialized object, decoded while ObjectInputStream reads
     * it. Null or empty input and any read failure give null. A rejected class raises
     * InvalidClassException, which is an IOException, so it also ends as null.
     */
    protected CardData DeserializeCardData(String cardDataSerialized){
        if (cardDataSerialized == null || cardDataSerialized.isEmpty()){
            return null;
        }

        byte[] data = cardDataSerialized.getBytes();
        try{
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(new Base64InputStream(bais, Base64.NO_PADDING | Base64.NO_WRAP)) {
                // the recording holds card data only: no other class is read back
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!desc.getName().equals(CardData.class.getName()) && !desc.getName().equals(EmvCardData.class.getName())) {
                        throw new InvalidClassException(desc.getName(), "not card data");
                    }
                    return super.resolveClass(desc);
                }
            };
            return (CardData) ois.readObject();
        } catch (ClassNotFoundException e) {
            Logger.logEvent(logTag, e.getMessage(), LogLevel.Error);
        } catch (IOException e) {
            Logger.logEvent(logTag, e.getMessage(), LogLevel.Error);
        }

        return null;
    }

    /**
     * Each call consumes one sequence number even when nothing is recorded; in that case data is
     * empty and no callback fires. Callbacks are handled in file order. Each follows a 500 ms
     * sleep on the calling thread, and each task waits a further 1.5 seconds before delivery.
     */
    protected void runCallBackMethods(String MethodName){
        //Check Response Objects for Callback methods
        int sequence = GetSequenceValueAndIncrement(MethodName);
        String data = mVirtualDeviceResponseParser.getResponseDataForMethod(MethodName, sequence);
        List<String> callbackObjects = extractValuesFromXmlString(data, "CallBack");
        for (String s:callbackObjects) {
            // Slow down the Dispatch
            try {
                Thread.sleep(500);
            }catch (InterruptedException e) {
                Logger.logEvent(logTag, e.getMessage(), LogLevel.Info);
            }

            VirtualDeviceCallBack callback = new VirtualDeviceCallBack();
            String callBackType = extractValueFromXmlString(s, "CallBackType");
            // An unknown or missing CallBackType makes valueOf throw IllegalArgumentException. It
            // is not caught here, so it leaves this method and the remaining callbacks are
            // skipped.
            callback.setCallBackType(VirtualDeviceCallBack.CallBackTypes.valueOf(callBackType));
            try {
                // A missing ResponseCode extracts as empty and valueOf throws. The error is logged
                // and setResponseCode is skipped, as happens for REQUESTSELECTAPPLICATION entries,
                // which the formatter writes without a code.
                String responseCode = extractValueFromXmlString(s, "ResponseCode");
                callback.setResponseCode(DeviceEnums.ResponseCodes.valueOf(responseCode));
            }catch(IllegalArgumentException err){
                Logger.logEvent(logTag, err.getMessage(), LogLevel.Info);
            }
            // A missing CardData element gives the empty string and therefore null card data.
            String cardDataSerialized = extractValueFromXmlString(s, "CardData");
            CardData cardData = DeserializeCardData(cardDataSerialized);
            callback.setCardData(cardData);
            String listApplications = extractValueFromXmlString(s, "ListApplications");
            // Names are separated by commas with any surrounding spaces, so A , B gives [A, B].
            // Without the element, the list setter is not called.
            if (listApplications.length() > 0 ){
                callback.setListApplications(Arrays.asList(listApplications.split("\\s*,\\s*")));
            }

            //Push the Callback Task Back to the UI Thread
            CallBackDispatchTask callBackDispatchTask = new CallBackDispatchTask(mDeviceCallback);
            // An AsyncTask instance can run only once, so each callback gets its own task.
            callBackDispatchTask.execute(callback);
        }
    }
}
