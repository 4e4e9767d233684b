/*
 * Fills the compose fields from the starting intent: recipients, body, and an attach flag that
 * opens the picture picker at once. Each picked picture is decoded, shrunk when larger than the
 * limits, and written as a JPEG, and its path is appended to mImageFilenames. Sending needs
 * non-blank recipients. It packs the fields and those paths into an intent for SendMessageService
 * and finishes, so the upload happens after the screen is gone.
 */
package android.medtunnel.com.MT;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.medtunnel.com.MT.service.SendMessageService;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Composes a new message: recipients, patient id, password, body and pictures. Picked pictures are
 * scaled to fit Config.IMAGE_MAX_WIDTH x Config.IMAGE_MAX_HEIGHT and saved in the pre-send cache;
 * sending hands everything to SendMessageService and closes the screen.
 */
public class MessageNewActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "MessageNewActivity";
    /**
     * Tags the picker launch so onActivityResult can ignore results meant for anything else.
     */
    private static final int REQUEST_PICK_IMAGES = 1;

    private String mMailboxId;
    private EditText mRecipients;
    private EditText mPatientId;
    private EditText mPassword;
    private EditText mBody;
    /**
     * Paths of pictures already saved for this message. The list only grows, and its size also
     * feeds each new file name.
     */
    private ArrayList<String> mImageFilenames = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_new);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.message_new_title);

        mRecipients = (EditText) findViewById(R.id.message_new_recipients);
        mPatientId = (EditText) findViewById(R.id.message_new_patient_id);
        mPassword = (EditText) findViewById(R.id.message_new_password);
        mBody = (EditText) findViewById(R.id.message_new_body);
        findViewById(R.id.message_new_attach).setOnClickListener(this);
        findViewById(R.id.message_new_send).setOnClickListener(this);

        Intent intent = getIntent();
        // May be null; it is handed to the service as is.
        mMailboxId = intent.getStringExtra(Config.EXTRA_MAILBOX_ID);

        String recipients = intent.getStringExtra(Config.EXTRA_RECIPIENTS);
        if (recipients != null) {
            mRecipients.setText(recipients);
        }
        // A plain String extra also reads back here, since String is a CharSequence. Only a
        // non-null body replaces the empty field.
        CharSequence body = intent.getCharSequenceExtra(Config.EXTRA_MESSAGE_BODY);
        if (body != null) {
            mBody.setText(body);
        }
        // Comparing from the constant's side handles a missing extra, which gives null and simply
        // skips the picker.
        if ("TRUE".equals(intent.getStringExtra(Config.EXTRA_ATTACH_FLAG))) {
            pickImages();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.message_new_attach) {
            pickImages();
        } else if (id == R.id.message_new_send) {
            send();
        }
    }

    private void pickImages() {
        // EXTRA_ALLOW_MULTIPLE lets the picker return several pictures, which arrive in the clip
        // data that onActivityResult reads.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, REQUEST_PICK_IMAGES);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, an empty result or another request code adds nothing.
        if (requestCode != REQUEST_PICK_IMAGES || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        // Several pictures come back in the clip data, a single one as the data uri.
        List<Uri> uris = new ArrayList<Uri>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }

        for (Uri uri : uris) {
            // A picture that fails to read or write is skipped; the others are still added.
            String filename = saveScaledImage(uri);
            if (filename != null) {
                mImageFilenames.add(filename);
            }
        }
    }

    /**
     * Scales the picture to fit the limits, keeping its proportions, and writes it as a JPEG file
     * in the pre-send cache. Returns the file's path, or null if the picture can't be read or written.
     */
    private String saveScaledImage(Uri uri) {
        try {
            InputStream imageStream = getContentResolver().openInputStream(uri);
            // decodeStream returns null for data it can't decode as a picture, and the check below
            // turns that into a skipped file.
            Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
            imageStream.close();
            if (bitmap == null) {
                return null;
            }
            // A picture already within the limits keeps its size.
            float scale = Math.min(1f, Math.min((float) Config.IMAGE_MAX_WIDTH / bitmap.getWidth(),
                    (float) Config.IMAGE_MAX_HEIGHT / bitmap.getHeight()));
            // The factor is the smaller of the two ratios, capped at 1. With limits of 1600 x
            // 1200, a 3200 x 1000 picture gives min(1, 0.5, 1.2) = 0.5 and becomes 1600 x 500. An
            // 800 x 600 picture gives 1 and is written at its own size.
            if (scale < 1f) {
                // Rounding a very thin side can reach 0, so each side is kept at least one pixel:
                // 4000 x 1 at factor 0.4 gives 1600 x 0 before the floor and 1600 x 1 after.
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            }

            File directory = new File(getCacheDir(), Config.DIR_ATTACHMENT_PRESEND_CACHE);
            // The result is ignored; an existing folder is fine, and a folder that can't be made
            // makes the FileOutputStream throw the IOException caught below.
            directory.mkdirs();
            // The time plus the current count keeps names apart when several pictures from one
            // pick are saved within the same millisecond.
            File file = new File(directory, "IMG_" + System.currentTimeMillis() + "_" + mImageFilenames.size() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            try {
                // The picture is always stored as JPEG at quality 90, whatever its source format.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                // Closed in finally, so the stream is released even if compress throws.
                out.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.d(TAG, "Picture not saved: " + e.getMessage());
            return null;
        }
    }

    private void send() {
        String recipients = mRecipients.getText().toString().trim();
        // Blank or whitespace-only recipients show a dialog and keep the screen open, with nothing
        // sent.
        if (TextUtils.isEmpty(recipients)) {
            SimpleOkDialogFragment.newInstance(R.string.message_new_no_recipients_title,
                    R.string.message_new_no_recipients_message)
                    .show(getFragmentManager(), "AlertDialog");
            return;
        }

        // The patient id is trimmed, but the password is sent exactly as typed, spaces included.
        Intent intent = new Intent(this, SendMessageService.class)
                .putExtra(Config.EXTRA_MAILBOX_ID, mMailboxId)
                .putExtra(Config.EXTRA_MESSAGE_BODY, mBody.getText().toString())
                .putExtra(Config.EXTRA_MESSAGE_RECIPIENTS, recipients)
                .putExtra(Config.EXTRA_MESSAGE_PATIENT_ID, mPatientId.getText().toString().trim())
                .putExtra(Config.EXTRA_MESSAGE_PASSWORD, mPassword.getText().toString());
        // With no pictures the extra is left out rather than sent as an empty list.
        if (!mImageFilenames.isEmpty()) {
            intent.putStringArrayListExtra(Config.EXTRA_MESSAGE_IMAGE_FILENAMES, mImageFilenames);
        }
        startService(intent);
        // Finishing right after startService leaves the send to the service; this screen gets no
        // result back.
        finish();
    }
}
