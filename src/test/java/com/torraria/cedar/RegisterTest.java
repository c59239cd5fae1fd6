/*
 * Checks Torraria's registration rules: a null key is refused with NullPointerException, a second
 * registration is refused with IllegalStateException, and the login URL carries the registered
 * key.
 */
package com.torraria.cedar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void registersOnceAndBuildsTheLoginUrl() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            Torraria.register(app, null, "secret");
            fail("a null key was taken");
        } catch (NullPointerException expected) {
        }
        // The refused attempt must leave no instance behind, or the next register call would be
        // rejected as a second one.
        assertNull(Torraria.getInstance());

        Torraria torraria = Torraria.register(app, "key-1", "secret");
        try {
            Torraria.register(app, "key-2", "secret");
            fail("a second registration was taken");
        } catch (IllegalStateException expected) {
        }

        // client_id is the key from the accepted registration, not the refused second one, and the
        // redirect appears unencoded.
        assertEquals("https://api.torraria.com/oauth/authorize?client_id=key-1&redirect_uri=app://done&response_type=code",
                torraria.getLoginUrl("app://done"));
    }
}
