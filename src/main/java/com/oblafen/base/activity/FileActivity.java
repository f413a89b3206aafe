/*
 * Gives activities one shared way to launch the system gallery, camera, file picker, sound
 * recorder and video recorder, and to receive the picked or recorded content as a Uri. Each start
 * method stores the caller's request code and asks for the runtime permissions it needs through
 * PermissionX. When they are granted, it launches an external activity under a fixed internal
 * code, and onActivityResult maps that code back to the matching completion hook along with the
 * caller's code. Gallery and camera images first go through a background step that reads the
 * image's rotation and, when it is not zero, writes an upright copy. The capture's output location
 * and request code are kept across activity recreation through the saved instance state.
 */
package com.oblafen.base.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.ExplainReasonCallback;
import com.permissionx.guolindev.callback.ForwardToSettingsCallback;
import com.permissionx.guolindev.callback.RequestCallback;
import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.ForwardScope;
import com.oblafen.base.FilePathSession;
import com.oblafen.base.R;
import com.oblafen.base.dialog.DialogBackPressedListener;
import com.oblafen.base.dialog.ProgressDialog;
import com.oblafen.base.log.LogHelper;
import com.oblafen.base.log.LogType;
import com.oblafen.base.rxjava.lifecycle.view.RxActivity;
import com.oblafen.base.system.SystemVer;
import com.oblafen.base.utils.BitmapUtils;
import com.oblafen.base.utils.FileUtils;
import com.oblafen.base.utils.StorageUtils;
import com.oblafen.base.utils.ToastUtils;
import com.oblafen.base.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses override the five empty completion hooks at the end to receive results. Every failure
 * path, whether a refused permission, a launch exception or a cancelled result, reports result
 * false with a null Uri. Only one request of each kind is tracked at a time, because a new call
 * overwrites the stored request code.
 */
public class FileActivity extends RxActivity {
    private final String TAG = FileActivity.class.getSimpleName();

    // region 文件选择/拍照功能
    private final int CODE_IMAGE_CHOOSE_ACTIVITY = 1981;
    /**
     * These fixed codes are passed to startActivityForResult and matched in onActivityResult, and
     * any other code falls through to the superclass. Another result in the same activity that
     * uses one of these values would be routed into these handlers.
     */
    private final int CODE_TAKE_CAPTURE_ACTIVITY = 1982;
    private final int CODE_FILE_CHOOSE_ACTIVITY = 1983;
    private final int CODE_RECORD_AUDIO_ACTIVITY = 1984;
    private final int CODE_RECORD_VIDEO_ACTIVITY = 1985;

    /**
     * Caller-supplied codes, handed back unchanged to the completion hooks; they are separate from
     * the fixed codes above.
     */
    private int requestCodeImageChoose;// 打开相册
    private int requestCodeTakeCapture;// 打开相机
    private int requestCodeFileChoose;// 文件选择
    private int requestCodeRecordAudio;// 录音
    private int requestCodeRecordVideo;// 视频录制
    /**
     * This Uri is handed to the camera as EXTRA_OUTPUT. onActivityResult reads the picture from
     * here rather than from the returned intent, and deletes it when the capture is cancelled.
     */
    private Uri mTakePictureInsertUri;// 拍照时插入的路径
    /**
     * Assigned only in the two pre-Android 10 branches of createTakePictureInsertUri; when it is
     * non-null, a successful capture also sends a media-scanner broadcast for it.
     */
    private File mTakePictureFile;// 拍照保存的文件（仅在Android10以下）

    /**
     * These hold the rotation jobs for gallery and camera results respectively. Each start method
     * disposes its own job before starting a new request, so at most one rotation of each kind is
     * in flight.
     */
    private Disposable imageProgressDisposable;// 幕后处理进度[调转图片角度]
    private Disposable takeProgressDisposable;// 幕后处理进度[调转图片角度]

    //===============================
    //
    //         图片/拍照/权限
    //
    //===============================

