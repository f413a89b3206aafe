/*
 * Base activity that wraps runtime permission checks and three media flows: picking any file,
 * picking a gallery image, and taking a photo into a location prepared by the activity. Each start
 * method records the caller's request code, checks storage (and camera) permissions, and then
 * either launches the system activity or requests permissions, using the same fixed internal code
 * for both. Permission results and activity results are both routed by these internal codes back
 * to the matching start method or to the overridable completion hooks, which receive the caller's
 * own code. Permission requests made under any other code reach subclasses through
 * afterRequestPermission.
 */
package com.oblafen.base.activity;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.oblafen.base.FileProvider;
import com.oblafen.base.rxjava.lifecycle.view.RxActivity;
import com.oblafen.base.system.SystemVer;
import com.oblafen.base.utils.StorageUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PermissionsActivity extends RxActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Internal codes shared by the permission request and the activity launch of each flow.
     * Subclasses must avoid 1321 to 1323 for their own requests, because results with these codes
     * never reach afterRequestPermission or super.onActivityResult.
     */
    private final int CODE_PICK_FILE = 1321;
    private final int CODE_PICK_IMAGE = 1322;
    private final int CODE_TAKE_CAPTURE = 1323;

    /**
     * Caller-supplied codes, stored by the start methods and handed back to the completion hooks
     * so the subclass sees its own code rather than the internal one; only the capture code is
     * saved with instance state.
     */
    private int requestCodeTakeCapture;
    private int requestCodePickImage;
    private int requestCodePickFile;

    /**
     * Returns true for a null or empty argument and on releases before Marshmallow; otherwise it
     * stops at the first permission that is not granted.
     */
    public boolean isPermissionsGranted(String... permissions) {
        if (permissions != null && permissions.length > 0) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true;
            } else {
                for (String s : permissions) {
                    if (ContextCompat.checkSelfPermission(this, s) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Returns true without prompting when nothing counts as denied; otherwise it asks only for the
     * denied subset and returns false, leaving the outcome to onRequestPermissionsResult with the
     * given code.
     */
    public boolean checkAndRequestPermissions(int requestCode, String... permissions) {
        List<String> deniedList = findDeniedPermissions(permissions);
        if (deniedList == null || deniedList.isEmpty()) {
            return true;
        } else {
            String[] denieds = new String[deniedList.size()];
            denieds = deniedList.toArray(denieds);
            ActivityCompat.requestPermissions(this, denieds, requestCode);
            return false;
        }
    }

    /**
     * A permission is listed when it is not granted or when the system says a rationale should be
     * shown; before Marshmallow the list is always empty.
     */
    public List<String> findDeniedPermissions(String[] permissions) {
        List<String> permissionList = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return permissionList;
        } else {
            for (String perm : permissions) {
                if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                    permissionList.add(perm);
                }
            }
            return permissionList;
        }
    }

    public void requestPermissions(int requestCode, String... permissions) {
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    /**
     * Final so the internal flows always get their results; subclasses see the outcome through
     * afterRequestPermission instead.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //如果用户取消授权，则数组为空，按未授权处理
        if (grantResults.length <= 0) {
            requestPermissionsResult(requestCode, false, new ArrayList<String>(), new ArrayList<String>());
            return;
        }
        // grantResults is indexed in parallel with permissions, so index i names the permission
        // whose result is checked.
        List<String> deniedPermissions = new ArrayList<>();
        //查找被拒绝的权限
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permissions[i]);
            }
        }
        //如果所有权限都被允许，则运行成功的调用方法
        if (deniedPermissions.isEmpty()) {
            // On full success both lists are null, whereas the cancelled case above passes empty
            // lists, so afterRequestPermission must handle both.
            requestPermissionsResult(requestCode, true, null, null);
        } else {
            List<String> permanentlyDeniedPermissions = new ArrayList<>();
            for (String permission : deniedPermissions) {
                // After a denial, a false rationale answer is treated as a permanent denial; for
                // example, a camera denial with "don't ask again" lands in both lists.
                boolean isAskAgain = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                if (!isAskAgain) {
                    permanentlyDeniedPermissions.add(permission);
                }
            }
            requestPermissionsResult(requestCode, false, deniedPermissions, permanentlyDeniedPermissions);
        }
    }

    private void requestPermissionsResult(int requestCode, boolean isHasPermission, List<String> deniedPermissions, List<String> permanentlyDeniedPermissions) {
        // On a grant, each internal flow calls its start method again, which re-checks permissions
        // and this time launches; on any denial the hook gets failure and no result, with the
        // caller's stored code.
        switch (requestCode) {
            case CODE_PICK_FILE:
                if (isHasPermission) {
                    startPickFileActivity(requestCodePickFile);
                } else {
                    pickFileComplete(requestCodePickFile, false, null);
                }
                break;
            case CODE_PICK_IMAGE:
                if (isHasPermission) {
                    startPickImageActivity(requestCodePickImage);
                } else {
                    pickImageComplete(requestCodePickImage, false, null);
                }
                break;
            case CODE_TAKE_CAPTURE:
                if (isHasPermission) {
                    startTakePictureActivity(requestCodeTakeCapture);
                } else {
                    takePictureComplete(requestCodeTakeCapture, false, null, null);
                }
                break;
            default:
                afterRequestPermission(requestCode, isHasPermission, deniedPermissions, permanentlyDeniedPermissions);
                break;
        }
    }

    /**
     * Empty hook for permission requests made with codes other than the three internal ones.
     */
    public void afterRequestPermission(int requestCode, boolean isHasPermission, List<String> deniedPermissions, List<String> permanentlyDeniedPermissions) {

    }

    /**
     * Builds a 、-separated list of feature labels for the given permissions; for example, READ,
     * WRITE and CAMERA give "存储、相机". Read and write storage share one label, as do fine and coarse
     * location, and a shared label is skipped when the builder already contains it. Other
     * permissions add nothing.
     */
    public String getPermissionsAppendName(List<String> permission) {
        StringBuilder sbuilder = new StringBuilder();
        for (String p : permission) {
            String temp = "";
            // Null maps to "" because switching on a null String throws NullPointerException.
            switch (p == null ? "" : p) {
                case Manifest.permission.CAMERA:
                    temp = "相机";
                    break;
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    if (!sbuilder.toString().contains("存储")) {
                        temp = "存储";
                    }
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    temp = "麦克风";
                    break;
                case Manifest.permission.ACCESS_FINE_LOCATION:
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    if (!sbuilder.toString().contains("位置信息")) {
                        temp = "位置信息";
                    }
                    break;
            }
            if (!TextUtils.isEmpty(temp)) {
                if (sbuilder.length() > 0) {
                    sbuilder.append("、");
                }
                sbuilder.append(temp);
            }
        }
        return sbuilder.toString();
    }

    public void startPickFileActivity(int requestCode) {
        // The caller's code is stored before any branch, because the launch-failure path and the
        // later permission and activity results all report with it.
        requestCodePickFile = requestCode;
        String[] permissions = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (isPermissionsGranted(permissions)) {
            try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                // Launched under the internal code so onActivityResult can route the chosen Uri
                // back to pickFileComplete.
                startActivityForResult(Intent.createChooser(intent, ""), CODE_PICK_FILE);
            } catch (Exception ex) {
                // Any exception while starting the chooser is reported as an unsuccessful pick
                // with no Uri.
                pickFileComplete(requestCode, false, null);
            }
        } else {
            // Nothing is launched here; once the user grants, requestPermissionsResult calls this
            // method again.
            requestPermissions(CODE_PICK_FILE, permissions);
        }
    }

    public void startPickImageActivity(int requestCode) {
        requestCodePickImage = requestCode;
        String[] permissions = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (isPermissionsGranted(permissions)) {
            try {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // setDataAndType replaces the data set by the constructor and adds the image MIME
                // type to the pick request.
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, CODE_PICK_IMAGE);
            } catch (Exception ex) {
                pickImageComplete(requestCode, false, null);
            }
        } else {
            requestPermissions(CODE_PICK_IMAGE, permissions);
        }
    }

    /**
     * The camera writes the full image to a Uri prepared here, instead of returning it in the
     * result Intent.
     */
    public void startTakePictureActivity(int requestCode) {
        requestCodeTakeCapture = requestCode;
        String[] permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (isPermissionsGranted(permissions)) {
            try {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Extras that some camera apps read to open the front lens; apps that ignore them
                // keep their default.
                cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                cameraIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                cameraIntent.putExtra("android.intent.extras.USE_FRONT_CAMERA", true);
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


                Uri tempUri = null;
                File photoFile = null;
                // From Android Q a MediaStore row is created and photoFile stays null. Below Q a
                // file path is made in app storage and wrapped as a FileProvider Uri from Nougat
                // on, or as a file Uri before that.
                if (SystemVer.isAndroidQ()) {
                    //android q以上系统，使用contentResolver插入一个图片的uri
                    tempUri = createImageUri();
                } else {
                    try {
                        //android q以系下系统，创建文件
                        photoFile = createImageFile();
                    } catch (Exception ex) {
                        // A failure here leaves photoFile null, which ends in the null-Uri failure
                        // branch below.
                        ex.printStackTrace();
                    }
                    if (photoFile != null) {
                        if (SystemVer.isAndroidN()) {
                            //android N及以上系统使用fileprovider
                            tempUri = FileProvider.getUriForFile(photoFile);
                        } else {
                            //android n以下直接使用fromFile
                            tempUri = Uri.fromFile(photoFile);
                        }
                    }
                }

                // Kept in fields because the camera's result Intent carries neither value;
                // onActivityResult passes them to takePictureComplete.
                mTakePictureUri = tempUri;
                mPhotoFile = photoFile;

                if (mTakePictureUri == null) {
                    //没有获取到Uri返回失败
                    takePictureComplete(requestCode, false, null, null);
                } else {
                    //将存储图片的uri传给相机app
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mTakePictureUri);
                    // Grants the camera app read and write access to the target Uri so it can
                    // store the image there.
                    cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(cameraIntent, CODE_TAKE_CAPTURE);
                }
            } catch (Exception ex) {
                // Any exception while preparing or launching is reported as a failed capture under
                // the caller's code.
                takePictureComplete(requestCode, false, null, null);
            }
        } else {
            requestPermissions(CODE_TAKE_CAPTURE, permissions);
        }
    }

    /**
     * Target of the current capture; saved and restored with instance state.
     */
    private Uri mTakePictureUri;

    /**
     * 仅供Android Q使用
     */
    private Uri createImageUri() {
        // Empty values let MediaStore fill in the row's defaults; a null return from insert
        // becomes a failed capture in startTakePictureActivity.
        ContentValues values = new ContentValues();

        // Uses the external image collection when external storage is mounted, and the internal
        // one otherwise.
        if (StorageUtils.isExternalStorageMounted()) {
            return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            return getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
        }
    }

    /**
     * Capture file below Android Q; it stays null on Q and later, where only the Uri exists.
     */
    public File mPhotoFile = null;

    private File createImageFile() throws Exception {
        // The name has one-second resolution, in the form IMG_yyyyMMdd_HHmmss.jpg, so two captures
        // in the same second get the same path.
        String imageName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".jpg";

        File picturesDir;
        // App-specific pictures folder on external storage when it is mounted, or else a Pictures
        // subfolder of internal files.
        if (StorageUtils.isExternalStorageMounted()) {
            picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        } else {
            File files = getFilesDir();
            picturesDir = new File(files, Environment.DIRECTORY_PICTURES);
        }
        //如果不存在文件夹，则要创建
        if (!picturesDir.exists()) {
            // mkdir creates only the last folder level and its result is not checked.
            picturesDir.mkdir();
        }

        // Returns only a path; nothing is written to disk here.
        return new File(picturesDir, imageName);
    }

    /**
     * 相机应用可能比本界面活得久：拍照结果需要的数据随状态保存
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onRestoreInstanceState.
        outState.putInt("key.TAKE_CAPTURE_CODE", requestCodeTakeCapture);
        outState.putParcelable("key.TAKE_PICTURE_URI", mTakePictureUri);
        outState.putSerializable("key.PHOTO_FILE", mPhotoFile);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        requestCodeTakeCapture = savedInstanceState.getInt("key.TAKE_CAPTURE_CODE");
        mTakePictureUri = savedInstanceState.getParcelable("key.TAKE_PICTURE_URI");
        mPhotoFile = (File) savedInstanceState.getSerializable("key.PHOTO_FILE");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CODE_PICK_FILE:
                // The chosen item's Uri comes in data; when the user backs out, data may be null,
                // and the hook then gets a null Uri.
                pickFileComplete(requestCodePickFile, resultCode == RESULT_OK, data == null ? null : data.getData());
                break;
            case CODE_PICK_IMAGE:
                pickImageComplete(requestCodePickImage, resultCode == RESULT_OK, data == null ? null : data.getData());
                break;
            case CODE_TAKE_CAPTURE:
                // The camera reports only a status, so the Uri and file stored before launch are
                // passed; after recreation they come from restored state.
                takePictureComplete(requestCodeTakeCapture, resultCode == RESULT_OK, mTakePictureUri, mPhotoFile);
                break;
            default:
                // Codes not started by this class go to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Hook for the file pick; isSuccessed is false on permission denial, launch failure or
     * cancellation, and uri may be null.
     */
    public void pickFileComplete(int requestCode, boolean isSuccessed, Uri uri) {

    }

    /**
     * Hook for the image pick, with the same failure cases and null Uri as the file pick.
     */
    public void pickImageComplete(int requestCode, boolean isSuccessed, Uri uri) {

    }

    /**
     * Hook for capture; uri and file are null on failure before launch, and file is null on
     * Android Q and later even on success.
     */
    public void takePictureComplete(int requestCode, boolean isSuccessed, Uri uri, File file) {

    }
}
