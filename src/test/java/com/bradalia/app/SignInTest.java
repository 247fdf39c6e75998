package com.bradalia.app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;

import org.junit.*;

/** Job: sign in with phone or email and password, then verify by code on an install the server does not know. */
public class SignInTest extends Screens {
    /**
     * Ada's user id, kept so the known-install test can sign her in on the server.
     */
    String ada;

    @Before
    public void twoAccounts() {
        ada = server.addUser("Ada", "Lovelace", "ada@example.com", "+16502530000", "Password1");
        server.addUser("Alan", "Turing", "alan@example.com", "+16502530001", "Enigma1234");
    }

    SignInActivity signIn() throws Exception {
        Activity splash = launch();
        tap(splash, "Sign In");
        return follow(splash, SignInActivity.class);
    }

    @Test
    public void byPhoneOnANewInstallThenCode() throws Exception {
        SignInActivity si = signIn();
        type(si, R.id.phonenumber, "650 253 0000");
        type(si, R.id.password, "Enigma1234");
        tap(si, R.id.next_button);
        // Alan's password on Ada's number gets the same message as any wrong credentials.
        assertEquals("another account's password", "The phone number, email or password is incorrect.", alert());
        type(si, R.id.password, "Password1");
        tap(si, R.id.next_button);
        assertEquals(SignUpBaseActivity.State.PHONE_VERIFY, si._state);
        // The verify pane shows the typed number formatted as (650) 253-0000.
        assertTrue(text(si.findViewById(R.id.mobile_verify)).contains("(650) 253-0000"));
        View code = si.getCurrentVerticalPane().findViewById(R.id.verifycode);
        // Types a code that surely differs from the one sent: 111111 if the real code is 000000,
        // otherwise 000000.
        type(code, "000000".equals(server.lastCode("phone:+16502530000")) ? "111111" : "000000");
        tap(si, R.id.next_button);
        assertEquals("That verification code is not correct. Please try again.", alert());
        type(code, server.lastCode("phone:+16502530000"));
        tap(si, R.id.next_button);
        started(KeychainActivity.class);
        assertTrue(App.getApi().isAuthenticated());
    }

    @Test
    public void byEmailWithTheCodeSentAgain() throws Exception {
        SignInActivity si = signInByEmail("ada@example.com");
        assertEquals(SignUpBaseActivity.State.EMAIL_VERIFY, si._state);
        String first = server.lastCode("email:ada@example.com");
        tap(si.getCurrentVerticalPane(), "Send the code again");
        assertEquals(null, alert());
        // Sending again must replace the code, so the first code read is no longer the latest.
        assertNotEquals("a new code was sent", first, server.lastCode("email:ada@example.com"));
        type(si.getCurrentVerticalPane().findViewById(R.id.verifycode), server.lastCode("email:ada@example.com"));
        tap(si, R.id.next_button);
        started(KeychainActivity.class);
    }

    @Test
    public void anEmailTypedWithCapitalsIsAccepted() throws Exception {
        SignInActivity si = signInByEmail("Ada@Example.com");
        assertEquals(SignUpBaseActivity.State.EMAIL_VERIFY, si._state);
    }

    SignInActivity signInByEmail(String email) throws Exception {
        SignInActivity si = signIn();
        tap(si, "Use email instead");
        type(si, R.id.email, email);
        type(si, R.id.password, "Password1");
        tap(si, R.id.next_button);
        return si;
    }

    @Test
    public void onAnInstallTheServerKnowsNoCodeIsAsked() throws Exception {
        // Registers this install with the server for Ada; the returned token is not set on the
        // app, so the test still signs in through the screen.
        server.signedIn(ada, App.getSettings().getInstallToken());
        SignInActivity si = signIn();
        type(si, R.id.phonenumber, "650 253 0000");
        type(si, R.id.password, "Password1");
        tap(si, R.id.next_button);
        started(KeychainActivity.class);
    }
}
