/*
 * Shows and edits device mode settings, each kept under a string key in the inherited
 * sharedPreferenceHelper. onCreate inflates the layout and calls initView, which binds the widgets
 * and then calls initData. initData reads each stored value into its widget and then attaches a
 * listener that writes later changes back. Radio group changes go through onCheckedChanged, which
 * acts only on pressed buttons, so programmatic check calls never store values or open dialogs.
 * Switching to local or cloud save mode, changing language or changing orientation asks for
 * confirmation, and the last two then disconnect the IoT link and reboot the app.
 */
package com.landeren.auvandroid.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.landeren.auvandroid.R;
import com.landeren.auvandroid.utils.LogUtil;
import com.landeren.auvandroid.utils.ServiceUtils;
import com.landeren.auvandroid.utils.StringUtils;
import com.landeren.auvandroid.view.dialog.AlertDialog;
import com.ralnovo.hardware.HardwareService;
import com.ralnovo.utils.AliYunIotUtils;
import com.ralnovo.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 模式设置类
 */
public class ModeSettingActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private static final String TAG = "ModeSettingActivity";
    // 返回按钮
    private RelativeLayout backLayout;
    // 右侧得文字
    private TextView rightTextView;
    // 中间标题
    private TextView titleTextView;
    private CheckBox mealsCheckBox;
    private CheckBox takeMealsCheckBox;
    private RadioGroup saveModeRadioGroup;
    private RadioGroup homeScanGuideRadioGroup;
    private RadioGroup controlPanelRadioGroup;
    private RadioGroup mealsModeRadioGroup;
    private RadioGroup takeMealsCodeTypeRadioGroup;
    private RadioGroup takeMealsModeRadioGroup;
    private Switch mealsAutoLightSwitch;
    private Switch lockHaveLightSwitch;
    private Switch mealsAutoHeatSwitch;
    private Switch mealsCustomSwitch;
    private Switch takeMealsCustomSwitch;
    // 是否隐藏手机号
    private Switch hidePhoneSwitch;
    // 屏幕是否为竖屏
    private Switch isVerticalSwitch;
    private LinearLayout lockHaveLightLayout;
    private LinearLayout takeMealTypeLayout;
    private LinearLayout localModeLayout;
    private LinearLayout localModeTwoLayout;
    private LinearLayout localLayout;
    // 取餐码模式
    private LinearLayout takeMealsCodeLayout;
    // 是否启用断网重启
    private Switch netBreakRestartSwitch;
    // 断网重启次数layout控制
    private LinearLayout restartTimesLayout;
    // 串口地址配置Spinner
    private Spinner serialPortSpinner;
    /**
     * Port names from HardwareService, replaced in initData; spinner position i maps to element i,
     * and that element is what gets stored as serialPort.
     */
    private List<String> devicesList = new ArrayList<>();
    private ArrayAdapter<String> spinnerAdapter;
    // 语言配置
    private Spinner languageSpinner;
    private Spinner restartTimesSpinner;
    private ArrayAdapter<String> languageAdapter;
    private ArrayAdapter<Integer> restartTimesAdapter;
    /**
     * Language index loaded from the "language" key; switchLanguage compares each spinner pick
     * against it to decide whether a confirmation dialog is needed.
     */
    private int currentLangu;
    private TextView saveTextView;
    private LinearLayout mealsAutoHeat;
    private LinearLayout mealsAutoLight;

    /**
     * Small-program layout: hides all three local sections and forces homeTakeMeals and homeMeals
     * to false and homeScan to 3, so the following setModeView leaves both checkboxes unchecked
     * and selects no_guide_radio. takeMealTypeLayout is left as it was.
     */
    private void smallProgramMode() {
        localModeTwoLayout.setVisibility(View.GONE);
        localModeLayout.setVisibility(View.GONE);
        localLayout.setVisibility(View.GONE);
        sharedPreferenceHelper.saveBoolean("homeTakeMeals", false);
        sharedPreferenceHelper.saveBoolean("homeMeals", false);
        sharedPreferenceHelper.saveInt("homeScan", 3);
        setModeView();
    }

    /**
     * Cloud layout: hides only localLayout and shows takeMealTypeLayout; localModeLayout and
     * localModeTwoLayout keep whatever visibility they had before, then setModeView reloads the
     * home options.
     */
    private void cloudMode() {
        localLayout.setVisibility(View.GONE);
        takeMealTypeLayout.setVisibility(View.VISIBLE);
        setModeView();
    }

    /**
     * Local layout: shows the three local sections and hides the take-meal type section, then
     * reloads the home options from storage.
     */
    private void defaultMode() {
        localModeTwoLayout.setVisibility(View.VISIBLE);
        localModeLayout.setVisibility(View.VISIBLE);
        localLayout.setVisibility(View.VISIBLE);
        takeMealTypeLayout.setVisibility(View.GONE);
        setModeView();
    }

    /**
     * Copies stored home options into the widgets. homeScan defaults to 2; 2 selects scan_radio, 1
     * selects small_program_radio and any other value, such as the 3 written by smallProgramMode,
     * selects no_guide_radio. These check calls reach onCheckedChanged but are dropped there
     * because nothing is pressed.
     */
    private void setModeView() {

        takeMealsCheckBox.setChecked(sharedPreferenceHelper.getBoolean("homeTakeMeals",false));
        mealsCheckBox.setChecked(sharedPreferenceHelper.getBoolean("homeMeals",false));
        int homeScan = sharedPreferenceHelper.getInt("homeScan", 2);
        if (homeScan == 2) {
            homeScanGuideRadioGroup.check(R.id.scan_radio);
        } else if (homeScan == 1) {
            homeScanGuideRadioGroup.check(R.id.small_program_radio);
        } else {
            homeScanGuideRadioGroup.check(R.id.no_guide_radio);
        }
    }

    private void openAutoHeat() {
        mealsAutoHeatSwitch.setVisibility(View.VISIBLE);
        mealsAutoHeat.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the heat row and unchecks the switch; once initData has attached the autoHeat
     * listener, that uncheck also stores autoHeat as false.
     */
    private void closeAutoHeat() {
        mealsAutoHeatSwitch.setVisibility(View.GONE);
        mealsAutoHeatSwitch.setChecked(false);
        mealsAutoHeat.setVisibility(View.GONE);
    }

    /**
     * Same as closeAutoHeat for the light row: unchecking after the autoLight listener is attached
     * stores autoLight as false.
     */
    private void closeAutoLight() {
        lockHaveLightLayout.setVisibility(View.GONE);
        mealsAutoLightSwitch.setChecked(false);
        mealsAutoLightSwitch.setVisibility(View.GONE);
        mealsAutoLight.setVisibility(View.GONE);
    }

    /**
     * Shows the auto light switch and row; the lock-have-light row stays hidden.
     */
    private void openAutoLight() {
        lockHaveLightLayout.setVisibility(View.GONE);
        mealsAutoLightSwitch.setVisibility(View.VISIBLE);
        mealsAutoLight.setVisibility(View.VISIBLE);
    }

    /**
     * Order matters here: each switch and checkbox is set from storage before its listener is
     * attached, so loading a value does not write it back, while the radio group listeners are
     * attached first but ignore unpressed changes.
     */
    private void initData() {
        backLayout.setOnClickListener(this);

        saveModeRadioGroup.setOnCheckedChangeListener(this);
        homeScanGuideRadioGroup.setOnCheckedChangeListener(this);
        controlPanelRadioGroup.setOnCheckedChangeListener(this);
        mealsModeRadioGroup.setOnCheckedChangeListener(this);
        takeMealsCodeTypeRadioGroup.setOnCheckedChangeListener(this);
        takeMealsModeRadioGroup.setOnCheckedChangeListener(this);

        // saveMode defaults to 1; 1 selects local, 3 small program, and any other value, including
        // 2, cloud.
        int saveMode = sharedPreferenceHelper.getInt("saveMode", 1);
        if (saveMode == 1) {
            saveModeRadioGroup.check(R.id.local_radio);
            defaultMode();
        } else if (saveMode == 3) {
            saveModeRadioGroup.check(R.id.small_program_mode_radio);
            smallProgramMode();
        } else {
            saveModeRadioGroup.check(R.id.cloud_radio);
            cloudMode();
        }
        setModeView();

        mealsCheckBox.setOnCheckedChangeListener((compoundButton, check) -> sharedPreferenceHelper.saveBoolean("homeMeals", check));
        takeMealsCheckBox.setOnCheckedChangeListener((compoundButton, check) -> sharedPreferenceHelper.saveBoolean("homeTakeMeals", check));
        boolean autoLight = sharedPreferenceHelper.getBoolean("autoLight",false);
        mealsAutoLightSwitch.setChecked(autoLight);
        mealsAutoLightSwitch.setOnCheckedChangeListener((compoundButton, check) -> sharedPreferenceHelper.saveBoolean("autoLight",check));
        boolean autoHeat = sharedPreferenceHelper.getBoolean("autoHeat",false);
        mealsAutoHeatSwitch.setChecked(autoHeat);
        mealsAutoHeatSwitch.setOnCheckedChangeListener((compoundButton, check) -> sharedPreferenceHelper.saveBoolean("autoHeat",check));
        boolean isVertical = sharedPreferenceHelper.getBoolean("isVertical",false);
        isVerticalSwitch.setChecked(isVertical);
        // The listener is also fired by the revert below. If false is stored and the user turns
        // the switch on, isChecked true differs and the dialog opens; declining calls
        // setChecked(false), the listener runs with false, finds it equal to the stored value and
        // returns without a second dialog.
        isVerticalSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            boolean storedVertical = sharedPreferenceHelper.getBoolean("isVertical", false);
            if (storedVertical == isChecked) {
                return;
            }
            AlertDialog alertDialog = new AlertDialog(ModeSettingActivity.this, getString(R.string.switch_lock_have_light),true, confirmed -> {
                if (confirmed) {
                    // Saved before disconnecting and rebooting, so the new value is already stored
                    // when the app restarts.
                    sharedPreferenceHelper.saveBoolean("isVertical", isChecked);
                    AliYunIotUtils.getInstance(ModeSettingActivity.this).disConnect();
                    NetworkUtils.getInstance(ModeSettingActivity.this).rebootApp();
                } else {
                    isVerticalSwitch.setChecked(!isChecked);
                }
            });
            alertDialog.show();
        });

        boolean hidePhone = sharedPreferenceHelper.getBoolean("hidePhone", false);
        hidePhoneSwitch.setChecked(hidePhone);
        hidePhoneSwitch.setOnCheckedChangeListener((compoundButton, hpCheck) -> sharedPreferenceHelper.saveBoolean("hidePhone",hpCheck));

        // Defaults to true, so the restart-count row is shown until the user turns this off;
        // visibility is set from the stored value before the listener is attached.
        boolean netBreakRestart = sharedPreferenceHelper.getBoolean("netBreakRestart", true);
        netBreakRestartSwitch.setChecked(netBreakRestart);
        // 根据开关状态设置对应的layout
        setRestartTimesLayout(netBreakRestart);
        netBreakRestartSwitch.setOnCheckedChangeListener((compoundButton, check) -> {
            sharedPreferenceHelper.saveBoolean("netBreakRestart", check);
            setRestartTimesLayout(check);
        });

        boolean mealsScanCustom = sharedPreferenceHelper.getBoolean("mealsScanCustom", false);
        mealsCustomSwitch.setChecked(mealsScanCustom);
        mealsCustomSwitch.setOnCheckedChangeListener((compoundButton, check) -> sharedPreferenceHelper.saveBoolean("mealsScanCustom",check));

        boolean takeMealsScanCustom = sharedPreferenceHelper.getBoolean("takeMealsScanCustom", false);
        takeMealsCustomSwitch.setChecked(takeMealsScanCustom);
        takeMealsCustomSwitch.setOnCheckedChangeListener((compoundButton, check) -> sharedPreferenceHelper.saveBoolean("takeMealsScanCustom",check));

        // controlPanel defaults to -1, and values of 0 or below, or above 4, check no panel and
        // leave the auto light and heat rows at their layout visibility. 1 and 2 show both rows, 3
        // shows light only and 4 neither; closing a row here also stores false for its switch
        // because those listeners are already attached.
        int controlPanel = sharedPreferenceHelper.getInt("controlPanel", -1);
        if (controlPanel > 0) {
            if (controlPanel == 1) {
                controlPanelRadioGroup.check(R.id.stand_panel_radio);
                openAutoLight();
                openAutoHeat();
            } else if (controlPanel == 2) {
                controlPanelRadioGroup.check(R.id.can_panel_radio);
                openAutoLight();
                openAutoHeat();
            } else if (controlPanel == 3) {
                controlPanelRadioGroup.check(R.id.lock_haslight_panel_radio);
                openAutoLight();
                closeAutoHeat();
                
            } else if (controlPanel == 4) {
                controlPanelRadioGroup.check(R.id.lock_nolight_panel_radio);
                closeAutoLight();
                closeAutoHeat();
            }
        }
        
        boolean lockHaveLight = sharedPreferenceHelper.getBoolean("lockHaveLight",false);
        lockHaveLightSwitch.setChecked(lockHaveLight);
        lockHaveLightSwitch.setOnCheckedChangeListener((compoundButton, check) -> sharedPreferenceHelper.saveBoolean("lockHaveLight",check));

        // saveMeals 2 selects mobile and shows the take-meal code row; any other value, including
        // the default 1, selects code and hides it.
        if (sharedPreferenceHelper.getInt("saveMeals", 1) == 2) {
            mealsModeRadioGroup.check(R.id.mobile_radio);
            takeMealsCodeLayout.setVisibility(View.VISIBLE);
        } else {
            takeMealsCodeLayout.setVisibility(View.GONE);
            mealsModeRadioGroup.check(R.id.code_radio);
        }

        // takeMealsCodeType 2 selects suffix; anything else selects random code.
        if (sharedPreferenceHelper.getInt("takeMealsCodeType", 1) == 2) {
            takeMealsCodeTypeRadioGroup.check(R.id.use_suffix_radio);
        } else {
            takeMealsCodeTypeRadioGroup.check(R.id.random_code_radio);
        }

        // takeMealsMode 1, the default, selects small code; anything else selects st_api.
        if (sharedPreferenceHelper.getInt("takeMealsMode", 1) == 1) {
            takeMealsModeRadioGroup.check(R.id.small_code_radio);
        } else {
            takeMealsModeRadioGroup.check(R.id.st_api_radio);
        }

        // The adapter is built around the list returned here; the null check creates it on the
        // first run of initData.
        devicesList = HardwareService.getSupportSerialPort();
        if (spinnerAdapter == null) {
            spinnerAdapter = new ArrayAdapter<>(getApplicationContext(),
                    R.layout.item_spinner, devicesList);
            serialPortSpinner.setAdapter(spinnerAdapter);
        }

        String serialPort = sharedPreferenceHelper.getString("serialPort", "");
        Log.d(TAG, "initData::serialPort:" + serialPort);
        // Turns the stored port name into a spinner index. If the name is not in the list, indexOf
        // gives -1 and that is stored; with an empty name or list the old position is kept.
        if (StringUtils.isNotEmpty(serialPort) && ServiceUtils.isNotEmpty(devicesList)) {
            int position = devicesList.indexOf(serialPort);
            sharedPreferenceHelper.saveInt("serialPortPosition", position);
        }

        // Fires for user picks and also for the selection made just below once the spinner lays
        // out, so both the name and index are rewritten from the list at that position.
        serialPortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d(TAG, "onItemSelected::position:" + i);
                if (ServiceUtils.isNotEmpty(devicesList)) {
                    String s = devicesList.get(i);
                    sharedPreferenceHelper.saveString("serialPort", s);
                    sharedPreferenceHelper.saveInt("serialPortPosition", i);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Defaults to 0, the first port, when nothing has been stored.
        int serialPortPosition = sharedPreferenceHelper.getInt("serialPortPosition", 0);
        serialPortSpinner.setSelection(serialPortPosition);

        //语言配置
        String[] arr = getResources().getStringArray(R.array.language);
        // The language names come from a string array resource, and a spinner position is the
        // value stored under "language".
        if (languageAdapter == null) {
            languageAdapter = new ArrayAdapter<>(getApplicationContext(),
                    R.layout.item_spinner, arr);
            languageSpinner.setAdapter(languageAdapter);

            languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    switchLanguage(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
        // currentLangu must be set before setSelection so the callback for this programmatic
        // selection finds position equal to currentLangu and shows no dialog.
        currentLangu = sharedPreferenceHelper.getInt("language", 0);
        languageSpinner.setSelection(currentLangu);

        //断网重启次数
        Integer[] arr2 = new Integer[10];
        for (int index = 0; index < arr2.length; index++) {
            arr2[index] = index + 1;
        }
        if (restartTimesAdapter == null) {
            restartTimesAdapter = new ArrayAdapter<>(getApplicationContext(),
                    R.layout.item_spinner, arr2);
            restartTimesSpinner.setAdapter(restartTimesAdapter);

            restartTimesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    sharedPreferenceHelper.saveInt("restartTimesValue", arr2[position]);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
        // The stored count defaults to 3 and is turned back into position 2 by subtracting one.
        int saveRestartTimes = sharedPreferenceHelper.getInt("restartTimesValue", 3);
        restartTimesSpinner.setSelection(saveRestartTimes - 1);
    }

    /**
     * 根据断网重启的开关状态设置对应的layout
     * @param netBreakRestart 断网重启的开关状态
     */
    private void setRestartTimesLayout(boolean netBreakRestart) {
        if(netBreakRestart){
            restartTimesLayout.setVisibility(View.VISIBLE);
        }else {
            restartTimesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Binds every field before calling initData, which uses them all, including backLayout bound
     * just above the call.
     */
    private void initView() {
        rightTextView = findViewById(R.id.right_textview);
        titleTextView = findViewById(R.id.title_textview);
        mealsCheckBox = findViewById(R.id.meals_checkbox);
        takeMealsCheckBox = findViewById(R.id.take_meals_checkbox);
        saveModeRadioGroup = findViewById(R.id.save_mode_radiogroup);
        homeScanGuideRadioGroup = findViewById(R.id.home_scan_guide_gadiogroup);
        controlPanelRadioGroup = findViewById(R.id.control_panel_radiogroup);
        mealsModeRadioGroup = findViewById(R.id.save_meals_mode_radiogroup);
        takeMealsCodeTypeRadioGroup = findViewById(R.id.take_meals_code_type_radiogroup);
        takeMealsModeRadioGroup = findViewById(R.id.take_meals_mode_radiogroup);
        mealsAutoLightSwitch = findViewById(R.id.meals_auto_light_switch);
        lockHaveLightSwitch = findViewById(R.id.lock_have_light_switch);
        mealsAutoHeatSwitch = findViewById(R.id.meals_auto_heat_switch);
        mealsCustomSwitch = findViewById(R.id.meals_custom_switch);
        takeMealsCustomSwitch = findViewById(R.id.take_meals_custom_switch);
        hidePhoneSwitch = findViewById(R.id.phone_switch);
        isVerticalSwitch = findViewById(R.id.is_vertical_switch);
        serialPortSpinner = findViewById(R.id.serial_port_spinner);
        localModeTwoLayout = findViewById(R.id.local_mode_two_layout);
        lockHaveLightLayout = findViewById(R.id.lock_have_light_layout);
        takeMealTypeLayout = findViewById(R.id.take_meal_layout);
        localModeLayout = findViewById(R.id.local_mode_layout);
        localLayout = findViewById(R.id.local_layout);
        //取餐码模式
        takeMealsCodeLayout = findViewById(R.id.take_meals_code_layout);
        languageSpinner = findViewById(R.id.language_spinner);
        saveTextView = findViewById(R.id.mode_save_textview);
        netBreakRestartSwitch = findViewById(R.id.net_break_restart_switch);
        restartTimesSpinner = findViewById(R.id.restart_times_spinner);
        mealsAutoHeat = findViewById(R.id.ll_meals_auto_heat);
        mealsAutoLight = findViewById(R.id.ll_meals_auto_light);
        saveTextView.setOnClickListener(this);
        //断网重启次数layout
        restartTimesLayout = findViewById(R.id.restart_times_layout);
    

        titleTextView.setText(R.string.mode_setting);
        backLayout = findViewById(R.id.image_back_layout);
        rightTextView.setVisibility(View.GONE);
        initData();
    }

    /**
     * setContentView must run before initView, since findViewById searches the inflated layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_setting);
        initView();
    }

    /**
     * Only the back row is handled, closing this screen; other clicks routed here do nothing.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.image_back_layout) {
            finish();
        }
    }

    /**
     * Consumes every key event by returning true without calling super, so no key reaches the
     * views or the default back handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return true;
    }

    /**
     * 切换语言
     * @param langu 欲切换的语言
     */
    private void switchLanguage(int langu) {
        LogUtil.d(TAG, "switchLanguage::langu:" + langu + ",currentLangu:" + currentLangu);
        // Equal indices, which include the callback caused by restoring the spinner on decline, do
        // nothing.
        if (langu != currentLangu) {
            AlertDialog alertDialog = new AlertDialog(ModeSettingActivity.this, getString(R.string.switch_language),true, confirmed -> {
                if (confirmed) {
                    LogUtil.d(TAG, "switchLanguage111::langu:" + langu + ",currentLangu:" + currentLangu);
                    sharedPreferenceHelper.saveInt("language", langu);
                    AliYunIotUtils.getInstance(ModeSettingActivity.this).disConnect();
                    NetworkUtils.getInstance(ModeSettingActivity.this).rebootApp();
                } else {
                    // Writes the old index back and resets the spinner; the resulting callback has
                    // position equal to currentLangu and so opens no new dialog. currentLangu is
                    // not updated on confirm because the app reboots.
                    sharedPreferenceHelper.saveInt("language", currentLangu);
                    languageSpinner.setSelection(currentLangu);
                }
            });
            alertDialog.show();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        // Drops changes not caused by a press, such as check calls from initData, setModeView and
        // the dialog reverts below, so they neither store values nor open dialogs.
        if (!findViewById(id).isPressed()) {
            return;
        }
        switch (id) {
            case R.id.local_radio:
                // Local and cloud need confirmation; declining checks the other of the two
                // buttons, and that programmatic check is ignored by the press guard.
                AlertDialog localAlertDialog = new AlertDialog(ModeSettingActivity.this, getString(R.string.handover_message),true, (boolean confirmed)->{
                    if (confirmed) {
                        sharedPreferenceHelper.saveInt("saveMode", 1);
                        defaultMode();
                    } else {
                        saveModeRadioGroup.check(R.id.cloud_radio);
                    }
                });
                localAlertDialog.show();
                break;
            case R.id.cloud_radio:
                AlertDialog alertDialog = new AlertDialog(ModeSettingActivity.this, getString(R.string.handover_message),true, (boolean confirmed) ->{
                    if (confirmed) {
                        sharedPreferenceHelper.saveInt("saveMode", 2);
                        cloudMode();
                    } else {
                        saveModeRadioGroup.check(R.id.local_radio);
                    }
                });
                alertDialog.show();
                break;
            // Small-program mode is stored and applied at once, without a dialog.
            case R.id.small_program_mode_radio:
                sharedPreferenceHelper.saveInt("saveMode", 3);
                smallProgramMode();
                break;
            // homeScan values 1, 2 and 3 match the branches in setModeView.
            case R.id.small_program_radio:
                sharedPreferenceHelper.saveInt("homeScan", 1);
                break;
            case R.id.scan_radio:
                sharedPreferenceHelper.saveInt("homeScan", 2);
                break;
            case R.id.no_guide_radio:
                sharedPreferenceHelper.saveInt("homeScan", 3);
                break;
            // Panel cases store 1 to 4 and toggle rows the same way as the initData branches; the
            // close calls also store false for autoLight or autoHeat.
            case R.id.stand_panel_radio:
                sharedPreferenceHelper.saveInt("controlPanel", 1);
                lockHaveLightLayout.setVisibility(View.GONE);
                openAutoLight();
                openAutoHeat();
                break;
            case R.id.can_panel_radio:
                sharedPreferenceHelper.saveInt("controlPanel", 2);
                lockHaveLightLayout.setVisibility(View.GONE);
                openAutoLight();
                openAutoHeat();
                break;
            case R.id.lock_haslight_panel_radio:
                sharedPreferenceHelper.saveInt("controlPanel", 3);
                lockHaveLightLayout.setVisibility(View.GONE);
                openAutoLight();
                closeAutoHeat();
                break;

            case R.id.lock_nolight_panel_radio:
                sharedPreferenceHelper.saveInt("controlPanel", 4);
                lockHaveLightLayout.setVisibility(View.GONE);
                closeAutoLight();
                closeAutoHeat();
                break;
            // saveMeals 2 shows the take-meal code row and 1 hides it, matching initData.
            case R.id.mobile_radio:
                takeMealsCodeLayout.setVisibility(View.VISIBLE);
                sharedPreferenceHelper.saveInt("saveMeals", 2);
                break;
            case R.id.code_radio:
                takeMealsCodeLayout.setVisibility(View.GONE);
                sharedPreferenceHelper.saveInt("saveMeals", 1);
                break;
            // The remaining cases only store the value for their group: takeMealsCodeType 1 or 2
            // and takeMealsMode 1 or 2.
            case R.id.random_code_radio:
                sharedPreferenceHelper.saveInt("takeMealsCodeType", 1);
                break;
            case R.id.use_suffix_radio:
                sharedPreferenceHelper.saveInt("takeMealsCodeType", 2);
                break;
            case R.id.small_code_radio:
                sharedPreferenceHelper.saveInt("takeMealsMode", 1);
                break;

            case R.id.st_api_radio:
                sharedPreferenceHelper.saveInt("takeMealsMode", 2);
                break;

            default:
                break;
        }
    }
}
