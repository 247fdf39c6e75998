package com.bradalia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import stubs.host.Phone;

/** Job: the profile, opened from the keychain's account button by a signed-in user. */
public class ProfileTest extends Screens {
    final Phone phone = new Phone();
    ProfileActivity profile;

    @Before
    public void openProfile() throws Exception {
        String ada = server.addUser("Ada", "Lovelace", "ada@example.com", "+16502530000", "Password1");
        server.addUser("Alan", "Turing", "alan@example.com", "+16502530001", "Enigma1234");
        App.getApi().setAccessToken(server.signedIn(ada, App.getSettings().getInstallToken()));
        phone.launch();
        phone.next(KeychainActivity.class).onClickAccount(null); // the drawer's account button
        profile = phone.next(ProfileActivity.class);
        assertEquals("ada@example.com", text(profile.findViewById(R.id.email)));
    }

    @After
    public void closeScreens() {
        phone.close();
    }

    @Test
    public void photoIsReplacedAndNamesSavedOnBack() throws Exception {
        takePhotoAnsweredWith(null);
        assertEquals("Your photo has been updated.", ShadowToast.getTextOfLatestToast());
        JSONObject image = server("/users/me").getJSONObject("imageInfo").getJSONObject("original");
        BufferedImage photo = ImageIO.read(new URL(image.getString("url")));
        assertEquals("cropped to a square", photo.getWidth(), photo.getHeight());
        assertEquals(0xcc3366, photo.getRGB(10, 10) & 0xffffff, 0x0a0a0a);

        type(profile, R.id.firstname, "Augusta Ada");
        type(profile, R.id.lastname, "King");
        tap(profile, R.id.prev_button);
        assertTrue(profile.isFinishing());
        JSONObject me = server("/users/me");
        assertEquals("Augusta Ada King", me.getString("FirstName") + " " + me.getString("LastName"));
    }

    @Test
    public void aCameraAnsweringWithAnEmptyIntentStillSetsThePhoto() throws Exception {
        takePhotoAnsweredWith(new Intent());
        assertEquals("Your photo has been updated.", ShadowToast.getTextOfLatestToast());
    }

    /** The camera writes a 300x200 photo to the file the app asked for and answers with the given intent. */
    void takePhotoAnsweredWith(Intent answer) throws Exception {
        installPhotoApps();
        tap(profile, R.id.imageView);
        pick("Take a photo");
        IntentForResult camera = shadowOf(profile).getNextStartedActivityForResult();
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(out.getPath()).toPath(), png(300, 200, 0xcc3366));
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, answer);
        idle();
    }

    @Test
    public void aGalleryPhotoIsChosenAfterThePhoneTurnsWhileTheChooserShows() throws Exception {
        installPhotoApps();
        tap(profile, R.id.imageView);
        phone.top().recreate(); // the system brings back the activity and its "Choose a photo" dialog
        profile = (ProfileActivity) phone.top().get();
        pick("Choose from gallery");
        IntentForResult gallery = shadowOf(profile).getNextStartedActivityForResult();
        assertNotNull("the gallery was not opened", gallery);
        shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Gallery.add("g.png", png(200, 200, 0x3366cc))));
        idle();
        assertEquals("Your photo has been updated.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passwordEmailAndMobileAreChanged() throws Exception {
        tap(profile, "Change password");
        ResetPasswordActivity password = phone.next(ResetPasswordActivity.class);
        type(password.getCurrentPane().findViewById(R.id.password), "Babbage1842");
        tap(password, R.id.next_button);
        phone.back();
        assertEquals("Your password has been changed.", ShadowToast.getTextOfLatestToast());
        assertTrue(passwordWorks("email:ada@example.com", "Babbage1842"));

        tap(profile, "Change Email");
        SignUpActivity email = phone.next(SignUpActivity.class);
        type(email.getCurrentVerticalPane().findViewById(R.id.email), "alan@example.com");
        tap(email, R.id.next_button);
        assertEquals("That email belongs to another account.", alert());
        type(email.getCurrentVerticalPane().findViewById(R.id.email), "ada@analytical.org");
        tap(email, R.id.next_button);
        type(email.getCurrentVerticalPane().findViewById(R.id.verifycode), server.lastCode("email:ada@analytical.org"));
        tap(email, R.id.next_button);
        phone.back();
        assertEquals("ada@analytical.org", text(profile.findViewById(R.id.email)));

        tap(profile, "Change Phone");
        SignUpActivity mobile = phone.next(SignUpActivity.class);
        type(mobile.getCurrentVerticalPane().findViewById(R.id.phonenumber), "650 253 0002");
        tap(mobile, R.id.next_button);
        type(mobile.getCurrentVerticalPane().findViewById(R.id.verifycode), server.lastCode("phone:+16502530002"));
        tap(mobile, R.id.next_button);
        phone.back();
        assertEquals("Your phone number has been changed.", ShadowToast.getTextOfLatestToast());
        JSONObject me = server("/users/me");
        assertEquals("ada@analytical.org +16502530002", me.getString("Email") + " " + me.getString("PhoneNo"));
    }

    @Test
    public void logOutReturnsToTheSplash() throws Exception {
        tap(profile, "Log Out");
        started(SplashScreen.class);
        assertNull(App.getApi().getAccessToken());
    }
}
