/*
 * Runs a card payment transaction from a JSON request string through server-side validation, an
 * optional pin pad connection, card reading and gateway submission, and reports progress and the
 * final result to a registered callback. Every public transaction method funnels into
 * startTransaction, which starts an asynchronous validation task. When that task completes, it
 * opens a hosted pay page over a web socket, sends a cardless request straight to the gateway, or
 * builds a PinPadHandler and starts a device connection. Device events then arrive through the
 * IDevice callbacks, which step through response codes and pass card data to the handler chosen by
 * HandlerFactory. Shared mutable state (mResultCode, the previous and current response codes,
 * cancelRequested, and the static callback and context) links these callbacks, so registerCallback
 * must run before any transaction.
 */
package com.telvofen.transactions;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.google.gson.Gson;
import com.telvofen.device.pinpadcontroller.IDevice;
import com.telvofen.device.pinpadcontroller.PinPadHandler;
import com.telvofen.device.pinpadcontroller.bbpos.BbposConstants;
import com.telvofen.device.pinpadcontroller.common.PinPadDevice;
import com.telvofen.device.pinpadcontroller.enums.DeviceEnums;
import com.telvofen.device.pinpadcontroller.model.CardData;
import com.telvofen.device.pinpadcontroller.utils.DeviceUtils;
import com.telvofen.device.pinpadcontroller.virtualdevice.EnvironmentValidationTask;
import com.telvofen.device.pinpadcontroller.virtualdevice.IEnvironmentValidation;
import com.telvofen.device.pinpadcontroller.virtualdevice.VirtualDeviceBBPos;
import com.telvofen.device.pinpadcontroller.virtualdevice.VirtualDeviceRecorder;
import com.telvofen.logger.LogLevel;
import com.telvofen.logger.Logger;
import com.telvofen.logger.Utils;
import com.telvofen.settings.Device;
import com.telvofen.settings.ResultCode;
import com.telvofen.settings.ReturnCode;
import com.telvofen.transactions.gateway.APIResponse;
import com.telvofen.transactions.handlers.Common.BaseHandler;
import com.telvofen.transactions.handlers.HandlerFactory;
import com.telvofen.transactions.handlers.IHandler;
import com.telvofen.transactions.handlers.US.UsEmvHandler;
import com.telvofen.transactions.jsonrequest.Header;
import com.telvofen.transactions.jsonrequest.TransactionRequestModel;
import com.telvofen.transactions.legacy.DataHandler;
import com.telvofen.transactions.legacy.LegacyTransactionRequestModel;
import com.telvofen.transactions.traci.TraciResult;
import com.telvofen.transactions.utils.EmvUtils;
import com.telvofen.transactions.validation.IRequestValidation;
import com.telvofen.transactions.validation.RequestValidationTask;
import com.telvofen.transactions.validation.ValidationResult;
import com.telvofen.transactions.websocket.WebSocketCommunication;
import com.telvofen.transactions.websocket.WebSocketRequest;

import java.util.Date;
import java.util.List;

/**
 * Implements IDevice to receive pin pad events and IResponseHandler so the gateway and web socket
 * paths can deliver their final results through onFinalResponseReceived.
 */
public class TransactionController implements IDevice, IResponseHandler {

	private static final String logTag = "TransactionController";
	private LegacyTransactionRequestModel legacyRequest;
	protected ResultCode mResultCode;
	private CardData cardData;
	private PinPadHandler pinPadHandler;
	private IHandler handler;
	/**
	 * Static, so they are shared across instances and survive until releaseResources clears them;
	 * every result and progress update goes through callback.
	 */
	private static ITransactionController callback;
	private static Context context;
	private TransactionRequestModel transactionRequest;
	private List<String> aidList;
	/**
	 * Each device callback copies current into previous before storing the new code, so
	 * isCardReadAllowed can look back exactly one event.
	 */
	private DeviceEnums.ResponseCodes previousResponseCode;
	private DeviceEnums.ResponseCodes currentResponseCode;
	private static TransactionController instance = null;
	/**
	 * Set by cancelTransaction and consumed later by asynchronous Bluetooth events, which turn it
	 * into a CANCELLED result and reset it.
	 */
	private boolean cancelRequested = false;
	/**
	 * Taken from System.nanoTime when a device connection starts; isWithinReturnTimeout measures
	 * elapsed time against it.
	 */
	private long connectionStartTime;
	/**
	 * Parsed with Integer.parseInt on every NO_CARD check, so it must stay a plain integer string.
	 */
	private String returnTimeoutSeconds = "3";

