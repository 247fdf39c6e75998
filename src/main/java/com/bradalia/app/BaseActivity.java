package com.bradalia.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.bradalia.util.Analytics;
import com.bradalia.util.Anim;
import com.bradalia.util.Callback;
import com.bradalia.util.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import proguard.annotation.KeepName;

//Base Class for Activities
// Activities that extend this class get a callhandler that automatically handles threading to and from the UI thread
public class BaseActivity extends FragmentActivity implements Animation.AnimationListener, DialogInterface.OnClickListener {
    private static final LogUtil LOG = LogUtil.getLogger(BaseActivity.class);

    public final static int DEFAULT_POPUP_MESSAGE_TIMEOUT = 5000;  // 5 seconds
    public final static String INTENT_PARAM_POPUP_MESSAGE = "PopupMessage";
    public final static String INTENT_PARAM_ALERT_TITLE = "AlertTitle";
    public final static String INTENT_PARAM_ALERT_MESSAGE = "AlertMessage";

    /**
     * Shared by every activity and filled on the first call to getDeviceHeight or getDeviceWidth;
     * later calls return that first measurement.
     */
    static DisplayMetrics g_displaymetrics = null;

    /**
     * Set only in onResume and not cleared here, so it may refer to an activity that has since
     * paused or been destroyed.
     */
    static BaseActivity sMostRecentActivity;

    CallbackHandler _handler = CallbackHandler.getInstance();

    boolean enabled = true;
    boolean paused = false;

    Callback callbackYes = null;  // Callback for Dialog Yes and No Buttons
    Callback callbackNo = null;

    ProgressDialog progressDialog = null;  // The waiting dialog
    AlertDialog alertDialog = null;        // The confirmation dialog

    public Animation transition = null;  // The animation to use, if any
    int transitionId = 0;

    public Callback showErrorMessage = new Callback(this, "showErrorMessage", String.class);
    public Callback showWaitingMessage = new Callback(this, "showWaitingMessage", String.class, boolean.class);
    public Callback showAlertDialog = new Callback(this, "showAlertDialog", String.class, String.class);
    Callback setImageViewBitmap = new Callback(this, "setImageViewBitmap", ImageView.class, Bitmap.class);
    Callback setImageViewBitmapFadeIn = new Callback(this, "setImageViewBitmapFadeIn", ImageView.class, Bitmap.class);
    public Callback onDismissDialog = new Callback(this, "onDismissDialog");
    protected Callback onFinishActivity = new Callback(this, "onFinishActivity");
    View contentView;

