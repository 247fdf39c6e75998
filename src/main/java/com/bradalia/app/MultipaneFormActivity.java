/*
 * Multi-step form whose body is a CustomLayout of panes, with _currpane as the index of the
 * current step. updatePane animates to that index and locks the content and next button. Only the
 * end of that same animation unlocks them and refreshes the progress indicator and next button.
 * The next button is enabled when the fields of the current vertical pane, or else the whole pane,
 * are non-empty. Back steps back one pane, or finishes the activity on the first pane.
 */
package com.bradalia.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import com.bradalia.ui.CustomLayout;

import proguard.annotation.KeepName;

public class MultipaneFormActivity extends FormActivity
{
    public MultipaneFormActivity()
    {
        // Default layouts for a multi-step form, already set before onCreate runs.
        _actionBarLayout = R.layout.multistep_actionbar;
        _layout = R.layout.multistep_form;
    }

    protected int _currpane;

    public void init()
    {
        super.init();

        updateNextButton();
    }

    protected void addLayoutStep(int res)
    {
        ViewGroup vg = (ViewGroup)findViewById(R.id.form_body);
        LayoutInflater.from(this).inflate(res, vg);
    }

    public com.bradalia.util.Callback updatePane = new com.bradalia.util.Callback(this, "updatePane");
    @KeepName
    public void updatePane()
    {
        CustomLayout customLayout = (CustomLayout)findViewById(R.id.form_body);
        Animation anim = customLayout.applyFlexAnimation(_currpane, this);
        // Stored so onAnimationEnd reacts only to this transition and not to other animations.
        transition = anim;
        customLayout.startAnimation(anim);
        // freeze content and next button until animation finishes
        // content will be enabled in onAnimationEnd()
        findViewById(R.id.next_button).setEnabled(false);
        enableContent(false);
    }


    public View getCurrentPane()
    {
        CustomLayout customLayout = (CustomLayout)findViewById(R.id.form_body);
        return (customLayout != null) ? customLayout.getChildAt(customLayout.getCurrentPanel()) : null;
    }

    public View getPaneAt(int iPane)
    {
        CustomLayout customLayout = (CustomLayout)findViewById(R.id.form_body);
        return customLayout.getChildAt(iPane);
    }

    public CustomLayout getCurrentVerticalGroup()
    {
        ViewGroup parent = (ViewGroup)getCurrentPane();
        View vChild = null;
        CustomLayout verticalGroup = null;

        // A vertical group exists only when the first child of the current pane is itself a
        // CustomLayout.
        if (parent != null && (vChild = parent.getChildAt(0)) instanceof CustomLayout)
        {
            verticalGroup = (CustomLayout)vChild;
            return verticalGroup;
        }
        return null;
    }

    // don't confuse a vertical pane with a vertical group
    // a vertical group corresponed to a juxtaposition of many panes : [pane1, pane2, pane3...]
    // a vertical pane is any of those panes
    public ViewGroup getCurrentVerticalPane()
    {
        CustomLayout verticalGroup = getCurrentVerticalGroup();

        if (verticalGroup != null)
        {
            View vChild = null;
            int currentPaneIdx;

            currentPaneIdx = verticalGroup.getCurrentPanel();
            if ((vChild = verticalGroup.getChildAt(currentPaneIdx)) instanceof ViewGroup)
            {
                return (ViewGroup)vChild;
            }
        }
        return null;
    }

    public void enableStepIndicator(boolean bIndicator)
    {
        View dialogProgress = findViewById(R.id.dialog_progress_indicator);
        if (dialogProgress != null)
        {
            dialogProgress.setVisibility(bIndicator ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void updateNextButton()
    {
        findViewById(R.id.next_button).setEnabled(onValidateNextImpl());
    }

    protected boolean onValidateNextImpl()
    {
        ViewGroup verticalPane = getCurrentVerticalPane();

        // Panes without a vertical group are validated as a whole.
        if(verticalPane == null)
            verticalPane = (ViewGroup) getCurrentPane();

        return validateFieldsNonEmpty(verticalPane);
    }

    @Override
    public boolean onValidateNext()
    {
        return onValidateNextImpl();
    }

    @Override
    public void onBackPressed()
    {
        // Hardware Back goes through the same step-back logic as the on-screen button.
        onClickBack(null);
    }

    @Override
    public void onClickBack(View v)
    {
        if(_currpane > 0)
        {
            // The index is lowered before updatePane, which animates to the new value; for
            // example, from pane 2 it goes to pane 1, and from pane 0 the activity finishes.
            _currpane--;
            updatePane();
        }
        else
        {
            finish();
        }
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        super.onAnimationEnd(animation);

        // Other animations ending leave the content disabled.
        if(animation == transition)
        {
            enableContent(true);

            setDialogProgress(_currpane);
            updateNextButton();
        }
    }

    public boolean hasInputText(int fieldId)
    {
        // Checks only the current pane, so a field that lives in another pane counts as missing.
        View pane = getCurrentPane();
        View view = pane.findViewById(fieldId);

        return (view != null);
    }

    public String getInputText(int fieldId)
    {
        View pane = getCurrentPane();
        TextView field = (TextView)pane.findViewById(fieldId);

        return field.getText().toString();
    }
}
