/*
 * Form that posts a guestbook comment for the house whose ID arrives in the intent. Next submits
 * the text if it is not empty, and onPostSubmit closes the screen on success or shows an error.
 */
package com.bradalia.app;

import android.os.Bundle;
import android.view.View;

import com.bradalia.api.AugustApi;
import com.bradalia.util.Analytics;

import proguard.annotation.KeepName;

public class CreateGuestbookEntryActivity extends FormActivity {
    public static final String PARAM_HOUSE = "HOUSE_ID";

    String _houseId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, and the house ID is read from extras, which
        // must be present.
        setLayout(R.layout.single_form);
        super.onCreate(savedInstanceState);
        _houseId = (String)getIntent().getExtras().get(PARAM_HOUSE);
        setActionBarLayout(R.layout.submit_actionbar);
        setTitle(getString(R.string.COMMENT));
        initFieldsLayout(R.layout.guestbook_post);
    }

    @Override
    public void onClickNext(View v) {
        String text = getInputText(R.id.textView);
        // Only an empty string is rejected; whitespace-only text is submitted.
        if (text.isEmpty()) {
            showErrorMessage(getString(R.string.GUESTBOOK_invalid_fields));
        } else {
            App.getApi().postGuestbook(_houseId, text, onPostSubmit);
            // The analytics count is logged at submit time, before the server reply is known.
            Analytics.logValueEvent(Analytics.Action.COUNT_GUESTBOOK_SUBMIT, 1L);
            showWaitingMessage(getString(R.string.GUESTBOOK_waiting),true);
        }
    }

    @KeepName
    public void onPostSubmit(AugustApi.Response rsp) {
        // Hides the waiting dialog in both outcomes.
        showWaitingMessage(null,false);
        if (rsp.status == AugustApi.Status.SUCCESS) {
            finish();
        } else {
            showErrorMessage(getString(R.string.GUESTBOOK_error));
        }
    }

    AugustApi.ApiCallback onPostSubmit = new AugustApi.ApiCallback(this, "onPostSubmit");
}
