/*
 * Rates user input for sign-up: phone numbers and email addresses are checked against whole-string
 * regular expressions, while validatePassword scores a password into a PasswordRating whose
 * methods decide whether the flow may proceed, and showPasswordEvaluationDialog turns a low rating
 * into an alert on the given activity.
 */
package com.bradalia.util;

import com.bradalia.app.BaseActivity;
import com.bradalia.app.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidateUtil
{
    private static final Logger LOG  = LoggerFactory.getLogger(ValidateUtil.class);

    /**
     * Validate a phone number: an optional leading '+' followed by digits and separators.
     * 
     * @param phone to test
     * @return true if valid
     */
    public static boolean validatePhoneNumber(String phone)
    {
        // String.matches needs the whole string to fit, so a '+' is allowed only first and an
        // empty string fails; a null phone throws NullPointerException.
        return phone.matches("\\+?[0-9\\-.()\\s]+");
    }

    /**
     * @param email to validate
     * @return true if valid
     */
    public static boolean validateEmailAddress(String email)
    {
        // A null address throws NullPointerException; the (?i) flag makes the letter ranges match
        // either case.
        boolean valid = email
                .matches("(?i)^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$");

        return valid;
    }

    /**
     * Password strength rating.
     */
    public enum PasswordRating {
        EMPTY,
        TOO_SHORT,
        WEAK,
        MEDIUM,
        STRONG;

        /**
         * WEAK still enables the next button even though isAcceptable rejects it, so the two
         * checks differ on that one rating.
         */
        public boolean isNextButtonEnabled(){
            switch (this) {
                case EMPTY:
                case TOO_SHORT:
                    return false;
                case WEAK:
                case MEDIUM:
                case STRONG:
                    return true;
                default:
                    LOG.warn("Unrecognized passwordRating {} inside isAcceptable", this);
                    return true;
            }
        }

        public boolean isAcceptable() {
            switch( this ){
                case EMPTY:
                case TOO_SHORT:
                case WEAK:
                    return false;
                case MEDIUM:
                case STRONG:
                    return true;
                default:
                    LOG.warn("Unrecognized passwordRating {} inside isAcceptable", this);
                    return true;
            }
        }
    }

    /**
     * Checks password complexity.
     *
     * @param password, the password to be validated
     * @return the rating of the password
     */
    public static PasswordRating validatePassword(String password)
    {
        // Null and empty both rate EMPTY; any other password under 8 characters stops here as
        // TOO_SHORT before the criteria are counted.
        if (password == null || password.isEmpty()) {
            return PasswordRating.EMPTY;
        } else if( password.length() < 8 ){
            return PasswordRating.TOO_SHORT;
        }

        // With matches, the lazy wildcards on both sides make each pattern mean "contains at least
        // one such character".
        boolean containsLower = password.matches(".*?[a-z].*?");
        boolean containsUpper = password.matches(".*?[A-Z].*?");
        boolean containsNumber = password.matches(".*?[0-9].*?");
        boolean containsSymbol = password.matches(".*?[!@#$%^&*()_+|~=`{}\\[\\]:\";'<>?,./-].*?");
        // Length counts as a fifth criterion, so a password of 8 to 11 characters can reach at
        // most 4.
        boolean contains12Chars = password.length() >= 12;

        int numStrongCriteria = 0;
        numStrongCriteria += containsLower ? 1 : 0;
        numStrongCriteria += containsUpper  ? 1 : 0;
        numStrongCriteria += containsNumber ? 1 : 0;
        numStrongCriteria += containsSymbol ? 1 : 0;
        numStrongCriteria += contains12Chars ? 1 : 0;

        LOG.debug("The password meets {} of our criteria for password complexity", numStrongCriteria);
        // For example "password12" scores 2 (lower, digit) and is WEAK, "Password12" scores 3 and
        // is MEDIUM, and "Password12!x" scores all 5 and is STRONG.
        if( numStrongCriteria <= 2 ){
            return PasswordRating.WEAK;
        }else if( numStrongCriteria == 3 ){
            return PasswordRating.MEDIUM;
        }else if( numStrongCriteria >= 4 ){
            return PasswordRating.STRONG;
        }else{
            LOG.warn("Unrecognized condition when evaluating password");
            return PasswordRating.STRONG;
        }
    }

    public static void showPasswordEvaluationDialog(BaseActivity baseActivity, PasswordRating passwordRating) {
        switch( passwordRating )
        {
            case EMPTY:
                baseActivity.showAlertDialog(R.string.SIGNUP, R.string.SIGNIN_invalid_fields);
                break;
            case TOO_SHORT:
            case WEAK:
                LOG.info("Password is NOT good enough.  Rating = {}", passwordRating);
                baseActivity.showAlertDialog(R.string.SIGNUP_insecure_password_title, R.string.SIGNUP_insecure_password);
                break;
            // MEDIUM and STRONG show no dialog.
            default:
                break;
        }
    }
}