	/**
	 * Lazily creates one shared instance; synchronized so concurrent first calls build only one.
	 * releaseResources sets instance to null, so the next call builds a fresh controller.
	 */
	public static synchronized TransactionController getInstance() {
		Logger.logEvent(logTag, "getInstance", LogLevel.Info);
		if (instance == null) {
			instance = new TransactionController();
		}
		return instance;

	}

	/**
	 * Registers the passed in {@link ITransactionController} responder and Android
	 * {@link Context}. Returns {@link ReturnCode}.INVALID_PARAMS if either is null,
	 * otherwise {@link ReturnCode}.SUCCESS.
	 */
	public ReturnCode registerCallback(Context iContext, ITransactionController iCallback) {
		Logger.logEvent(logTag, "registerCallback", LogLevel.Info);
		if (iCallback == null)
			return ReturnCode.INVALID_PARAMS;

		// The callback is stored before the context check, so a null context still leaves the new
		// callback registered even though INVALID_PARAMS is returned.
		TransactionController.callback = iCallback;
		if (iContext == null)
			return ReturnCode.INVALID_PARAMS;

		TransactionController.context = iContext;
		return ReturnCode.SUCCESS;

	}

	/**
	 * Only the two create methods pass a Device. The other entry points pass null, so they run
	 * cardless, use virtual playback, or end with DEVICE_REQUIRED if the request needs a card.
	 */
	public ReturnCode createSale(String pRequest, Device pDevice) {
		return startTransaction(pRequest, pDevice, TransactionType.CREATE_SALE);
	}

	public ReturnCode createAuth(String pRequest, Device pDevice) {
		return startTransaction(pRequest, pDevice, TransactionType.CREATE_AUTH);
	}

	public ReturnCode updateSale(String pRequest) {
		return startTransaction(pRequest, null, TransactionType.UPDATE_SALE);
	}

	public ReturnCode updateAuth(String pRequest) {
		return startTransaction(pRequest, null, TransactionType.UPDATE_AUTH);
	}

	public ReturnCode updateCapture(String pRequest) {
		return startTransaction(pRequest, null, TransactionType.UPDATE_CAPTURE);
	}

	public ReturnCode voidSale(String pRequest) {
		return startTransaction(pRequest, null, TransactionType.VOID_SALE);
	}

	public ReturnCode voidReturn(String pRequest) {
		return startTransaction(pRequest, null, TransactionType.VOID_RETURN);
	}

	public ReturnCode voidAuth(String pRequest) {
		return startTransaction(pRequest, null, TransactionType.VOID_AUTH);
	}

	public ReturnCode voidCapture(String pRequest) {
		return startTransaction(pRequest, null, TransactionType.VOID_CAPTURE);
	}

	public ReturnCode captureAuth(String pRequest) {
		return startTransaction(pRequest, null, TransactionType.CAPTURE_AUTH);
	}

	public ReturnCode returnSale(String pRequest) {
		return startTransaction(pRequest, null, TransactionType.RETURN_SALE);
	}

	public ReturnCode returnCapture(String pRequest) {
		return startTransaction(pRequest, null, TransactionType.RETURN_CAPTURE);
	}

	/**
	 * Relies on aidList having been stored by requestSelectApplication. An out-of-range index
	 * falls back to the first application: with three AIDs, index 5 or -1 both become 0.
	 */
	public ReturnCode selectApplication(int pIndex) {
		Logger.logEvent(logTag, "selectApplication", LogLevel.Info);
		int aidIndex = pIndex;
		if (aidIndex < 0 || aidIndex > (aidList.size() - 1))
			aidIndex = 0;
		pinPadHandler.getSelectedDevice().setSelectedApplication(aidIndex);
		return ReturnCode.SUCCESS;
	}

