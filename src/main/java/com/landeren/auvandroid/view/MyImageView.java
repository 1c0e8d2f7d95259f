/*
 * An AppCompatImageView with no added behaviour; its only constructor takes attributes, so it is
 * created by layout inflation.
 */
package com.landeren.auvandroid.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 首页背景图（activity_main 的 main_bg_imageview），按普通 ImageView 显示图片资源或文件 Uri。
 */
public class MyImageView extends AppCompatImageView {

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
