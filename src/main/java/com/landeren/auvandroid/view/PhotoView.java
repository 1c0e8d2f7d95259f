/*
 * An AppCompatImageView with no added behaviour; its only constructor takes attributes, so it is
 * created by layout inflation.
 */
package com.landeren.auvandroid.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 用户头像（activity_add_user 的 avatar_photoview），可点击的图片。
 */
public class PhotoView extends AppCompatImageView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
