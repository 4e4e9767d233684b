/*
 * Gathers helper routines: dialogs that report the user's choice to a ReturnAction as a string,
 * Base64 wrappers, file path and length helpers, switchable debug logging, background bitmap
 * download and random numbers. An instance keeps the Activity it was built with and uses it to
 * post dialog work to the UI thread. quickalert and verifyAlert store their callback in the shared
 * completionHandler field and read it only when the button is clicked, so a later dialog call
 * replaces the callback of one still open. The constructor must receive a non-null Activity before
 * any method that calls runOnUiThread is used.
 */
package android.medtunnel.com.MT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * class to contain side functions that are in objective code files
 * on iOS.
 *
 */
public class subs_objective {
	                
	    /**
	     * Holds the most recent download task; each loadURL call overwrites it.
	     */
	    private AsyncTask<Void, Void, Void> async;

        public static final int SUBSUP = 1;
        public static final int SUBSDOWN = 2;
        public static final int SUBSLEFT = 3;
        public static final int SUBSRIGHT = 4;
        public static final int DEBUGLOGSHIFTSIZE = 65536;  // 1/16 of the max size
        public static final int MAXDEBUGLOGSIZE   = 1048576;    // 1 meg
        public static final float BUTTONSTARTDELAYTIME  = 0.5f;
        public static final float BUTTONDELAYTIME   = 0.10f;
        /**
         * interface that replaces block
         *
         */
        interface ReturnAction  {
            public void perform(String data);
        }
        interface ReturnFloatAction {
            public void perform(Float data);
        }
        
        interface ReturnBitmapAction {
        	public void perform(Bitmap data);
        }


        /**
         * Being a non-static inner class, it can only be created through an existing instance of
         * the outer class.
         */
        public class ScreenCoord2D {
           public int  length;
           public int  y;
        }

        /**
         * Static, so it holds the Activity of the most recently constructed instance for every
         * instance.
         */
        static Activity ourMain;
        /**
         * False unless set, and debugLog prints only while it is true.
         */
        boolean KISH_DEBUG;
        /**
         * Overwritten by each dialog method; the click listeners in quickalert and verifyAlert
         * read it when clicked and clear it after one call.
         */
        ReturnAction  completionHandler;
        ReturnAction cancelProcedure;
        ReturnAction delayedProcedure;
        ReturnAction urlProcedure;
        ReturnBitmapAction returnBitmap;
        ReturnFloatAction urlProgressProcedure;
        String urlData;

        String ourHint;
        char[] hintArray;
        int     hintItem;
        int     multiAlert;


        public subs_objective(Activity activity) {
            this.activity = activity;
            this.ourMain = activity;

        }

        /**
         * The cancel title is item 0 and the buttons follow. Example: buttons ["Edit", "Delete"]
         * give [Cancel, Edit, Delete], so tapping Delete sends "2". Unlike the other dialogs it
         * does not post to the UI thread, so it must be called from there.
         */
        public void multiActionSheetARC(String title, Rect shiftRect, String cancelTitle, View action1, List<String> myButtons, Context context, final ReturnAction handler)  {
            this.completionHandler = handler;
            // A null or empty cancel title becomes "Cancel".
            if (cancelTitle == null || cancelTitle.length() <= 0) {
                cancelTitle = "Cancel";
            }
            //create list of all
            final List<String> items = new ArrayList<String>();
            items.add(cancelTitle);
           for (String eachButton : myButtons)
           {
              items.add(eachButton);
           }
            multiAlert = 1;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    // of the selected item
                    if (handler != null) {
                        // Uses the handler captured from the parameter, not the field, so later
                        // dialogs do not change which callback this list fires.
                        handler.perform(""+which);
                    }

                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }

