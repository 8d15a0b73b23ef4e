/*
 * Gets images from the camera or the gallery, writes bitmaps to JPEG files in the app cache
 * directory and hands images to the UCrop cropper. The camera path runs through
 * checkCameraPermission. If permission is missing, it asks for it, and the caller must forward the
 * permission result to handleRequestPermissionsResult, which calls getFromCamera again once
 * permission is granted. Camera, gallery and permission requests are started with request-code
 * constants, so the host Activity's result callbacks must match on those same codes. The path that
 * getFromCamera returns is where the camera writes its photo, and deleteTemporaryImageFile can
 * remove that file later.
 */
package br.com.qualerio.progress.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import br.com.qualerio.progress.R;
import br.com.qualerio.progress.WorkoutApplication;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

public class PhotoManagerUtil {

    /**
     * Request codes passed to startActivityForResult and requestPermissions. The host Activity's
     * callbacks compare against these, so each must stay distinct from the others and from any
     * other codes that Activity uses.
     */
    public static final int GET_FROM_CAMERA = 22222;
    public static final int REQUEST_CAMERA_PERMISSION = 22221;
    public static final int GET_FROM_GALLERY = 22223;
    public static final int GET_FROM_CROPPER = 22224;

    /**
     * Returns true only if CAMERA is already granted. When it is not, it starts a permission
     * request as a side effect and returns false, so the real answer arrives later through
     * handleRequestPermissionsResult, not through this return value.
     */
    public static boolean checkCameraPermission(final Activity self) {

        boolean canGetFromCamera = ContextCompat.checkSelfPermission(self,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        if (!canGetFromCamera) {

            // When the system says a rationale should be shown, an alert explains the need first,
            // and the request is made only from the alert's action callback.
            if (ActivityCompat.shouldShowRequestPermissionRationale(self,
                    Manifest.permission.CAMERA)) {

                NMUtil.alert(self,
                        self.getString(R.string.permission_to_access_your_camera),
                                new NMUtil.ActionListener() {
                                    @Override
                                    public void onAction() {
                                        ActivityCompat.requestPermissions(self,
                                                new String[]{Manifest.permission.CAMERA},
                                                REQUEST_CAMERA_PERMISSION);
                                    }
                                });

            } else {
                // Request permissions
                ActivityCompat.requestPermissions(self,
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA_PERMISSION);
            }
        }

        return canGetFromCamera;
    }

    /**
     * Creates a uniquely named tncapture file with a .jpg suffix in the cache directory.
     * createTempFile adds a unique part to the prefix, so repeated calls do not collide. Any
     * IOException is rethrown unchecked, so callers never receive null.
     */
    public File createPublicTemporaryFile() {

        try {

            File fileDir = WorkoutApplication.getContext().getCacheDir();

            // The result of mkdirs is not checked, so a directory that cannot be created shows up
            // as the IOException from createTempFile.
            if (!fileDir.exists()) fileDir.mkdirs();

            String imageFileName = "tncapture";

            File temporaryFile = File.createTempFile(
                    imageFileName,
                    ".jpg",
                    fileDir
            );

            // The false owner-only argument makes the file writable and readable by every user,
            // not just the app's own user.
            temporaryFile.setWritable(true, false);

            temporaryFile.setReadable(true, false);

            return temporaryFile;

        } catch (IOException ex) {

            throw new RuntimeException(ex);
        }
    }

    /**
     * Works like createPublicTemporaryFile but uses the tnimagegroup prefix and widens only the
     * write permission.
     */
    public File createTemporaryImageGroup() {

        try {

            File fileDir = WorkoutApplication.getContext().getCacheDir();

            if (!fileDir.exists())
                fileDir.mkdirs();

            String imageFileName = "tnimagegroup";

            File temporaryFile = File.createTempFile(

                imageFileName,
                ".jpg",
                fileDir
            );

            temporaryFile.setWritable(true, false);

            return temporaryFile;

        } catch (IOException ex) {

            throw new RuntimeException(ex);
        }
    }

    /**
     * Static variant used by getFromCamera. The file is created empty and is filled later by the
     * camera app through the FileProvider URI.
     */
    public static File createTemporaryImage() {

        try {

            File fileDir = WorkoutApplication.getContext().getCacheDir();

            if (!fileDir.exists())
                fileDir.mkdirs();

            String imageFileName = "tncapture";

            File temporaryFile = File.createTempFile(
                    imageFileName,
                    ".jpg",
                    fileDir
            );

            temporaryFile.setWritable(true, false);

            return temporaryFile;

        } catch (IOException ex) {

            throw new RuntimeException(ex);
        }
    }

    /**
     * Writes the bitmap into file as a JPEG at quality 100, replacing its contents. For a null
     * file, the error toast is posted to the UI thread, so this path can be reached from a
     * background thread. An IOException is logged and then rethrown unchecked.
     */
    public static void saveBitmapToFile(final Activity self, Bitmap bitmap, final File file) {

        if (file == null) {

            self.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(self, R.string.an_error_has_occurred_try_again,
                            Toast.LENGTH_SHORT)
                            .show();
                }
            });

