/*
 * Robolectric tests of the login networking. Each LoginDTO builds its URL from the
 * dynamometer.base_url property and serializes through Gson to exactly the fields shown. A login
 * whose connection fails reaches the listener set on NetworkManager as a failed Response. Through
 * RequestManager, the same failure shows a toast on the activity and ends its loading state.
 */
package com.wellalin.dynamometer.network;

import com.wellalin.dynamometer.Constants;
import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.TestSupport;
import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.model.login.DefaultLoginDTO;
import com.wellalin.dynamometer.model.login.FacebookLoginDTO;
import com.wellalin.dynamometer.model.login.GoogleLoginDTO;
import com.wellalin.dynamometer.model.login.LoginDTO;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Test
    public void eachLoginDtoNamesItsEndpointAndSendsItsFields() {
        String base = System.getProperty("dynamometer.base_url");
        Gson gson = new Gson();

        LoginDTO email = new DefaultLoginDTO("a@b.co", "Passw0rd");
        assertEquals(base + "/api/force/login", email.getLoginUrl());
        assertEquals("{\"email\":\"a@b.co\",\"password\":\"Passw0rd\"}", gson.toJson(email));

        LoginDTO facebook = new FacebookLoginDTO("app", "a@b.co", "fb-token");
        assertEquals(base + "/sync/LoginWithFacebook", facebook.getLoginUrl());
        assertEquals("{\"appId\":\"app\",\"email\":\"a@b.co\",\"accessToken\":\"fb-token\"}", gson.toJson(facebook));

        LoginDTO google = new GoogleLoginDTO("42", "a@b.co", "id-token");
        assertEquals(base + "/sync/LoginWithGoogle", google.getLoginUrl());
        assertEquals("{\"id\":\"42\",\"email\":\"a@b.co\",\"idToken\":\"id-token\"}", gson.toJson(google));
        // The local server speaks plain HTTP, so TEST_AREAS_URL must not be an https URL.
        assertFalse(Constants.TEST_AREAS_URL.startsWith("https://"));
    }

    @Test
    public void aRequestThatFailsAtTheNetworkReachesItsListenerAsAFailure() {
        MainActivity activity = TestSupport.startMain();
        LoginDTO unreachable = new LoginDTO() {
            @Override
            public String getLoginUrl() {
                // Loopback port 1 normally has no listener, so the connection is refused at once
                // rather than timing out.
                return "http://127.0.0.1:1/api/force/login";
            }
        };
        Response[] received = new Response[1];
        // The LoginFragment listener interface is used only to capture the response. Its start and
        // end callbacks do nothing.
        NetworkManager.getInstance().setRequestListener(new com.wellalin.dynamometer.fragment.LoginFragment.OnLoginEventListener() {
            @Override
            public void onLoginEnd(Response response) {
                received[0] = response;
            }

            @Override
            public void onRequestStart() {
            }

            @Override
            public void onRequestEnd() {
            }
        }).login(unreachable);
        TestSupport.waitFor(() -> received[0] != null);
        // A network failure arrives as code 0 with no response body, not as an exception.
        assertEquals(0, received[0].getCode());
        assertNull(received[0].getResponse());

        // The same failure through RequestManager shows the incorrect-credentials message and
        // leaves the activity no longer loading.
        RequestManager.login(activity, activity.getWindow().getDecorView(), unreachable);
        TestSupport.waitForRequests();
        assertEquals(activity.getString(R.string.fragment_login_incorrect_credentials), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isLoading());
    }
}