         /**
          * Builds the same index-numbered list as multiActionSheetARC on the UI thread and shows
          * the message in a TextView used as the custom title.
          */
         public void multiAlertARC(String title, final String message, String cancelTitle, final List<String> myButtons, final Context context, final ReturnAction handler)  {
            this.completionHandler = handler;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                   //title is title and the rest is the message
                   String localCancelTitle = cancelTitle;
                   if (localCancelTitle == null || localCancelTitle.length() <= 0) {
                       localCancelTitle = "Cancel";
                   }
                   //create list of all
                   final List<String> items = new ArrayList<String>();
                   items.add(localCancelTitle);
                   for (String eachButton : myButtons)
                   {
                       items.add(eachButton);
                   }
                   multiAlert = 1;
                   AlertDialog.Builder builder = new AlertDialog.Builder(context);
                   builder.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           // The 'which' argument contains the index position
                           // of the selected item
                           if (handler != null) {
                               handler.perform(""+which);
                           }

                       }
                   });
                   TextView textView = new TextView(context);
                   textView.setText(message);
                   builder.setCustomTitle(textView);
                   AlertDialog alert = builder.create();
                   alert.show();
                }
            });
        }

        /**
         * Base64.DEFAULT accepts input that contains line breaks, matching what
         * encodeBase64WithData produces.
         */
        public byte[] decodeBase64WithString(String dataToDecode) {
            return Base64.decode(dataToDecode, Base64.DEFAULT);
        }
        /**
         * Base64.DEFAULT pads the output and breaks it into lines with newlines.
         */
        public static String encodeBase64WithData(byte [] data) {
            return Base64.encodeToString(data, Base64.DEFAULT);
        }

      /**
       * Button titles that are null or shorter than two characters become "OK": "" or "Y" become
       * "OK", while "Go" is kept. The dialog cannot be dismissed without pressing the button.
       */
      void quickalert (final String sTitle, final String sMessage,  String buttonTitle, final Context context,
                                                 final ReturnAction handler)  {

        if (buttonTitle == null ) {
            buttonTitle = "OK";
        } else if (buttonTitle.length() < 2) {
            buttonTitle = "OK";
        }

        final String okTitle = buttonTitle;
         completionHandler = handler;
         activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(sTitle);
                builder.setMessage(sMessage).setCancelable(
                  false).setPositiveButton(okTitle,
                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                                              int id) {
                        // If another dialog call has replaced completionHandler since this one
                        // opened, that newer callback is the one run here.
                        if (completionHandler != null) {
                            completionHandler.perform("OK");
                            completionHandler = null;
                        }
                    }
                  });
                if  (Looper.myLooper() == null) {
                    Looper.prepare();
                    Looper.loop();
                }
                AlertDialog alert = builder.create();
                alert.show();

            }
        });

     }

    /**
     * Prepends zeros until the length reaches placesMax, e.g. ("7", 3) gives "007"; strings
     * already that long or longer come back unchanged.
     */
    static String padNumberString(String startString, int placesMax) {
      String returnString = startString;

      while (returnString.length() < placesMax) {
        returnString =  "0"+returnString;   // so if "1", becomes "01", then next loop becomes "001", etc.
      }

      return(returnString);
    }


    /**
     * A hasFullPath of character 0 treats filePath as a bare name inside the Downloads folder, and
     * any other character means it is already a full path. Returns 0 for a missing file as well as
     * an empty one.
     */
    static long getFileLen(String filePath, char hasFullPath) {
        long myLen = 0;

        if (hasFullPath <= 0) {
          filePath = makePathInDocuments(filePath);
        }

        File file = new File(filePath);

        if (file.exists()) {
            myLen = file.length();
        }

        return(myLen);
    }


    /**
     * Joins the name to the public Downloads directory on external storage with a "/" separator.
     */
    static String makePathInDocuments(String fileName) {
       String AddFolderPath = Environment
                    .getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+ "/" + fileName;
       return(AddFolderPath);
    }


    void debugLog(String dataToLog) {
        debugLog(dataToLog, 0);
    }
    /**
     * Example: ("save", 3) logs " - save, with error=3.0"; an empty string logs the zero-length
     * notice; an errorNumber of 0 or less adds no error part.
     */
    void debugLog(String dataToLog, float errorNumber) {
        if (KISH_DEBUG) {
            if (dataToLog.length() > 0) {
              dataToLog = " - "+dataToLog;
            } else {
                dataToLog = " - string value was zero!";
            }
            if (errorNumber > 0) {
              dataToLog = dataToLog+", with error="+errorNumber;
            }
            Log.e("Party", dataToLog);
        }
    }


     /**
      * The negative button only dismisses the dialog, and the positive button sends "1" once. The
      * dialog is built on the calling thread, and only show() is posted to the UI thread.
      */
     void verifyAlert (String title, String message,  String postitiveButtonTitle, String negativeButtonTitle,
                                                           Context context,
                               final ReturnAction handler)  {
       if (postitiveButtonTitle.length() < 2) {
        postitiveButtonTitle = "OK";
      }
      final String okTitle = postitiveButtonTitle;
      completionHandler = handler;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message).setCancelable(
          true).setNegativeButton(negativeButtonTitle,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                int id) {
             // nothing to do!
            }
        }).setPositiveButton(okTitle,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                int id) {
                    if (completionHandler != null) {
                        completionHandler.perform("1");
                        completionHandler = null;
                    }
           }
           });
        final AlertDialog ourAlert = builder.create();


      activity.runOnUiThread(new Runnable() {

        @Override
        public void run() {
          ourAlert.show();
        }
      });

     }


  /**
   * Passes every argument straight to verifyAlert.
   */
  void verifyAlertARC (String title, String message,  String postitiveButtonTitle, String negativeButtonTitle,
                                                         Context context, final ReturnAction handler)  {

    verifyAlert(title, message, postitiveButtonTitle, negativeButtonTitle, context, handler);
  }
    /**
     * Set by the constructor and used for runOnUiThread in the dialog methods.
     */
    public Activity activity;



    /**
     * The callback runs on the background thread inside doInBackground, so it must post any view
     * changes to the UI thread itself. It receives null after an IOException, and also when
     * BitmapFactory cannot decode the stream.
     */
    void loadURL(final String src, boolean success, final ReturnBitmapAction returnBitmap) {
        async = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {


                    URL url = new URL(src);
                    HttpURLConnection connection = (HttpURLConnection) url
                            .openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    Bitmap thumbnail = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();
                    if (returnBitmap != null) {
                       returnBitmap.perform(thumbnail);
                    }
                } catch (IOException e) {
                    if (returnBitmap != null) {
                       returnBitmap.perform(null);
                    }
                }

                return null;
            }
        };
        // The thread-pool executor lets several downloads run at once instead of queuing behind
        // each other on the serial default executor.
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
     /**
      * max must be greater than min, otherwise nextInt throws IllegalArgumentException; e.g. (1,
      * 4) returns 1, 2 or 3.
      */
     public int randomNumberInRange(int min, int max) {
        Random rand = new Random();

        // result lies in [min, max)
        int randomNumber = rand.nextInt((max - min)) + min;

        return randomNumber;
    }




}