	/**
	 * SUCCESS here only means the cancel was requested. The CANCELLED result arrives later through
	 * onDeviceResponse once the device reports it has disconnected or the connection has timed
	 * out.
	 */
	public ReturnCode cancelTransaction() {
		Logger.logEvent(logTag, "cancelTransaction", LogLevel.Info);
		if (callback == null) {
			return ReturnCode.CALLBACK_NOT_REGISTERED;
		}
		// Cancelling is refused once mResultCode is PROCESSING, because by then a gateway request
		// has been sent.
		if (canCancelTransaction()) {
			// Waiting for a card: the card check is cancelled, and the later CHECK_CARD_CANCELLED
			// event disconnects, which then reports CANCELLED.
			if (currentResponseCode == DeviceEnums.ResponseCodes.SWIPE_INSERT || currentResponseCode == DeviceEnums.ResponseCodes.SWIPE
					|| currentResponseCode == DeviceEnums.ResponseCodes.SWIPE_INSERT_TAP) {
				cancelRequested = true;
				pinPadHandler.cancelCheckCard();
			} else if (currentResponseCode == DeviceEnums.ResponseCodes.BT_DEVICE_CONNECTED) {
				cancelRequested = true;
				pinPadHandler.disconnectDevice();
			} else if (mResultCode == ResultCode.CONNECTING) {
				cancelRequested = true;
			} else {
				return ReturnCode.NO_TRANSACTION_IS_IN_PROGRESS;			}
			return ReturnCode.SUCCESS;
		} else {
			return ReturnCode.CANCEL_FAILED;
		}
	}
	
	private ReturnCode startTransaction(String pRequest, Device pDevice, TransactionType pTransactionType) {
		// Resets the shared result code and the static TRACI result list, and restarts timing,
		// before any checks, so a rejected call still clears the previous transaction's state.
		mResultCode = ResultCode.UNKNOWN;
		Logger.logEvent(logTag, pTransactionType.toString() + " - " + Utils.maskJson(pRequest), LogLevel.Info);
		Logger.logEvent(logTag, "Process Transaction", LogLevel.Performance);
		BaseHandler.traciResults.clear();
		DataHandler.startTime = new Date();
		DataHandler.interMediateTime = new Date();
		if (callback == null)
			return ReturnCode.CALLBACK_NOT_REGISTERED;

		if (EmvUtils.isStringNullOrEmpty(pRequest))
			return ReturnCode.INVALID_REQUEST;
		// Only exceptions thrown before validateAndProcess returns become INVALID_REQUEST.
		// Returning SUCCESS means the transaction started; the outcome comes later through the
		// callback.
		try {
			validateAndProcess(pDevice, pRequest, pTransactionType);
		} catch (Exception e) {
			return ReturnCode.INVALID_REQUEST;
		}
		return ReturnCode.SUCCESS;
	}

