package com.nordenia.networkbuilder.core.cashcarry.task;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.util.Xml;

import com.nordenia.networkbuilder.core.cashcarry.entity.ResponseGateway;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.widget.DialogError;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import roboguice.util.RoboAsyncTask;

/**
 * Sends one card transaction ("Auth", "Force" or "Void") to the card gateway off the main thread:
 * a GET of the url followed by the encoded parameters, whose XML reply is handed to the listener as
 * a ResponseGateway. A progress dialog shows through the listener meanwhile.
 */
public class GatewayTask extends RoboAsyncTask<ResponseGateway> {

	private final GatewayListener mListener;
	private final String transType;
	private final String url;
	private final List<BasicNameValuePair> params;
	private DialogFragment progress;

	public GatewayTask(Context context, GatewayListener listener, String transType, String url, List<BasicNameValuePair> params) {
		super(context);
		mListener = listener;
		this.transType = transType;
		this.url = url;
		this.params = params;
	}

	@Override
	public ResponseGateway call() throws Exception {
		StringBuilder query = new StringBuilder(url);
		for (int i = 0; i < params.size(); i++) {
			BasicNameValuePair param = params.get(i);
			if (i > 0) {
				query.append('&');
			}
			query.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(query.toString()).openConnection();
		try {
			InputStream in = connection.getInputStream();
			try {
				return parse(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Reads the gateway's Response element; a value the reply lacks stays "".
	 */
	private static ResponseGateway parse(InputStream in) throws Exception {
		ResponseGateway response = new ResponseGateway();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG || parser.getDepth() != 2) {
				continue;
			}
			String name = parser.getName();
			String text = parser.nextText().trim();
			if (name.equals("Result")) {
				response.result = text;
			} else if (name.equals("RespMSG")) {
				response.respMesg = text;
			} else if (name.equals("Message")) {
				response.message = text;
			} else if (name.equals("PNRef")) {
				response.pnref = text;
			} else if (name.equals("GetAVSResult")) {
				response.avsResult = text;
			} else if (name.equals("GetAVSResultTXT")) {
				response.avsResultTXT = text;
			} else if (name.equals("GetCVResult")) {
				response.cvResult = text;
			}
		}
		return response;
	}

	@Override
	protected void onPreExecute() {
		progress = MyProgressDialogFragment.newInstance("");
		mListener.onDialogShow(progress);
	}

	@Override
	protected void onSuccess(ResponseGateway response) {
		mListener.onDialogDismis(progress);
		mListener.onResponse(transType, response);
	}

	@Override
	protected void onException(Exception e) {
		// As with the messaging task, a failed request reaches no onResponse; its error shows.
		mListener.onDialogDismis(progress);
		DialogError.newInstance(getContext(), getContext().getString(R.string.stencil__dialog_Error), e.getMessage());
	}
}
