/*
 * Compares a QR code received in a box command with the expected one, then reports the outcome to
 * the server through ProofreadResultTask and to the caller's listener. On a match, bind also
 * stores the command's group details in default shared preferences and tells the listener whether
 * the group changed. scan only reports. Both do nothing when the request id is empty.
 */
package com.calsavex.mystyle.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calsavex.mystyle.bean.QRCode;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForValidQRCode;
import com.calsavex.mystyle.family.task.ProofreadResultTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

/**
 * 绑定或服务时验证二维码 业务处理控制器
 */
public class ValidateQRCodeController {
    private static ValidateQRCodeController ourInstance = new ValidateQRCodeController();

    public static ValidateQRCodeController getInstance() {
        return ourInstance;
    }

    private ValidateQRCodeController() {
    }

    public void bind(Context context, final BoxCommandBodyForValidQRCode boxCommandBodyForValidQRCode, QRCode parentQRCode, final QRCodeScanListener qrCodeScanListener) {
        if (!boxCommandBodyForValidQRCode.getRequestId().equals("")) {
            // A match requires exact string equality with the expected code's string form.
            final boolean isSuccess = boxCommandBodyForValidQRCode.getQRCode().equals(parentQRCode.getStringFromQRCode());
            final SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            // This is computed before the editor writes, so it compares against the previously
            // stored last_group_id, even when the codes do not match. For example, with a stored
            // group_guid, a stored last id of "5" and a command group of "7", the result is true.
            // With no stored group_guid it is always false.
            final boolean resetGroup = !sPrefs.getString("group_guid", "").equals("") && !sPrefs.getString("last_group_id", "").equals(boxCommandBodyForValidQRCode.getGroupId());
            if (isSuccess) {
                SharedPreferences.Editor editor = sPrefs.edit(); //更新群ID，群Guid等多项缓存字段
                editor.putString("group_id", boxCommandBodyForValidQRCode.getGroupId());
                editor.putString("last_group_id", boxCommandBodyForValidQRCode.getGroupId());
                editor.putString("group_guid", boxCommandBodyForValidQRCode.getGroupGuid());
                editor.putString("group_head", boxCommandBodyForValidQRCode.getGroupHead());
                editor.putString("group_name", boxCommandBodyForValidQRCode.getGroupName());
                editor.putString("groupOwnerId", boxCommandBodyForValidQRCode.getGroupOwnerId());
                editor.putString("store_logo", boxCommandBodyForValidQRCode.getStoreLogo());
                editor.putInt("place_type", boxCommandBodyForValidQRCode.getPlaceType());
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.apply();
            }

            // The server receives "1" for a match and "2" otherwise, along with the request id.
            ProofreadResultTask.ProofreadResult proofreadResult = new ProofreadResultTask.ProofreadResult(isSuccess ? "1" : "2", boxCommandBodyForValidQRCode.getRequestId());
            ProofreadResultTask proofreadResultTask = new ProofreadResultTask(context, proofreadResult, new OnTaskCompleteListener<Boolean>() {
                @Override
                public void onTaskLoadMoreComplete(Boolean result) {

                }

                @Override
                public void onTaskComplete(Boolean result) {
                    // A failed task is reported as false; cancellation is silent.
                    if (qrCodeScanListener != null) {
                        // The listener gets the task's result rather than isSuccess, together with
                        // the resetGroup value computed before the write.
                        qrCodeScanListener.onGetScanResult(result, resetGroup);
                    }
                }

                @Override
                public void onTaskFailed(String message, int errorCode) {
                    if (qrCodeScanListener != null) {
                        qrCodeScanListener.onGetScanResult(false, resetGroup);
                    }
                }

                @Override
                public void onTaskCancel() {

                }
            });
            proofreadResultTask.start();
        }
    }

    /**
     * Same check and report as bind, but no preferences are written and the listener's second
     * argument is always false.
     */
    public void scan(Context context, final BoxCommandBodyForValidQRCode boxCommandBodyForValidQRCode, QRCode parentQRCode, final QRCodeScanListener qrCodeScanListener) {
        if (!boxCommandBodyForValidQRCode.getRequestId().equals("")) {
            final boolean isSuccess = boxCommandBodyForValidQRCode.getQRCode().equals(parentQRCode.getStringFromQRCode());

            ProofreadResultTask.ProofreadResult proofreadResult = new ProofreadResultTask.ProofreadResult(isSuccess ? "1" : "2", boxCommandBodyForValidQRCode.getRequestId());
            ProofreadResultTask proofreadResultTask = new ProofreadResultTask(context, proofreadResult, new OnTaskCompleteListener<Boolean>() {
                @Override
                public void onTaskLoadMoreComplete(Boolean result) {

                }

                @Override
                public void onTaskComplete(Boolean result) {
                    if (qrCodeScanListener != null) {
                        // The task's result is forwarded; failure reports false and cancel calls
                        // nothing.
                        qrCodeScanListener.onGetScanResult(result, false);
                    }
                }

                @Override
                public void onTaskFailed(String message, int errorCode) {
                    if (qrCodeScanListener != null) {
                        qrCodeScanListener.onGetScanResult(false, false);
                    }
                }

                @Override
                public void onTaskCancel() {

                }
            });
            proofreadResultTask.start();
        }
    }
}
