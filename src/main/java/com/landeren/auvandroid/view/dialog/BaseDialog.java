/*
 * Base for dialogs that fixes the theme at construction; subclasses pass only a context and set
 * their own content.
 */
package com.landeren.auvandroid.view.dialog;

import android.app.Dialog;
import android.content.Context;

import com.landeren.auvandroid.R;

/**
 * 所有弹框的父类：无标题、透明背景（R.style.BaseDialogStyle），内容由子类的布局决定。
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context, R.style.BaseDialogStyle);
    }
}
