package android.medtunnel.com.MT;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Play Services availability as the host reports it: the Robolectric device has no Play Services
 * app, so every test runs with this shadow (robolectric.properties); {@link #result} is kept between
 * tests of one JVM, so a test that changes it sets it back to SUCCESS in {@code @After}.
 */
@Implements(GooglePlayServicesUtil.class)
public class ShadowGooglePlayServicesUtil {
    public static int result = ConnectionResult.SUCCESS;

    @Implementation
    public static int isGooglePlayServicesAvailable(Context context) {
        return result;
    }
}