    /**
     * 图库跳转
     *
     * @param requestCode requestCode
     * @throws Exception 异常
     */
    public void startImageChooseActivity(int requestCode) throws Exception {
        // A rotation still running from an earlier pick is disposed first. Disposing fires the
        // onComplete action that was given to checkAndRotateImageObservable for that earlier pick.
        if (imageProgressDisposable != null && !imageProgressDisposable.isDisposed())
            imageProgressDisposable.dispose();

        // Stored before the asynchronous permission request, because the callbacks below read this
        // field, not the parameter.
        requestCodeImageChoose = requestCode;
        // 申请权限
        PermissionX
                .init(this)
                .permissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .onExplainRequestReason(new ExplainReasonCallback() {
                    @Override
                    public void onExplainReason(ExplainScope scope, List<String> deniedList) {
                        // Only the permissions still denied are named. For example, read and write
                        // storage together become the single label produced by
                        // getPermissionsAppendName.
                        String message = "需要开启" + getPermissionsAppendName(deniedList) + "权限，以使用存储文件读写";
                        scope.showRequestReasonDialog(deniedList, message, "继续申请", "取消");
                    }
                })
                .onForwardToSettings(new ForwardToSettingsCallback() {
                    @Override
                    public void onForwardToSettings(ForwardScope scope, List<String> deniedList) {
                        // Reached when PermissionX hands over to the settings route, so the
                        // message points the user to the app's system settings page, named by the
                        // app_name resource.
                        String permission = getPermissionsAppendName(deniedList);
                        String message = "请在设置-应用-" +
                                Utils.getString(R.string.app_name) +
                                "-权限管理中开启" +
                                permission +
                                "权限，才能继续使用存储文件读写";
                        scope.showForwardToSettingsDialog(deniedList, message, "去设置", "取消");
                    }
                })
                .request(new RequestCallback() {
                    @Override
                    public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                        // Empty or null lists count as failure, and so does a partial grant; only
                        // allGranted with a non-empty list launches the gallery. For example,
                        // granted [READ] and denied [WRITE] gives allGranted false and reports
                        // result false.
                        if (grantedList != null && grantedList.size() > 0 || deniedList != null && deniedList.size() > 0) {
                            if (!allGranted) {
                                LogHelper.e(LogType.Other, TAG, "文件选择权限请求被拒绝：" + (deniedList == null ? "" : deniedList.toString()));
                                // The code is read from the field, so a second call made before
                                // this callback arrives changes which code is reported.
                                imageChooseComplete(requestCodeImageChoose, false, null);
                            } else {
                                try {
                                    // If no gallery app is found or any other launch exception
                                    // occurs, it becomes a toast, a log entry and a false result
                                    // instead of propagating to the caller.
                                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    intent.setType("image/*");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    startActivityForResult(intent, CODE_IMAGE_CHOOSE_ACTIVITY);
                                } catch (Exception e) {
                                    ToastUtils.show("跳转相册失败");
                                    LogHelper.e(LogType.Other, TAG, "跳转相册失败：" + e.getMessage());
                                    imageChooseComplete(requestCodeImageChoose, false, null);
                                }
                            }
                        } else {
                            imageChooseComplete(requestCodeImageChoose, false, null);
                        }
                    }
                });
    }

    /**
     * 拍照
     *
     * @param requestCode requestCode
     * @throws Exception 异常
     */
    public void startTakePictureActivity(int requestCode) throws Exception {
        // Disposing an unfinished camera rotation runs its onComplete action, which reports the
        // earlier picture through takePictureComplete before this new request starts.
        if (takeProgressDisposable != null && !takeProgressDisposable.isDisposed())
            takeProgressDisposable.dispose();

        requestCodeTakeCapture = requestCode;
        // 申请权限
        PermissionX.init(this)
                .permissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .onExplainRequestReason(new ExplainReasonCallback() {
                    @Override
                    public void onExplainReason(ExplainScope scope, List<String> deniedList) {
                        String message = "拍照需要开启" + getPermissionsAppendName(deniedList) + "权限，才能继续使用";
                        scope.showRequestReasonDialog(deniedList, message, "继续申请", "取消");
                    }
                })
                .onForwardToSettings(new ForwardToSettingsCallback() {
                    @Override
                    public void onForwardToSettings(ForwardScope scope, List<String> deniedList) {
                        String permission = getPermissionsAppendName(deniedList);
                        String message = "请在设置-应用-" +
                                Utils.getString(R.string.app_name) +
                                "-权限管理中开启" +
                                permission +
                                "权限，才能继续使用拍照功能";
                        scope.showForwardToSettingsDialog(deniedList, message, "去设置", "取消");
                    }
                })
                .request(new RequestCallback() {
                    @Override
                    public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                        if (grantedList != null && grantedList.size() > 0 || deniedList != null && deniedList.size() > 0) {
                            if (!allGranted) {
                                LogHelper.e(LogType.Other, TAG, "拍照权限请求被拒绝：" + (deniedList == null ? "" : deniedList.toString()));
                                takePictureComplete(requestCodeTakeCapture, false, null);
                            } else {
                                try {
                                    // The output Uri is created only after the permissions are
                                    // granted. It is stored in a field because the result arrives
                                    // in a later callback, possibly in a recreated instance.
                                    mTakePictureInsertUri = createTakePictureInsertUri();
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // 默认启动后置，此处设置参数【调用前置摄像头】（根据厂家不同）
                                    intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                                    intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                                    intent.putExtra("android.intent.extras.USE_FRONT_CAMERA", true);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    // With EXTRA_OUTPUT set, the camera writes the full image to
                                    // this Uri and the returned intent usually carries no data,
                                    // which is why the camera case in onActivityResult checks the
                                    // field instead of data.
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mTakePictureInsertUri);
                                    startActivityForResult(intent, CODE_TAKE_CAPTURE_ACTIVITY);
                                } catch (Exception e) {
                                    ToastUtils.show("跳转系统相机拍照失败");
                                    LogHelper.e(LogType.Other, TAG, "跳转系统相机拍照失败：" + e.getMessage());
                                    takePictureComplete(requestCodeTakeCapture, false, null);
                                }
                            }
                        } else {
                            takePictureComplete(requestCodeTakeCapture, false, null);
                        }
                    }
                });
    }

    /**
     * 创建拍照插入路径
     *
     * @return Uri
     */
    private Uri createTakePictureInsertUri() {
        // Names have one-second resolution in the form IMG_yyyyMMdd_HHmmss.jpg, so two captures
        // within the same second get the same display name.
        String pictureName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, pictureName);// 文件名
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/JPEG");// 文件mime_type
        // 保存到外部DCIM/Camera文件夹
        if (SystemVer.isAndroidQOrAbove()) {// Android10
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DCIM + File.separator + "Camera");
        } else if (StorageUtils.isExternalStorageMounted()) {// 存储空间可用
            // createTakePicturesDir gets true when external storage is mounted and false
            // otherwise. The file is remembered so the result handler can broadcast a media scan
            // for it.
            File pictureFile = new File(FilePathSession.createTakePicturesDir(true), pictureName);
            values.put(MediaStore.Images.Media.DATA, pictureFile.getAbsolutePath());
            mTakePictureFile = pictureFile;
        } else {// 存储空间不可用
            // With no mounted storage before Android 10, no media row is inserted and a Uri for
            // the file is returned directly. The delete step for cancelled captures leaves it
            // untouched unless its authority is the media store's.
            File pictureFile = new File(FilePathSession.createTakePicturesDir(false), pictureName);
            mTakePictureFile = pictureFile;
            return FileUtils.getUriFromFile(pictureFile);
        }

        Uri insertUri;
        // Mount state is checked again to choose the external or internal media table. On Android
        // 10 and later, this is the only place where mount state matters.
        if (StorageUtils.isExternalStorageMounted()) {// 存储空间可用
            insertUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {// 存储空间不可用
            insertUri = getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
        }
        return insertUri;
    }

    //===============================
    //
    //          文件选择
    //
    //===============================

    /**
     * 文件选择
     *
     * @param requestCode requestCode
     * @param typeRestricted 类型限制
     * @throws Exception 异常
     */
    public void startFileChooseActivity(int requestCode, String typeRestricted) throws Exception {
        // Unlike the image methods, this has no background job to cancel; the code is stored for
        // the asynchronous callbacks below.
        requestCodeFileChoose = requestCode;
        // 申请权限
        PermissionX.init(this)
                .permissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .onExplainRequestReason(new ExplainReasonCallback() {
                    @Override
                    public void onExplainReason(ExplainScope scope, List<String> deniedList) {
                        String message = "需要开启" + getPermissionsAppendName(deniedList) + "权限，以使用存储文件读写";
                        scope.showRequestReasonDialog(deniedList, message, "继续申请", "取消");
                    }
                })
                .onForwardToSettings(new ForwardToSettingsCallback() {
                    @Override
                    public void onForwardToSettings(ForwardScope scope, List<String> deniedList) {
                        String permission = getPermissionsAppendName(deniedList);
                        String message = "请在设置-应用-" +
                                Utils.getString(R.string.app_name) +
                                "-权限管理中开启" +
                                permission +
                                "权限，才能继续使用存储文件读写";
                        scope.showForwardToSettingsDialog(deniedList, message, "去设置", "取消");
                    }
                })
                .request(new RequestCallback() {
                    @Override
                    public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                        if (grantedList != null && grantedList.size() > 0 || deniedList != null && deniedList.size() > 0) {
                            if (!allGranted) {
                                LogHelper.e(LogType.Other, TAG, "文件选择权限请求被拒绝：" + (deniedList == null ? "" : deniedList.toString()));
                                fileChooseComplete(requestCodeFileChoose, false, null);
                            } else {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                                    if (TextUtils.isEmpty(typeRestricted)) {
                                        intent.setType("*/*");
                                    } else {
                                        intent.setType(typeRestricted);
                                    }
                                    startActivityForResult(intent, CODE_FILE_CHOOSE_ACTIVITY);
                                } catch (Exception e) {
                                    ToastUtils.show("跳转文件选择器失败");
                                    LogHelper.e(LogType.Other, TAG, "跳转文件选择器失败：" + e.getMessage());
                                    fileChooseComplete(requestCodeFileChoose, false, null);
                                }
                            }
                        } else {
                            fileChooseComplete(requestCodeFileChoose, false, null);
                        }
                    }
                });
    }

    //===============================
    //
    //          录音
    //
    //===============================

    /**
     * 录音
     *
     * @param requestCode requestCode
     * @throws Exception 异常
     */
    public void startRecordAudioActivity(int requestCode) throws Exception {
        // Audio needs the microphone permission plus storage. When all three are denied,
        // getPermissionsAppendName yields 麦克风、存储 for the dialogs.
        requestCodeRecordAudio = requestCode;
        // 申请权限
        PermissionX.init(this)
                .permissions(
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .onExplainRequestReason(new ExplainReasonCallback() {
                    @Override
                    public void onExplainReason(ExplainScope scope, List<String> deniedList) {
                        String message = "录音需要开启" + getPermissionsAppendName(deniedList) + "权限，才能继续使用";
                        scope.showRequestReasonDialog(deniedList, message, "继续申请", "取消");
                    }
                })
                .onForwardToSettings(new ForwardToSettingsCallback() {
                    @Override
                    public void onForwardToSettings(ForwardScope scope, List<String> deniedList) {
                        String permission = getPermissionsAppendName(deniedList);
                        String message = "请在设置-应用-" +
                                Utils.getString(R.string.app_name) +
                                "-权限管理中开启" +
                                permission +
                                "权限，才能继续使用录音功能";
                        scope.showForwardToSettingsDialog(deniedList, message, "去设置", "取消");
                    }
                })
                .request(new RequestCallback() {
                    @Override
                    public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                        if (grantedList != null && grantedList.size() > 0 || deniedList != null && deniedList.size() > 0) {
                            if (!allGranted) {
                                LogHelper.e(LogType.Other, TAG, "录音权限请求被拒绝：" + (deniedList == null ? "" : deniedList.toString()));
                                recordAudioComplete(requestCodeRecordAudio, false, null);
                            } else {
                                try {
                                    // The recorder's returned data Uri reaches the hook unchanged,
                                    // without any rotation or copy step.
                                    startActivityForResult(new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION), CODE_RECORD_AUDIO_ACTIVITY);
                                } catch (Exception e) {
                                    ToastUtils.show("跳转录音失败");
                                    LogHelper.e(LogType.Other, TAG, "跳转录音失败：" + e.getMessage());
                                    recordAudioComplete(requestCodeRecordAudio, false, null);
                                }
                            }
                        } else {
                            recordAudioComplete(requestCodeRecordAudio, false, null);
                        }
                    }
                });
    }

    //===============================
    //
    //          拍摄视频
    //
    //===============================

    /**
     * 拍摄视频
     *
     * @param requestCode requestCode
     * @throws Exception 异常
     */
    public void startRecordVideoActivity(int requestCode) throws Exception {
        // This request asks for CAMERA and the two storage permissions; RECORD_AUDIO is not among
        // them.
        requestCodeRecordVideo = requestCode;
        // 申请权限
        PermissionX.init(this)
                .permissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .onExplainRequestReason(new ExplainReasonCallback() {
                    @Override
                    public void onExplainReason(ExplainScope scope, List<String> deniedList) {
                        String message = "视频录制需要开启" + getPermissionsAppendName(deniedList) + "权限，才能使用";
                        scope.showRequestReasonDialog(deniedList, message, "继续申请", "取消");
                    }
                })
                .onForwardToSettings(new ForwardToSettingsCallback() {
                    @Override
                    public void onForwardToSettings(ForwardScope scope, List<String> deniedList) {
                        String permission = getPermissionsAppendName(deniedList);
                        String message = "请在设置-应用-" +
                                Utils.getString(R.string.app_name) +
                                "-权限管理中开启" +
                                permission +
                                "权限，才能继续使用视频录制功能";
                        scope.showForwardToSettingsDialog(deniedList, message, "去设置", "取消");
                    }
                })
                .request(new RequestCallback() {
                    @Override
                    public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                        if (grantedList != null && grantedList.size() > 0 || deniedList != null && deniedList.size() > 0) {
                            if (!allGranted) {
                                LogHelper.e(LogType.Other, TAG, "视频录制权限请求被拒绝：" + (deniedList == null ? "" : deniedList.toString()));
                                recordVideoComplete(requestCodeRecordVideo, false, null);
                            } else {
                                try {
                                    // No EXTRA_OUTPUT is set, so the recorder app chooses where to
                                    // save and reports the location through the returned intent's
                                    // data.
                                    startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), CODE_RECORD_VIDEO_ACTIVITY);
                                } catch (Exception e) {
                                    ToastUtils.show("跳转系统相机录像失败");
                                    LogHelper.e(LogType.Other, TAG, "跳转系统相机录像失败：" + e.getMessage());
                                    recordVideoComplete(requestCodeRecordVideo, false, null);
                                }
                            }
                        } else {
                            recordVideoComplete(requestCodeRecordVideo, false, null);
                        }
                    }
                });
    }

    //===============================
    //
    //          相机/图库选择结果
    //
    //===============================

    /**
     * The camera app may outlast this activity, so what its result needs is kept with the state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onRestoreInstanceState. The File can be stored with
        // putSerializable because java.io.File implements Serializable.
        outState.putInt("key.TAKE_CAPTURE_CODE", requestCodeTakeCapture);
        outState.putParcelable("key.TAKE_PICTURE_URI", mTakePictureInsertUri);
        outState.putSerializable("key.TAKE_PICTURE_FILE", mTakePictureFile);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Missing keys give 0 and null. Only capture state comes back; the other request codes and
        // both Disposable fields start at their defaults in a recreated instance.
        requestCodeTakeCapture = savedInstanceState.getInt("key.TAKE_CAPTURE_CODE");
        mTakePictureInsertUri = savedInstanceState.getParcelable("key.TAKE_PICTURE_URI");
        mTakePictureFile = (File) savedInstanceState.getSerializable("key.TAKE_PICTURE_FILE");
    }

    /**
     * 相机/图库选择结果
     *
     * @param requestCode requestCode
     * @param resultCode resultCode
     * @param data Intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each case matches one fixed code set at launch. Success needs RESULT_OK and, except for
        // the camera, a non-null returned intent; for files, audio and video, data.getData() is
        // passed on as it is.
        switch (requestCode) {
            case CODE_IMAGE_CHOOSE_ACTIVITY: {// 图库
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri imageUri = data.getData();
                    // The hook fires from onNext with either the original Uri or the rotated
                    // copy's Uri, and from onError with the original Uri and result still true. So
                    // when rotation fails, the caller receives the unrotated image.
                    imageProgressDisposable = checkAndRotateImageObservable(imageUri,
                            new Consumer<Uri>() {
                                @Override
                                public void accept(Uri resultUri) throws Exception {
                                    imageChooseComplete(requestCodeImageChoose, true, resultUri);
                                }
                            },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable e) throws Exception {
                                    LogHelper.e(LogType.Other, TAG, "选择照片后检查并旋转图片角度异常：" + e.getMessage());
                                    imageChooseComplete(requestCodeImageChoose, true, imageUri);
                                }
                            },
                            new Action() {
                                @Override
                                public void run() throws Exception {
                                    imageChooseComplete(requestCodeImageChoose, true, imageUri);
                                }
                            }
                    );
                } else {
                    imageChooseComplete(requestCodeImageChoose, false, null);
                }
                break;
            }
            case CODE_TAKE_CAPTURE_ACTIVITY: {// 相机
                // The saved output Uri decides success here, not the returned intent, because the
                // camera writes to EXTRA_OUTPUT.
                if (resultCode == Activity.RESULT_OK && mTakePictureInsertUri != null) {
                    takeProgressDisposable = checkAndRotateImageObservable(mTakePictureInsertUri,
                            new Consumer<Uri>() {
                                @Override
                                public void accept(Uri resultUri) throws Exception {
                                    takePictureComplete(requestCodeTakeCapture, true, resultUri);
                                }
                            },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable e) throws Exception {
                                    LogHelper.e(LogType.Other, TAG, "拍照完成后检查并旋转图片角度异常：" + e.getMessage());
                                    takePictureComplete(requestCodeTakeCapture, true, mTakePictureInsertUri);
                                }
                            },
                            new Action() {
                                @Override
                                public void run() throws Exception {
                                    takePictureComplete(requestCodeTakeCapture, true, mTakePictureInsertUri);
                                }
                            }
                    );
                    // This runs right after the rotation is subscribed, not after it finishes, and
                    // makes the pre-Android 10 file at its absolute path known to the media
                    // scanner.
                    if (mTakePictureFile != null)
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(mTakePictureFile.getPath()))));
                } else {
                    // A cancelled capture leaves the media row inserted for it empty; it is removed.
                    if (mTakePictureInsertUri != null && MediaStore.AUTHORITY.equals(mTakePictureInsertUri.getAuthority()))
                        getContentResolver().delete(mTakePictureInsertUri, null, null);
                    takePictureComplete(requestCodeTakeCapture, false, null);
                }
                break;
            }
            case CODE_FILE_CHOOSE_ACTIVITY: {// 文件
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The chosen Uri goes straight to the hook; unlike images, it is neither
                    // rotated nor copied.
                    Uri uri = data.getData();
                    fileChooseComplete(requestCodeFileChoose, true, uri);
                } else {
                    fileChooseComplete(requestCodeFileChoose, false, null);
                }
                break;
            }
            case CODE_RECORD_AUDIO_ACTIVITY: {// 录音
                if (resultCode == Activity.RESULT_OK && data != null) {
                    recordAudioComplete(requestCodeRecordAudio, true, data.getData());
                } else {
                    recordAudioComplete(requestCodeRecordAudio, false, null);
                }
                break;
            }
            case CODE_RECORD_VIDEO_ACTIVITY: {// 视频
                if (resultCode == Activity.RESULT_OK && data != null) {
                    recordVideoComplete(requestCodeRecordVideo, true, data.getData());
                } else {
                    recordVideoComplete(requestCodeRecordVideo, false, null);
                }
                break;
            }
            default:
                // Codes that match none of the cases go to RxActivity, so results for other
                // requests still reach their handlers.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * 选择照片/拍照完成后检查并旋转图片角度
     *
     * @param picturePath 图片路径
     * @param onNext onNext
     * @param onError onError
     * @param onComplete onComplete
     */
    private Disposable checkAndRotateImageObservable(Uri picturePath,
                                                     Consumer<Uri> onNext,
                                                     Consumer<Throwable> onError,
                                                     Action onComplete) {
        // The subscription is returned so callers can cancel it. The map step runs on a new thread
        // because it decodes and writes bitmaps, and results are observed on the main thread.
        // doFinally dismisses the progress dialog after success, error or disposal. The onComplete
        // action is attached through doOnDispose and subscribe receives only onNext and onError,
        // so that action fires when the subscription is disposed, not when the stream completes.
        return Observable
                .just(picturePath)
                .compose(bindToDestroy())
                .map(new Function<Uri, Uri>() {
                    @Override
                    public Uri apply(Uri sourceUri) throws Exception {
                        // A degree of 0 returns the source Uri untouched and skips the dialog. Any
                        // other value, for example 90, goes through decode, rotate by that many
                        // degrees, and save.
                        int degree = FileUtils.getImageDegree(getContentResolver(), sourceUri);

                        if (degree == 0) {
                            return sourceUri;
                        } else {
                            // This is called on the worker thread; showRotateImageProgressDialog
                            // posts to the UI thread itself.
                            showRotateImageProgressDialog();

                            // 返回指定尺寸的Bitmap
                            Bitmap bitmap = FileUtils.decodeBitmapFromUri(getContentResolver(), sourceUri, 1280);
                            // 旋转角度
                            Bitmap newBitmap = BitmapUtils.rotateBitmapByDegree(bitmap, degree);
                            // The source bitmap is freed once the rotated one exists, and the
                            // rotated one is freed after it is written, so at most two decoded
                            // bitmaps are held at once.
                            bitmap.recycle();

                            // 保存新的的图片
                            File picturePathDir = FilePathSession.createRotateTempPicturesDir();
                            // Milliseconds in the name keep two rotations within the same second
                            // from writing to the same file.
                            String pictureName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date()) + ".jpg";
                            File newFile = new File(picturePathDir, pictureName);
                            FileUtils.saveBitmap(newBitmap, newFile);
                            newBitmap.recycle();

                            // The caller receives a Uri for the rotated copy in the temp
                            // directory; the original content is not rewritten.
                            return FileUtils.getUriFromFile(newFile);
                        }
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose(onComplete)
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        // Runs however the stream ends, including disposal, so a dialog shown
                        // during rotation is dismissed.
                        dismissRotateImageProgressDialog();
                    }
                })
                .subscribe(onNext, onError);
    }

    /**
     * 正在处理dialog
     */
    private ProgressDialog rotateImageProgressDialog;

    private void showRotateImageProgressDialog() {
        // Returns without showing anything once the activity is finishing or destroyed, since no
        // window can host the dialog then.
        if (isFinishing() || isDestroyed())
            return;

        // Posted to the UI thread because the caller is the worker thread in
        // checkAndRotateImageObservable. A dialog that is already showing is kept, so repeated
        // calls produce one dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rotateImageProgressDialog == null || !rotateImageProgressDialog.isShowing()) {
                    rotateImageProgressDialog = new ProgressDialog.Builder(FileActivity.this)
                            .setCanceledOnTouchOutside(false)
                            .setDialogBackPressedListener(new DialogBackPressedListener() {
                                @Override
                                public boolean onBackPressed() {
                                    return true;
                                }
                            })
                            .setMessage("正在处理…")
                            .create();
                    rotateImageProgressDialog.show();
                }
            }
        });
    }

    /**
     * Also runs while the activity finishes or is destroyed, so its dialog never outlives it.
     */
    private void dismissRotateImageProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rotateImageProgressDialog != null && rotateImageProgressDialog.isShowing()) {
                    rotateImageProgressDialog.dismiss();
                }
            }
        });
    }

    /**
     * 校验权限集合追加权限名称
     *
     * @param permissions 权限集合
     * @return 权限名称追加
     */
    public String getPermissionsAppendName(List<String> permissions) {
        // Maps Android permission names to short Chinese labels joined by 、 for the permission
        // dialogs, and null or empty input gives an empty string. Location and storage entries
        // merge into one label each, and permissions not listed in the switch add nothing.
        StringBuilder append = new StringBuilder();
        if (permissions == null || permissions.isEmpty())
            return append.toString();

        for (String permission : permissions) {
            // A null entry becomes an empty string, because a switch on a null String throws
            // NullPointerException.
            if (permission == null) permission = "";
            String appendStr = "";
            switch (permission) {
                case Manifest.permission.ACCESS_FINE_LOCATION:
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                case Manifest.permission.ACCESS_NETWORK_STATE:
                case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
                    // The contains check prevents repeats; for example, fine and coarse location
                    // together produce a single 位置信息.
                    if (!append.toString().contains("位置信息")) appendStr = "位置信息";
                    break;
                // Microphone and camera have no repeat check, so a list naming CAMERA twice gives
                // 相机、相机.
                case Manifest.permission.RECORD_AUDIO:
                    appendStr = "麦克风";
                    break;
                case Manifest.permission.CAMERA:
                    appendStr = "相机";
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    // For example, [READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA] adds
                    // 存储, skips the second storage entry, then adds 相机, giving 存储、相机.
                    if (!append.toString().contains("存储")) appendStr = "存储";
                    break;
            }
            if (!TextUtils.isEmpty(appendStr)) {
                // The separator is added only between labels, never before the first one.
                if (append.length() > 0) append.append("、");
                append.append(appendStr);
            }
        }
        // Empty when no entry matched a known permission, in which case the surrounding dialog
        // messages name no permission.
        return append.toString();
    }

    // region 待重写方法

    /**
     * 选择照片完成并返回
     *
     * @param requestCode requestCode
     * @param result      结果
     * @param imageUri    图片路径
     */
    public void imageChooseComplete(int requestCode, boolean result, Uri imageUri) {}

    /**
     * 拍照完成并返回
     *
     * @param requestCode requestCode
     * @param result      结果
     * @param pictureUri  图片路径
     */
    public void takePictureComplete(int requestCode, boolean result, Uri pictureUri) {}

    /**
     * 文件选择器跳转完成并返回
     *
     * @param requestCode requestCode
     * @param result      结果
     * @param pictureUri  选择路径
     */
    public void fileChooseComplete(int requestCode, boolean result, Uri pictureUri) {}

    /**
     * 录音结果回调
     *
     * @param requestCode requestCode
     * @param result      结果
     * @param recordUri   录音路径
     */
    public void recordAudioComplete(int requestCode, boolean result, Uri recordUri) {}

    /**
     * 视频拍摄回调
     *
     * @param requestCode requestCode
     * @param result      结果
     * @param videoUri    视频路径
     */
    public void recordVideoComplete(int requestCode, boolean result, Uri videoUri) {}
    // endregion
}