	private void validateAndProcess(Device pDevice, String pRequest, TransactionType pTransactionType) {
		Logger.logEvent(logTag, "Validation API Request Sent", LogLevel.Performance);
		// Runs when validation completes. A non-null pay page URL selects the hosted page path;
		// otherwise the request is parsed and routed by whether it needs a card.
		RequestValidationTask validateTask = new RequestValidationTask(pRequest, new IRequestValidation() {
			@Override
			public void onValidatingRequest(ValidationResult result) {
				long diff = new Date().getTime() - DataHandler.interMediateTime.getTime();
				if(result.getPayPageURL() != null)
				Logger.logEvent(logTag, "PayPage API Response Received:" + String.format("%.3f", diff / 1000.0) + " seconds", LogLevel.Performance);
				else 
					Logger.logEvent(logTag, "Validation API Response Received:" + String.format("%.3f", diff / 1000.0) + " seconds", LogLevel.Performance);
				DataHandler.interMediateTime = new Date();
				if (result.isSuccess()) {
					if (result.getPayPageURL() == null) {
						// The request is parsed again into both models. If the request carries no
						// orderId, the reference id returned by validation is used instead.
						transactionRequest = new TransactionRequestModel(pRequest, pTransactionType);
						legacyRequest = transactionRequest.mapToLegacyRequestModel(transactionRequest);
						if (legacyRequest.orderId == null) {
							legacyRequest.orderId =  result.getReferenceId();
						}
						boolean isDeviceRequired = isDeviceInteractionRequired(legacyRequest);
						legacyRequest.platformToken = result.getPlatformToken();
						Device virtualDevice = null;
						// Virtual playback is used only when the caller passed no real device and
						// the header names the playback partner app.
						if (isDeviceRequired && isVirtualDevicePlayback(pDevice)) {
							virtualDevice = createVirtualDevice();
							if (virtualDevice == null){
								callback.onTransactionResult(new TransactionResponse(ResultCode.INVALID_REQUEST, null));
							}
						}
						// Any earlier pin pad is released before pinPadHandler is replaced for
						// this transaction.
						releasePinPad();
						if (virtualDevice != null) {
							pinPadHandler = new PinPadHandler(context, TransactionController.this, virtualDevice);
						}  else if(pDevice != null){
							pinPadHandler = new PinPadHandler(context, TransactionController.this, pDevice);
						}
						PinPadDevice pinPadDevice = null;
						if (virtualDevice != null || pDevice != null) {
							pinPadDevice = pinPadHandler.getSelectedDevice();
							// Stops here when device permissions are missing; this method sends no
							// result in that case.
							if (pinPadHandler != null && pinPadHandler.isPermissionsNotEnabled(pinPadDevice)) {
								return;
							}
						}
						// Handler selection takes the device, which is null on the cardless path,
						// so the factory chooses the handler for that case.
						handler = HandlerFactory.getHandlerObject(pinPadDevice);
						if (isDeviceRequired) {
							if (pinPadDevice == null) {
								callback.onTransactionResult(new TransactionResponse(ResultCode.DEVICE_REQUIRED, null));
							} else {
								// CONNECTING is the state that cancelTransaction and
								// BT_CONNECTION_TIMEOUT look for. connectionStartTime starts the
								// NO_CARD grace window.
								notifyProcessing(ResultCode.CONNECTING);
								DataHandler.interMediateTime = new Date();
								connectionStartTime = System.nanoTime();
								pinPadHandler.initiateConnection(true);
							}
						}else {
							// Marks the transaction as CARDLESS_TRANSACTION, which
							// handleFinalResponse checks so it does not release a pin pad that was
							// never connected.
							previousResponseCode = currentResponseCode;
							currentResponseCode = DeviceEnums.ResponseCodes.CARDLESS_TRANSACTION;
							handler.consolidatedTransaction(null, null, legacyRequest, transactionRequest);
							sendGatewayRequest();
						}
					} else {
						// Sends the pay page URL as progress data, then waits for the result over
						// the web socket.
						notifyProcessingWithData(ResultCode.HOSTED_PAY_PAGE_URL,result.getPayPageURL());
						startWebSocketTransaction(pRequest, pTransactionType, result);
					}
				} else {
					callback.onTransactionResult(new TransactionResponse(ResultCode.INVALID_REQUEST, result.getMessage()));
				}
			}
		});
		DataHandler.interMediateTime = new Date();
		// A raw request that contains the recording partner name must first pass the environment
		// access check before validation runs.
		if (pRequest.contains("oe_virtual_device_record")) {
			validateVirtualDeviceAccess(pRequest, validateTask, pTransactionType);	
		} else { 
			validateTask.execute(pTransactionType);
		} 
	}
	
	private void validateVirtualDeviceAccess(String pRequest, RequestValidationTask validateTask, TransactionType pTransactionType) {
		EnvironmentValidationTask accessCheckTask = new EnvironmentValidationTask(pRequest, new IEnvironmentValidation() {
			@Override
			public void onValidatingRequest(APIResponse result) {
				// Any status other than 200 ends the attempt as CANCELLED with a JSON error
				// message, and the validation task is never executed.
				if (result.getResponseCode() != 200) {
					callback.onTransactionResult(new TransactionResponse(ResultCode.CANCELLED, "{\"error\": \"Access to virtual device recording denied.\"}"));
				} else{
					validateTask.execute(pTransactionType);
				}
			}
		});
		accessCheckTask.execute();
	}
	
	/**
	 * This controller does not scan, so the scan callbacks are empty.
	 */
	@Override
	public void onBTScanResults(List<BluetoothDevice> pDevices, boolean pIsWifi) {

	}

	@Override
	public void onBTScanTimeout() {

	}

	@Override
	public void onBTScanStopped() {

	}

