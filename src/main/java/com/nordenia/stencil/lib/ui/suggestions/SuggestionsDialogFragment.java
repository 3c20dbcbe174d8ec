/*
 * Lets the user type a suggestion in a frameless dialog and sends it to the server in the
 * background. A text watcher keeps the send button enabled only while the box holds text. On a
 * click, onClick sends the text, shows the purchase notice when validatePurchaseExpiration reports
 * true, or dismisses the dialog on close. SendSuggestionsTask shows a progress dialog, reads the
 * text, sends it off the UI thread, then replaces the progress dialog with an alert for the
 * outcome and logs that outcome through ttaService.
 */
package com.nordenia.stencil.lib.ui.suggestions;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.Utils;

import roboguice.fragment.RoboDialogFragment;

/**
 * Dialog fragment used by the user to send suggestions
 *
 */
public class SuggestionsDialogFragment extends RoboDialogFragment implements View.OnClickListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {

    /**
     * This is the id passed to every alert this dialog shows, and onPositiveClick and
     * onNegativeClick ignore it.
     */
    private static final int ALERT_SIMPLE = 100;

    private EditText bodyEditText;

    private Button sendBtn, closeBtn;

    @Inject
    private MessagesService messagesModule;

    @Inject
    private AuthenticatorService authenticatorService;

    @Inject
    TTAHelper ttaService;

    public SuggestionsDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__dialogfragment_suggestions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The window resizes when the soft keyboard opens, so the text box and buttons stay
        // visible above it.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onViewCreated(view, savedInstanceState);

        bodyEditText = (EditText) view.findViewById(R.id.stencil__suggestions_edit);
        sendBtn = (Button) view.findViewById(R.id.stencil__suggestions_buttonsend);
        closeBtn = (Button) view.findViewById(R.id.stencil__suggestions_buttonclose);

        bodyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only length is checked, so text that is all whitespace still enables the button,
                // and the trim check in onClick then makes the press do nothing.
                if (s.length() == 0) {
                    sendBtn.setEnabled(false);
                } else {
                    sendBtn.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        sendBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both tests are needed. For example, text of three spaces trims to length 0, so sending
        // is skipped, and a press on close never sends even when there is text.
        if (bodyEditText.getText().toString().trim().length() > 0 && v.equals(sendBtn)) {
            // When this returns true, no request is made and the user is shown the purchase notice
            // instead.
            if (authenticatorService.validatePurchaseExpiration()) {
                BaseFragmentActivity.notifyPurchase();
            } else {
                new SendSuggestionsTask().execute();
            }
        }

        if (v.equals(closeBtn)) {
            Utils.hideKeyboard(bodyEditText);
            nextActivity();
        }
    }

    /**
     * Go back to the original activity.
     */
    private void nextActivity() {
        this.dismiss();
    }

    @Override
    public void onPositiveClick(int id) {
        // Nothing to do
    }

    @Override
    public void onNegativeClick(int id) {
        // Nothing to do
    }

    /**
     * AsyncTasks that send the suggestion to the server
     */
    private class SendSuggestionsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Holds the result of the server call, written in doInBackground and read in onPostExecute
         * on the UI thread.
         */
        private boolean send;

        private DialogFragment progress;

        private String bodySuggestions;

        @Override
        protected void onPreExecute() {
            progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__processing));
            showDialogOnTop(progress);
            // The text is read here, on the UI thread, as it was when send was pressed.
            bodySuggestions = bodyEditText.getText().toString();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread and uses only the text captured in onPreExecute, not the view
            // itself.
            send = messagesModule.sendSugesstions(bodySuggestions);
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // The progress dialog is dismissed before the isAdded check, so it never outlives the
            // request, even when this dialog is already gone.
            dismissDialogOnTop(progress);
            // Closed (or recreated) while sending: there is no screen left to answer on.
            if (!isAdded()) {
                return;
            }

            if (send) {
                ttaService.sendLog("UseFeature", "SendSuggestion", "", "", "", "");
                // This dialog is dismissed first, and the thank-you alert is added to the
                // activity's fragment manager, so it is shown on its own afterwards.
                nextActivity();

                DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, getString(R.string.stencil__suggestions_sent),
                        getString(R.string.stencil__suggestions_thanks), getString(R.string.stencil__ok), null);
                showDialogOnTop(dialog);
            } else if (DeviceConnection.networkReachable()) {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, getString(R.string.stencil__dialog_Error),
                        getString(R.string.stencil__leapcentralerror), getString(R.string.stencil__ok), null);
                showDialogOnTop(dialog);
                ttaService.sendLog("Error", getString(R.string.stencil__leapcentralerror), "Suggestions", "", "", "");
            } else {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, getString(R.string.stencil__dialog_Error),
                        getString(R.string.stencil__no_internet_connection), getString(android.R.string.ok), null);
                showDialogOnTop(dialog);
                ttaService.sendLog("Error", getString(R.string.stencil__leapcentralerror), "Suggestions", "", "", "");
            }
        }

        /**
         * Adds the dialog untagged to the activity's fragment manager rather than this fragment's,
         * and commits it right away.
         */
        protected final void showDialogOnTop(DialogFragment dialog) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.add(dialog, null);
            ft.commit();
        }

        protected final void dismissDialogOnTop(DialogFragment dialog) {
            dialog.dismiss();
        }
    }

}
