/*
 * Delivers one recorded device callback to an IDevice listener after a pause. execute runs
 * doInBackground off the UI thread, where pauseAndPublish sleeps 1.5 seconds and then publishes
 * the callback. AsyncTask then calls onProgressUpdate on the UI thread, which passes the callback
 * to dispatchCallBack to call the matching listener method.
 */
package com.telvofen.device.pinpadcontroller.virtualdevice;

import android.os.AsyncTask;

import com.telvofen.device.pinpadcontroller.IDevice;
import com.telvofen.logger.LogLevel;
import com.telvofen.logger.Logger;

class CallBackDispatchTask extends AsyncTask<VirtualDeviceCallBack, VirtualDeviceCallBack, Void> {
    IDevice deviceCallback;

    public CallBackDispatchTask(IDevice deviceCallback) {
        this.deviceCallback = deviceCallback;
    }

    @Override
    protected Void doInBackground(VirtualDeviceCallBack... params) {
        return this.pauseAndPublish(params);
    }

    /**
     * Only the first argument is published, so any extra callbacks passed to execute go unused. An
     * interrupted sleep is logged, and the callback is still published.
     */
    protected Void pauseAndPublish(VirtualDeviceCallBack... callBack){
        //Slow down the Virtual Dispatch
        try {
            Thread.sleep(1500);
        }
        catch (InterruptedException e) {
            Logger.logEvent(virtualDevice.class.getSimpleName(), e.getMessage(), LogLevel.Error);
        }

        publishProgress(callBack[0]);
        return null;
    }

    protected void dispatchCallBack(VirtualDeviceCallBack... params){
        super.onProgressUpdate(params);
        // A callback type outside the three cases below matches nothing and calls no listener
        // method.
        VirtualDeviceCallBack callBack = params[0];
        //Emulate the Callback Methods
        switch (callBack.getCallBackType()) {
            case ONDEVICERESPONSE:
                deviceCallback.onDeviceResponse(callBack.getResponseCode());
                break;
            case ONCARDDATAREAD:
                deviceCallback.onCardDataRead(callBack.getResponseCode(), callBack.getCardData());
                break;
            case REQUESTSELECTAPPLICATION:
                deviceCallback.requestSelectApplication(callBack.getListApplications());
                break;
        }
    }

    @Override
    protected void onProgressUpdate(VirtualDeviceCallBack... params) {
        this.dispatchCallBack(params);
    }
}