	@Override
	public void onCardDataRead(DeviceEnums.ResponseCodes pCurrentResponseCode, CardData pCardData) {

		// When recording, each device event is mirrored into the recorder before it is processed.
		if(isVirtualDeviceRecording()) {
			VirtualDeviceRecorder.getInstance(pinPadHandler.getSelectedDevice()).RecordOnCardDataReadCallBackMethod(pCurrentResponseCode, pCardData);
		}

		previousResponseCode = currentResponseCode;
		currentResponseCode = pCurrentResponseCode;
		Logger.logEvent(logTag, "onCardDataRead: " + pCurrentResponseCode.toString(), LogLevel.Info);
		// A null card payload keeps the card data from the previous read.
		if (pCardData != null) {
			cardData = pCardData;
		}
		boolean canProceed = false;
		long diff;
		switch (currentResponseCode) {
			// EMV_FINISH carries the card's updated data after the first gateway response and
			// triggers the second gateway request.
			case EMV_FINISH:
				diff = new Date().getTime() - DataHandler.interMediateTime.getTime();
				Logger.logEvent(logTag, "Receive Updated Card Data:" + String.format("%.3f", diff / 1000.0) + " seconds",
						LogLevel.Performance);
				DataHandler.interMediateTime = new Date();
				canProceed = handler.emvFinishTransaction(pCardData, legacyRequest, false);
				Logger.logEvent(logTag, "Second Gateway Request", LogLevel.Performance);
				break;
	
			case EMV_DECLINED_BY_CARD:
				diff = new Date().getTime() - DataHandler.interMediateTime.getTime();
				Logger.logEvent(logTag, "Receive Updated Card Data:EMV_DECLINED_BY_CARD" + String.format("%.3f", diff / 1000.0) + " seconds",
						LogLevel.Performance);
				DataHandler.interMediateTime = new Date();
				// If the processor response says the terminal could not go online, this returns
				// without sending anything or changing mResultCode.
				if (isUnableToGoOnline()) {
					return;
				}
				if (!((BaseHandler) handler).mIsDeclinedByProcessor) {
					canProceed = handler.emvFinishTransaction(pCardData, legacyRequest, true);
				}
				break;
			default:
				diff = new Date().getTime() - DataHandler.interMediateTime.getTime();
				Logger.logEvent(logTag, "Time to receive the card data from the device: " + String.format("%.3f", diff / 1000.0)
						+ " seconds", LogLevel.Performance);
				DataHandler.interMediateTime = new Date();
				// Any other code is a first card read, so the device-encrypted data is added and
				// the first gateway request is built.
				canProceed = handler.consolidatedTransaction(pCardData,
						pinPadHandler.getSelectedDevice().getDeviceEncryptedData(pCardData), legacyRequest, transactionRequest);
				Logger.logEvent(logTag, "First Gateway Request", LogLevel.Performance);
				break;
		}
		// A processor decline takes priority over canProceed: the result is reported at once from
		// the static TRACI list already collected.
		if (((BaseHandler) handler).mIsDeclinedByProcessor) {
			mResultCode = ResultCode.DECLINED;
			handleFinalResponse(BaseHandler.traciResults);
		} else if (canProceed) {
			sendGatewayRequest();
		} else {
			// When the handler cannot proceed, nothing is sent and the state drops back to
			// UNKNOWN, which keeps cancelTransaction allowed.
			mResultCode = ResultCode.UNKNOWN;
		}
	}

	/**
	 * Only a UsEmvHandler with a stored processor response can report this; every other handler
	 * yields false.
	 */
	private boolean isUnableToGoOnline() {
		if (handler instanceof UsEmvHandler && ((UsEmvHandler) handler).emvProcessorResponse !=null && ((UsEmvHandler) handler).emvProcessorResponse.responseCode.equals(BbposConstants.EMVRESPONSECODE_UNABLE_TO_GO_ONLINE)) {
			return true;
		}
		return false;
	}

