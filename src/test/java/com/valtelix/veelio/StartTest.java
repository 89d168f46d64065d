package com.valtelix.veelio;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The splash opens the main screen after a second; with no session it opens login.
 */
public class StartTest extends AppTest {

    @Test
    public void splashOpensMainThenLoginWithoutSession() throws Exception {
        Robolectric.buildActivity(SplashActivity_.class).setup();
        long start = System.currentTimeMillis();
        next(MainActivity_.class);
        org.junit.Assert.assertTrue(System.currentTimeMillis() - start >= 900);
        next(LoginActivity_.class);
    }
}
