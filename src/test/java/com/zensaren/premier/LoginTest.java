package com.zensaren.premier;

import static org.junit.Assert.assertEquals;

import com.google.firebase.firestore.FirebaseFirestore;
import com.zensaren.premier.ui.activites.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    AppRunner app;

    @Before
    public void setUp() throws Exception {
        FirebaseFirestore.clearAll();
        app = new AppRunner();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void freshStartEndsOnLogin() {
        assertEquals(LoginActivity.class, app.launch().getClass());
    }
}
