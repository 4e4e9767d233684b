package android.medtunnel.com.MT.tasks;

import android.app.Activity;
import android.content.Context;
import android.medtunnel.com.MT.Config;
import android.medtunnel.com.MT.io.MedTunnelInterfaceAO;
import android.medtunnel.com.MT.io.MtiResultException;
import android.medtunnel.com.MT.model.Mailbox;
import android.medtunnel.com.MT.model.User;
import android.medtunnel.com.MT.provider.MedTunnelDAO;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.List;

/**
 * A headless Fragment that runs the login in a background task.
 * <p/>
 * This fragment is a simple way to perform parallel threads that you need to keep going across configuration changes.
 * <p/>
 * Pass the login inputs by calling setupTask(); the attaching activity must implement {@link TaskCallbacks}.
 */
public class LoginTaskFragment extends Fragment {


    private static final String TAG = "LoginTaskFragment";
    private TaskCallbacks mCallbacks;
    private LoginTask mTask;
    private Context mContext;
    private String mUsername;
    private String mPassword;
    private String mUserId;
    private String mGcmRegistrationId;
    private Boolean mRememberLogin;
    private Boolean mDoGcmRegistration = false;


    /**
     * Callback for parent activity.
     */
    public interface TaskCallbacks {
        public void onPreExecute();

        public void onPostExecute(MedTunnelInterfaceAO.MtiResult result, String username, String password, boolean rememberLogin, String userId, String gcmRegistrationId);

        public void onCancelled();
    }

    /**
     * Pass Inputs to Bg task.
     */
    public void setupTask(Context context, String username, String password, boolean rememberLogin) {
        // The application context is kept so the DAO in the background task does not hold a
        // destroyed activity.
        mContext = context.getApplicationContext();
        mUsername = username;
        mPassword = password;
        mRememberLogin = rememberLogin;
    }

    public void doAlsoGcmRegistration() {
        mDoGcmRegistration = true;
    }

    /**
     * Hook method called to cancel/shutdown the task that has started other threads.
     */
    public void cancelTask() {
        mTask.cancel(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (TaskCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the login task survives rotation; the result is delivered to whichever
        // activity is attached when it finishes.
        setRetainInstance(true);
        // The task starts in onCreate, so setupTask must be called before the fragment is added,
        // or the inputs are still null.
        mTask = new LoginTask();
        mTask.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // As in BaseTaskFragment, detaching does not cancel the login; it keeps running and its
        // result is dropped if no activity reattaches.
        mCallbacks = null;
    }

    /**
     * Actual Bg task.
     */
    private class LoginTask extends AsyncTask<Void, Void, MedTunnelInterfaceAO.MtiResult> {
        @Override
        protected void onPreExecute() {
            if (mCallbacks != null) {
                mCallbacks.onPreExecute();
            }
        }

        @Override
        protected MedTunnelInterfaceAO.MtiResult doInBackground(Void... ignore) {
            Log.d(TAG, "IN DO IN BACKGROUND");
            // Cancellation is checked between network and storage steps; a cancelled login reports
            // UNKNOWN_ERROR instead of partial results.
            if (isCancelled()) {
                return MedTunnelInterfaceAO.MtiResult.UNKNOWN_ERROR;
            }

            MedTunnelInterfaceAO mti = MedTunnelInterfaceAO.getInstance();
            // The kept application context, as getActivity() is null while no activity is attached.
            MedTunnelInterfaceAO.MtiResult result = mti.InitializeInstance(mContext, mUsername, mPassword, mRememberLogin);
            if (result != MedTunnelInterfaceAO.MtiResult.SUCCESS) {
                return result;
            }

            if (isCancelled()) {
                return MedTunnelInterfaceAO.MtiResult.UNKNOWN_ERROR;
            }

            User user;
            List<Mailbox> mailboxes;
            try {
                user = mti.getUser();
                mailboxes = mti.getMailboxes();
            } catch (MtiResultException e) {
                Log.d(TAG, "Problem w getUser(): "+e.getMessage()  );
                // Both getUser and getMailboxes failures report the exception's own error code.
                return e.getErrorCode();
            }
            // Stored on the fragment so onPostExecute can hand the user id back to the activity.
            mUserId = user.userId;

            if (isCancelled()) {
                return MedTunnelInterfaceAO.MtiResult.UNKNOWN_ERROR;
            }
            // User and mailboxes are saved only after both were fetched, so a fetch failure leaves
            // nothing stored.
            MedTunnelDAO dao = new MedTunnelDAO(mContext);
            dao.saveUser(user);
            dao.saveMailboxes(mailboxes, user.userId);

            // A failed push registration leaves the id unset, so the next login tries again.
            if (mDoGcmRegistration) {
                try {
                    String regId = GoogleCloudMessaging.getInstance(mContext).register(Config.GCM_SENDER_ID);
                    mti.sendPushToken(regId);
                    mGcmRegistrationId = regId;
                } catch (IOException | MtiResultException e) {
                    Log.d(TAG, "Push registration failed: " + e.getMessage());
                }
            }

            return MedTunnelInterfaceAO.MtiResult.SUCCESS;
        }

        @Override
        protected void onPostExecute(MedTunnelInterfaceAO.MtiResult result) {
            if (mCallbacks != null) {
                mCallbacks.onPostExecute(result, mUsername, mPassword, mRememberLogin, mUserId, mGcmRegistrationId);
            }
        }

        @Override
        protected void onCancelled() {
            if (mCallbacks != null) {
                mCallbacks.onCancelled();
            }
        }

    }
}
