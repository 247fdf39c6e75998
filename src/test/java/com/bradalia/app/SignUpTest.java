/*
 * Walks a new user through sign-up on the app's screens against the test server, then checks the
 * account the server holds. A second test pins the password rating rule those screens use. The
 * route runs splash, EULA, then SignUpActivity's panes in order: name, password, photo, phone with
 * a code, email with a code, and a summary whose Sign In opens the keychain.
 */
package com.bradalia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bradalia.app.SignUpBaseActivity.State;
import com.bradalia.util.ValidateUtil.PasswordRating;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

import stubs.host.Launcher;

import static com.bradalia.util.ValidateUtil.validatePassword;

/** Jobs: a new user accepts the EULA and creates an account in SignUpActivity's panes. */
public class SignUpTest extends Screens {
    /** The keychain under its own name: its layout is not in this build yet, and only its resume counts here. */
    public static class Keychain extends Activity {
    }

    @Test
    public void newUserAcceptsTheEulaAndCreatesAnAccount() throws Exception {
        // Ada already holds +16502530000, so the later 650 253 0000 typed under the default
        // country must turn into her number and be refused.
        server.addUser("Ada", "Lovelace", "ada@example.com", "+16502530000", "Password1");
        Activity splash = launch();
        tap(splash, "Sign Up");
        EulaActivity eula = follow(splash, EulaActivity.class);
        assertNull("only returning users may postpone", find(eula.getWindow().getDecorView(), "Remind me later"));
        tap(eula, "Agree");
        SignUpActivity su = follow(eula, SignUpActivity.class);
        View next = su.findViewById(R.id.next_button);

        type(su, R.id.firstname, "Grace");
        type(su, R.id.lastname, "Hopper");
        tap(next);
        // Five characters rate Too short and leave the shared Next button disabled, so the pane
        // cannot be left.
        type(su, R.id.password, "short");
        assertEquals("Too short", text(su.findViewById(R.id.password_rating)));
        assertFalse(next.isEnabled());
        // A Weak rating keeps Next enabled, as passwordStrengthRule shows, so the refusal comes as
        // an alert on tapping.
        type(su, R.id.password, "password");
        assertEquals("Weak", text(su.findViewById(R.id.password_rating)));
        tap(next);
        assertTrue(alert().startsWith("This password is not secure enough."));
        type(su, R.id.password, "Password1");
        tap(next);
        // With Password1 the pane moves to the photo step, where Next stays off until a photo is
        // set.
        assertEquals(State.PHOTO_START, su._state);
        assertFalse("a photo is required", next.isEnabled());

        // The gallery result carries a 200 by 200 PNG filled with 0x3366cc, and that colour is
        // checked again on the server at the end.
        installPhotoApps();
        tap(su.getCurrentPane().findViewById(R.id.imageView));
        pick("Choose from gallery");
        IntentForResult gallery = shadowOf(su).getNextStartedActivityForResult();
        shadowOf(su).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Gallery.add("g.png", png(200, 200, 0x3366cc))));
        idle();
        assertEquals("Grace Hopper", text(su.getCurrentPane().findViewById(R.id.nameTextView)));
        tap(next);

        type(su, R.id.phonenumber, "650 253 0000");
        tap(next);
        assertEquals("That phone belongs to another account.", alert());
        // With United Kingdom chosen, 7400 123456 becomes +447400123456, the key the server files
        // the phone code under.
        tap(su, R.id.phonenumber_country);
        type(ShadowDialog.getLatestDialog().findViewById(R.id.country_picker_search), "united k");
        pick("United Kingdom");
        type(su, R.id.phonenumber, "7400 123456");
        tap(next);
        String code = server.lastCode("phone:+447400123456");
        // The wrong code is chosen to differ from the real one: 111111 when the real code is
        // 000000, otherwise 000000.
        type(su.getCurrentVerticalPane().findViewById(R.id.verifycode), code.equals("000000") ? "111111" : "000000");
        tap(next);
        assertEquals("That verification code is not correct. Please try again.", alert());
        type(su.getCurrentVerticalPane().findViewById(R.id.verifycode), code);
        tap(next);

        type(su.getCurrentVerticalPane().findViewById(R.id.email), "grace@example.com");
        tap(next);
        String first = server.lastCode("email:grace@example.com");
        // Resending must issue a fresh code, so only the latest one is typed.
        tap(su.getCurrentVerticalPane(), "Send the code again");
        assertNotEquals("a new code was sent", first, server.lastCode("email:grace@example.com"));
        type(su.getCurrentVerticalPane().findViewById(R.id.verifycode), server.lastCode("email:grace@example.com"));
        tap(next);
        Launcher.idle(600);
        assertEquals("Your August account is ready.\nGrace Hopper\ngrace@example.com\n+44 7400123456\nSign In\n",
                Launcher.screenText(su.getCurrentPane()));
        // The server's copy must carry the UK number and the new email. The photo's centre pixel
        // is compared with a delta that applies to the packed 24-bit value as a single number.
        JSONObject me = server("/users/me");
        assertEquals("+447400123456 grace@example.com", me.getString("PhoneNo") + " " + me.getString("Email"));
        BufferedImage photo = ImageIO.read(new URL(me.getJSONObject("imageInfo").getJSONObject("original").getString("url")));
        assertEquals(0x3366cc, photo.getRGB(100, 100) & 0xffffff, 0x0a0a0a);

        tap(su.getCurrentPane(), "Sign In");
        // Sign In starts the keychain, and legal approval is recorded only once that screen opens,
        // here through the nested Keychain activity.
        Intent keychain = started(KeychainActivity.class);
        assertFalse("the EULA waits for the keychain", server("/users/me/legal").getBoolean("approved"));
        open(Keychain.class, keychain);
        assertTrue(server("/users/me/legal").getBoolean("approved"));
    }

    @Test
    public void passwordStrengthRule() {
        // Pass1!x has upper case, lower case, a digit and a symbol but only seven characters, so
        // it is too short. Sixteen lowercase letters rate weak, lowercase plus digits rate medium,
        // and Password1! rates strong.
        assertEquals(PasswordRating.TOO_SHORT, validatePassword("Pass1!x"));
        assertEquals(PasswordRating.WEAK, validatePassword("passwordpassword"));
        assertEquals(PasswordRating.MEDIUM, validatePassword("password1234"));
        assertEquals(PasswordRating.STRONG, validatePassword("Password1!"));
        assertTrue(PasswordRating.WEAK.isNextButtonEnabled() && !PasswordRating.WEAK.isAcceptable());
        assertTrue(PasswordRating.MEDIUM.isAcceptable());
    }
}
