package com.bradalia.util;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * Formats a phone number as it is typed, for the given region (or the phone's default locale).
 */
public class PhoneNumberFormattingTextWatcher implements TextWatcher {
    private final AsYouTypeFormatter _formatter;
    private boolean _selfChange = false;

    public PhoneNumberFormattingTextWatcher() {
        this(Locale.getDefault().getCountry());
    }

    public PhoneNumberFormattingTextWatcher(String regionCode) {
        _formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(regionCode);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public synchronized void afterTextChanged(Editable s) {
        if (_selfChange) {
            return;
        }
        String formatted = reformat(s);
        if (!formatted.contentEquals(s)) {
            _selfChange = true;
            s.replace(0, s.length(), formatted, 0, formatted.length());
            Selection.setSelection(s, s.length());
            _selfChange = false;
        }
    }

    /** Feeds the dialable characters to the formatter and returns its last result. */
    private String reformat(CharSequence s) {
        _formatter.clear();
        String result = "";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c) || c == '+') {
                result = _formatter.inputDigit(c);
            }
        }
        return result;
    }
}
