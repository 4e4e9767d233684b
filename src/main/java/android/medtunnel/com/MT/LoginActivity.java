/*
 * Drives a login screen. It restores remembered credentials from a private preferences file and,
 * when login is pressed, adds a view-less LoginTaskFragment, then reacts through its TaskCallbacks
 * methods. onPreExecute checks Play Services and the typed fields, then either cancels the task or
 * hands it the credentials and shows the progress bar. onPostExecute stores the registration ID
 * and any remembered credentials, then shows an error dialog or opens InboxActivity. mTaskFragment
 * is non-null only while a task is attached, and mProgressBarIsShowing is carried across
 * recreation. Other buttons open browser pages or swap the form for an in-app WebView.
 */
package android.medtunnel.com.MT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.medtunnel.com.MT.io.MedTunnelInterfaceAO.MtiResult;
import android.medtunnel.com.MT.tasks.LoginTaskFragment;
import android.medtunnel.com.MT.util.UIUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.lang.ref.WeakReference;

public class LoginActivity extends AppCompatActivity implements OnClickListener, LoginTaskFragment.TaskCallbacks
{	
	private final static String TAG = "LoginActivity";
	/**
	 * Bundle key for mProgressBarIsShowing, written in onSaveInstanceState and read in
	 * onRestoreInstanceState.
	 */
	private final static String INSTANCE_STATE_PROGRESS_BAR = "instanceStateProgressBar";
	/**
	 * Tag under which the task fragment is added, so onCreate can find it again after the activity
	 * is recreated.
	 */
	private final static String TAG_TASK_FRAGMENT = "task_fragment";
	
	/**
	 * Holds the remembered username and password, the registration ID, and the app version that ID
	 * was saved for.
	 */
	private SharedPreferences mSettings;
	/**
	 * Null while no login task is attached; onClick creates a fragment only when this is null, and
	 * every removal resets it to null.
	 */
	private LoginTaskFragment mTaskFragment;
	/**
	 * Tracks whether the spinner is shown, so onResume can show it again after recreation during a
	 * login.
	 */
	private boolean mProgressBarIsShowing = false;

	private EditText mUsername, mPassword;
	private CompoundButton mRememberLoginBtn;
	private View mLoginBtn, mSignupBtn, mWhatisBtn, mForgotPw;
	private ProgressBar mProgressBar;

    Resources res;
    /**
     * Read from string resources in onCreate and opened in the external browser by onClick.
     */
    private String SIGNUP_URL, WHATIS_URL, FORGOT_PW_URL;

	/**
	 * Hosted inside WebFrame, whose visibility alternates with mLogFrame.
	 */
	WebView webView1;
	LinearLayout WebFrame;
	Button HomeButton;
	Button login_terms_btn;
	Button login_search_btn;
	
	private RelativeLayout mLogFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        res = getResources();
        SIGNUP_URL = res.getString(R.string.login_signup_URL);
        WHATIS_URL = res.getString(R.string.login_whatis_URL);
        FORGOT_PW_URL = res.getString(R.string.login_forgot_pw_URL);

        // Every creation of this screen, including recreation, removes mtlfMailboxId and
        // mtlfMessageId; commit() writes synchronously before the layout is built.
        mSettings = getSharedPreferences("MedTunnelPrefsFile", MODE_PRIVATE);
        Editor editor = mSettings.edit();
        editor.remove("mtlfMailboxId"); 	editor.remove("mtlfMessageId");
        editor.commit();
        setContentView(R.layout.activity_login);
        setupViews();
        
