/*
 * The Connect tap opens a dialog whose web view loads the sign-in page. Its client checks each
 * navigation for a code query parameter, and the first one found closes the dialog, shows a
 * waiting message and sends the code to the server. The reply reaches onUpdateNestAuthToken, which
 * either shows an alert and stays on this screen, or refreshes the user's account and moves on to
 * assigning structures.
 */
package com.bradalia.app;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bradalia.api.AugustApi;
import com.bradalia.util.LogUtil;

import proguard.annotation.KeepName;

/**
 * Links the user's Nest account: Nest's sign-in page runs in a web view, and the code that its
 * redirect carries goes to the server, which then lists "nest" among the user's tokens.
 */
public class ThirdPartyConnectActivity extends FormActivity {
	private static final LogUtil LOG = LogUtil.getLogger(ThirdPartyConnectActivity.class);

	static final String NEST_AUTH_URL = "https://home.nest.com/login/oauth2?state=august";

	Dialog _authDialog;

	AugustApi.ApiCallback onUpdateNestAuthToken = new AugustApi.ApiCallback(this, "onUpdateNestAuthToken");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setLayout(R.layout.single_form);
		setActionBarLayout(R.layout.single_actionbar);

		super.onCreate(savedInstanceState);

		initFieldsLayout(R.layout.third_party_connect);

		setTitle(getString(R.string.THIRDPARTY_connect));

		// Nothing on this form advances it; only the server's reply moves on.
		findViewById(R.id.next_button).setVisibility(View.INVISIBLE);
	}

	public void onClickNestConnect(View v) {
		_authDialog = new Dialog(this);
		_authDialog.setContentView(R.layout.nest_auth_webview_layout);
		final View progress = _authDialog.findViewById(R.id.webview_progress);
		WebView webView = (WebView) _authDialog.findViewById(R.id.auth_webview);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String code = Uri.parse(url).getQueryParameter("code");
				if (code == null) {
					// Pages without a code, which are the sign-in steps themselves, load in the
					// web view as usual.
					return false;
				}
				_authDialog.dismiss();
				showWaitingMessage(getString(R.string.THIRDPARTY_connect), true);
				App.getApi().updateNestAuthToken(code, onUpdateNestAuthToken);
				// Returning true stops the web view from loading the redirect target itself.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progress.setVisibility(View.GONE);
			}
		});
		webView.loadUrl(NEST_AUTH_URL);
		_authDialog.show();
	}

	@KeepName
	public void onUpdateNestAuthToken(AugustApi.Response rsp) {
		showWaitingMessage(null, false);
		if (rsp.status != AugustApi.Status.SUCCESS) {
			LOG.error("Could not link the Nest account: {}", rsp.getResponseCode());
			showAlertDialog(R.string.THIRDPARTY_connect, R.string.THIRDPARTY_description);
			return;
		}
		// Without a bound service the account is not refreshed, but the next screen still opens.
		if (getService() != null) {
			getService().requestUserAccount();
		}
		callActivity(StructureAssociationActivity.class, false);
		finish();
	}
}
