/*
 * Collects a house name and a lock name, creates a house through the cloud API, attaches the lock
 * to it, uploads a chosen house photo if there is one, and then hands off to
 * ProvisionPostSignInHandler. Each network step is chained through an ApiCallback whose handler
 * starts the next step: onClickNext posts the house, onPostHouse stores the returned house id and
 * posts the lock, onLockProvisioned starts the photo upload or skips it, and onImageUpdated
 * finishes. _lockId comes from the launching intent and _houseId from the house response, so both
 * are set before the lock is posted.
 */
package com.bradalia.app;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bradalia.api.AugustApi;
import com.bradalia.util.Callback;
import com.bradalia.util.Data;
import com.bradalia.util.LogUtil;

import org.json.JSONObject;

import java.util.Map;

import proguard.annotation.KeepName;

/* This pane lets the user create a new house and provision this lock to it */
public class ProvisionLockToHouseActivity extends FormActivity {

    private static final LogUtil LOG = LogUtil.getLogger(ProvisionLockToHouseActivity.class);
    /**
     * Intent extra keys; ProvisionNewLockActivity fills them when it launches this screen, and
     * LOCKNAME may be left out.
     */
    static final String LOCKID = "lockid";
    static final String LOCKNAME = "lockname";
    String _houseName;
    String _houseId;
    String _lockId;

    String _lockName;

    Bitmap _houseImage;
    Callback incompleteProvision = new Callback(this, "incompleteProvision");
    PhotoChooser photoChooser = new PhotoChooser();
    AugustApi.ApiCallback onImageUpdated = new AugustApi.ApiCallback(this, "onImageUpdated");
    AugustApi.ApiCallback onPostHouse = new AugustApi.ApiCallback(this, "onPostHouse");
    AugustApi.ApiCallback onLockProvisioned = new AugustApi.ApiCallback(this, "onLockProvisioned");

    public void initLayout() {
        initFieldsLayout(R.layout.provision_house);

        setTitle(getString(R.string.PROVISION_house_title));
        findViewById(R.id.next_button).setVisibility(View.INVISIBLE);
        photoChooser.setActivity(this);
        init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActionBarLayout(R.layout.submit_actionbar);
        super.onCreate(savedInstanceState);

        initLayout();

        // A non-empty lock name in the extras hides the lock-name panel and prefills the field, so
        // onClickNext reads the passed name back from it.
        if (hasIntents()) {
            _lockId = (String) getIntent().getExtras().get(LOCKID);
            String lockName = (String) getIntent().getExtras().get(LOCKNAME);
            if (lockName != null && !lockName.isEmpty()) {
                findViewById(R.id.lock_settings_panel).setVisibility(View.GONE);
                setText(R.id.lockName, lockName);
            }
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Suggests a default house name from the account's first name, for example a first name X
        // gives "X's House".
        String firstName = getService().getUserAccount().getFirstName();
        setText(R.id.houseName, String.format("%s's House", firstName));
    }

    @Override
    public void onClickClose(View v) {
        LOG.info("User clicked on 'Close' button");
        ProvisionLockActivity.showExitConfirmationDialog(this);
    }

    @Override
    public void onClickNext(View v) {
        dismissKeyboard();

        _houseName = getInputText(R.id.houseName);
        _lockName = getInputText(R.id.lockName);

        // House name is checked before lock name, so with both empty only the house-name error
        // shows; nothing is sent until both are non-empty.
        if (_houseName.isEmpty()) {
            showErrorMessage(getString(R.string.PROVISION_house_empty_name));
        } else if (_lockName.isEmpty()) {
            showErrorMessage(getString(R.string.PROVISION_house_empty_lock_name));
        } else {
            showWaitingMessage(getString(R.string.PROVISION_house_waiting), true);
            App.getApi().postHouse(_houseName, onPostHouse);
        }
    }

    public void updateHouseImage() {
        // The photo is uploaded only after the lock is attached, since the upload needs _houseId;
        // with no photo the flow goes straight to finishProvisioning.
        if (_houseImage != null) {
            getService().uploadHouseImage(_houseId, _houseImage, onImageUpdated);
            showWaitingMessage(getString(R.string.UPLOADING_HOUSE_PHOTO), true);
        } else {
            finishProvisioning();
        }
    }

    /* Response of the cloud API after creating a new house */
    @KeepName
    public void onPostHouse(AugustApi.Response rsp) {
        if (rsp.status == AugustApi.Status.SUCCESS) {
            Map<String, Object> response = Data.getMapFromJSON((JSONObject)rsp.payload);
            // The house id comes from the "HouseID" key of the JSON payload and is required by the
            // lock post that follows.
            _houseId = (String) response.get("HouseID");
            App.getApi().postLockToHouse(_lockId, _houseId, _lockName, onLockProvisioned);
        } else {
            LOG.error("House creation error", new Exception(AugustApi.getStringFromResponse(rsp, "message")));
            // On failure the generic error is shown and the waiting message hidden; the user stays
            // on this screen and can press next again.
            runUIMethod(incompleteProvision);
            showWaitingMessage(null, false);
        }
    }

    /* Lock is provisioned in the cloud when the cloud responds to the postLockToHouse call */
    @KeepName
    public void onLockProvisioned(AugustApi.Response resp) {
        showWaitingMessage(null, false);
        if (resp.status == AugustApi.Status.SUCCESS) {
            updateHouseImage();
        } else {
            LOG.error("Lock provisioning error", new Exception(AugustApi.getStringFromResponse(resp, "message")));
            runUIMethod(incompleteProvision);
        }
    }

    @KeepName
    public void incompleteProvision() {
         showErrorMessage(getString(R.string.PROVISION_error));
    }

    /* After a call to update background, show success or failure message */
    @KeepName
    public void onImageUpdated(AugustApi.Response rsp) {
        // Upload failure is reported but does not stop provisioning: both outcomes continue to
        // finishProvisioning, since the house and lock already exist.
        showWaitingMessage(null, false);
        if (rsp.status == AugustApi.Status.SUCCESS) {
            showPopupMessage(getString(R.string.UPLOADING_HOUSE_PHOTO_SUCCESS));
        } else {
            showPopupMessage(getString(R.string.UPLOADING_HOUSE_PHOTO_FAILURE));
        }
        finishProvisioning();
    }

    /* Final step of provisioning is calibration */
    public void finishProvisioning() {
        getService().invokePostSignIn(new ProvisionPostSignInHandler(_lockId, _service));
    }

    public void onClickPhoto(View v) {
        LOG.info("User clicked the photo button to add a house background photo");
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Removes any dialog still shown under the "dialog" tag so only one chooser appears, and
        // adds the transaction to the back stack so Back pops it.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        photoChooser.show(ft, "dialog");
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        // Only successful photo picks are handled; a cancelled pick keeps any earlier photo, and a
        // pick that yields no bitmap shows a failure popup.
        if (requestCode == PhotoChooser.ACTION_SELECT_PHOTO) {
            if (resultCode == RESULT_OK) {
                Bitmap bitmap = photoChooser.handleImageIntent(imageView, data);
                if (bitmap != null) {
                    _houseImage = bitmap;
                    ImageView houseImageView = (ImageView) findViewById(R.id.imageView);
                    houseImageView.setImageBitmap(bitmap);
                } else {
                    showPopupMessage(getString(R.string.SELECTING_PHOTO_FAILURE));
                }
            }
        }
    }
}
