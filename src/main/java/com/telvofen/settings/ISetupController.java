package com.telvofen.settings;

import java.util.List;

/**
 * The Interface ISetupController.
 * Used by implementers to receive callbacks from calling functions in setup controller
 */
public interface ISetupController {

    void onScanResult(ResultCode responseCode, List<Device> discoveredDevices);

    void onTestCardReader(ResultCode responseCode);

}
