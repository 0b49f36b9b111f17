/*
 * Lets PictureSelector load the pictures it shows through Glide. Plain previews go straight into
 * the ImageView, long images go to the subsampling view when it is visible, and folder covers and
 * grid cells are centre-cropped. createGlideEngine hands out one shared instance, made on first
 * request.
 */
package com.selsaria.businessdistrict.permission;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.widget.longimage.ImageSource;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

/**
 * PictureSelector的图片加载引擎，全部交给Glide加载
 */
public class PictureSelectorGlideEngine implements ImageEngine {

    private static PictureSelectorGlideEngine instance;

    /**
     * Creates the shared engine on the first call; later calls return that same object.
     */
    public static PictureSelectorGlideEngine createGlideEngine() {
        if (instance == null) {
            instance = new PictureSelectorGlideEngine();
        }
        return instance;
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    /**
     * Picks the target from the long-image view alone. When that view exists and is visible it
     * receives the picture; otherwise Glide fills the ImageView, so exactly one of the two views
     * is loaded.
     */
    @Override
    public void loadImage(Context context, String url, ImageView imageView,
                          SubsamplingScaleImageView longImageView, OnImageCompleteCallback callback) {
        // 长图交给长图控件分块解码
        if (longImageView != null && longImageView.getVisibility() == View.VISIBLE) {
            longImageView.setImage(ImageSource.uri(url));
        } else {
            Glide.with(context).load(url).into(imageView);
        }
    }

    @Override
    public void loadFolderImage(Context context, String url, ImageView imageView) {
        // centerCrop scales the picture to fill the view and cuts off what overflows, so covers
        // and grid cells show no empty bands.
        Glide.with(context).load(url).centerCrop().into(imageView);
    }

    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).centerCrop().into(imageView);
    }
}
