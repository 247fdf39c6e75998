/*
 * Offers a password field with a show/hide toggle and a strength meter. Each edit stores the text,
 * rates it with ValidateUtil, redraws the meter and reports both to an optional Delegate. The
 * meter is hidden for an EMPTY rating and shows only the rating text when the password is too
 * short. For weak, medium and strong it adds a prompt, coloured by strength.
 */
package com.bradalia.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bradalia.app.R;
import com.bradalia.util.ValidateUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetPasswordFragment extends Fragment implements TextWatcher, View.OnClickListener {
    private static final Logger LOG = LoggerFactory.getLogger(SetPasswordFragment.class);

    private EditText _passwordText;
    private View _meterLine;
    private View _ratingLayout;
    private TextView _ratingPrompt;
    private TextView _ratingText;

    /**
     * Null until the first edit. The rating starts as EMPTY so the meter begins hidden.
     */
    private String _password;
    private ValidateUtil.PasswordRating _passwordRating = ValidateUtil.PasswordRating.EMPTY;

    private Delegate _delegate = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.set_password_fragment, container);

        _passwordText = (EditText) rootView.findViewById(R.id.password);
        _passwordText.addTextChangedListener(this);

        TextView showButton = (TextView) rootView.findViewById(R.id.show_password_button);
        showButton.setOnClickListener(this);

        _meterLine = rootView.findViewById(R.id.password_meter_line);
        _ratingLayout = rootView.findViewById(R.id.layout_password_rating);
        _ratingPrompt = (TextView) rootView.findViewById(R.id.password_rating_prompt);
        _ratingText = (TextView) rootView.findViewById(R.id.password_rating);

        // Draws the meter for the initial EMPTY rating, which hides it.
        updatePasswordMeter();

        return rootView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // unused
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // unused
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Runs after every change to the field, including ones set from code, and passes the
        // delegate the new text and rating each time.
        _password = editable.toString();
        _passwordRating = ValidateUtil.validatePassword(_password);
        updatePasswordMeter();

        if (_delegate != null) {
            _delegate.onPasswordChanged(_password, _passwordRating);
        }
    }

    public String getPassword() {
        return _password;
    }

    public ValidateUtil.PasswordRating getPasswordRating() {
        return _passwordRating;
    }

    /**
     * The delegate may be null, and it is called only after the meter is updated.
     */
    public void setDelegate(Delegate delegate) {
        _delegate = delegate;
    }

    /**
     * Valid only after onCreateView has bound the field.
     */
    public void setPasswordHint(int resourceId) {
        _passwordText.setHint(resourceId);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.show_password_button:
            TextView showHideButton = (TextView)view;

            // Compares against the shared PasswordTransformationMethod instance. When that
            // instance is set, clearing it reveals the text; otherwise masking is restored. The
            // button label flips to the opposite action.
            if (_passwordText.getTransformationMethod() == PasswordTransformationMethod.getInstance()) {
                LOG.info("The user clicked the 'Show Password' button");
                _passwordText.setTransformationMethod(null);
                showHideButton.setText(R.string.SIGNUP_hide_password);
            } else {
                LOG.info("The user clicked the 'Hide Password' button");
                _passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                showHideButton.setText(R.string.SIGNUP_show_password);
            }
            break;
        }
    }

    /**
     * TOO_SHORT differs from WEAK only in hiding the prompt and using its own text. WEAK, MEDIUM
     * and STRONG each set matching meter and text colours.
     */
    private void updatePasswordMeter() {
        switch (_passwordRating) {
        case EMPTY:
            _meterLine.setVisibility(View.GONE);
            _ratingLayout.setVisibility(View.GONE);
            break;

        case TOO_SHORT:
            _meterLine.setVisibility(View.VISIBLE);
            _ratingLayout.setVisibility(View.VISIBLE);
            _ratingPrompt.setVisibility(View.GONE);
            _meterLine.setBackgroundResource(R.color.password_weak);
            _ratingText.setText(R.string.SIGNUP_password_too_short);
            _ratingText.setTextColor(getResources().getColor(R.color.password_weak));
            break;

        case WEAK:
            _meterLine.setVisibility(View.VISIBLE);
            _ratingLayout.setVisibility(View.VISIBLE);
            _ratingPrompt.setVisibility(View.VISIBLE);
            _meterLine.setBackgroundResource(R.color.password_weak);
            _ratingText.setText(R.string.SIGNUP_password_weak);
            _ratingText.setTextColor(getResources().getColor(R.color.password_weak));
            break;

        case MEDIUM:
            _meterLine.setVisibility(View.VISIBLE);
            _ratingLayout.setVisibility(View.VISIBLE);
            _ratingPrompt.setVisibility(View.VISIBLE);
            _meterLine.setBackgroundResource(R.color.password_medium);
            _ratingText.setText(R.string.SIGNUP_password_medium);
            _ratingText.setTextColor(getResources().getColor(R.color.password_medium));
            break;

        case STRONG:
            _meterLine.setVisibility(View.VISIBLE);
            _ratingLayout.setVisibility(View.VISIBLE);
            _ratingPrompt.setVisibility(View.VISIBLE);
            _meterLine.setBackgroundResource(R.color.password_strong);
            _ratingText.setText(R.string.SIGNUP_password_strong);
            _ratingText.setTextColor(getResources().getColor(R.color.password_strong));
            break;

        // Reached only by a rating not listed above; the views keep their previous state.
        default:
            LOG.warn("Unrecognized passwordRating {} inside updatePasswordMeter", _passwordRating);
            break;
        }
    }

    /**
     * Called after each edit with the new text and its rating.
     */
    public interface Delegate {
        public void onPasswordChanged(String password, ValidateUtil.PasswordRating passwordRating);
    }
}
