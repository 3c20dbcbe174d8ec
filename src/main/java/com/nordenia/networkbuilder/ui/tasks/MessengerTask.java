/*
 * Sends one JSON request as a typed message through the messaging service on a background thread
 * and reports back through a TaskListener. execute accepts a JSON object or a string, builds a
 * task and runs its future on a new single-thread executor. onPreExecute shows a progress dialog
 * through the listener. call then builds the outgoing message, sends it and returns the reply
 * text. onSuccess dismisses the progress dialog and passes the message type and reply to the
 * listener. onException dismisses it and shows an error dialog.
 */
package com.nordenia.networkbuilder.ui.tasks;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.widget.DialogError;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import roboguice.util.RoboAsyncTask;

public class MessengerTask extends RoboAsyncTask<String> {

	/**
	 * Message type names. Each one is sent as the message type and comes back unchanged as the
	 * first argument of onResponse.
	 */
	public static final String TYPE_VALIDATE_ADDRESS = "VerifyAddress";
	public static final String TYPE_CC_VALIDATE_ADDRESS = "CCVerifyAddress";
	public static final String TYPE_SEARCH_MEMBER = "SearchMember";
	public static final String TYPE_CC_SEARCH_MEMBER = "CCSearchMember";
	public static final String TYPE_SUBMIT_ORDER = "SubmitOrder";
	public static final String TYPE_CC_SUBMIT_ORDER = "CCSubmitOrder";
	public static final String TYPE_VALIDATE_ENROLLEE = "ValidateEnrollee";
	public static final String TYPE_CC_VALIDATE_ENROLLEE = "CCValidateEnrollee";
	public static final String TYPE_CC_VALIDATE_MEMBER = "CCValidateMember";
	public static final String TYPE_REGISTER_LEAD = "RegisterLead";
	public static final String TYPE_LOOKUP_LEADS = "LookupLeads";
	public static final String TYPE_SUBMIT_ENROLL = "SubmitEnroll";
	public static final String TYPE_CC_SUBMIT_ENROLL = "CCSubmitEnroll";
	public static final String TYPE_VALIDATE_MEMBER = "ValidateMember";
	public static final String TYPE_CC_REQUEST_MERCHANT_ACCOUNT = "CCRequestMerchantAccount";
	public static final String TYPE_CALCULATE_ORDER = "CalculateOrder";
	public static final String TYPE_CC_CALCULATE_ORDER = "CCCalculateOrder";
	public static final String TYPE_CALCULATE_ENROLL = "CalculateEnroll";
	public static final String TYPE_CC_CALCULATE_ENROLL = "CCCalculateEnroll";
	public static final String TYPE_GET_AUTOSHIP = "NBGetAutoship";
	public static final String TYPE_GET_PAYER_INFO = "NBGetPayerInfo";
	public static final String TYPE_PLACE_AUTOSHIP = "NBPlaceAutoship";

	/**
	 * Receives the progress-dialog callbacks and the final response; the fragments in this package
	 * implement it.
	 */
	private final TaskListener mTaskListener;
	private final String json;
	private final String messageType;

	@Inject
	private MessagingModuleManager messagingModuleManager;

	/**
	 * Created in onPreExecute and dismissed in onSuccess or onException, so each task shows and
	 * removes only its own dialog.
	 */
	private DialogFragment progress;

	/**
	 * Private, so tasks are created and started only through the static execute methods.
	 */
	private MessengerTask(final Context context, final TaskListener contentUpdatedListener, final String json, final String messageType) {
		super(context);
		mTaskListener = contentUpdatedListener;
		this.json = json;
		this.messageType = messageType;
	}

	public static void execute(final Context context, final TaskListener contentUpdatedListener, final JSONObject jsonObj, final String messageType) {
		execute(context, contentUpdatedListener, jsonObj.toString(), messageType);
	}

	public static void execute(final Context context, final TaskListener contentUpdatedListener, final String json, final String messageType) {
		// Each call gets its own single-thread executor, so concurrent requests do not queue
		// behind one another. It is shut down once the task is handed over, so its thread ends
		// with the task.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// Running future() instead of call() directly lets the RoboAsyncTask hooks (onPreExecute,
		// onSuccess, onException) run around the request.
		executor.execute(new MessengerTask(context, contentUpdatedListener, json, messageType).future());
		executor.shutdown();
	}

	@Override
	public String call() throws Exception {
		long time = System.currentTimeMillis();
		// Keeps the timestamp below 2^32 before it seeds the GUID, e.g. 4294967297 becomes 1.
		time = time % 4294967296L;

		String id = new GUID(time).toString();
		SubscriberMessageVO messageVO = new SubscriberMessageVO();
		messageVO.setId(id);
		messageVO.setMessageType(messageType);
		messageVO.setTtl(0);
		messageVO.setMessageEncoding("json");
		messageVO.setContent(json);
		messageVO.setPostedAt(new Date());

		// The cast needs the module's service to be MessagingServiceImpl; a ClassCastException
		// here is reported through onException.
		MessagingServiceImpl messagingService = (MessagingServiceImpl) messagingModuleManager.getMessagingService();
		// The send blocks on the executor's thread; any exception it throws skips onSuccess and
		// goes to onException.
		StagedMessageVO result = messagingService.sendMessage(messageVO);

		String msg = result.getMessage();
		// Bodies may carry personal or payment data, so only their sizes are logged
		String content = messageVO.getContent();
		// Logs the request and reply lengths under tags prefixed with the message type, with 0
		// standing for a null body.
		Log.d(messageType + "Request", (content == null ? 0 : content.length()) + " chars");
		Log.d(messageType + "Response", (msg == null ? 0 : msg.length()) + " chars");

		return msg;
	}

	@Override
	protected void onPreExecute() {
		// Created with an empty message, so the dialog shows no text of its own.
		progress = MyProgressDialogFragment.newInstance("");
		mTaskListener.onDialogShow(progress);
	}

	@Override
	protected void onSuccess(final String msg) {
		mTaskListener.onDialogDismis(progress);
		// The progress dialog is dismissed first, so any dialog the listener shows for the
		// response is not covered by it.
		mTaskListener.onResponse(messageType, msg);
	}

	@Override
	protected void onException(final Exception e) {
		mTaskListener.onDialogDismis(progress);

		String title = getContext().getString(R.string.stencil__dialog_Error);
		// The error text is the exception's own message, which may be null.
		DialogError.newInstance(getContext(), title, e.getMessage());
	}

}
