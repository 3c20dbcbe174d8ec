/*
 * Wraps a WebView in an inflated layout with two frames: one holds the page, the other holds any
 * full-screen view the page asks for through the chrome client. Showing a custom view hides the
 * page frame. Hiding it restores the page and tells the page through the stored callback. Only one
 * custom view is shown at a time.
 */
package com.nordenia.stencil.lib.ui.resource.htmlviewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.nordenia.stencil.lib.R;

/**
 * A WebView for HTML5 content (scripts, DOM storage, local files) inside a layout that also holds
 * the full-screen view a page may ask for, such as a playing video. Show {@link #getLayout()}.
 */
public class HTML5WebView extends WebView {

	private final FrameLayout mLayout;
	private final FrameLayout mContentView;
	private final FrameLayout mCustomViewContainer;
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;

	@SuppressLint("SetJavaScriptEnabled")
	public HTML5WebView(Context context) {
		super(context);
		// Inflated with no parent; the caller attaches it.
		mLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.stencil__html5_webview, null);
		mContentView = (FrameLayout) mLayout.findViewById(R.id.main_content);
		mCustomViewContainer = (FrameLayout) mLayout.findViewById(R.id.fullscreen_custom_content);
		// The web view lives inside mContentView, so hiding that frame hides the page.
		mContentView.addView(this);

		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setBuiltInZoomControls(true);
		// Pinch zoom stays on while the on-screen zoom buttons are hidden. Wide viewport together
		// with overview mode fits the page to the screen width.
		settings.setDisplayZoomControls(false);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		// A plain WebViewClient keeps links loading inside this view.
		setWebViewClient(new WebViewClient());
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				// A second request while one view is showing is turned down at once: the new view
				// is hidden through its own callback.
				if (mCustomView != null) {
					callback.onCustomViewHidden();
					return;
				}
				mCustomView = view;
				mCustomViewCallback = callback;
				mCustomViewContainer.addView(view);
				mCustomViewContainer.setVisibility(View.VISIBLE);
				mContentView.setVisibility(View.GONE);
			}

			@Override
			public void onHideCustomView() {
				// A hide is ignored when nothing is shown, so mCustomViewCallback is never used
				// before it is set.
				if (mCustomView == null) {
					return;
				}
				mCustomViewContainer.removeView(mCustomView);
				mCustomViewContainer.setVisibility(View.GONE);
				mContentView.setVisibility(View.VISIBLE);
				mCustomView = null;
				mCustomViewCallback.onCustomViewHidden();
			}
		});
	}

	/**
	 * The layout holding this view, to be set as the content view.
	 */
	public FrameLayout getLayout() {
		return mLayout;
	}
}
