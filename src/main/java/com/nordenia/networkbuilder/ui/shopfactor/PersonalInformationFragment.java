/*
 * Collects a new member's personal details and registers them as a lead. The injected form handler
 * binds to the inflated view, builds the request and clears the form after a success. The action
 * bar's done action and the optional submit button share one listener. That listener validates the
 * input, adds the sponsor id and username that SponsorFragment put in the arguments, and sends the
 * request as JSON through MessengerTask. The reply comes back in onResponse, which shows either
 * the server's error message or a success dialog.
 */
package com.nordenia.networkbuilder.ui.shopfactor;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.core.common.entity.ValidateAddressResponse;
import com.nordenia.networkbuilder.core.enroll.entity.PreEnrollRequest;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

public class PersonalInformationFragment extends BaseFragment implements TaskListener {
	/**
	 * Injected form handler. It must be bound to the view in onViewCreated before the send
	 * listener asks it for a request.
	 */
	@Inject
	PreEnrollPersonalInformationInterface preEnrollInterface;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.networkbuilder__fragment_pre_enroll_personal_information, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Customize action bar
		ActionBarCustomizationUtil.makeActionBar("", getString(R.string.stencil__done), 0, sendPreEnroll,
		    getString(R.string.stencil__back), com.nordenia.stencil.lib.R.drawable.back_big, new View.OnClickListener() {
			    @Override
			    public void onClick(final View v) {
				    // Back pops the top back-stack entry right away instead of scheduling it.
				    getActivity().getSupportFragmentManager().popBackStackImmediate();
			    }
		    }, getActivity());

		Button submit = (Button) view.findViewById(com.nordenia.stencil.lib.R.id.stencil__submit_button);
		// The layout may not contain this button, so it is wired only when found; the action bar's
		// done action sends either way.
		if (submit != null) {
			submit.setOnClickListener(sendPreEnroll);
		}
		// The form handler receives the same view and saved state so it can bind its own fields.
		preEnrollInterface.onViewCreated(view, savedInstanceState);
	}

	private View.OnClickListener sendPreEnroll = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Nothing is sent unless check passes, so a failed check leaves the screen as it is.
			if (check(true)) {
				MessengerTask.execute(getActivity(), PersonalInformationFragment.this, getPreEnrollJson(),
				    MessengerTask.TYPE_REGISTER_LEAD);
			}
		}
	};

	private String getPreEnrollJson() {
		PreEnrollRequest request = preEnrollInterface.getPreEnrollRequest();
		// Needs the arguments bundle that SponsorFragment sets; both values are copied onto the
		// request before it is serialized.
		request.SponsorId = getArguments().getString(SponsorFragment.ARG_SPONSOR_ID);
		request.SponsorUserName = getArguments().getString(SponsorFragment.ARG_SPONSOR_USR);

		return gson.toJson(request);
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
		// The reply is read as an address-validation response. Any non-empty status message counts
		// as an error and is shown word for word. A missing status or an empty message counts as
		// success.
		ValidateAddressResponse response = gson.fromJson(msg, ValidateAddressResponse.class);
		if (response.ResponseStatus != null && response.ResponseStatus.Message != null
		    && !response.ResponseStatus.Message.equals("")) {
			dialog = MyAlertDialogFragment.newInstance(PersonalInformationFragment.this, 1,
			    getString(com.nordenia.stencil.lib.R.string.stencil__dialog_Error), response.ResponseStatus.Message,
			    getString(android.R.string.ok), null);
			showDialogOnTop(dialog);
		} else {
			dialog = MyAlertDialogFragment.newInstance(PersonalInformationFragment.this, 1,
			    getString(R.string.networkbuilder__pre_enroll_enrollment), getString(R.string.networkbuilder__pre_enroll_success),
			    getString(android.R.string.ok), null);
			showDialogOnTop(dialog);
			// The form is cleared only on success, so after an error the user can correct the
			// entered values and send again.
			preEnrollInterface.clearForm();
		}

	}
}