    @Override
    protected void onStart() {
        LOG.debug("Starting activity {}", getClass().getName());
        super.onStart();

        // start tracking this Activity in analytics
        Analytics.onActivityStart(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOG.debug("Creating activity {}", getClass().getName());
        super.onCreate(savedInstanceState);

        // if there are any Intents, process them
        Intent i = getIntent();
        // A popup is shown whenever its extra is present. An alert is shown only when both title
        // and message extras are present.
        if (i != null && i.getExtras() != null ){
            String s = i.getExtras().getString(INTENT_PARAM_POPUP_MESSAGE);
            if (s != null)
                showPopupMessage(s);
            s = i.getExtras().getString(INTENT_PARAM_ALERT_MESSAGE);
            String title = i.getExtras().getString(INTENT_PARAM_ALERT_TITLE);
            if (title != null && s != null)
                showAlertDialog(title, s);
        }
    }

    @Override
    protected void onDestroy() {
        LOG.debug("Destroying activity {}", getClass().getName());
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        LOG.debug("Stopping activity {}", getClass().getName());
        super.onStop();

        // stop tracking this Activity in analytics
        Analytics.onActivityStop(this);
    }

    @Override
    protected void onPause() {
        LOG.debug("Pausing activity {}", getClass().getName());
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        LOG.debug("Resuming activity {}", getClass().getName());
        super.onResume();
        paused = false;
        sMostRecentActivity = this;
    }

    public static BaseActivity getMostRecentActivity() {
        return sMostRecentActivity;
    }

    public void showAlertDialog(final String title, final String message) {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // Runs on the UI thread, so callers may use this from any thread. Showing a dialog
                // on a finishing activity is skipped, and a BadTokenException from a gone window
                // is only logged.
                if (isFinishing()) {
                    LOG.warn("Could not show alert dialog because activity {} is finishing", BaseActivity.this.getClass().getName());
                    return;
                }

                try {
                    LOG.info("Showing Alert Dialog '{}'", title);
                    new AlertDialog.Builder(BaseActivity.this)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                 @Override
                                                 public void onClick(DialogInterface dialog, int which) {
                                                     dialog.dismiss();
                                                 }
                                             }
                            ).show();
                } catch (WindowManager.BadTokenException e) {
                    LOG.warn("Error while showing alert message", e);
                }
            }
        });
    }

    public void showAlertDialog(final int title, final int message) {
        showAlertDialog(getResources().getString(title), getResources().getString(message));
    }

    @KeepName
    public void showErrorMessage(String message) {
        showAlertDialog(getString(R.string.GENERAL_ERROR), message);
    }

    // execute a method on the UI thread
    public void runUIMethod(Callback callback, Object... args) {
        _handler.run(callback, args);
    }

    // execute a method on a background thread, then call the optional completion method
    // on the UI thread (useful when doing a long-running task which requires a completion action)
    public void runBackground(final Callback background, final Callback callback, Object... args) {
        BackgroundTask t = new BackgroundTask(background, callback);
        t.execute(args);
    }

    // execute a method on the UI thread after the specified delay (in milliseconds)
    public void dispatchEventMethod(Callback cb, long timeout, Object... args) {
        _handler.runLater(cb, timeout, args);
    }

    // execute a method once on the UI thread (prevents re-entering)
    public void dispatchOnce(Callback cb, long timeout, Object... args) {
        _handler.runLaterOnce(cb, timeout, args);
    }

    // execute a new activity
    public void callActivity(Class _class, boolean bFinish) {

        Intent i = new Intent(this, _class);
        startActivity(i);
        if (bFinish){   // destroy the current activity
            finish();
        }
    }

    /**
     * Null values and unrecognised types are logged and left out of the Intent. String, Integer
     * and Boolean also implement Serializable, so their checks must stay ahead of the Serializable
     * branch.
     */
    protected void addParamsToIntent(Intent intent, Map<String, ?> dataValues) {
        Set<String> dataKeys = dataValues.keySet();

        Iterator<String> iter = dataKeys.iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            Object value = dataValues.get(key);
            if (value instanceof String) {
                intent.putExtra(key, (String)value);
            } else if (value instanceof Integer) {
                intent.putExtra(key, (Integer)value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean)value);
            } else if (value instanceof Serializable) {
                intent.putExtra(key, (Serializable)value);
            } else {
                LOG.warn("Could not add key '{}' to Intent.  The class {} was not recognized", key, (value != null) ? value.getClass().getName() : null);
            }
        }
    }

    // execute a new activity with parameters
    public void callActivityWithParams(Class _class, boolean bFinish, Map<String, ?> dataValues) {
        LOG.info("Starting the Activity {}", _class.getName());

        Intent intent = new Intent(this, _class);
        addParamsToIntent(intent, dataValues);

        startActivity(intent);
        if (bFinish){   // destroy the current activity
            finish();
        }
    }

    // execute a new activity
    public void callActivityForResult(Class _class, int requestCode) {
        LOG.info("Starting the Activity {} for result {}", _class.getName(), requestCode);

        Intent intent = new Intent(this, _class);
        startActivityForResult(intent, requestCode);
    }

    // execute a new activity with parameters and return the result
    public void callActivityWithParamsForResult(Class _class, int requestCode, Map<String, ?> dataValues) {
        LOG.info("Starting the Activity {} for result {}", _class.getName(), requestCode);

        Intent intent = new Intent(this, _class);
        addParamsToIntent(intent, dataValues);

        startActivityForResult(intent, requestCode);
    }

    // call an activity and clear the stack so the current activity cannot
    // be navigated to with the soft back button
    public void callActivityAndClearStack(Class _class) {
        LOG.info("Starting the Activity {} and clearing the stack", _class.getName());

        Intent intent = new Intent(this, _class);
        // CLEAR_TASK only takes effect together with NEW_TASK. The whole task is cleared, so back
        // cannot return to any earlier activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
        finish();
    }

    // call an activity and clear the stack so the current activity cannot
    // be navigated to with the soft back button
    public void callActivityAndClearStackWithParams(Class _class, Map<String, ?> dataValues) {
        LOG.info("Starting the Activity {} and clearing the stack", _class.getName());

        Intent intent = new Intent(this, _class);
        addParamsToIntent(intent, dataValues);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
        finish();
    }

    public boolean hasIntents(){
        return getIntent() != null && getIntent().getExtras() != null;
    }

    // get a meta-data value from this activity, if it exists
    public Object getMetaDataValue(String key) {
        try {
            // If the activity declares no meta-data, metaData is null and the resulting exception
            // is caught, so missing data and lookup failures both return null.
            ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            return ai.metaData.get(key);
        } catch (Exception e) {
            LOG.warn("Could not get activity meta data for key {}", key);
        }
        return null;
    }

    public Object getAppMetaDataValue(String key) {
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData.get(key);
        } catch (Exception e) {
            LOG.warn("Could not get application meta data for key {}", key);
        }
        return null;
    }

    public Animation getAnimation(int anim) {
        Animation a = AnimationUtils.loadAnimation(this, anim);
        // Every animation loaded here reports to this activity; onAnimationEnd detaches the
        // listener again.
        a.setAnimationListener(this);
        return a;
    }

    public Bitmap getBitmap(int bitmapResourceid) {
        return BitmapFactory.decodeResource(getResources(), bitmapResourceid);
    }

    // handle animations
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        animation.setAnimationListener(null);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    // show or remove the waiting ("waiting") dialog
    @KeepName
    public void showWaitingMessage(final String message, final boolean bShow){

        runOnUiThread(new Runnable(){
            @Override
            public void run() {

                // if currently showing a progress dialog, and we are either trying to
                // show another or dismiss this one, get rid of the old one

                if (bShow == false || progressDialog != null) {
                    // Any existing progress dialog is dismissed first, so at most one is tracked
                    // at a time, and a hide request also clears the field.
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    progressDialog = null;
                }

                if (bShow) {
                    if (isFinishing() == false){
                        progressDialog = ProgressDialog.show(BaseActivity.this, null, message);
                        // Cancelling the progress dialog (for example with back) finishes the
                        // whole activity, not just the dialog.
                        progressDialog.setCancelable(true);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                //cancelled by user!
                                finish();
                            }
                        });
                    } else {
                        LOG.warn("Could not show progress dialog because activity {} is finishing", BaseActivity.this.getClass().getName());
                    }
                }
            }
        });
    }

    // show a short message on the screen
    public void showPopupMessage(final String message) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                final Toast t = Toast.makeText(BaseActivity.this, message, Toast.LENGTH_LONG);
                t.show();
            }}
        );
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Only clicks from the tracked confirmation dialog run callbacks. A button without a
        // callback does nothing beyond the dialog's own dismissal.
        if (dialog == alertDialog) {
            // determine which button was clicked and execute the method for each
            if (which == DialogInterface.BUTTON_POSITIVE && callbackYes != null) {
                LOG.info("User clicked 'Yes'");
                callbackYes.execute();
            } else if (which == DialogInterface.BUTTON_NEGATIVE && callbackNo != null) {
                LOG.info("User clicked 'No'");
                callbackNo.execute();
            }
        }
    }

    @KeepName
    public void onDismissDialog() {
        // With _bShow false the other arguments are ignored; this dismisses the dialog and clears
        // both callbacks.
        showConfirmationMessage(null, null, false, null, null, null, null);
    }

    // executes the finish(); within the activity's thread
    // (required because we are running methods with annotations and in threaded model we need to invoke the finish
    //  so that it runs on the correct thread)
    @KeepName
    public void onFinishActivity() {
        finish();
    }

    /*
     _layout = the R.layout to use for the AlertDialog, can be 0
     _title = the title
     _message = the text
     _bShow = whether to show or dismiss.  _title and _message are ignored if show = false)
     _yesText = the yes button text
     _yesCallback = the method to execute if yes is chosen
     _noText = the no button text
     _noCallback = the method to execute if no is chosen

     */
    public void showConfirmationMessage(final int _layout, final String _title, final String _message,
                                        final boolean _bShow, final String _yesText, final Callback _yesCallback,
                                        final String _noText, final Callback _noCallback) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // if currently showing a confirmation dialog, and we are either trying to
                // show another or dismiss this one, get rid of the old one

                if (_bShow == false || alertDialog != null) {
                    // When a new dialog replaces the old one, alertDialog is reassigned below.
                    // When hiding, the fields are cleared in the else branch.
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                }

                if (_bShow) {
                    if (isFinishing() == false) {
                        // Callbacks are stored before the dialog is created, so onClick always
                        // pairs them with the current alertDialog.
                        callbackNo = _noCallback;
                        callbackYes = _yesCallback;

                        AlertDialog.Builder alert = new AlertDialog.Builder(BaseActivity.this);

                        // A layout of 0 means no custom view; only title, message and buttons are
                        // used.
                        if (_layout != 0) {
                            alert.setView(getLayoutInflater().inflate(_layout, null));
                        }
                        alertDialog = alert.create();
                        alertDialog.setTitle(_title);
                        alertDialog.setMessage(_message);
                        // Not cancelable, so the user must pick one of the two buttons.
                        alertDialog.setCancelable(false);
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, _yesText, BaseActivity.this);
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, _noText, BaseActivity.this);

                        LOG.info("Showing Confirmation Dialog '{}'", _title);
                        alertDialog.show();

                    } else {
                        LOG.warn("Could not show confirmation message because activity {} is finishing",
                                BaseActivity.this.getClass().getName());
                    }
                } else {
                    alertDialog = null;
                    callbackNo = null;
                    callbackYes = null;
                }
            }
        });
    }

    /*
     _title = the title
     _message = the text
     _bShow = whether to show or dismiss.  _title and _message are ignored if show = false)
     _yesText = the yes button text
     _yesCallback = the method to execute if yes is chosen
     _noText = the no button text
     _noCallback = the method to execute if no is chosen

     */
    public void showConfirmationMessage(final String _title, final String _message, final boolean _bShow,
                                        final String _yesText, final Callback _yesCallback, final String _noText,
                                        final Callback _noCallback) {
        showConfirmationMessage(0, _title, _message, _bShow, _yesText, _yesCallback, _noText, _noCallback);
    }

    // end of code for dialogs and progress

    // Get the height of the device screen
    public int getDeviceHeight() {
        // Measured once from the current window and reused by all activities afterwards.
        if (g_displaymetrics == null) {
            g_displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(g_displaymetrics);
        }
        return g_displaymetrics.heightPixels;
    }

    public int getDeviceWidth() {
        if (g_displaymetrics == null) {
            g_displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(g_displaymetrics);
        }
        return g_displaymetrics.widthPixels;
    }

    public void enableContent(boolean b) {
        enabled = b;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While disabled, every touch is consumed here and never reaches any view.
        return enabled? super.dispatchTouchEvent(ev) : true;  // disable all touch events if not enabled
    }

    // Needed for ListViews
    public int indexOfChild(View v) {
        // Inside a ListView the child index counts only visible rows, so the first visible
        // position is added to get the adapter position. For example, first visible 10 plus child
        // index 2 gives 12.
        int off = 0;
        ViewGroup group = (ViewGroup)v.getParent();
        if (group instanceof ListView){
            off = ((ListView)group).getFirstVisiblePosition();
        }
        return group.indexOfChild(v) + off;
    }

    public void onClickClose(View v){
        onBackPressed();
    }

    public void onClickShowLog(View v){
        callActivity(LogActivity.class, false);
    }

    @Override
    public void setContentView(int layoutID) {
        super.setContentView(layoutID);
        // Stores the root view so getContentView works for both setContentView overloads.
        View v = findViewById(android.R.id.content);
        contentView = v.getRootView();
    }

    @Override
    public void setContentView(View v) {
        contentView = v;
        super.setContentView(v);
    }

    public View getContentView() {
        return contentView;
    }

    // stub to override
    @KeepName
    public void updateSignInComplete() {
        // override this
    }

    // stub to override
    @KeepName
    public void updateSignInError() {
        // override this
        showWaitingMessage(null, false);
    }

    public void navigateUp(Class activity, Map params) {

        Intent upIntent = new Intent(this, activity);
        if(params!= null){
            addParamsToIntent(upIntent, params);
        }
        // If up-navigation fails, the target is started as a new activity, with the same
        // extras, and this one is finished.
        if (navigateUpTo(upIntent) == false) {
            startActivity(upIntent);
            finish();
        }
    }

    // Recursively find all sub-views of the root (view) with the specified tag.
    // Order is top down.
    protected static ArrayList<View> findViewsByTag(ViewGroup root, String tag) {
        ArrayList<View> views = new ArrayList<View>();
        final int childCount = root.getChildCount();
        for (int i=0; i < childCount; i++) {
            final View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                // A child's descendants are added before the child itself, so each group follows
                // its own matching sub-views in the result.
                views.addAll(findViewsByTag((ViewGroup) child, tag));
            }

            final Object tagObj = child.getTag();
            if (tagObj != null && tagObj.equals(tag)) {
                views.add(child);
            }

        }
        return views;
    }

    @KeepName
    public void setImageViewBitmap(ImageView view, Bitmap bitmap) {
        view.setImageBitmap(bitmap);
    }

    @KeepName
    public void setImageViewBitmapFadeIn(ImageView view, Bitmap bitmap) {
        view.setImageBitmap(bitmap);
        // Fades the new bitmap in over 300 ms.
        view.setAnimation(Anim.getFadeIn(300));
    }

    // AsyncTask Helpers
    class BackgroundTask extends android.os.AsyncTask{

        Callback callback = null;  // the callback to execute on completion
        Callback background = null;  // the task to execute

        BackgroundTask(Callback _bkgnd, Callback _cb){
            callback = _cb;
            background = _bkgnd;
        }

        @Override
        protected Object doInBackground(Object... _args) {

            // Runs on a worker thread; any return value is discarded, and the completion callback
            // gets no arguments.
            background.execute(_args);
            return null;
        }

        // override onPostExecute to support running the callback on the UI Thread when complete
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The completion callback is optional and runs on the UI thread.
            if (callback != null)
                callback.execute();
        }

    };
}
