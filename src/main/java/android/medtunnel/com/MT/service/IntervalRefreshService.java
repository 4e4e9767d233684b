package android.medtunnel.com.MT.service;

import android.app.Service;
import android.content.Intent;
import android.medtunnel.com.MT.Config;
import android.medtunnel.com.MT.io.MedTunnelInterfaceAO;
import android.medtunnel.com.MT.io.MtiResultException;
import android.medtunnel.com.MT.model.Message;
import android.medtunnel.com.MT.provider.MedTunnelDAO;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bound service that polls the server for mailbox messages and persists them.
 */
public class IntervalRefreshService extends Service {
    private static final String TAG = "IntervalRefreshService";

    /**
     * Each instance polls one mailbox on its own thread; the loop ends when a server call throws
     * MtiResultException or the thread is interrupted.
     */
    private class WorkerThread implements Runnable {

        String mMailboxId;

        public WorkerThread(String mailboxId) {
            mMailboxId = mailboxId;
        }

        @Override
        public void run() {
            MedTunnelInterfaceAO interfaceAO = MedTunnelInterfaceAO.getInstance();
            MedTunnelDAO medTunnelDAO = new MedTunnelDAO(getApplicationContext());

            Log.d(TAG, "Start Refresh!");

            // poll until a request to the server fails
            while(true)  {
                Log.d(TAG, "Making a loop");
                // The message list is shared through the interface singleton, so every worker and
                // every other user of messageList reads and appends to the same list; it is made a
                // synchronized list where it is first fetched.
                List<Message> messages = interfaceAO.messageList;

                try {
                    // "0" asks the server for messages from the very start when nothing is cached
                    // yet.
                    String newestMessageId = "0";

                    if(messages != null) {
                        // The cached list holds inbox then sent messages in fetch order, so the
                        // newest id is found by scanning, as the inbox's refresh does.
                        int newest = 0;
                        for (int i = 0; i < messages.size(); i++) {
                            newest = Math.max(newest, Integer.parseInt(messages.get(i).messageId));
                        }
                        newestMessageId = "" + newest;
                        List<Message> newMessages = interfaceAO.getMailboxMessages(mMailboxId, newestMessageId);
                        messages.addAll(newMessages);
                    }
                    else {
                        // nothing cached yet, so pull all messages from the server
                        messages = Collections.synchronizedList(interfaceAO.getMailboxMessages(mMailboxId, newestMessageId));
                    }

                    // pull the sent messages as well to pick up their read statuses
                    List<Message> sentMessages = interfaceAO.getMailboxSentMessages(mMailboxId, newestMessageId);
                    messages.addAll(sentMessages);
                    interfaceAO.messageList = messages;
                }
                catch(MtiResultException mtiResultExcept) {
                    Log.e(TAG, "Problem w/ IntervalRefreshService calling get mailboxes: " + mtiResultExcept.getMessage());
                    return;
                }

                // now that we've got our messages, persist them.
                medTunnelDAO.saveMailboxMessages(messages);

                try {
                    Thread.sleep(Config.REFRESH_POLLING_SLEEP_TIME);
                }
                catch(InterruptedException interExcept) {
                    // onDestroy interrupts the pollers, so an interrupt ends this one.
                    Log.w(TAG, "Sleepeep interupted: " + interExcept.getMessage());
                    return;
                }
            }
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final List<Thread> mWorkers = new ArrayList<>();

    public class LocalBinder extends Binder {
        public IntervalRefreshService getService() {
            return IntervalRefreshService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Every call starts a new thread, so calling it twice for the same mailbox runs two pollers
     * side by side until the service is destroyed.
     */
    public void refreshMailbox(String mailboxId) {
        WorkerThread wrkrThread = new WorkerThread(mailboxId);
        Thread thread = new Thread(wrkrThread);
        mWorkers.add(thread);
        thread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "In onDestroy");
        for (Thread thread : mWorkers) {
            thread.interrupt();
        }
    }
}
