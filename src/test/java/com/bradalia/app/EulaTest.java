package com.bradalia.app;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job: a returning user whose acceptance the server no longer has agrees now, or later. */
public class EulaTest extends Screens {
    EulaActivity eulaShownTo(String userId) throws Exception {
        server.newTerms(userId);
        launchSignedIn(userId);
        Thread.sleep(1200); // the app asks 1 s after it learns that approval is needed
        EulaActivity eula = open(EulaActivity.class, started(EulaActivity.class));
        assertEquals("Our terms have changed", text(eula.findViewById(R.id.eulaLine1)));
        return eula;
    }

    @Test
    public void returningUserAgrees() throws Exception {
        EulaActivity eula = eulaShownTo(server.addUser("Ada", "Lovelace", "ada@example.com", "+16502530000", "Password1"));
        tap(eula, "Agree");
        assertTrue(server("/users/me/legal").getBoolean("approved"));
        started(KeychainActivity.class);
        assertTrue(eula.isFinishing());
    }

    @Test
    public void returningUserChoosesLater() throws Exception {
        EulaActivity eula = eulaShownTo(server.addUser("Alan", "Turing", "alan@example.com", "+16502530001", "Enigma1234"));
        tap(eula, "Remind me later");
        assertFalse(server("/users/me/legal").getBoolean("approved"));
        started(KeychainActivity.class);
        assertTrue(eula.isFinishing());
    }
}
