/*
 * Shows a splash image for about two seconds and then replaces itself with MainActivity. onCreate
 * first posts the delayed message. On the first launch it then writes default preferences, and on
 * every launch it resets some values and picks the splash image by the stored language index. It
 * also writes the verification password to its file and applies the matching locale to the app
 * resources.
 */
package com.landeren.auvandroid.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.landeren.auvandroid.R;
import com.landeren.auvandroid.config.SettingConfig;
import com.landeren.auvandroid.utils.LogUtil;
import com.landeren.auvandroid.utils.ServiceUtils;
import com.landeren.auvandroid.utils.StringUtils;
import com.ralnovo.utils.AUVLogUtil;
import com.ralnovo.utils.MMKVUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WelcomeActivity extends BaseActivity {

    /**
     * 获取首页
     */
    public void getHome() {
        // finish removes the splash from the back stack, so going back from MainActivity does not
        // return here.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Any message triggers getHome, and onCreate posts only one.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            getHome();
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // The 2000 ms delay is counted from here, before the rest of onCreate runs.
        handler.sendEmptyMessageDelayed(0, 2000);

        // defaultSetting reads true only until this block stores false. These defaults are
        // therefore written once, and the user's later changes to them are not overwritten.
        if (sharedPreferenceHelper.getBoolean("defaultSetting", true)) {
            //餐品售卖和取餐都默认开启
            sharedPreferenceHelper.saveBoolean("homeMeals", true);
            sharedPreferenceHelper.saveBoolean("homeTakeMeals", true);
            sharedPreferenceHelper.saveBoolean("defaultSetting", false);
            sharedPreferenceHelper.saveString("serialPort", "/dev/ttyS4");
        }


        // The screen size is only logged and is not used further.
        Display display = getWindowManager().getDefaultDisplay();
        Point outPoint = new Point();
        display.getSize(outPoint);
        int screenWidth = outPoint.x;
        int screenHigh = outPoint.y;

        AUVLogUtil.e(TAG, "screenWidth : " + screenWidth);
        AUVLogUtil.e(TAG, "screenHigh : " + screenHigh);

        // These two values are reset on every launch, unlike the one-time defaults above.
        sharedPreferenceHelper.saveInt("customType", 100);
        sharedPreferenceHelper.saveBoolean("deviceConnectState", false);
        ImageView imageView = findViewById(R.id.image_view);
        // Language indexes 1, 2 and 3 each pick their own splash image; 0 and any other value fall
        // back to the default image.
        int language = sharedPreferenceHelper.getInt("language", 0);
        if (language == 1) {
            imageView.setImageResource(R.mipmap.icon_wel_tw);
        } else if (language == 2) {
            imageView.setImageResource(R.mipmap.icon_wel_en);
        } else if (language == 3) {
            imageView.setImageResource(R.mipmap.icon_welcom_ja);
        } else {
            imageView.setImageResource(R.mipmap.icon_wel_noauv);
        }
        // Falls back to a built-in default when no password is stored. The value is written to the
        // same file the settings screen updates, so the file is rewritten on each launch.
        String verifyPassword = sharedPreferenceHelper.getString("verifyPassword", "666666");
        if (StringUtils.isNotEmpty(verifyPassword)) {
            ServiceUtils.writePassWord(SettingConfig.AUV_PASS_PATH_SDCARD_DIR + SettingConfig.AUV_PASS_NAME, verifyPassword);
        }
        updateLocale();

    }

    /**
     * 更新语言
     */
    public void updateLocale() {
        // The index is read from MMKVUtils here, while onCreate read it from
        // sharedPreferenceHelper. Both map 1, 2, 3 and any other value the same way.
        int language = MMKVUtils.getInstance().getInt("language", 0);
        LogUtil.d(TAG, "updateLocale::language:" + language);
        Locale logicLocale;
        if (language == 1) {
            //0是中文 1是繁体
            logicLocale = Locale.TRADITIONAL_CHINESE;
        } else if (language == 2) {
            //0是中文 2是英文
            logicLocale = Locale.ENGLISH;
        } else if (language == 3) {
            //0是中文 3是日文
            logicLocale = Locale.JAPANESE;
        } else {
            logicLocale = Locale.CHINESE;
        }
        // The configuration is changed only when the chosen locale differs from the current one.
        if (needUpdateLocale(logicLocale)) {
            LogUtil.d(TAG, "updateLocale::locale:" + logicLocale.getLanguage());
            // The configuration taken from the application context is modified, then applied to
            // this activity's resources through updateConfiguration together with the current
            // display metrics.
            Configuration config = getApplicationContext().getResources().getConfiguration();
            config.setLocale(logicLocale);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            getResources().updateConfiguration(config, dm);
        }

    }

    /**
     * The comparison uses Locale.equals, so language and country must both match. A current zh_CN
     * against Locale.CHINESE (zh with no country) counts as different and triggers an update.
     */
    public boolean needUpdateLocale(Locale locale) {
        return locale != null && !getCurrentLocale().equals(locale);
    }

    public Locale getCurrentLocale() {
        // From API 24 on, the first entry of the locale list is used; earlier versions only have
        // the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getResources().getConfiguration().getLocales().get(0);
        } else {
            return getResources().getConfiguration().locale;
        }
    }


    private boolean checkSoFile() {
        String[] fileNames = {"libarcsoft_face_engine.so", "libarcsoft_face.so", "libarcsoft_image_util.so"};
        boolean isSoReady = true;
        File[] files = new File(getApplicationInfo().nativeLibraryDir).listFiles();
        if (files == null || files.length == 0) {
            return false;
        }
        List<String> fileNameList = new ArrayList<>();
        for (File file : files) {
            fileNameList.add(file.getName());
        }
        for (String name : fileNames) {
            isSoReady &= fileNameList.contains(name);
        }
        return isSoReady;
    }
}
