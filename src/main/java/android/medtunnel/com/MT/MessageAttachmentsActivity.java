/*
 * Shows the attachments of one message, one per page of a ViewPager. The activity reads a message
 * id from its launching intent, runs a CursorLoader over the attachments table filtered by that
 * id, turns the rows into Attachment objects and hands them to a FragmentPagerAdapter, then fills
 * a hidden list of display names used to jump between pages. Each page fragment resolves its
 * attachment to a local file in an AsyncTask and shows image types inline in a WebView as an
 * embedded base64 PNG. Other types get a text panel that copies the file to external storage and
 * opens it in another app. Fragments reach the activity through the static fields MAct and act,
 * which onCreate sets.
 */
package android.medtunnel.com.MT;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.medtunnel.com.MT.io.MedTunnelInterfaceAO;
import android.medtunnel.com.MT.io.MtiResultException;
import android.medtunnel.com.MT.model.Attachment;
import android.medtunnel.com.MT.provider.MedTunnelContract;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class MessageAttachmentsActivity extends AppCompatActivity
		implements ViewPager.OnPageChangeListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Static handle to the latest created instance; the fragment's select action calls
	 * ShowAttachmentList through it.
	 */
	public static MessageAttachmentsActivity MAct;

	private static final String TAG = "MessageAttachmentsActivity";
	private ViewPager mViewPager;
	private MaaPagerAdapter mPagerAdapter;
	/**
	 * Read by the download task for its package manager lookups in checkIntent.
	 */
	static Activity act;
	private static final int LOADER_ATTACHMENT_DATA = 0;

	/**
	 * Bound as the only selection argument of the loader query; stays null when the intent carries
	 * no extras.
	 */
	private String mMessageId;

	public String[] myAttachments;

	private ListView message_attachments_list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_attachments);
		// Both statics are assigned before the loader starts, because fragments built from its
		// results read them.
		act = this;
		MAct=this;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mMessageId = extras.getString("extraMessageId");
		}

		// The cursor arrives later in onLoadFinished, which fills the pager and the list that are
		// looked up further down.
		getSupportLoaderManager().initLoader(LOADER_ATTACHMENT_DATA, null, this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.mailbox);

		setTitle("");

		mViewPager = findViewById(R.id.message_attachments_pager);
		// Keeps the title in step with swipes through onPageSelected.
		mViewPager.setOnPageChangeListener(this);

		message_attachments_list=findViewById(R.id.message_attachments_list);

		// Hidden until the fragment's select menu action makes it visible; picking an entry hides
		// it again.
		message_attachments_list.setVisibility(View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow enabled in onCreate simply closes the activity.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// Needs mPagerAdapter, which exists only after onLoadFinished has run.
		setTitle(mPagerAdapter.getTitle(position));
	}



	// Implement LoaderManager.LoaderCallback interface

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {

		// Only loader id 0 is known here; any other id throws.
		final int CURSOR_LOADER_ID = cursorLoader.getId();
		if (CURSOR_LOADER_ID == LOADER_ATTACHMENT_DATA){

		} else {
			throw new RuntimeException("MessageDetailActivity - bad id in onLoaderReset: " + CURSOR_LOADER_ID);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle loaderArgs) {

		if (id == LOADER_ATTACHMENT_DATA){

			Uri CONTENT_URI = MedTunnelContract.Attachments.CONTENT_URI;
			// Column order matters: onLoadFinished reads these by index, 1 to 9, skipping _id at
			// index 0.
			String[] projection =
					{
							"_id",
							"attachmentId",
							"messageId",
							"name",
							"displayName",
							"size",
							"wasViewed",
							"viewedOn",
							"viewCount",
							"location"
					};

			String whereClause = "messageId = ?";
			String[] params = new String[]{ mMessageId };

			// Pages appear in attachmentId order, so page position follows that column.
			String sortOrder = "attachmentId";

			return new CursorLoader(	this.getApplicationContext(),
					CONTENT_URI,
					projection,
					whereClause,
					params,
					sortOrder);

		} else {
			throw new RuntimeException("MessageDetailActivity - bad id sent to onCreateLoader: " + id);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
		final int CURSOR_LOADER_ID = cursorLoader.getId();

		if (CURSOR_LOADER_ID == LOADER_ATTACHMENT_DATA){
			// Sized to the row count so the list does not grow while filling.
			ArrayList<Attachment> attachmentList = new ArrayList<>(data.getCount());

			// On an empty cursor isAfterLast is true right after moveToFirst, so the loop never
			// runs and the list stays empty.
			data.moveToFirst();
			while(!data.isAfterLast()){
				Attachment attach = new Attachment();
				// Starts at 1 to skip _id; displayName is therefore read from index 4 and location
				// from index 9, matching the projection.
				int i = 1;
				attach.attachmentId = data.getString(i++);
				attach.messageId = data.getString(i++);
				attach.name = data.getString(i++);
				attach.displayName = data.getString(i++);
				attach.size = data.getInt(i++);
				// Any nonzero stored value counts as viewed.
				attach.wasViewed = (data.getInt(i++) != 0);
				attach.viewedOn = data.getString(i++);
				attach.viewCount = data.getInt(i++);
				attach.location = data.getString(i);

				attachmentList.add(attach);

				data.moveToNext();
			}

			// A fresh adapter is built on every load, replacing the pages of the previous result.
			mPagerAdapter = new MaaPagerAdapter(getSupportFragmentManager(), attachmentList);
			mViewPager.setAdapter(mPagerAdapter);

			// Must follow the adapter assignment, because setupList reads names and the count from
			// mPagerAdapter.
			setupList();

			// Setting an adapter does not fire onPageSelected for page 0, so the title is set by
			// hand; it is skipped when empty because getTitle would index into an empty list.
			if (!attachmentList.isEmpty())
				onPageSelected(0);

		} else {
			throw new RuntimeException("MessageDetailActivity - bad id in onLoadFinished: " + CURSOR_LOADER_ID);
		}
	}

	/**
	 * Builds the name list in adapter order, so a list position equals the page index it jumps to.
	 */
	public void setupList()
	{
		int att_cnt=mPagerAdapter.getCount();
		String[] values=new String[att_cnt];
		Log.e("act","count "+att_cnt);
		for (int i = 0; i < att_cnt; i++) {
			values[i]=mPagerAdapter.getName(i);
			Log.e("act","value "+values[i]);
		}

		 ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
				 R.layout.simple_centered_list, android.R.id.text1, values);

		message_attachments_list.setAdapter(adapter);

		message_attachments_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// onPageSelected is called as well, so the title is set even when the chosen page
				// is already current.
				mViewPager.setCurrentItem(position);
				onPageSelected(position);
				message_attachments_list.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Called from AttachmentFragment's select action through MAct.
	 */
	public void ShowAttachmentList()
	{
		message_attachments_list.setVisibility(View.VISIBLE);
	}

	private class MaaPagerAdapter extends FragmentPagerAdapter {

		private List<Attachment> attachmentList;

		public MaaPagerAdapter(FragmentManager fm, List<Attachment> attachmentList) {
			super(fm);
			this.attachmentList = attachmentList;
		}

		@Override
		public Fragment getItem(int pos) {
			// The attachment travels in the fragment arguments as a Parcelable, so a fragment
			// recreated by the system gets it back from there.
			AttachmentFragment fragment = new AttachmentFragment();
			Bundle args = new Bundle();
			args.putParcelable(AttachmentFragment.ARG_ATTACHMENT, attachmentList.get(pos));
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			return attachmentList.size();
		}

		public CharSequence getTitle(int pos) {
			//indexes from zero, names start at 1
			Attachment attachment = attachmentList.get(pos);
			// Positions count from zero but titles from one: page 0 of three attachments named
			// a.pdf reads "1 of 3 (a.pdf)".
			return (String.valueOf(pos + 1) + " of " + attachmentList.size() + " (" + attachment.displayName + ")");
		}
		public String getName(int pos){
			Attachment attachment = attachmentList.get(pos);
			return (attachment.displayName );
		}

	}

	@Override
	public void onBackPressed() {
		// Back moves one page left; only on the first page does it leave the activity.
		int currPg = mViewPager.getCurrentItem();
		if (currPg == 0){
			super.onBackPressed();
		} else {
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
		}
	}


	public static class AttachmentFragment extends Fragment {

		public static final String ARG_ATTACHMENT = "argAttachment";

		private WebView fImagePreview;
		private TextView fNoPreviewTextView;
		private View fProgressBar;
		/**
		 * 0 means image or unrecognized extension; the task sets 1 to 5 for document, pdf,
		 * spreadsheet, presentation and zip, and checkIntent and the click handler map each code
		 * to a MIME type.
		 */
		private int AttachmentType=0;
		private Attachment fAttachment;
		/**
		 * Set by the background task once the file path is known; save and export both read it.
		 */
		private String currPath;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Without this the fragment's menu items would never be added to the action bar.
			this.setHasOptionsMenu(true);
		}

		@Override
		public View onCreateView (LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {

			Bundle args = getArguments();
			fAttachment = args.getParcelable(ARG_ATTACHMENT);

			View rootView = layoutInflater.inflate(R.layout.fragment_message_attach_item, parent, false);

			TextView tmpTextView = (TextView) rootView.findViewById(R.id.fragment_mao_temp_text);
			tmpTextView.setText("Attachment ID: " + fAttachment.attachmentId + ", Message ID: " + fAttachment.messageId);

			fImagePreview = (WebView) rootView.findViewById(R.id.fragment_mao_image_preview);
			fNoPreviewTextView = (TextView) rootView.findViewById(R.id.fragment_mao_no_preview_text);
			fProgressBar = (View) rootView.findViewById(R.id.fragment_mao_progress_bar);
            // A new task runs each time the view is created, so a page rebuilt after swiping away
            // resolves its file again.
            TempDownloadAttachmentTask filetask = new TempDownloadAttachmentTask();
			filetask.execute();

			return rootView;
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
			menuInflater.inflate(R.menu.menu_action_bar_message_attachment_item, menu);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
				case R.id.action_select:
					MessageAttachmentsActivity.MAct.ShowAttachmentList();
					return true;
				case R.id.action_print:
					Toast.makeText(getActivity(), "Implement print " + fAttachment.attachmentId, Toast.LENGTH_SHORT).show();
					return true;
				case R.id.action_save:
					try {
						// A null currPath throws here and lands in the catch below, as does a name
						// without a dot, since the second nextToken then has nothing to return.
						File currFile = new File(currPath);
						String currName = currFile.getName();
						StringTokenizer tk = new StringTokenizer(currName, ".");
						String firstPart = tk.nextToken();
						String secondPart = tk.nextToken();
						// Keeps only the first two dot-separated parts: "report.pdf.tmp" becomes
						// "report.pdf".
						currName = firstPart + "." + secondPart;
						File save = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + currName);
						copyFileIfExists(currFile.getAbsolutePath(), save.getAbsolutePath());
						Toast.makeText(getActivity(), "File Saved to Downloads: " + currName, Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				case R.id.action_export:
					// Nothing to share until the background task has stored a path.
					if (currPath == null || currPath.isEmpty())
						return true;
					File currFile, expFile;
					final String AUTHORITY = "android.medtunnel.com.MT.provider";
					expFile = new File(currPath);
					String currName = expFile.getName();
					StringTokenizer tk = new StringTokenizer(currName, ".");
					String firstPart = tk.nextToken();
					String secondPart = tk.nextToken();
					currName = firstPart + "." + secondPart;
					currFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + currName);
					// copyFileIfExists swallows its own errors, so the existence check below is
					// what decides whether sharing goes ahead.
					copyFileIfExists(expFile.getAbsolutePath(), currFile.getAbsolutePath());
					boolean flag =currFile.exists();
					if (flag) {
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						// The second name part serves as the extension, lowercased for the lookup;
						// unknown extensions fall back to a generic binary type.
						String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(secondPart.toLowerCase(Locale.US));
						sendIntent.setType(type != null ? type : "application/octet-stream");
						try {
							// The content Uri comes from the FileProvider registered under
							// AUTHORITY, using the application found by reflection; any failure is
							// rethrown unchecked.
							sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(MessageAttachmentsActivity.AttachmentFragment.getApplicationUsingReflection().getApplicationContext(), AUTHORITY,currFile));
							sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing File...");
							sendIntent.putExtra(Intent.EXTRA_TEXT, "Sharing File...");
							startActivity(Intent.createChooser(sendIntent, "Share File"));
						} catch (Exception e) {
							throw new RuntimeException(e);
						}

					}
					return true;
				default:
					return super.onOptionsItemSelected(item);
			}
		}


		/**
		 * Invokes the static currentApplication method of ActivityThread with no arguments and
		 * casts the result.
		 */
		public static Application getApplicationUsingReflection() throws Exception {
			return (Application) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null, (Object[]) null);
		}

		/**
		 * Does nothing when the input file is missing; open and copy errors are printed and
		 * swallowed, so callers learn of success only by checking the output file.
		 */
		private void copyFileIfExists(String input, String output) {
			try {
				String inputFile = input;
				if (new File(inputFile).exists()) {
					Log.d("ifExists", "Old file exists! ");

					InputStream in = new FileInputStream(input);
					FileOutputStream out = new FileOutputStream(output);
					Log.d("ifExists", "copyFile: " + out);
					byte[] buffer = new byte[1444];
					int read;
					// Writes only the count read each time, so the last, partly filled buffer adds
					// no extra bytes.
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
					in.close();

					out.close();
					Log.d("ifExists", "File has been created ");
				}
			}

			catch (FileNotFoundException fnfe1) {
				fnfe1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Copy handed to an external viewer; onActivityResult deletes it when that viewer returns.
		 */
		File fileout;

		/**
		 * Creates dstDir if needed and copies input into it as IMG_ plus a yyyyMMdd_HHmmss stamp
		 * with a .jpg ending; returns null when the folder cannot be made.
		 */
		private File exportFile(File input, File dstDir) throws IOException {
			if (dstDir.exists() || dstDir.mkdir())
			{

				FileChannel inChan = null, outChan = null;                      // Open Channels
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()); // Unique Stamp
				File dst = new File(dstDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg"); // New file
				try {
					inChan = new FileInputStream(input).getChannel();       // Initial Channel
					outChan = new FileOutputStream(dst).getChannel();       // Export
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				try {
					// Copies the whole source, from position 0 for its full size, in one channel
					// transfer.
					inChan.transferTo(0, inChan.size(), outChan);           // Transfer data
				} finally {
					if (inChan != null)
						inChan.close();
					if (outChan != null)
						outChan.close();
				}
				return dst;
			} else
				return null;                                                    // Folder not created
		}


		/**
		 * Overwrites dst with the full contents of src; IO errors go to the caller, and both
		 * channels are closed in the finally block.
		 */
		public static void copyFile(File src, File dst) throws IOException {
			FileChannel inChan = new FileInputStream(src).getChannel();     // Original
			FileChannel outChan = null;
			try {
				outChan = new FileOutputStream(dst).getChannel();           // Imported for export
				inChan.transferTo(0, inChan.size(), outChan);               // Original to clone
			} finally {
				if (inChan != null)
					inChan.close();
				if (outChan != null)
					outChan.close();
			}
		}

		public boolean isExternalStorageWritable() {
			String state = Environment.getExternalStorageState();
			// Writable only when fully mounted; a read-only mount returns false.
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				return true;
			}
			return false;
		}

		/* Checks if external storage is available to at least read */
		public boolean isExternalStorageReadable() {
			String state = Environment.getExternalStorageState();
			// Unlike the writable check, a read-only mount also counts.
			if (Environment.MEDIA_MOUNTED.equals(state) ||
					Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				return true;
			}
			return false;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode,
									 Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
            // Any result from the viewer launched with request code 1 removes the temporary copy.
            if(fileout!=null)
			fileout.delete();
		}

		/**
		 * doInBackground resolves the path and sorts the attachment by extension off the UI
		 * thread; onPostExecute then renders on the UI thread from the fields it set.
		 */
		private class TempDownloadAttachmentTask extends AsyncTask<Void, Void, String> {

			Boolean isImage = false;
			Bitmap fetchedImage = null;
			/**
			 * Taken from the static when the task is constructed.
			 */
			Activity myact=MessageAttachmentsActivity.act;
			@Override
			public void onPreExecute() {
			}

			@Override
			protected String doInBackground(Void... args) {

				//INSTANCE MEDTUNNELINTERFACE
				MedTunnelInterfaceAO mti = MedTunnelInterfaceAO.getInstance();
				String file_path;
				try{
					// On failure the returned text "GET ATTACHMENT FAILED" reaches onPostExecute
					// as file_path and is shown in the no-preview panel, since isImage stays
					// false.
					file_path=mti.getAttachmentFilePath(fAttachment);
					currPath=file_path;
				}
				catch (MtiResultException mtiException) {
					return "GET ATTACHMENT FAILED";
				}

				// The extension comes from the display name, not the stored file: "Scan.JPG" gives
				// lastIndexOf 4 and extension "jpg"; a name without a dot gives an empty
				// extension.
				String inputString = fAttachment.displayName;
				int i =inputString.lastIndexOf('.');
				String ext;
				if(i >= 0){
					ext = (inputString.substring(i+1)).toLowerCase(Locale.US);
				}
				else{
					ext="";
				}

				// BitmapFactory.decodeFile returns null for data it cannot decode, in which case
				// onPostExecute falls through to the no-preview branch.
				if ((ext.equals("bmp")) ||
						(ext.equals("png")) ||
						(ext.equals("jpg")) ||
						(ext.equals("jpeg")) ||
						(ext.equals("gif")))
				{
					// Convert file_path to a bitmap...
					Bitmap bitmap = BitmapFactory.decodeFile(file_path);
					    fetchedImage = bitmap;
					    isImage = true;
				}
				else {

						// doc, rtf and txt share code 1 and are later opened as a Word document
						// type; any extension not listed keeps code 0.
						if ((ext.equals("doc")) ||
								(ext.equals("docx")) ||
								(ext.equals("rtf")) ||
								(ext.equals("txt"))){
							setAttachmentTyp(1);

						}
						else if (ext.equals("pdf"))
							setAttachmentTyp(2);
						else if ((ext.equals("xls")) ||
								(ext.equals("xlsx")))
							setAttachmentTyp(3);
						else if ((ext.equals("ppt")) ||
								(ext.equals("pptx")))
							setAttachmentTyp(4);
						else if ((ext.equals("zip")))
							setAttachmentTyp(5);
					}

				return file_path;
			}

			void setAttachmentTyp(int num)
			{
				// Writes the enclosing fragment's field, which outlives the task and is read again
				// by the click handler.
				AttachmentType=num;
			}

			int getAttachmentTyp()
			{
				return AttachmentType;
			}

			boolean checkIntent(int typ)
			{
				// Builds a view intent carrying the MIME type for the code and asks the package
				// manager whether any activity accepts it.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				switch (typ) {
					case 1:intent.setDataAndType(Uri.parse("test"), "application/vnd.openxmlformats-officedocument.wordprocessingml.document"); //or any other mimetype
						break;
					case 2:
						intent.setDataAndType(Uri.parse("test"), "application/pdf");
						break;
					case 3:
						intent.setDataAndType(Uri.parse("test"), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
						break;
					case 4:
						intent.setDataAndType(Uri.parse("test"), "application/vnd.ms-powerpoint");
						break;
					case 5:
						intent.setDataAndType(Uri.parse("test"), "application/zip");
						break;
					// Code 0 and any unlisted code are checked as the Word document type.
					default:
						intent.setDataAndType(Uri.parse("test"), "application/vnd.openxmlformats-officedocument.wordprocessingml.document");


				}

				PackageManager packageManager = MessageAttachmentsActivity.act.getPackageManager();
				List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
				// True only when at least one activity resolves the intent.
				boolean isIntentSafe = list!=null && list.size() > 0;
				return isIntentSafe;
			}
			@Override
			protected void onPostExecute(String file_path)
			{
				// The bitmap is re-encoded as PNG and embedded as a base64 data URI in a small
				// HTML page, so the WebView shows it without reading the file.
				if (isImage && (fetchedImage != null)) {
					// (3) DISPLAY FRAGMENT_MAO_IMAGE_PREVIEW
					String attch_data = "<html><body><img src='{IMAGE_URL}' /></body></html>";
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					fetchedImage.compress(Bitmap.CompressFormat.PNG, 100, bos);
					byte[] bitmapdata = bos.toByteArray();

					String base64image = Base64.encodeToString(bitmapdata, Base64.DEFAULT);

					String imgSrcData = "data:image/png;base64," + base64image;
					attch_data = attch_data.replace("{IMAGE_URL}", imgSrcData);

					fImagePreview.loadDataWithBaseURL("file:///android_asset/", attch_data, "text/html", "utf-8", "");
					fProgressBar.setVisibility(View.INVISIBLE);

					// Zoom controls plus wide viewport and overview mode let a large image start
					// fitted to the screen and be zoomed in.
					fImagePreview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
					fImagePreview.getSettings().setBuiltInZoomControls(true);
					fImagePreview.getSettings().setSupportZoom(true);
					fImagePreview.getSettings().setLoadWithOverviewMode(true);
					fImagePreview.getSettings().setUseWideViewPort(true);

					fImagePreview.setVisibility(View.VISIBLE);

				} else {
					// Only logged; the copy and launch below still proceed.
					if (!isExternalStorageWritable())
						Log.e("asset", "no external storage");
				// The wording depends on whether any installed app can open this type code.
				if(checkIntent(getAttachmentTyp()))
					fNoPreviewTextView.setText("No preview available for:\n" + file_path + "\n\nClick here to launch external viewer\nWhen finished click the back button to return");
				else
					fNoPreviewTextView.setText("No preview available for:\n" + file_path + "\n\nNo Program Available for reading\nPlease Download an appropriate app from GooglePlay");

					fNoPreviewTextView.setVisibility(View.VISIBLE);
					// The click re-resolves the path rather than reading currPath, and stops
					// quietly if that fails or yields nothing.
					fNoPreviewTextView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int filetypenum = getAttachmentTyp();
							MedTunnelInterfaceAO mti = MedTunnelInterfaceAO.getInstance();
							String file_path=null;
							try {
								file_path = mti.getAttachmentFilePath(fAttachment);
							}
							catch(MtiResultException E){

							}
							if (file_path == null || file_path.isEmpty())
								return;
							File srcFile=new File(file_path);
							String currName=srcFile.getName();
							StringTokenizer tk = new StringTokenizer(currName, ".");
							String firstPart = tk.nextToken();
							String secondPart = tk.nextToken();
							currName = firstPart + "." + secondPart;
							Log.e("copy","from:"+file_path+" to:"+Environment.getExternalStorageDirectory().getAbsolutePath()+ "/" + currName);
							// The copy lands in the external storage root and is kept in fileout
							// so onActivityResult can delete it.
							fileout=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/" + currName);
							try {
								copyFile(srcFile,fileout);
							} catch (IOException e) {
								e.printStackTrace();
							}

							// Code 0 matches no case, so for unrecognized types the file is copied
							// but nothing is launched.
							switch (filetypenum) {
								case 1: Intent intentdocx = new Intent(Intent.ACTION_VIEW);
									intentdocx.setDataAndType(Uri.fromFile(fileout), "application/vnd.openxmlformats-officedocument.wordprocessingml.document"); //or any other mimetype
									// NO_HISTORY keeps the viewer out of the back stack once the
									// user leaves it.
									intentdocx.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
									Intent chooserdocx = Intent.createChooser(intentdocx, "Open File");

									try {
										// Request code 1 brings control back to onActivityResult,
										// which removes the copied file.
										startActivityForResult(chooserdocx, 1);
									} catch (ActivityNotFoundException e) {
										Log.e("attach", "activity not found");
									}
									break;
								case 2:
									Intent intentpdf = new Intent(Intent.ACTION_VIEW);
									intentpdf.setDataAndType(Uri.fromFile(fileout), "application/pdf");
									intentpdf.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
									Intent chooserpdf = Intent.createChooser(intentpdf, "Open File");

									try {
										startActivityForResult(chooserpdf, 1);
									} catch (ActivityNotFoundException e) {
										Log.e("attach", "activity not found");
									}
									break;
								case 3:
									Intent intentxcl = new Intent(Intent.ACTION_VIEW);
									intentxcl.setDataAndType(Uri.fromFile(fileout), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
									intentxcl.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
									Intent chooserxcl = Intent.createChooser(intentxcl, "Open File");

									try {
										startActivityForResult(chooserxcl, 1);
									} catch (ActivityNotFoundException e) {
										Log.e("attach", "activity not found");
									}
									break;
								case 4:
									Intent intentppt = new Intent(Intent.ACTION_VIEW);
									intentppt.setDataAndType(Uri.fromFile(fileout), "application/vnd.ms-powerpoint");
									intentppt.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
									Intent chooserppt = Intent.createChooser(intentppt, "Open File");

									try {
										startActivityForResult(chooserppt, 1);
									} catch (ActivityNotFoundException e) {
										Log.e("attach", "activity not found");
									}
									break;
								case 5:
										Intent intentzip = new Intent(Intent.ACTION_VIEW);
										intentzip.setDataAndType(Uri.fromFile(fileout), "application/zip");
										intentzip.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
										Intent chooserzip = Intent.createChooser(intentzip, "Open File");

										try {
											startActivityForResult(chooserzip, 1);
										} catch (ActivityNotFoundException e) {
											Log.e("attach", "activity not found");
										}
										break;




							}

						}
					});
					// The progress bar is hidden in both branches once rendering is done.
					fProgressBar.setVisibility(View.INVISIBLE);
				}

			}
		}
	}
}
