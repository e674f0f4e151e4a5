/*
 * Checks and requests Android runtime permissions through two paths. The record path asks for
 * audio and then storage through ActivityCompat with request codes. The activity must pass each
 * result to arrowWithRequestCode, which advances the chain and finally reports one boolean to
 * listener. The other path shows a PermissionAlertDialog, requests a permission set through
 * PermissionUtils, reports to a PermissionCallbackListsner and records refused sets with
 * PermissionRecord. The record path casts the context to JABaseActivity, so the helper must be
 * built with such an activity for that path.
 */
package com.elsavik.taibian.tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.PermissionUtils;
import com.elsavik.taibian.JABaseActivity;
import com.elsavik.taibian.R;
import com.elsavik.taibian.customViews.dialogs.PermissionAlertDialog;

import java.util.List;

public class PermissionHelper {

    /**
     * These codes let arrowWithRequestCode tell which step a result belongs to, so they must
     * differ from each other and from other request codes the activity uses.
     */
    public final static int kPermission_Record = 1001; //录音权限 requestcode
    public final static int kPermission_SDCard = 1002; //SD读取或写入权限

    /**
     * Requested together as one set through the dialog path, and also checked as one set by
     * checkPhoneStausPermission.
     */
    String[] phonePermissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.RECORD_AUDIO
    };

    String[] FINE_LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    String[] VIDEO_PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

    String[] VOICE_PERMISSIONS = {Manifest.permission.RECORD_AUDIO};

    private Context context;

    public PermissionHelper(Context context) {
        this.context = context;
    }

    /**
     * Throws ClassCastException if the helper was built with any other context.
     */
    private JABaseActivity getBaseActivity() {
        return (JABaseActivity) this.context;
    }



    /**
     * 检查录音权限
     */
    public boolean checkRecordPermission() {

        // Both audio and storage read must be granted; the record flow treats them as one
        // requirement.
        boolean recordPermission = (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);

        boolean sdReadPermission = (ContextCompat.checkSelfPermission(context,Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED);

        return recordPermission && sdReadPermission;
    }

    /**
     * 录音：自动检查权限
     */
    public void requestRecordPermission() {

        // 检查录音权限
        int needPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
        // If audio is already granted, the flow skips straight to the storage step; otherwise the
        // result arrives later through arrowWithRequestCode with kPermission_Record.
        if (needPermission == PackageManager.PERMISSION_GRANTED) {

          // 录音权限 ok，请求读取外部存储权限
            requestSDCardPermission();

        } else {
          // 请求录音权限
            String[] permissions = {Manifest.permission.RECORD_AUDIO};
            ActivityCompat.requestPermissions(getBaseActivity(), permissions, kPermission_Record);
        }

    }

    /**
     * 请求读取或写入 SD 卡权限
     */

    public void requestSDCardPermission() {
        // 检查权限
        int sdcardReadPermission = ContextCompat.checkSelfPermission(context,Manifest.permission.READ_EXTERNAL_STORAGE);

        // Only the read permission decides this branch, though read and write are requested
        // together; if read is granted, the listener hears true without any system dialog.
        if (sdcardReadPermission == PackageManager.PERMISSION_GRANTED) {
            if (listener != null) {
                listener.checkRecordAudioPermissionWithRes(true);
            }
        } else {
            // 获取权限
            String[] permissions = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            ActivityCompat.requestPermissions(getBaseActivity(), permissions, kPermission_SDCard);
        }
    }

    /** activity权限授权的回调 arrowWithRequestCode
     */

    public void arrowWithRequestCode(int requestCode, int res) {
        // 录音回调
        if (requestCode == kPermission_Record) {
            // res is a single grant result chosen by the caller; a granted audio result chains
            // into requestSDCardPermission, which may raise a second request.
            if (res == PackageManager.PERMISSION_GRANTED) {
                // ok
                requestSDCardPermission();

            } else {
                // 录音权限被拒绝
                if (listener != null) {
                    listener.checkRecordAudioPermissionWithRes(false);
                }
            }
        }

        // The two codes differ, so at most one branch runs; any other code is ignored.
        if (requestCode == kPermission_SDCard) {
            if (res == PackageManager.PERMISSION_GRANTED) {
                // ok
                if (listener != null) {
                    listener.checkRecordAudioPermissionWithRes(true);
                }
            } else {
                if (listener != null) {
                    listener.checkRecordAudioPermissionWithRes(false);
                }
            }
        }
    }


    /**
     * When null, results of the record flow are dropped.
     */
    public PermissionHelperListener listener;





    public interface PermissionHelperListener {
        /**
         * 录音权限授权成功或失败，授权回调
         */
        void checkRecordAudioPermissionWithRes(boolean granted);
    }

    /**
     * 授权弹窗回调
     */
    public interface PermissionCallbackListsner{
        void onGranted();
        void onDenied();
    }

    /**
     * 检查电话状态权限
     */
    public boolean checkPhoneStausPermission() {
        // Returns true whenever PermissionRecord.isContainAllPermissions does, without asking the
        // system; otherwise every phone permission must be granted.
        if (PermissionRecord.isContainAllPermissions(context,phonePermissions)) {
            return true;
        } else {
            for(int i = 0; i<phonePermissions.length; i++){
                if (ContextCompat.checkSelfPermission(context,phonePermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * 检查权限
     */
    public  boolean checkPermissions(String[] permissions) {
        // An empty array returns true; the first permission that is not granted returns false.
        for(int i = 0; i<permissions.length; i++){
            if (ContextCompat.checkSelfPermission(context,permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

        }
        return true;
    }

    /**
     * 授权电话权限
     */
    public void requestPhoneStatusPermissions() {
        // No callback is passed, so the outcome only reaches the dialog and PermissionRecord.
        requestPermissions(phonePermissions,null);
    }

    /**
     * 授权定位权限
     */
    public void requestLocationPermissions(PermissionCallbackListsner listsner) {
        requestPermissions(FINE_LOCATION,listsner);
    }

    /**
     * 授权视频录制权限
     */
    public void requestVideoPermission(PermissionCallbackListsner listsner) {
        requestPermissions(VIDEO_PERMISSIONS,listsner);
    }

    /**
     * 授权语音录制权限
     */
    public void requestVoicePermission(PermissionCallbackListsner listsner) {
        requestPermissions(VOICE_PERMISSIONS,listsner);
    }


    /**
     * 以指定标题弹窗并请求权限
     */
    public void requestPermissions(String[] permissions,String title,PermissionCallbackListsner listsner) {

        // The dialog is shown before the request, and hide is called only when every permission is
        // granted.
        PermissionAlertDialog permissionAlertDialog = new PermissionAlertDialog(context);
        permissionAlertDialog.showWithTitle(title);

        PermissionUtils.permission(permissions).callback(new PermissionUtils.FullCallback() {

            @Override
            public void onGranted(List<String> permissionsGranted) {
                // The granted set is compared by size: asking for 2 and getting 1 counts as
                // denied, so the whole set is recorded and onDenied is called.
                if (permissions.length == permissionsGranted.size()) {
                    permissionAlertDialog.hide();
                    // 所有权限都被授权
                    if (listsner != null) {
                        listsner.onGranted();
                    }

                } else {
                    // 部分权限未被授权
                    PermissionRecord.add(context,permissions);
                    if (listsner != null) {
                        listsner.onDenied();
                    }

                }
            }

            @Override
            public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                // 授权被拒绝
                PermissionRecord.add(context,permissions);
                if (listsner != null) {
                    listsner.onDenied();
                }
            }
        }).request();

    }

    /**
     * Same flow as the three-argument overload, except that this one picks the title itself.
     */
    public void requestPermissions(String[] permissions,PermissionCallbackListsner listsner) {

        // Arrays compare by reference here, so the location title is used only when the
        // FINE_LOCATION field itself is passed, as requestLocationPermissions does; any other
        // array gets an empty title.
        String title = FINE_LOCATION.equals(permissions)?context.getString(R.string.location_permission):"";

        PermissionAlertDialog permissionAlertDialog = new PermissionAlertDialog(context);
        permissionAlertDialog.showWithTitle(title);

        PermissionUtils.permission(permissions).callback(new PermissionUtils.FullCallback() {

            @Override
            public void onGranted(List<String> permissionsGranted) {
                // 授权的权限的具体内容
                if (permissions.length == permissionsGranted.size()) {
                    permissionAlertDialog.hide();
                    // 所有权限都被授权
                    if (listsner != null) {
                        listsner.onGranted();
                    }

                } else {
                    // 部分权限未被授权
                    PermissionRecord.add(context,permissions);
                    if (listsner != null) {
                        listsner.onDenied();
                    }

                }


            }

            @Override
            public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                // 授权被拒绝
                PermissionRecord.add(context,permissions);
                if (listsner != null) {
                    listsner.onDenied();
                }

                showToast("");


            }
        }).request();

    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

}