		FragmentManager fm = getSupportFragmentManager();
		// Finds a fragment restored by the fragment manager after recreation, or null if none was
		// added, which lets the next login tap create one.
		mTaskFragment = (LoginTaskFragment) fm.findFragmentByTag(TAG_TASK_FRAGMENT);
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	Log.d(TAG, "ON RESUME, ProgressBarIsShowing: " + mProgressBarIsShowing);
    	// onRestoreInstanceState runs before onResume, so the restored flag is already set when
    	// this check re-disables the button and shows the spinner.
    	if(mProgressBarIsShowing) showProgressBar();
    }
    
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		Log.d(TAG, "SAVING Instance State");
		savedInstanceState.putBoolean(INSTANCE_STATE_PROGRESS_BAR, mProgressBarIsShowing);
		super.onSaveInstanceState(savedInstanceState);
	} 
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
	    super.onRestoreInstanceState(savedInstanceState);
	    Log.d(TAG, "RESTORING Instance State");
	    mProgressBarIsShowing = savedInstanceState.getBoolean(INSTANCE_STATE_PROGRESS_BAR);
	}
    
	private void setupViews()
    {
    	mUsername = (EditText) findViewById(R.id.login_username);
    	mPassword = (EditText) findViewById(R.id.login_password);
    	// The GO key on the password keyboard goes through the same onClick path as tapping login;
    	// other actions return false so default handling still runs.
    	mPassword.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) 
			{
	            boolean handled = false;
	            if(actionId == EditorInfo.IME_ACTION_GO)
	            {	//password field softkey action go pressed
	                mLoginBtn.performClick();
	                handled = true;
	            }
	            return handled;
			}
		});
    	mRememberLoginBtn = (CompoundButton) findViewById(R.id.login_remember_switch);
    	mRememberLoginBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() 
    	{	//if unchecked clear out any saved username/password
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// Unchecking deletes stored credentials at once; checking stores nothing until
				// onPostExecute sees a successful login.
				if(!isChecked)
				{
					Editor editor = mSettings.edit();
					editor.remove("username");
					editor.remove("password"); 
					editor.commit();
				}			
			}
		});
        //load in any username/password that user had saved (if they previously checked remember)
		if(mSettings.contains("username"))
		{
			mUsername.setText(mSettings.getString("username", ""));
			mPassword.setText(mSettings.getString("password", ""));
			// The listener is already attached, but it removes only when isChecked is false, so
			// setting true here keeps the loaded values.
			mRememberLoginBtn.setChecked(true);
		}
    	// The password editor listener reads mLoginBtn only when it fires, which is after this
    	// assignment.
    	mLoginBtn = findViewById(R.id.login_login_btn);
    	mLoginBtn.setOnClickListener(this);
    	mProgressBar = (ProgressBar) findViewById(R.id.login_progress_bar);
    	mSignupBtn = findViewById(R.id.login_signup_btn);
    	mSignupBtn.setOnClickListener(this);
    	mWhatisBtn = findViewById(R.id.login_what_is_btn);
    	mWhatisBtn.setOnClickListener(this);
    	mForgotPw = findViewById(R.id.login_forgot_password);
    	mForgotPw.setOnClickListener(this);
		
		webView1 = (WebView) findViewById(R.id.webView1);
		WebFrame = (LinearLayout) findViewById(R.id.WebFrame);
		
		mLogFrame = (RelativeLayout) findViewById(R.id.logFrame);
		
		HomeButton = (Button) findViewById(R.id.HomeButton);
		HomeButton.setOnClickListener(this);

		login_terms_btn = (Button) findViewById(R.id.login_terms_btn);		
		login_terms_btn.setOnClickListener(this);
		
		login_search_btn = (Button) findViewById(R.id.login_search_btn);		
		login_search_btn.setOnClickListener(this);
    }
	
	//Helper functions
	void DisplayTerms ()
	{
		// Hides the login form and shows the web frame; HomeButton reverses this swap.
		mLogFrame.setVisibility(View.GONE);
		WebFrame.setVisibility(View.VISIBLE);
		webView1.setWebViewClient(new WebViewClient()
		{
			@Override	//Force link to open in current WebView
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				webView.loadUrl(url);
				return true;	//Indicates WebView to NOT load the url;
			}
		});
		//Load the terms page
		webView1.loadUrl("http://www.provider.example/terms");
	}

	void DisplayProviders ()
	{
		// Same swap and link-handling client as DisplayTerms, but loads the provider portal page.
		mLogFrame.setVisibility(View.GONE);
		WebFrame.setVisibility(View.VISIBLE);
		webView1.setWebViewClient(new WebViewClient()
		{
			@Override	//Force link to open in current WebView
			public boolean shouldOverrideUrlLoading(WebView webView, String url)
			{
				webView.loadUrl(url);
				return true;	//Indicates WebView to NOT load the url;
			}
		});
		webView1.loadUrl("https://portal.provider.example/");
	}

	@Override
	public void onClick(View v) 
	{
		final int id = v.getId();
		if(id == R.id.login_login_btn)
		{
			// Only attaches the task fragment; field checks and the spinner happen in
			// onPreExecute.
			if(mTaskFragment == null)
			{
				FragmentManager fm = getSupportFragmentManager();
				mTaskFragment = new LoginTaskFragment();
				fm.beginTransaction()
				.add(mTaskFragment, TAG_TASK_FRAGMENT)
				.commit();
			}
		}
		else if(id == R.id.login_signup_btn)
		{	
			// The activity is passed as a WeakReference to UIUtils.launchExternalBrowser.
			UIUtils.launchExternalBrowser(new WeakReference<Activity>(this), SIGNUP_URL);	   
		}
		else if(id == R.id.login_what_is_btn)
		{	
			UIUtils.launchExternalBrowser(new WeakReference<Activity>(this), WHATIS_URL);	    
		}
		else if(id == R.id.login_forgot_password)
		{
			UIUtils.launchExternalBrowser(new WeakReference<Activity>(this), FORGOT_PW_URL);
		}
		else if(id == R.id.HomeButton)
		{
			// Returns from the web view to the login form without touching the page that was
			// loaded.
			WebFrame.setVisibility(View.GONE);
			mLogFrame.setVisibility(View.VISIBLE);
		}
		else if(id == R.id.HomeButton)
		{
			WebFrame.setVisibility(View.GONE);
			mLogFrame.setVisibility(View.VISIBLE);
		}
		else if(id == R.id.login_terms_btn)
		{
			DisplayTerms();
		}
		else if(id == R.id.login_search_btn)
		{
			DisplayProviders();

		}
	}
	
	/**
	 * Hides the soft keyboard before showing a SimpleOkDialogFragment built from the title and
	 * message resources, through the framework getFragmentManager.
	 */
	private void createAndShowAlertDialog(int titleResId, int messageResId)
	{
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).
		hideSoftInputFromWindow(mLoginBtn.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
		SimpleOkDialogFragment.newInstance(titleResId, messageResId)
		.show(getFragmentManager(),	"AlertDialog");
	}
	
	private void showProgressBar() 
	{
	    // Disabling login while the spinner shows keeps a second tap from reaching onClick during
	    // a task.
	    mLoginBtn.setEnabled(false);
	    mProgressBar.setVisibility(View.VISIBLE);
	    mProgressBarIsShowing = true;
	}

	private void hideProgressBar() 
	{
		// The flag is cleared here, so a later recreation does not bring the spinner back.
		mProgressBarIsShowing = false;
		mProgressBar.setVisibility(View.GONE);
		mLoginBtn.setEnabled(true);
	}
	
	private void cancelTaskFragment()
	{
		// Requires mTaskFragment to be non-null; removal then nulls it, so the next login tap
		// builds a fresh fragment.
		mTaskFragment.cancelTask();
	    removeTaskFragment();
	}
	
	private void removeTaskFragment()
	{
		getSupportFragmentManager().beginTransaction().remove(mTaskFragment).commit();
		mTaskFragment = null;
	}
	
