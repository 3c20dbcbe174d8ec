/*
 * Shows the help desk resource string in one of two ways, chosen by its text. If it starts with
 * "http" in any letter case (so "https" as well), it loads it as a page in a transparent WebView
 * and hides the progress bar once loading reaches 100. Any other text is shown as the message of a
 * dimmed popup with a close button. Start and stop are reported to the library manager, and
 * tablets are held in landscape.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.stencil.lib.R;

import roboguice.activity.RoboActivity;

public class HelpActivity extends RoboActivity {
	private WebView webview;
	private ProgressBar progressbar;
	
	@Inject private MobileLibraryManager mobileLibraryManager;
	@Inject private Application application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String helpDeskUrl = application.getString(R.string.HelpDeskUrl);
		
		if (helpDeskUrl.toLowerCase().startsWith("http")) {
			// Web page case: use a WebView.
			setContentView(R.layout.stencil__activity_access_request);
			progressbar = (ProgressBar) findViewById(R.id.stencil__access_request_progress);
			webview = (WebView) findViewById(R.id.stencil__access_request_webview);
			webview.setWebViewClient(new WebViewClient());
			webview.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress)
				{
					if (progress == 100 && progressbar != null)
						progressbar.setVisibility(View.GONE);
				}
			});
			webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	
			// Transparent background with a software layer on Honeycomb and later
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {  
				 // The layer type is set before the background is made transparent.
				 webview.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null); 
			}
			webview.setBackgroundColor(getResources().getColor(android.R.color.transparent)); 
					
			// WebView settings
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webview.getSettings().setLoadsImagesAutomatically(true);
			webview.getSettings().setDomStorageEnabled(true);
			webview.getSettings().setLoadWithOverviewMode(true);
	
			// Get the content
			webview.loadUrl(helpDeskUrl);
			
		} else {
			// Window flags, attributes and size are set before setContentView so the popup opens
			// already dimmed and sized.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);		
			WindowManager.LayoutParams params  = getWindow().getAttributes();
			params.alpha = 0.9f;
			params.dimAmount = 0.7f;
			getWindow().setAttributes(params);		
		
			Display d = getWindowManager().getDefaultDisplay();
			int measuredwidth = d.getWidth();
			int measuredheight = d.getHeight();
			// Portrait gives a square of half the height, e.g. 1080x1920 becomes 960x960;
			// landscape gives half of each side, e.g. 1920x1080 becomes 960x540.
			if (measuredheight > measuredwidth) {
				getWindow().setLayout(measuredheight>>1, measuredheight>>1);
			} else {
				getWindow().setLayout(measuredwidth>>1, measuredheight>>1);
			}
			setContentView(R.layout.stencil__activity_help_popup);	
	
			// Message body case
			TextView bodyTextView = (TextView) findViewById(R.id.stencil__help_body);
			// Here the resource string is the message text itself, not a link.
			bodyTextView.setText(helpDeskUrl);
			ImageButton closeImageButton = (ImageButton) findViewById(R.id.stencil__close_imagebutton);
			closeImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		
		if (getResources().getBoolean(R.bool.isTablet))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Passing 0 for both animations closes the screen without a transition.
		overridePendingTransition(0, 0);
		this.finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		mobileLibraryManager.trackActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		mobileLibraryManager.trackActivityStop(this);
	}
}
