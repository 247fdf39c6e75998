package com.bradalia.app;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.*;

/** Job: reset a forgotten password: identify, a code to each of phone and email, a new password, sign in. */
public class ResetPasswordTest extends Screens {
    @Before
    public void twoAccounts() {
        server.addUser("Ada", "Lovelace", "ada@example.com", "+16502530000", "Password1");
        server.addUser("Alan", "Turing", "alan@example.com", "+16502530001", "Enigma1234");
    }

    ResetPasswordActivity forgotPassword() throws Exception {
        Activity splash = launch();
        tap(splash, "Sign In");
        SignInActivity si = follow(splash, SignInActivity.class);
        tap(si, "Forgot your password?");
        ResetPasswordActivity rp = follow(si, ResetPasswordActivity.class);
        // One Next tap brings the screen to the pane where the tests type an identifier.
        tap(rp, R.id.next_button);
        return rp;
    }

    @Test
    public void byPhoneThenSignInWithTheNewPassword() throws Exception {
        ResetPasswordActivity rp = forgotPassword();
        type(rp.getCurrentPane().findViewById(R.id.phonenumber), "650 253 0000");
        tap(rp, R.id.next_button);
        // Identifying by phone asks for the phone code first, then the email code, then the new
        // password.
        assertEquals(SignUpBaseActivity.State.PHONE_VERIFY, rp._state);
        type(rp.getCurrentVerticalPane().findViewById(R.id.verifycode), server.lastCode("phone:+16502530000"));
        tap(rp, R.id.next_button);
        assertEquals(SignUpBaseActivity.State.EMAIL_VERIFY, rp._state);
        type(rp.getCurrentVerticalPane().findViewById(R.id.verifycode), server.lastCode("email:ada@example.com"));
        tap(rp, R.id.next_button);
        assertEquals(SignUpBaseActivity.State.UPDATE_PASSWORD, rp._state);
        type(rp.getCurrentPane().findViewById(R.id.password), "Babbage1842");
        tap(rp, R.id.next_button);
        assertEquals("Your password has been changed. You can now sign in with it.\nSign In\n", stubs.host.Launcher.screenText(rp.getCurrentPane()));
        assertTrue(passwordWorks("phone:+16502530000", "Babbage1842"));
        // The old password must stop working once the new one is set.
        assertFalse(passwordWorks("phone:+16502530000", "Password1"));
        assertTrue("the other account keeps its password", passwordWorks("email:alan@example.com", "Enigma1234"));
        tap(rp.getCurrentPane(), "Sign In");
        started(KeychainActivity.class);
    }

    @Test
    public void byEmailWithTheCodeSentAgain() throws Exception {
        ResetPasswordActivity rp = forgotPassword();
        tap(rp.getCurrentPane(), "Use email instead");
        type(rp.getCurrentPane().findViewById(R.id.email), "alan@example.com");
        tap(rp, R.id.next_button);
        // Asking again must raise no error alert, and the code read afterwards is the latest one
        // sent.
        tap(rp.getCurrentVerticalPane(), "Send the code again");
        assertEquals(null, alert());
        type(rp.getCurrentVerticalPane().findViewById(R.id.verifycode), server.lastCode("email:alan@example.com"));
        tap(rp, R.id.next_button);
        // When the user is identified by email, the email code comes first and the phone code
        // next, the reverse of the phone order.
        assertEquals(SignUpBaseActivity.State.PHONE_VERIFY, rp._state);
    }

    @Test
    public void unknownUserIsRefused() throws Exception {
        ResetPasswordActivity rp = forgotPassword();
        // No account has +16502530009, so the screen alerts and stays on the identify step.
        type(rp.getCurrentPane().findViewById(R.id.phonenumber), "650 253 0009");
        tap(rp, R.id.next_button);
        assertEquals(rp.getString(R.string.RESET_PASSWORD_unknown_user), alert());
        assertEquals(SignUpBaseActivity.State.IDENTIFY, rp._state);
    }
}
