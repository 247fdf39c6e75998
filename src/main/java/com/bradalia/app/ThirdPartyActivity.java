/*
 * Shows the third-party connections form and marks the Nest entry as connected or not.
 * refreshStatus sets its button to a green checkmark when the user account holds a "nest" token
 * and to a plus otherwise. It runs when the service connects and on every resume, and does nothing
 * while the service is null. The connect button opens ThirdPartyConnectActivity.
 */
package com.bradalia.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.bradalia.model.AugustGuest;
import com.bradalia.service.AugustService;

public class ThirdPartyActivity extends FormActivity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        setLayout(R.layout.single_form);
        setActionBarLayout(R.layout.single_actionbar);

        super.onCreate(savedInstanceState);

        initFieldsLayout(R.layout.third_party);
        
        setTitle(getString(R.string.THIRDPARTY));
        
        findViewById(R.id.next_button).setVisibility(View.INVISIBLE);

        // slide the form in from the bottom
        overridePendingTransition(R.anim.slide_up, R.anim.noop);
    }
	
	protected void refreshStatus() {
		AugustService service = getService();
		if (service != null) {
	        AugustGuest user = service.getUserAccount();
	        if (user != null && user.hasToken("nest")) {
	        	((ImageButton) findViewById(R.id.imageButton02)).setImageResource(R.drawable.ic_checkmark_green);
	        } else {
	        	((ImageButton) findViewById(R.id.imageButton02)).setImageResource(R.drawable.ic_plus_hollow);
	        }
		}
	}
	
	protected void onServiceConnected() {
        super.onServiceConnected();

        refreshStatus();
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        refreshStatus();
	}
	
	public void onClickThirdPartyConnect(View v) {
		callActivity(ThirdPartyConnectActivity.class, false);
	}
}