	@Override
	public void onDeviceResponse(DeviceEnums.ResponseCodes pResponseCode) {
		Logger.logEvent(logTag, "onDeviceResponse:" + pResponseCode.toString(), LogLevel.Info);
		if(isVirtualDeviceRecording()) {
			VirtualDeviceRecorder.getInstance(pinPadHandler.getSelectedDevice()).RecordOnDeviceResponseCallBackMethod (pResponseCode);
		}
		previousResponseCode = currentResponseCode;
		currentResponseCode = pResponseCode;
		// Battery and ready prompts only notify. Codes such as CARD_REMOVED, CARD_BLOCKED and
		// BLUETOOTH_OFF set mResultCode and end the transaction through finishTransaction. Retry
		// codes notify and restart the card read.
		switch (pResponseCode) {

			case LOW_BATTERY_SWIPE:
				notifyProcessing(ResultCode.LOW_BATTERY_READY_TO_SWIPE);
				break;
			case LOW_BATTERY_INSERT_SWIPE:
				notifyProcessing(ResultCode.LOW_BATTERY_READY_TO_INSERT_SWIPE);
				break;
			case LOW_BATTERY_INSERT_SWIPE_TAP:
				notifyProcessing(ResultCode.LOW_BATTERY_READY_TO_INSERT_SWIPE_TAP);
				break;
			case CRITICAL_LOW_BATTERY:
				mResultCode = ResultCode.CRITICAL_LOW_BATTERY;
				finishTransaction(null);
				break;
			case APP_SELECTION_TIMEOUT:
				callback.onTransactionResult(new TransactionResponse(ResultCode.AIDSELECTIONTIMEOUT, null));
				break;
			case SWIPE_INSERT:
				// The prompt is suppressed when the previous event was a retry code that has
				// already notified. For example, BAD_SWIPE followed by SWIPE sends only the
				// BAD_SWIPE update.
				if (isCardReadAllowed()) {
	
					Logger.logEvent(logTag, "Read Secure CardData", LogLevel.Performance);
					notifyProcessing(ResultCode.READY_TO_INSERT_SWIPE);
				}
				break;
			case SWIPE:
				if (isCardReadAllowed()) {
	
					Logger.logEvent(logTag, "Read Secure CardData", LogLevel.Performance);
					notifyProcessing(ResultCode.READY_TO_SWIPE);
				}
				break;
			case SWIPE_INSERT_TAP:
				if (isCardReadAllowed()) {
					Logger.logEvent(logTag, "Read Secure CardData", LogLevel.Performance);
					notifyProcessing(ResultCode.READY_TO_INSERT_SWIPE_TAP);
				}
				break;
			case EMV:
				notifyProcessing(ResultCode.PROCESSING);
				handler.startInteractionForEmv(pinPadHandler.getSelectedDevice(), legacyRequest,
						DeviceEnums.CardReadMode.INSERT);
				break;
			case NO_CARD:
				// Gives a grace window after the connection starts. If nanoTimeInSeconds returns
				// 2, then 2 < 3 and the read restarts; at 3 or more the transaction ends with
				// CARDREAD_TIMEOUT.
				if (isWithinReturnTimeout()) {
					resumeDeviceInteraction();
				} else {
					mResultCode = ResultCode.CARDREAD_TIMEOUT;
					finishTransaction(null);
				}
				break;
			case CARD_REMOVED:
				mResultCode = ResultCode.CARD_REMOVED;
				finishTransaction(null);
				break;
			case CARD_BLOCKED:
				mResultCode = ResultCode.CARD_BLOCKED;
				finishTransaction(null);
				break;
			case COULDNT_READ_CARD:
				notifyProcessing(ResultCode.CARD_READ_FAILED);
				resumeDeviceInteraction();
				break;
			case BAD_SWIPE:
				notifyProcessing(ResultCode.BAD_SWIPE);
				resumeDeviceInteraction();
				break;
			case CHECK_CARD_CANCELLED:
				if (cancelRequested) {
					pinPadHandler.disconnectDevice();
				}
				break;
			case BLUETOOTH_OFF:
				mResultCode = ResultCode.BLUETOOTH_OFF;
				finishTransaction(null);
				break;
			case BT_DEVICE_CONNECTED:
				if (pinPadHandler != null) {
					pinPadHandler.isDeviceConnected = true;
				}
				// A cancel requested while connecting is carried out here by disconnecting as soon
				// as the device connects; otherwise the card read starts.
				if (cancelRequested) {
					pinPadHandler.disconnectDevice();
				} else {
					resumeDeviceInteraction();
				}
				break;
			case FAILED_TO_START:
				if (pinPadHandler != null) {
					// Retries the connection with false instead of the true used for the first
					// attempt.
					pinPadHandler.initiateConnection(false);
				}
				break;
			case BT_DEVICE_DISCONNECTED:
				if (cancelRequested) {
					mResultCode = ResultCode.CANCELLED;
					finishTransaction(null);
					cancelRequested = false;
				}
				break;
			case BT_CONNECTION_TIMEOUT:
				if (cancelRequested) {
					cancelRequested = false;
					mResultCode = ResultCode.CANCELLED;
					finishTransaction(null);
				} else if (mResultCode == ResultCode.CONNECTING) {
					mResultCode = ResultCode.CONNECTION_TIMEOUT;
					finishTransaction(null);
				}
				break;
			case LOCATION_PERMISSION_OFF:
				mResultCode = ResultCode.LOCATION_PERMISSION_NEEDED;
				finishTransaction(null);
				break;
			case USE_ICC:
				notifyProcessing(ResultCode.CARD_INSERT_REQUIRED);
				resumeDeviceInteraction();
				break;
			case FINAL_CARD_CONFIRM:
				pinPadHandler.sendFinalConfirmation();
				break;
			default:
				// Any unlisted code is reported as DECLINED progress only; no final result is sent
				// from this branch.
				notifyProcessing(ResultCode.DECLINED);
				break;
		}
	}

