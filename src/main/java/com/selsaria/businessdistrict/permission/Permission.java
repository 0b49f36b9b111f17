/*
 * Asks the user, through RxPermissions, for camera and microphone access and, below API level 33,
 * also for external storage read and write, then passes the single combined answer to the caller's
 * observer.
 */
package com.selsaria.businessdistrict.permission;

import android.Manifest;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 申请相机、录音和存储权限（扫码、选图拍照、保存和分享文件）
 */
public class Permission {

    public static void toPermission(AppCompatActivity activity, Observer<Boolean> observer) {
        List<String> permissions = new ArrayList<>(Arrays.asList(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO));
        // Android 13 起不再授予存储权限，写入媒体库也不需要它
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // RxPermissions emits one Boolean, true only when every requested permission is granted,
        // so the observer cannot tell which one was refused.
        new RxPermissions(activity)
                .request(permissions.toArray(new String[0]))
                .subscribe(observer);
    }
}
