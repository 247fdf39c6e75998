/*
 * Every edit ends in afterTextChanged. It counts the dialable characters (digits and '+') before
 * the cursor, then rebuilds the whole text by feeding each dialable character to a fresh
 * as-you-type formatter. If the result differs, it replaces the text and puts the cursor after the
 * same number of dialable characters. beforeTextChanged records when a single separator is being
 * deleted, so that the digit before it goes too. _selfChange stops the watcher from reacting to
 * its own edits.
 */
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
    private boolean _deletingSeparator = false;
    private int _deleteStart;

    public PhoneNumberFormattingTextWatcher() {
        this(Locale.getDefault().getCountry());
    }

    public PhoneNumberFormattingTextWatcher(String regionCode) {
        _formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(regionCode);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Only a single non-dialable character removed on its own counts, such as a backspace over
        // the dash in 555-1234; the watcher's own edits never do.
        _deletingSeparator = !_selfChange && count == 1 && after == 0 && !isDialable(s.charAt(start));
        _deleteStart = start;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public synchronized void afterTextChanged(Editable s) {
        if (_selfChange) {
            return;
        }
        int cursor = Selection.getSelectionEnd(s);
        if (_deletingSeparator) {
            _deletingSeparator = false;
            // The dialable character before the deleted separator is removed too, or reformatting
            // would simply restore the separator. In 555-1234 the dash at 3 goes, then the 5 at 2,
            // leaving 551234 with the cursor at 2.
            int i = _deleteStart - 1;
            while (i >= 0 && !isDialable(s.charAt(i))) {
                i--;
            }
            if (i >= 0) {
                _selfChange = true;
                s.delete(i, i + 1);
                _selfChange = false;
                cursor = i;
            }
        }
        if (cursor < 0 || cursor > s.length()) {
            // With no selection the end is -1, so the cursor goes to the end of the text.
            cursor = s.length();
        }
        int dialableBefore = 0;
        for (int i = 0; i < cursor; i++) {
            if (isDialable(s.charAt(i))) {
                dialableBefore++;
            }
        }
        String formatted = reformat(s);
        if (!formatted.contentEquals(s)) {
            _selfChange = true;
            s.replace(0, s.length(), formatted, 0, formatted.length());
            // The cursor goes back to just after the same count of dialable characters: with
            // dialableBefore at 2, it lands after the second digit, wherever the separators moved.
            Selection.setSelection(s, positionAfterDialable(s, dialableBefore));
            _selfChange = false;
        }
    }

    /** Feeds the dialable characters to the formatter and returns its last result. */
    private String reformat(CharSequence s) {
        // Cleared so each pass formats from scratch; with no dialable character the result stays
        // empty.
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

    private static boolean isDialable(char c) {
        return Character.isDigit(c) || c == '+';
    }

    private static int positionAfterDialable(CharSequence s, int n) {
        int i = 0;
        while (n > 0 && i < s.length()) {
            if (isDialable(s.charAt(i))) {
                n--;
            }
            i++;
        }
        return i;
    }
}
