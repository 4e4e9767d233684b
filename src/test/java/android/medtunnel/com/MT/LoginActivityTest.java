package android.medtunnel.com.MT;

import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(MtTestRunner.class)
public class LoginActivityTest {

    @Test
    public void startsWithItsForm() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull((EditText) activity.findViewById(R.id.login_username));
        assertNotNull((EditText) activity.findViewById(R.id.login_password));
        assertNotNull(activity.getSupportActionBar());
    }
}
