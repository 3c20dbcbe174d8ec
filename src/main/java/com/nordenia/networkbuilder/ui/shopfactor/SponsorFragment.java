/*
 * Runs the first step of pre-enrollment, in which the user enters a sponsor code and the server
 * checks it. The Next action runs check, wraps the typed code as MemberId in a JSON object and
 * sends it through MessengerTask as a ValidateMember message. onResponse then either shows an
 * error dialog or opens PersonalInformationFragment with the sponsor's id and username as
 * arguments. The call-us button opens the phone dialer with the configured support number. The
 * sponsor field is set in onViewCreated and read both when sending and when the reply arrives.
 */
package com.nordenia.networkbuilder.ui.shopfactor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.nordenia.networkbuilder.core.enroll.entity.ValidateMemberResponse;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class SponsorFragment extends BaseFragment implements TaskListener {

	/**
	 * Read twice: once when the request is built and again in onResponse. The id passed forward is
	 * whatever the field holds when the reply arrives.
	 */
	private PopupEditText sponsorPopupEditText;

	/**
	 * Argument keys shared with PersonalInformationFragment, which reads both from the bundle
	 * built in onResponse.
	 */
	protected static final String ARG_SPONSOR_ID = "sponsorId";

	protected static final String ARG_SPONSOR_USR = "sponsorUsername";

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.networkbuilder__fragment_pre_enroll_sponsor, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		sponsorPopupEditText = (PopupEditText) view.findViewById(R.id.limu__sponsor_code);

		ActionBarCustomizationUtil.makeActionBar("", getString(com.nordenia.stencil.lib.R.string.stencil__next),
		    new View.OnClickListener() {
			    @Override
			    public void onClick(final View v) {
				    // The request goes out only if check passes; otherwise the tap does nothing.
				    if (check(false)) {
					    JSONObject validateMember = new JSONObject();
					    try {
						    // If put throws, the trace is printed and the object is still sent
						    // without MemberId.
						    validateMember.put("MemberId", sponsorPopupEditText.getText().toString());
					    } catch (JSONException e) {
						    e.printStackTrace();
					    }

					    // The literal type matches MessengerTask.TYPE_VALIDATE_MEMBER, and the
					    // same string is passed back to onResponse.
					    MessengerTask.execute(getActivity(), SponsorFragment.this, validateMember, "ValidateMember");
				    }
			    }
		    }, getActivity());

		// Not null-checked, so the sponsor layout must contain this button.
		Button callUsButton = (Button) view.findViewById(R.id.stencil__callus_button);
		callUsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The number comes from a string resource, with the tel: scheme prefixed so the
				// dial intent opens the dialer with it filled in.
				String numero = "tel:" + getString(R.string.networkbuilder__pre_enroll_phone_number);

				Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(numero));
				// NEW_TASK starts the dialer in its own task, apart from this activity's stack.
				callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(callIntent);
			}
		});
	}

	@Override
	public void onDialogShow(final DialogFragment dialog) {
		showDialogOnTop(dialog);
	}

	@Override
	public void onDialogDismis(final DialogFragment dialog) {
		dismissDialogOnTop(dialog);
	}

	@Override
	public void onResponse(final String messageType, final String msg) {
		DialogFragment dialog;
		ValidateMemberResponse response = gson.fromJson(msg, ValidateMemberResponse.class);
		// An error is shown when no Member came back or its Status is "Invalid". The status
		// message text itself is not shown.
		if (response.Member == null && response.ResponseStatus != null && response.ResponseStatus.Message != null
		    && !response.ResponseStatus.Message.equals("")) {
			dialog = MyAlertDialogFragment.newInstance(
			    SponsorFragment.this,
			    1,
			    getString(com.nordenia.stencil.lib.R.string.stencil__dialog_Error),
			    getString(com.nordenia.stencil.lib.R.string.stencil__enroll_sponsor_invalid_value),
			    getString(android.R.string.ok), null);
			showDialogOnTop(dialog);
		} else if (response.Member == null || response.Member.Status.equals("Invalid")) {
			dialog = MyAlertDialogFragment.newInstance(
			    SponsorFragment.this,
			    1,
			    getString(com.nordenia.stencil.lib.R.string.stencil__dialog_Error),
			    getString(com.nordenia.stencil.lib.R.string.stencil__enroll_sponsor_invalid_value),
			    getString(android.R.string.ok), null);
			showDialogOnTop(dialog);
		} else {
			// Success path. The sponsor id is taken from the text field, while the username comes
			// from the returned Member.
			Bundle args = new Bundle();
			args.putString(ARG_SPONSOR_ID, sponsorPopupEditText.getText().toString());
			args.putString(ARG_SPONSOR_USR, response.Member.UserName);
			PersonalInformationFragment personalInformation = new PersonalInformationFragment();
			// The next step reads these arguments in getPreEnrollJson; the fragment is pushed
			// through MainActivity, so the host must be that activity.
			personalInformation.setArguments(args);
			((MainActivity) getActivity()).addFragment(personalInformation);
		}
	}
}