// LoginTaskFragment.TaskCallbacks Interface Implementation
	@Override
	public void onPreExecute() 
	{
		// If Play Services is unavailable, login is cancelled before the username or password is
		// checked.
		if(checkPlayServices())
	    {
	        Log.i(TAG, "On resume: Google Play Services available");
	    	String regId = getRegistrationId();
	        // An empty ID means none is stored or the app version changed, so the task is told to
	        // register too.
	        if(regId.isEmpty()) 
	        {
	        	mTaskFragment.doAlsoGcmRegistration();
	        }
	        //Check for invalid username or password
	        String username = mUsername.getText().toString();
			String password = mPassword.getText().toString();
			Boolean rememberLogin = mRememberLoginBtn.isChecked();
			// The username is checked before the password; with both empty, only the username
			// dialog appears.
			if (username.length() == 0)
			{
				cancelTaskFragment(); //Cancel login async task
				createAndShowAlertDialog(R.string.login_username_needed_title, R.string.login_username_needed_subtext);
				Log.d(TAG, "Empty username, successfully cancelled aysnc task");
				return; //Login after showing alert not allowed
			}
			else if(password.length() == 0)
			{
				cancelTaskFragment(); //Cancel login async task
				createAndShowAlertDialog(R.string.login_pw_needed_title, R.string.login_pw_needed_subtext);
				Log.d(TAG, "Empty password, successfully cancelled aysnc task");
				return; //Login after showing alert not allowed
			}
			else
			{	//All clear to set login screen objects and proceed with login
				// The task receives the application context rather than this activity, along with
				// the typed values and the remember flag.
				mTaskFragment.setupTask(getApplicationContext(),username,password,rememberLogin);
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).
				hideSoftInputFromWindow(mLoginBtn.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
				showProgressBar();
			}
	    }
	    else
	    {
	        Log.i(TAG, "No Google Play Services - canceling login");
	        cancelTaskFragment();
	    }
	}

	@Override
	public void onPostExecute(MtiResult aoResult, String username, String password,
			boolean rememberLogin, String mtlfUserId, String gcmRegId) 
	{
		Log.d(TAG, "IN ON POST EXECUTE");
		// Save regId if not empty
	    if(!TextUtils.isEmpty(gcmRegId))
	    {
	    	int appVersion = Config.getAppVersion(this);
	        Log.i(TAG, "Saving regId");
	        Log.i(TAG, "For app ver: " + appVersion);
	        Editor editor = mSettings.edit();
	        editor.putString("gcmRegistrationId", gcmRegId);
	        editor.putInt("gcmRegisteredAppVersion", appVersion);
	        editor.commit();
	    }
	    //Remember username and password
		if(aoResult == MtiResult.SUCCESS && rememberLogin)
		{
			Editor editor = mSettings.edit();
			editor.putString("username", username); 
			editor.putString("password", password);
			editor.commit();
		}
		// The spinner is hidden and login re-enabled before either the error branch or the success
		// branch runs.
		hideProgressBar();
		if(aoResult != MtiResult.SUCCESS)
		{
			Log.d(TAG, "On background result failure: " + aoResult.toString());
			// NETWORK_ERROR and BAD_HTTP_RESPONSE lead to the no-internet dialog; every other
			// non-success result leads to the invalid-login dialog.
			if(aoResult == MtiResult.NETWORK_ERROR || aoResult == MtiResult.BAD_HTTP_RESPONSE)
			{
				createAndShowAlertDialog(R.string.login_no_internet_title,R.string.login_no_internet_subtext);
			}
			else
			{
				createAndShowAlertDialog(R.string.login_invalid_title, R.string.login_invalid_subtext);
			}
			// Removing the fragment lets the next login tap start a new task.
			removeTaskFragment();
			return;
		}
		//login success, go to next activity
		Intent intent = new Intent(getApplicationContext(), InboxActivity.class);
    	// FLAG_ACTIVITY_CLEAR_TOP, together with finish() below, leaves the inbox without this
    	// screen behind it.
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.putExtra("extraUserId",mtlfUserId);
		startActivity(intent);
		finish();
	}

	@Override
	public void onCancelled() 
	{
		// Detaches the fragment and clears the reference so login can be started again.
		removeTaskFragment();	
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	                    9000).show();
	        } else {
	            Log.i(TAG, "This device is not supported.");
	            Toast.makeText(getApplicationContext(), "Push notifications not supported on this device", Toast.LENGTH_LONG).show();
	        }
	        // Both failure branches return false, so onPreExecute cancels login even when a
	        // recoverable-error dialog is shown.
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If result is empty, the app needs to register.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId() 
	{	
	    String registrationId = mSettings.getString("gcmRegistrationId", "");
	    if (registrationId.isEmpty()) 
	    {
	        Log.i(TAG, "Registration not found.");
	        return "";
	    }
	    // Check if app was updated; if so, it must clear the registration ID
	    // since the existing regID is not guaranteed to work with the new
	    // app version.
	    int registeredVersion = mSettings.getInt("gcmRegisteredAppVersion", Integer.MIN_VALUE);
	    // With no stored version, the Integer.MIN_VALUE default is compared instead. For example,
	    // stored 3 and current 4 returns an empty string, and onPreExecute then requests
	    // registration.
	    int currentVersion = Config.getAppVersion(this);
	    if (registeredVersion != currentVersion) 
	    {
	        Log.i(TAG, "App version changed.");
	        return "";
	    }
	    return registrationId;
	}

}