	/**
	 * True for the first event, or when the previous event was not BAD_SWIPE, USE_ICC or
	 * COULDNT_READ_CARD, whose own notifications already told the user what to do.
	 */
	private boolean isCardReadAllowed() {
		return previousResponseCode == null || (previousResponseCode != DeviceEnums.ResponseCodes.BAD_SWIPE
				&& previousResponseCode != DeviceEnums.ResponseCodes.USE_ICC
				&& previousResponseCode != DeviceEnums.ResponseCodes.COULDNT_READ_CARD);
	}

	/**
	 * Restarts card reading with mode NONE. It does nothing until both the handler and the pin pad
	 * exist.
	 */
	private void resumeDeviceInteraction() {
		if (handler != null && pinPadHandler != null) {
			handler.startDeviceInteraction(pinPadHandler.getSelectedDevice(),
					DeviceEnums.CardReadMode.NONE);
		}
	}

	@Override
	public void requestSelectApplication(List<String> pAidList) {

		if(isVirtualDeviceRecording()) {
			VirtualDeviceRecorder.getInstance(pinPadHandler.getSelectedDevice()).RecordRequestSelectApplicationCallBackMethod (pAidList);
		}

		// Stored so selectApplication can bound the index; the list is then passed on for the user
		// to choose from.
		aidList = pAidList;
		callback.onRequestAIDs(aidList);
	}

	@Override
	public void onTransactionTypeSelected(EGWTransactionType pTransactionType) {

	}

	@Override
	public void onPinRequestCallback(String pin) {

	}

	private void notifyProcessing(ResultCode iCode) {
		// Sends each state change only once: repeating the current code does nothing. Leaving
		// PROCESSING also cancels the pin pad timer.
		if (callback != null && mResultCode != iCode) {
			if ((mResultCode) == ResultCode.PROCESSING && pinPadHandler != null) {
				pinPadHandler.cancelTimer();
			}
			mResultCode = iCode;
			callback.onTransactionProcessing(new TransactionResponse(mResultCode, null));
		}

	}

	private void notifyProcessingWithData(ResultCode iCode, String pData){
		
		// Unlike notifyProcessing, HOSTED_PAY_PAGE_URL can be sent again even when it is already
		// the current code.
		if (callback != null && (mResultCode != iCode || mResultCode == ResultCode.HOSTED_PAY_PAGE_URL)) {
			if ((mResultCode) == ResultCode.PROCESSING && pinPadHandler != null) {
				pinPadHandler.cancelTimer();
			}
			mResultCode = iCode;
			callback.onTransactionProcessing(new TransactionResponse(mResultCode, pData));
		}
		
	}
	
	
	
	/**
	 * Reports whatever mResultCode holds, so each caller sets it first. The pin pad is released
	 * even when no callback is registered.
	 */
	private void finishTransaction(String pResponse) {
		if (callback != null) {
			callback.onTransactionResult(new TransactionResponse(mResultCode, pResponse));
		}
		releasePinPad();
	}

	public void releaseResources() {
		Logger.logEvent(logTag, "releaseResources", LogLevel.Info);
		// Clears the singleton and the static callback and context. Fields other than
		// legacyRequest stay on the old object, which getInstance no longer returns.
		instance = null;
		context = null;
		callback = null;
		legacyRequest = null;

		releasePinPad();
	}

	private void releasePinPad() {
		if (pinPadHandler != null) {
			pinPadHandler.releaseResources();
		}

	}

	/**
	 * A request with an alias never needs the device. Update, void, online capture and return
	 * legacy types also skip the device; any other type, or a null model, requires it.
	 */
	public boolean isDeviceInteractionRequired(LegacyTransactionRequestModel pLegacyModel) {
		if (pLegacyModel != null) {
			if (!DeviceUtils.isStringNullOrEmpty(pLegacyModel.alias)) {
				return false;
			}
			switch (pLegacyModel.transactionType) {
				case CreditUpdateTransaction:
					return false;
				case CreditVoidTransaction:
					return false;
				case CreditOnlineCaptureTransaction:
					return false;
				case CreditReturnTransaction:
					return false;
				default:
					return true;
			}
		} else
			return true;
	}

