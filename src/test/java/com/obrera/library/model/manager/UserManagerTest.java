/*
 * Starts a fresh test server on a free port before each test and points the API builder at it. It
 * then exercises sign-up, repeated sign-up, logout, wrong and right login, and password reminders
 * through the UserManager injected into Projects. The server is stopped after every test.
 */
package com.obrera.library.model.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obrera.library.AppTest;
import com.obrera.library.R;
import com.obrera.library.activity.fragment.projects.Projects;
import com.obrera.library.api.support.Builder;
import com.obrera.library.application.Application;
import com.obrera.library.model.User;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.server.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Accounts against the API replacement, through UserManager as the sign-in screens call it. */
public class UserManagerTest extends AppTest {
    private Server server;
    private UserManager users;

    @Before
    public void setUp() throws Exception {
        server = Server.start(0);
        System.setProperty(Builder.PROPERTY_URL, server.getUrl());
        users = field(Application.inject(new Projects()), "userManager");
        // Awaited so the account calls start only after the built-in data is ready.
        await(users.builtInDataManager.initialize());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signUpSignInAndRemind() throws Exception {
        String email = "ann@example.com";
        User user = await(users.signUp(email, "secret"));
        assertEquals(email, user.email);
        assertSame(user, users.getLoggedIn());
        // Signing up again with the same email fails with the email-exists code, whatever password
        // is given.
        assertTrue(ErrorMessageException.isWithCode(awaitError(users.signUp(email, "other")), R.string.error_sign_up_email_exists));

        await(users.logout());
        assertNull(users.getLoggedIn());
        // A wrong password ends in an error, and nobody is logged in afterwards.
        awaitError(users.login(email, "wrong"));
        assertNull(users.getLoggedIn());
        // Ids are compared, so the check holds whether or not login returns the same User
        // instance.
        assertEquals(user.id, await(users.login(email, "secret")).id);
        assertEquals(user.id, users.getLoggedIn().id);

        // An unknown address fails with the not-found code. A known one completes without error.
        assertTrue(ErrorMessageException.isWithCode(awaitError(users.remind("nobody@example.com")), R.string.error_remind_not_found));
        await(users.remind(email));
    }
}
