package com.bradalia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.Phone.*;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.host.ContactsStandIn;
import stubs.host.Launcher;
import stubs.host.Phone;
import stubs.server.StandInServer;

/**
 * Jobs of the keychain, the house screen and the invitations, each from the splash with a signed-in
 * owner (Ada) against the stand-in server: her houses Home (Front Door) and Beach House (Deck,
 * Garage) and an empty one, Cat's Flat where she is a guest, Bob a guest of Front Door on a weekly
 * schedule, log and guestbook entries. No lock is in Bluetooth range.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class KeychainHouseJobsTest {
    static final String FRONT = "AAAA0001", FLAT = "CCCC0001";
    static final long HOUR = 3600000L, DAY = 24 * HOUR;

    final Phone phone = new Phone();
    StandInServer server;
    String ada, bob, cat, home;

    @Before
    public void setUp() throws Exception {
        server = Launcher.startServer();
        Launcher.bindService();
        ada = server.addUser("Ada", "Lovelace", "ada@example.com", "+14155550101", "password1");
        bob = server.addUser("Bob", "Builder", "bob@example.com", "+14155550102", "password2");
        cat = server.addUser("Cat", "Stevens", "cat@example.com", "+14155550103", "password3");
        server.shareLock(server.addLock(server.addHouse(cat, "Cat's Flat"), FLAT, "Flat Door"), ada, "user");
        home = server.addHouse(ada, "Home");
        String beach = server.addHouse(ada, "Beach House");
        server.addHouse(ada, "Empty Lot");
        server.addLock(home, FRONT, "Front Door");
        server.addLock(beach, "BBBB0001", "Deck");
        server.addLock(beach, "BBBB0002", "Garage");
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        long midnight = today.getTimeInMillis(), now = System.currentTimeMillis();
        server.addRule(FRONT, bob, midnight + 9 * HOUR, midnight + 17 * HOUR, "FREQ=WEEKLY;WKST=MO;BYDAY=MO,WE");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        server.setUserImage(bob, png.toByteArray(), "image/png");
        server.addLogEntry(FRONT, "unlock", ada, null, midnight - 12 * HOUR);
        server.addLogEntry(FRONT, "lock", ada, null, midnight + (now - midnight) / 2);
        server.addGuestbookEntry(home, bob, "Thanks for having us!", midnight - 36 * HOUR);
        App.getApi().setAccessToken(server.signedIn(ada, App.getSettings().getInstallToken()));
    }

    @After
    public void tearDown() {
        phone.close();
        server.stop();
    }

    // ---- keychain ------------------------------------------------------------------------------

    @Test
    public void keychainListsMyHousesOwnedFirstAndAPullBringsInANewOne() throws Exception {
        KeychainActivity keychain = keychain();
        ListView houses = keychain.findViewById(R.id.listView);
        assertEquals("Home\nBeach House\nCat's Flat\n", text(houses));
        server.addLock(server.addHouse(ada, "Cabin"), "DDDD0001", "Shed");
        pull(keychain, keychain.findViewById(R.id.swipeRefresh));
        until(() -> houses.getCount() == 4);
        assertEquals("Home\nBeach House\nCabin\nCat's Flat\n", text(houses));
        assertFalse(((SwipeRefreshLayout) keychain.findViewById(R.id.swipeRefresh)).isRefreshing());
    }

    @Test
    public void aHouseWithSeveralLocksAsksWhichOneAndAHouseWithOneOpensIt() throws Exception {
        ListView houses = keychain().findViewById(R.id.listView);
        houses.performItemClick(row(houses, "Beach House"), 1, 0);
        LockPickerActivity picker = phone.next(LockPickerActivity.class);
        assertTrue(text(picker).contains("Beach House\n"));
        ViewGroup locks = picker.findViewById(R.id.gridView);
        assertEquals("Deck\nGarage\n", text(locks));
        row(locks, "Garage").findViewById(R.id.lockItem).performClick();
        HouseActivity garage = phone.next(HouseActivity.class);
        until(() -> text(garage).contains("Garage\nUnavailable\n"));
        garage.onBackPressed();
        phone.back();
        picker.onBackPressed();
        phone.back();
        houses.performItemClick(row(houses, "Home"), 0, 0);
        HouseActivity front = phone.next(HouseActivity.class);
        assertEquals(FRONT, front.getIntent().getStringExtra("lockId"));
        assertEquals(home, front.getIntent().getStringExtra("houseId"));
    }

    @Test
    public void longPressOnMyHouseEditsItsName() throws Exception {
        KeychainActivity keychain = keychain();
        longPress(keychain, row(keychain.findViewById(R.id.listView), "Home"));
        HouseSettingsActivity settings = phone.next(HouseSettingsActivity.class);
        EditText name = settings.findViewById(R.id.houseName);
        assertEquals("Home", name.getText().toString());
        name.setText("Town House");
        settings.findViewById(R.id.form_body).findViewById(R.id.next_button).performClick();
        KeychainActivity refreshed = phone.next(KeychainActivity.class);
        assertEquals("Town House", server.houseName(home));
        until(() -> text(refreshed).contains("Town House\nBeach House\n"));
    }

    @Test
    public void pushAlertsSwitchTurnsAlertsOff() throws Exception {
        KeychainActivity keychain = keychain();
        tap(keychain, "Preferences");
        Launcher.idle(500);
        Switch push = keychain.findViewById(R.id.push_alerts);
        assertTrue(push.isShown() && push.isChecked());
        push.performClick();
        assertFalse(App.getSettings().arePushAlertsEnabled());
    }

    @Test
    public void signOutAfterConfirmingGoesBackToTheSplash() throws Exception {
        KeychainActivity keychain = keychain();
        tap(keychain, "Preferences");
        Launcher.idle(500);
        tap(keychain, "Sign out");
        Launcher.idle(200);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("Ada Lovelace"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SplashScreen splash = phone.next(SplashScreen.class);
        assertNull(App.getApi().getAccessToken());
        until(() -> text(splash).contains("Sign Up\nSign In\n"));
    }

    // ---- house screen --------------------------------------------------------------------------

    @Test
    public void houseShowsTheLockNameAndThatItIsOutOfReach() throws Exception {
        HouseActivity house = house();
        assertTrue(text(house.findViewById(R.id.form_top)).contains("Home"));
        until(() -> text(house.findViewById(R.id.panel_layout)).contains("Front Door\nUnavailable\n"));
        assertEquals(View.VISIBLE, house.findViewById(R.id.lockControl).getVisibility());
    }

    @Test
    public void activityLogListsTheLocksHistoryByDay() throws Exception {
        HouseActivity house = house();
        house.findViewById(R.id.navToLog).performClick();
        ListView log = house.findViewById(R.id.logView);
        until(() -> log.getCount() == 5 && log.isShown());
        String rows = text(log);
        assertTrue(rows, rows.matches("TODAY\nBob Builder was added or access rule was changed\n.*\n"
                + "Ada Lovelace\n.*\nYESTERDAY\nAda Lovelace\n.*\n"));
    }

    @Test
    public void guestbookShowsTheEntriesAndANewCommentIsPosted() throws Exception {
        HouseActivity house = house();
        house.findViewById(R.id.navToLog).performClick();
        house.findViewById(R.id.icon_guestbook).performClick();
        View guestbook = house.findViewById(R.id.tab_guestbook);
        until(() -> text(guestbook).contains("Bob Builder\n") && text(guestbook).contains("Thanks for having us!"));
        house.findViewById(R.id.add_comment_layout).performClick();
        CreateGuestbookEntryActivity post = phone.next(CreateGuestbookEntryActivity.class);
        ((EditText) post.findViewById(R.id.form_body).findViewById(R.id.textView)).setText("Lovely stay");
        post.findViewById(R.id.next_button).performClick();
        until(post::isFinishing);
        assertEquals(2, server.guestbookSize(home));
        phone.back();
        until(() -> text(guestbook).startsWith("TODAY\nAda Lovelace\n"));
        assertTrue(text(guestbook).contains("Lovely stay"));
    }

    @Test
    public void aGuestbookThatCannotLoadStopsItsSpinner() throws Exception {
        HouseActivity house = house();
        house.findViewById(R.id.navToLog).performClick();
        server.stop();
        house.findViewById(R.id.icon_guestbook).performClick();
        View spinner = house.findViewById(R.id.tab_guestbook).findViewById(R.id.spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        until(() -> spinner.getVisibility() == View.GONE);
    }

    @Test
    public void peopleListsWhoHasAccessWithTheirRoleAndPhoto() throws Exception {
        ListView people = people(house());
        assertEquals(3, people.getCount());
        assertTrue(text(people.getChildAt(0)).startsWith("Add guest"));
        assertTrue(text(row(people, "Ada Lovelace")).contains("owner"));
        View bobRow = row(people, "Bob Builder");
        assertTrue(text(bobRow).contains("guest"));
        ImageView photo = bobRow.findViewById(R.id.imageView);
        until(() -> photo.getDrawable().getIntrinsicWidth() == 7 && photo.getDrawable().getIntrinsicHeight() == 5);
        row(people, "Ada Lovelace").findViewById(R.id.invite_guest_layout).performClick();
        InviteViewUserActivity me = phone.next(InviteViewUserActivity.class);
        assertEquals(View.GONE, me.findViewById(R.id.buttonDelete).getVisibility());
        tap(me, "OK");
        ListView again = backToTheLock().findViewById(R.id.guestView);
        until(() -> again.isShown() && again.getCount() == 3);
    }

    // ---- invitations ---------------------------------------------------------------------------

    @Test
    public void inviteSomeoneByPhoneNumberAsAGuestForAFewDays() throws Exception {
        InviteScheduleUserActivity schedule = inviteByPhone(people(house()), "4155550103");
        assertTrue(text(schedule).contains("Cat Stevens"));
        schedule.findViewById(R.id.userType).performClick();
        InviteSelectUserTypeActivity type = phone.next(InviteSelectUserTypeActivity.class);
        type.findViewById(R.id.guest).performClick();
        tap(type, "OK");
        phone.back();
        schedule.findViewById(R.id.inviteTypeTemporary).performClick();
        Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 3);
        pickDate(schedule.findViewById(R.id.startDate), start);
        pickDate(schedule.findViewById(R.id.endDate), end);
        View times = schedule.findViewById(R.id.temporarySettings);
        pickTime(times.findViewById(R.id.startTime), 10);
        pickTime(times.findViewById(R.id.endTime), 18);
        schedule.findViewById(R.id.button).performClick();
        backToTheLock();
        assertEquals("limited", server.role(FRONT, cat));
        JSONObject rule = server.ruleJson(server.rules(FRONT, cat).get(0));
        assertEquals(3 * DAY + 8 * HOUR, rule.getLong("duration"));
        assertTrue(rule.isNull("recurrence"));
    }

    @Test
    public void inviteSomeoneFromTheContactsWhoHasNoAccountYet() throws Exception {
        ContactsStandIn contacts = ContactsStandIn.install();
        InviteChooseUserActivity choose = addGuest(people(house()));
        tap(choose, "Choose from contacts");
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        phone.result(pick, new Intent().setData(contacts.add("Dan Brown", "+14155550104")));
        InviteScheduleUserActivity schedule = phone.next(InviteScheduleUserActivity.class);
        assertTrue(text(schedule).contains("Dan Brown"));
        schedule.findViewById(R.id.button).performClick();
        backToTheLock();
        assertEquals("user", server.role(FRONT, "phone:+14155550104"));
    }

    /** A contact gone from the phone by the time it is picked has no rows: the app says so and stays. */
    @Test
    public void aPickedContactThatIsGoneShowsAnError() throws Exception {
        ContactsStandIn.install();
        InviteChooseUserActivity choose = addGuest(people(house()));
        tap(choose, "Choose from contacts");
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        phone.result(pick, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This contact has no phone number.", shadowOf(error).getMessage().toString());
        assertTrue(error.isShowing());
        assertFalse(choose.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void changeAGuestsScheduleByAddingADay() throws Exception {
        InviteViewUserActivity view = view("Bob Builder");
        ImageView photo = view.findViewById(R.id.imageView);
        until(() -> photo.getDrawable().getIntrinsicWidth() == 7);
        ViewGroup days = view.findViewById(R.id.days);
        assertTrue(days.getChildAt(0).isSelected() && !days.getChildAt(1).isSelected() && days.getChildAt(2).isSelected());
        days.getChildAt(4).performClick();
        view.findViewById(R.id.button).performClick();
        backToTheLock();
        List<String> rules = server.rules(FRONT, bob);
        assertEquals(1, rules.size());
        assertEquals("FREQ=WEEKLY;WKST=MO;BYDAY=MO,WE,FR", server.ruleJson(rules.get(0)).getString("recurrence"));
        assertEquals(8 * HOUR, server.ruleJson(rules.get(0)).getLong("duration"));
    }

    @Test
    public void makeAGuestAnOwner() throws Exception {
        InviteViewUserActivity view = view("Bob Builder");
        makeOwner(view);
        view.findViewById(R.id.button).performClick();
        backToTheLock();
        until(() -> "superuser".equals(server.role(FRONT, bob)) && server.rules(FRONT, bob).isEmpty());
    }

    @Test
    public void removeAGuestsAccess() throws Exception {
        view("Bob Builder").findViewById(R.id.buttonDelete).performClick();
        HouseActivity house = backToTheLock();
        assertEquals("Access was removed.", house.getIntent().getStringExtra("PopupMessage"));
        assertNull(server.role(FRONT, bob));
    }

    // ---- rules and branches the invitations rest on --------------------------------------------

    /** A manager who is not the owner sees only the guest type; the role sent is still "user". */
    @Test
    public void aManagerWhoIsNotTheOwnerInvitesAGuest() throws Exception {
        server.shareLock(FLAT, ada, "manager");
        ListView houses = keychain().findViewById(R.id.listView);
        houses.performItemClick(row(houses, "Cat's Flat"), 2, 0);
        InviteScheduleUserActivity schedule = inviteByPhone(people(phone.next(HouseActivity.class)), "4155550102");
        assertFalse(schedule.findViewById(R.id.userType).isEnabled());
        schedule.findViewById(R.id.button).performClick();
        assertEquals(FLAT, phone.next(HouseActivity.class).getIntent().getStringExtra("lockId"));
        assertEquals("user", server.role(FLAT, bob));
    }

    /** An always-on guest given a schedule is taken off the lock, then added back under a rule. */
    @Test
    public void anAlwaysGuestGivenAScheduleBecomesLimited() throws Exception {
        server.shareLock(FRONT, cat, "user");
        InviteViewUserActivity view = view("Cat Stevens");
        view.findViewById(R.id.inviteTypeRecurring).performClick();
        ((ViewGroup) view.findViewById(R.id.days)).getChildAt(1).performClick();
        View times = view.findViewById(R.id.recurringSettings);
        pickTime(times.findViewById(R.id.startTime), 8);
        pickTime(times.findViewById(R.id.endTime), 12);
        view.findViewById(R.id.button).performClick();
        backToTheLock();
        assertEquals("limited", server.role(FRONT, cat));
        JSONObject rule = server.ruleJson(server.rules(FRONT, cat).get(0));
        assertEquals("FREQ=WEEKLY;WKST=MO;BYDAY=TU", rule.getString("recurrence"));
        assertEquals(4 * HOUR, rule.getLong("duration"));
    }

    /** An always-on guest made an owner keeps their place; only the type changes (no rule to drop). */
    @Test
    public void anAlwaysGuestMadeAnOwnerChangesTypeInPlace() throws Exception {
        server.shareLock(FRONT, cat, "user");
        InviteViewUserActivity view = view("Cat Stevens");
        makeOwner(view);
        view.findViewById(R.id.button).performClick();
        backToTheLock();
        assertEquals("superuser", server.role(FRONT, cat));
    }

    /**
     * Checks the app sends on coming to the foreground are cancelled if it leaves while they are in
     * flight; their replies still give the connection back, or the pool (two a host) runs dry.
     */
    @Test
    public void cancelledChecksGiveTheirConnectionsBack() throws Exception {
        HouseActivity house = house();
        for (int i = 0; i < 2; i++) {
            synchronized (server) { // the server answers nothing meanwhile
                phone.top().pause().stop().restart().resume();
                Thread.sleep(300);
                phone.top().pause().stop();
            }
            Thread.sleep(300);
            phone.top().restart().resume();
        }
        assertEquals(3, people(house).getCount());
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** From the launcher to the keychain, as a signed-in user starts the app. */
    KeychainActivity keychain() throws Exception {
        phone.launch();
        KeychainActivity keychain = phone.next(KeychainActivity.class);
        until(() -> ((ListView) keychain.findViewById(R.id.listView)).getCount() > 0);
        return keychain;
    }

    /** The keychain, then Home, whose only lock is Front Door. */
    HouseActivity house() throws Exception {
        ListView houses = keychain().findViewById(R.id.listView);
        houses.performItemClick(row(houses, "Home"), 0, 0);
        return phone.next(HouseActivity.class);
    }

    /** The house screen's people panel. */
    ListView people(HouseActivity house) throws InterruptedException {
        house.findViewById(R.id.navToPeople).performClick();
        ListView people = house.findViewById(R.id.guestView);
        until(() -> people.getCount() > 1 && people.isShown());
        return people;
    }

    InviteChooseUserActivity addGuest(ListView people) throws InterruptedException {
        row(people, "Add guest").findViewById(R.id.invite_guest_layout).performClick();
        return phone.next(InviteChooseUserActivity.class);
    }

    InviteScheduleUserActivity inviteByPhone(ListView people, String number) throws InterruptedException {
        InviteChooseUserActivity choose = addGuest(people);
        ((EditText) choose.findViewById(R.id.phonenumber)).setText(number);
        choose.findViewById(R.id.next_button).performClick();
        return phone.next(InviteScheduleUserActivity.class);
    }

    /** Someone's access on Front Door, opened from their row among the people. */
    InviteViewUserActivity view(String name) throws Exception {
        row(people(house()), name).findViewById(R.id.invite_guest_layout).performClick();
        InviteViewUserActivity view = phone.next(InviteViewUserActivity.class);
        assertTrue(text(view).contains(name));
        return view;
    }

    void makeOwner(InviteScheduleUserActivity schedule) throws InterruptedException {
        schedule.findViewById(R.id.userType).performClick();
        InviteSelectUserTypeActivity type = phone.next(InviteSelectUserTypeActivity.class);
        type.findViewById(R.id.owner).performClick();
        tap(type, "OK");
        phone.back();
        assertTrue(text(schedule).contains("Owner"));
    }

    /** After an invitation the app goes back up to the house screen of the same lock. */
    HouseActivity backToTheLock() throws InterruptedException {
        HouseActivity house = phone.next(HouseActivity.class);
        assertEquals(FRONT, house.getIntent().getStringExtra("lockId"));
        until(() -> text(house).contains("Front Door\nUnavailable\n"));
        return house;
    }
}
