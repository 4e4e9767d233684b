package android.medtunnel.com.MT.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.fragment.app.Fragment;

/**
 * A Fragment that launches other parallel Threads.
 * <p/>
 * This fragment is a simple way to perform parallel threads that you need to keep going
 * across configuration changes.
 * The attaching activity must implement {@link TaskCallbacks}.
 */
public class BaseTaskFragment extends Fragment {
    private TaskCallbacks mCallbacks;
    private DummyTask mTask;

    /**
     * Callback for parent activity.
     */
    public interface TaskCallbacks {
        public void onPreExecute();

        public void onProgressUpdate(int percent);

        public void onCancelled();

        public void onPostExecute();
    }

    /**
     * Hook method for subclasses; does nothing here.
     */
    public void setupTask() {
        /*do nothing*/
    }

    /**
     * Hook method called to cancel/shutdown the task that has started other threads.
     */
    public void cancelTask() {
        // Throws NullPointerException if called before onCreate has created mTask.
        mTask.cancel(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException at attach time if the activity does not implement
        // TaskCallbacks.
        mCallbacks = (TaskCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mTask and its progress alive across configuration changes;
        // only the callbacks are swapped as activities attach and detach.
        setRetainInstance(true);
        mTask = new DummyTask();
        mTask.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A retained fragment is destroyed only when its activity leaves without a replacement,
        // so the task is cancelled then and not on each configuration change.
        mTask.cancel(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * This AsyncTask does no real work. It only reports progress from 0 to 99.
     */
    private class DummyTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
            // Callbacks may be null between onDetach and the next onAttach, so every callback is
            // guarded.
            if (mCallbacks != null) {
                mCallbacks.onPreExecute();
            }
        }

        @Override
        protected Void doInBackground(Void... ignore) {
            // Stops early once cancelled; at 10 ms per step a full run takes about one second and
            // reports 0 to 99, never 100.
            for (int i = 0; !isCancelled() && i < 100; i++) {
                SystemClock.sleep(10);
                publishProgress(i);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... percent) {
            if (mCallbacks != null) {
                mCallbacks.onProgressUpdate(percent[0]);
            }
        }

        @Override
        protected void onCancelled() {
            if (mCallbacks != null) {
                mCallbacks.onCancelled();
            }
        }

        @Override
        protected void onPostExecute(Void ignore) {
            if (mCallbacks != null) {
                mCallbacks.onPostExecute();
            }
        }
    }
}