            return;
        }

        try {

            // Drops Picasso's cached copy of this file before it is overwritten, so views loading
            // the same path show the new picture rather than the stale cached one.
            Picasso.with(self).invalidate(file);

            FileOutputStream outputStream = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

            outputStream.flush();

            outputStream.close();

        } catch (IOException ex) {

            Timber.tag("TN-Error").e(ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Launches UCrop from sourcePath to destinationPath. targetWidth and targetHeight serve both
     * as the aspect ratio and as the maximum output size, so 600 and 400 give a 3:2 crop of at
     * most 600x400 pixels. The cropped result comes back through the Activity's onActivityResult.
     */
    public static void crop(Activity self, String sourcePath,
                            String destinationPath,
                            int targetWidth, int targetHeight,
                            boolean hideBottomControls, int width, int height) {

        UCrop.Options options = new UCrop.Options();

        int statusBarColor = self.getResources().getColor(R.color.my_secondary);
        options.setStatusBarColor(statusBarColor);

        int toolbarColor = self.getResources().getColor(R.color.my_secondary);
        options.setToolbarColor(toolbarColor);

        int activeColor  = self.getResources().getColor(R.color.my_accent);

        options.setActiveWidgetColor(activeColor);

        options.setHideBottomControls(false);

        options.setToolbarTitle(self.getString(R.string.title_activity_cropper));

        UCrop.of(

                Uri.fromFile(new File(sourcePath)),
                Uri.fromFile(new File(destinationPath))
        )
                .withAspectRatio(targetWidth, targetHeight)
                .withMaxResultSize(targetWidth, targetHeight)
                .withOptions(options)
                .start(self);

    }

    /**
     * Opens a chooser for any app that can return an image. The chosen content URI comes back to
     * onActivityResult under GET_FROM_GALLERY.
     */
    public static void getFromGallery(Activity self) {

        Intent intent = new Intent();

        intent.setType("image/*");

        intent.setAction(Intent.ACTION_GET_CONTENT);

        self.startActivityForResult(
                Intent.createChooser(intent, self.getString(R.string.select_an_image)),
                GET_FROM_GALLERY
        );
    }

    /**
     * Creates the output file first and returns its absolute path even when the camera is not
     * launched because permission is still pending. In that case the file stays empty, and the
     * later call from handleRequestPermissionsResult creates a different file.
     */
    public static String getFromCamera(Activity self) {

        File file = createTemporaryImage();

        if (checkCameraPermission(self) && file != null) {

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The camera app writes into the cache file through a content URI. The authority
            // string from resources must match the authority the FileProvider is registered under,
            // or getUriForFile fails.
            Uri URI = FileProvider.getUriForFile(self,
                    self.getString(R.string.provider_authorities), file);

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, URI);

            self.startActivityForResult(takePictureIntent, GET_FROM_CAMERA);
        }

        return file.getAbsolutePath();
    }

    /**
     * Returns false for a null path or when the delete fails, for example because the file no
     * longer exists.
     */
    public static boolean deleteTemporaryImageFile(String path) {

        if (path == null) return false;

        File file = new File(path);

        return file.delete();
    }

    /**
     * Returns the new photo path when camera permission was just granted and capture has started.
     * Otherwise it returns null, including for every other request code.
     */
    public static String handleRequestPermissionsResult(final AppCompatActivity self,
                                                  int requestCode, @NonNull String permissions[],
                                                  @NonNull int[] grantResults) {

        switch (requestCode) {

            case (REQUEST_CAMERA_PERMISSION):

                // An empty grantResults array means the request was interrupted, and it is handled
                // the same way as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, take the picture

                    return getFromCamera(self);

                } else {
                    // permission denied; point the user to the app settings
                    // when the system will no longer ask

                    if (!ActivityCompat.shouldShowRequestPermissionRationale(self,
                            Manifest.permission.CAMERA)) {

                        // The snackbar action only opens the app's settings page. After the user
                        // returns, a new getFromCamera call is needed to check the permission
                        // again.
                        NMUtil.snack(self,
                                self.getString(R.string.permission_to_access_your_camera),
                                self.getString(R.string.settings),
                                Snackbar.LENGTH_LONG,
                                new NMUtil.ActionListener() {
                                    @Override
                                    public void onAction() {
                                        NMUtil.openAppSettings(self);
                                    }
                                });

                    }
                }
                break;
        }

        return null;
    }
}