	private void sendGatewayRequest() {
		// The request is sent before the state becomes PROCESSING. From then on cancelTransaction
		// refuses, and notifyProcessing cancels the pin pad timer on the next state change.
		handler.sendRequestToGateway(this);
		notifyProcessing(ResultCode.PROCESSING);

	}

	private boolean canCancelTransaction() {
		if (mResultCode == ResultCode.PROCESSING) {
			Logger.logEvent(logTag, "Transaction cannot be cancelled", LogLevel.Info);
			return false;
		}
		return true;
	}

	@Override
	public void onFinalResponseReceived(List<TraciResult> traciResults) {
		handleFinalResponse(traciResults);
	}

	/**
	 * Expects at least one result, because the reported code comes from the last entry. A missing
	 * start time only affects the timing log, which the try block guards.
	 */
	private void handleFinalResponse(List<TraciResult> traciResults) {
		String finalResult = EmvUtils.combineResponses(traciResults);
		try {
			long diff = new Date().getTime() - DataHandler.startTime.getTime();
			Logger.logEvent(logTag, "Total Transaction Time: " + String.format("%.3f", diff / 1000.0) + " seconds", LogLevel.Performance);
		} catch (Exception e) {
			Logger.logEvent(logTag, "Unable to calculate transaction time.", LogLevel.Performance);
		}
		Logger.logEvent(logTag, "Traci response:" + finalResult, LogLevel.Info);
		callback.onTransactionResult(new TransactionResponse(traciResults.get(traciResults.size() - 1).getResultCode(), finalResult));
		// Cardless transactions keep the pin pad, since none was connected for them.
		if(currentResponseCode != DeviceEnums.ResponseCodes.CARDLESS_TRANSACTION)
		releasePinPad();
	}

	// True while the time since the connection started is below the return timeout
	private boolean isWithinReturnTimeout() {
		Logger.logEvent(logTag, "checkOnReturnMsg", LogLevel.Info);
		return DeviceUtils.nanoTimeInSeconds(System.nanoTime() - connectionStartTime) < Integer.parseInt(returnTimeoutSeconds);
	}

	private boolean isVirtualDevicePlayback(Device pDevice){
		Header header = transactionRequest.getHeader();
		// True only with no caller device and a header whose partnerAppName equals the playback
		// name; a missing header gives false.
		return (pDevice == null && header != null && header.partnerAppName != null && header.partnerAppName.equals("oe_virtual_device_playback"));
	}

	private boolean isVirtualDeviceRecording(){
		String environment = transactionRequest.getHeader().environment.toLowerCase();
		String partnerAppName = transactionRequest.getHeader().partnerAppName;
		// Recording requires a qa or dev environment (compared case-insensitively), the recording
		// partner name, and a selected device that is not already a VirtualDeviceBBPos.
		boolean isNotProd = (environment.equals("qa") || environment.equals("dev")) ? true : false;
		return (!(pinPadHandler.getSelectedDevice() instanceof  VirtualDeviceBBPos) && isNotProd && partnerAppName != null && partnerAppName.equals("oe_virtual_device_record"));
	}

	private Device createVirtualDevice(){
		// Builds a Device of type VIRTUAL_DEVICE, with name and macAddress both set to "virtual",
		// by parsing a fixed JSON string with Gson.
		String json = "{\"deviceType\":VIRTUAL_DEVICE,\"name\":\"virtual\",\"macAddress\":\"virtual\"}";
		return new Gson().fromJson(json, Device.class);
	}

	private void startWebSocketTransaction(String pRequest, TransactionType pTransactionType, ValidationResult pValidationResult) {
		// Uses the token, reference id and request id from validation, and registers this
		// controller as the response handler so the result arrives through
		// onFinalResponseReceived.
		transactionRequest = new TransactionRequestModel(pRequest, pTransactionType);
		WebSocketRequest pRequestModel = new WebSocketRequest();
		pRequestModel.setToken(pValidationResult.getPlatformToken());
		pRequestModel.setReferenceID(pValidationResult.getReferenceId());
		pRequestModel.setRequestID(pValidationResult.getRequestId());
		pRequestModel.setResponseHandler(this);
		if (transactionRequest.getHeader()!= null){
			// The environment is copied only when the request has a header; otherwise the web
			// socket request has none set.
			pRequestModel.setEnvironment(transactionRequest.getHeader().environment);
		}


		WebSocketCommunication communication = new WebSocketCommunication();
		communication.setTransactionRequestModel(transactionRequest);
		communication.execute(pRequestModel);
	}

}
