/*
 * Lets the user write a problem report, either about the system in general or about one asset
 * passed in the launching intent, and sends it to the server in the background. Only system
 * reports may attach photos, at most two, taken with the camera into an app-owned file or picked
 * from the gallery. Each photo's file path and rotation go into one of two screenshot slots, and
 * its thumbnail is shown in the photos layout. On send, the attached images are reduced and
 * encoded, then passed with the comment to a background task that calls the app's API. Running
 * tasks are tracked so they can be cancelled when the activity is destroyed, and the pending photo
 * URI is kept across recreation through the saved state.
 */
package info.obvobex.startrackwebservices;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.util.EncodingTools;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

public class ReportProblemActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request codes for runtime permission prompts; onRequestPermissionsResult matches on them to
     * resume the action the user picked.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 2;
    private static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 3;
    /**
     * Maximum number of attached photos; the add-photo button is hidden once currentPhotoCount
     * reaches it.
     */
    private static final int PHOTO_LIMIT = 2;
    /**
     * Request codes for startActivityForResult; onActivityResult handles only these two.
     */
    private static final int REQUEST_TAKE_PHOTO = 0;
    private static final int REQUEST_SELECT_PICTURE = 1;
    public static final String ARG_ASSET = "asset";
    private AssetModel asset;
    private boolean isSystemReport;
    private RelativeLayout addPhoto;
    private LinearLayout photosLayout;
    /**
     * Set to the camera output file before the camera starts, or to the picked gallery item's URI.
     * It is saved in onSaveInstanceState because the activity may be recreated while the camera
     * app is in front.
     */
    private Uri mCurrentPhotoUri;
    /**
     * The two screenshot slots hold a file path and a rotation in degrees. A null path means the
     * slot is empty, and slot 1 is always filled before slot 2.
     */
    private String mScreenshot1Path;
    private int mScreenshot1Orientation;
    private String mScreenshot2Path;
    private int mScreenshot2Orientation;
    private ProgressDialog progressDialog;
    /**
     * Tasks still running; each is added on execute and removed in its onPostExecute, so only
     * unfinished tasks are left to cancel in onDestroy.
     */
    private LinkedList<AsyncTask> cancelableTasks = new LinkedList<>();
    /**
     * Ranges from 0 to PHOTO_LIMIT and decides which slot the next photo fills: 0 means slot 1,
     * anything else means slot 2.
     */
    private int currentPhotoCount = 0;
    private StartrackApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_problem);

        app = (StartrackApp) getApplicationContext();
        if (savedInstanceState != null) {
            // Restores the camera output URI so onActivityResult can still find the photo after
            // recreation.
            mCurrentPhotoUri = savedInstanceState.getParcelable("current_photo_uri");
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // True marks a general system report. It defaults to false, so a missing flag gives an
            // asset report.
            isSystemReport = extras.getBoolean("report_type", false);
            asset = extras.getParcelable(ARG_ASSET);
            if (asset != null) {
                String message = getString(R.string.report_for) + ": " + asset.getDescription();
                TextView tvMessage = findViewById(R.id.messageText);
                tvMessage.setText(message);
            }
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.report_a_problem);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        photosLayout = findViewById(R.id.photosLayout);
        addPhoto = findViewById(R.id.addPhotoLayout);

        // Only system reports accept photos, so asset reports hide the add-photo control entirely.
        if (!isSystemReport) {
            addPhoto.setVisibility(View.GONE);
        } else {
            addPhoto.setOnClickListener(this);
        }

        findViewById(R.id.button1).setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("current_photo_uri", mCurrentPhotoUri);
    }

    @Override
    protected void onDestroy() {
        //Make sure that task are stopped after destroying this activity
        while (!cancelableTasks.isEmpty()) {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no toast or
            // finish() reaches a destroyed activity.
            cancelableTasks.remove().cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.addPhotoLayout) {
            // The two arrays are parallel: the tapped index picks a label from the first and an
            // action id from the second (1 for camera, 2 for gallery).
            final String[] options = getResources().getStringArray(R.array.photo_options_no_remove);
            final int[] itemsIds = getResources().getIntArray(R.array.photo_options_no_remove_ids);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.photo_options);
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (itemsIds[which]) {
                        case 1:
                            // The camera writes into a file on external storage, so write
                            // permission is checked first. If it is missing, the request continues
                            // in onRequestPermissionsResult.
                            if (StartrackApp.checkPermission(ReportProblemActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                //Takes photo
                                takePicture();
                            } else {
                                ActivityCompat.requestPermissions(ReportProblemActivity.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
                            }
                            break;
                        case 2:
                            if (StartrackApp.checkPermission(ReportProblemActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                //Select a picture from gallery
                                selectPicture();
                            } else {
                                // READ_EXTERNAL_STORAGE is only enforced from API 16, so older
                                // devices go straight to the picker.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                    ActivityCompat.requestPermissions(ReportProblemActivity.this,
                                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                            PERMISSION_REQUEST_READ_EXTERNAL_STORAGE);
                                else
                                    selectPicture();
                            }
                            break;
                    }
                }
            });

            builder.show();
        } else if (v.getId() == R.id.button1) {
            String text = getString(R.string.creating_ticket);
            // Indeterminate and not cancelable by the user; it is dismissed in
            // CreateTicketTask.onPostExecute.
            progressDialog = ProgressDialog.show(this, null, text, true, false);

            String comment = ((EditText) findViewById(R.id.edtTicketComment)).getText().toString();
            String screenshot1 = null, screenshot2 = null;
            // Encoding runs here on the main thread before the task starts. An empty slot leaves
            // its screenshot null.
            if (mScreenshot1Path != null) {
                screenshot1 = EncodingTools.reduceAndEncodeImage(mScreenshot1Path, mScreenshot1Orientation);
            }
            if (mScreenshot2Path != null) {
                screenshot2 = EncodingTools.reduceAndEncodeImage(mScreenshot2Path, mScreenshot2Orientation);
            }
            // A system report sends a null vehicle ID; an asset report sends the asset's id.
            if (isSystemReport) {
                CreateTicketTask task = new CreateTicketTask(null, comment, screenshot1, screenshot2);
                // execute() returns the task itself, so the list holds the running task.
                cancelableTasks.add(task.execute());
            } else {
                CreateTicketTask task = new CreateTicketTask(asset.getId(), comment, screenshot1, screenshot2);
                cancelableTasks.add(task.execute());
            }
        }
    }

    private void selectPicture() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, REQUEST_SELECT_PICTURE);
    }

    private void takePicture() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Toast.makeText(ReportProblemActivity.this, R.string.cannot_create_file, Toast.LENGTH_LONG).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider",
                        photoFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults array means the prompt was interrupted. Denial or interruption
        // does nothing further.
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Takes photo
                    takePicture();
                }
                break;
            case PERMISSION_REQUEST_READ_EXTERNAL_STORAGE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Select a picture from gallery
                    selectPicture();
                }
                break;
        }
    }

    /**
     * Create a temporary file in the app's pictures directory where to save the taken photo
     *
     * @return the created file
     * @throws IOException if the file cannot be created
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // The name has the form JPEG_yyyyMMdd_HHmmss_. createTempFile appends random characters to
        // it, so two photos in the same second still get distinct files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        // Remember the file's location to load the photo once taken
        mCurrentPhotoUri = Uri.fromFile(image);
        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes skip straight to the super call.
        if (requestCode == REQUEST_TAKE_PHOTO || requestCode == REQUEST_SELECT_PICTURE) {
            if (resultCode == RESULT_OK) {
                Bitmap bitmap = null;
                String path = null;
                boolean photoOk = false;
                int orientation = 0;

                if (requestCode == REQUEST_TAKE_PHOTO) {
                    //It's a photo taken from the camera
                    path = mCurrentPhotoUri.getPath();
                    orientation = EncodingTools.getOrientation(mCurrentPhotoUri);
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mCurrentPhotoUri);
                        // The orientation is a rotation in degrees. For example, 90 rotates the
                        // full bitmap a quarter turn so that a portrait shot shows upright.
                        if (orientation != 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(orientation);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        }
                        photoOk = true;
                    } catch (Exception e) {
                        Toast.makeText(this, getResources().getString(R.string.failed_to_load_photo), Toast.LENGTH_SHORT).show();
                    }
                } else { //requestCode == REQUEST_SELECT_PICTURE
                    //It's a photo selected from gallery
                    if (data != null && data.getData() != null) {
                        // Replaces the stored URI with the picked item.
                        mCurrentPhotoUri = data.getData();
                        // The _ID is needed to fetch the thumbnail, DATA gives the file path
                        // encoded at send time, and ORIENTATION gives the rotation in degrees.
                        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION};
                        Cursor cursor = getContentResolver().query(mCurrentPhotoUri, projection, null, null, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                final int idCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                                final int dataCol = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                                final int orientationCol = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);
                                final long photoId = cursor.getLong(idCol);
                                path = cursor.getString(dataCol);
                                orientation = cursor.getInt(orientationCol);
                                // Only a small thumbnail is loaded for display; the full file is
                                // read later from the path when sending.
                                bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), photoId, MediaStore.Images.Thumbnails.MINI_KIND, null);
                                // Without a thumbnail the pick is dropped silently and photoOk
                                // stays false.
                                if (bitmap != null) {
                                    if (orientation != 0) {
                                        Matrix matrix = new Matrix();
                                        matrix.postRotate(orientation);
                                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                    }
                                    photoOk = true;
                                }
                            }
                            cursor.close();
                        }
                    }
                }
                // The slot is chosen by count, not by which slot is empty. Deleting photo 1 first
                // shifts photo 2 into slot 1, so slot 1 is free exactly when the count is 0.
                if (photoOk) {
                    final View photoView = View.inflate(this, R.layout.ticket_photo_item_layout, null);
                    photosLayout.addView(photoView);
                    if (currentPhotoCount == 0) {
                        //First screenshot
                        mScreenshot1Path = path;
                        mScreenshot1Orientation = orientation;
                        TextView txtScreenshot = photoView.findViewById(R.id.txtScreenshot);
                        txtScreenshot.setText(getString(R.string.screenshot1));
                        photoView.findViewById(R.id.imgDeletePhoto).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // With two photos, deleting the first shifts the second into its
                                // place. For example, at count 2 slot 1 takes photo 2's path and
                                // rotation, slot 2 is cleared, this view takes photo 2's thumbnail
                                // and keeps its Screenshot 1 label, and the second view is
                                // removed, leaving a count of 1.
                                if (currentPhotoCount > 1) {
                                    //Updates the remaining screenshot
                                    mScreenshot1Path = mScreenshot2Path;
                                    mScreenshot1Orientation = mScreenshot2Orientation;
                                    mScreenshot2Path = null;
                                    mScreenshot2Orientation = 0;
                                    // Gets image to transfer
                                    Drawable d = ((ImageView) photosLayout.getChildAt(1).findViewById(R.id.imgThumbnail)).getDrawable();
                                    // Transfers image showed
                                    ((ImageView) photoView.findViewById(R.id.imgThumbnail)).setImageDrawable(d);
                                    // Removes the other screenshot
                                    photosLayout.removeViewAt(1);
                                } else {
                                    // With one photo, deleting it simply empties slot 1 and
                                    // removes its view.
                                    mScreenshot1Path = null;
                                    mScreenshot1Orientation = 0;
                                    photosLayout.removeView(photoView);
                                }
                                currentPhotoCount--;
                                // Dropping below the limit shows the add-photo control again.
                                if (currentPhotoCount < PHOTO_LIMIT) {
                                    addPhoto.setVisibility(View.VISIBLE);
                                }

                            }
                        });
                    } else {
                        //Second screenshot
                        mScreenshot2Path = path;
                        mScreenshot2Orientation = orientation;
                        TextView txtScreenshot = photoView.findViewById(R.id.txtScreenshot);
                        txtScreenshot.setText(getString(R.string.screenshot2));
                        photoView.findViewById(R.id.imgDeletePhoto).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Deleting the second photo clears only slot 2; slot 1 is
                                // untouched.
                                mScreenshot2Path = null;
                                mScreenshot2Orientation = 0;
                                photosLayout.removeView(photoView);
                                currentPhotoCount--;
                                if (currentPhotoCount < PHOTO_LIMIT) {
                                    addPhoto.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                    ImageView imgShowThumbnail = photoView.findViewById(R.id.imgThumbnail);
                    imgShowThumbnail.setImageBitmap(bitmap);
                    // The count rises only after a slot has been filled and a view added, which
                    // keeps it in step with the children of photosLayout.
                    currentPhotoCount++;
                    if (currentPhotoCount == PHOTO_LIMIT) {
                        //Don't allow adding more photos
                        addPhoto.setVisibility(View.GONE);
                    }
                }
            }
        }
        // Forwarded for every request code, including those handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends the report on a worker thread. Its inputs come through the constructor and are held in
     * final fields.
     */
    class CreateTicketTask extends AsyncTask<Long, Void, Boolean> {

        private final String comment, screenshot1, screenshot2;
        /**
         * Null for a system report, otherwise the asset's id.
         */
        private final Long vehicleID;

        CreateTicketTask(Long vehicleID, String comment, String screenshot1, String screenshot2) {
            this.vehicleID = vehicleID;
            this.comment = comment;
            this.screenshot1 = screenshot1;
            this.screenshot2 = screenshot2;
        }

        @Override
        protected Boolean doInBackground(Long... params) {
            // Runs off the main thread and returns whatever the API's createTicket gives back,
            // which onPostExecute also treats as failure when null.
            return app.getApi().createTicket(vehicleID, comment, screenshot1, screenshot2);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Removing itself here keeps onDestroy from cancelling a task that has already
            // finished.
            ReportProblemActivity.this.cancelableTasks.remove(this);
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

            int msgId = R.string.error_creating_ticket;
            // Both null and false show the error message and leave the screen open so the user can
            // retry. Only true closes the activity and shows the success toast.
            if (success != null) {
                if (success) {
                    msgId = R.string.ticket_success;
                    finish();
                }
            }
            Toast.makeText(ReportProblemActivity.this, getString(msgId), Toast.LENGTH_LONG).show();
            super.onPostExecute(success);
        }
    }
}
