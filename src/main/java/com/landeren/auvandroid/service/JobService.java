/*
 * Runs as a foreground service that, on each start, arms an exact wake-up alarm for the next
 * minute boundary and pings two configured hosts. On each start it also checks every stored timing
 * task against the current weekday and HH:mm, and fires the matching action. onCreate posts the
 * required foreground notification and seeds a daily 03:00 reboot task once. Tasks act through the
 * static BaseActivity.hardwareControlService: type "1" drives heating, "2" drives disinfection and
 * "0" reboots the device. Because matching is exact minute equality, a task acts only in the
 * minute whose tick lands on its start or stop time.
 */
package com.landeren.auvandroid.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.landeren.auvandroid.R;
import com.landeren.auvandroid.activity.BaseActivity;
import com.landeren.auvandroid.model.CellStateModel;
import com.landeren.auvandroid.model.TimeTaskModel;
import com.landeren.auvandroid.receiver.AlarmReceiver;
import com.landeren.auvandroid.utils.DateUtil;
import com.landeren.auvandroid.utils.GreenDaoHelper;
import com.landeren.auvandroid.utils.LogUtil;
import com.landeren.auvandroid.utils.ServiceUtils;
import com.ralnovo.model.AUVBoardCellInit;
import com.ralnovo.utils.MMKVUtils;
import com.ralnovo.utils.AUVLogUtil;
import com.ralnovo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 定时任务
 */
public class JobService extends Service {

    private static final String TAG = JobService.class.getSimpleName();

    //创建一个渠道id timeTakId
    String notificationId = "timeTaskID";
    //创建一个渠道名字
    String notificationName = "timeTask";
    //创建一个通知管理器
    NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * On 8.0+ the channel must exist before startForeground, or the notification is rejected.
     * IMPORTANCE_NONE keeps this status notification from sounding or peeking.
     */
    private void startForegroundService() {
        //获取一个通知管理器
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//8.0以上的系统要求
            NotificationChannel channel = new NotificationChannel(notificationId, notificationName,
                    NotificationManager.IMPORTANCE_NONE);
            //创建渠道
            notificationManager.createNotificationChannel(channel);
        }
        // startForeground needs a non-zero id, so 1 is used.
        startForeground(1, getNotification());
    }


    //写一个获取Notification 的方法
    private Notification getNotification() {

        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("定时任务")
                .setContentText("定时任务正在运行...");

        // The channel id is set only on 8.0+, where it must match the channel created in
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//android8.0之上对系统的限制
            builder.setChannelId(notificationId);
        }

        return builder.build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground status comes first, then the reboot task is seeded, so the row exists before
        // the first onStartCommand reads the task list.
        startForegroundService();
        timeToRestart();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The alarm is one-shot (set, not setRepeating), so each start arms only the single next
        // tick.
        if (alarmManager != null) {
            // Each start schedules the next tick at the start of the next wall-clock minute, on the
            // boot-relative clock, so handling time and delivery latency do not add up to a skipped minute.
            long triggerTime = SystemClock.elapsedRealtime() + 60 * 1000 - System.currentTimeMillis() % (60 * 1000);
            // Example: if currentTimeMillis % 60000 is 12345, the alarm is set 47655 ms after the
            // current elapsed time, which is the next full minute.
            AUVLogUtil.d(TAG, "onStartCommand::triggerTime: " + triggerTime);
            Intent alarmIntent = new Intent(this, AlarmReceiver.class);
            alarmIntent.setAction(AlarmReceiver.ACTION_TIME_TASK);
            // The same action and request code 0 give back the same PendingIntent, so a new start
            // replaces the pending alarm instead of stacking a second one.
            PendingIntent pending = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
            // setExactAndAllowWhileIdle still fires in Doze. setExact covers 4.4+, where plain set
            // became inexact. Plain set is exact only before 4.4.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pending);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pending);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pending);
            }
        }
        // When MMKV has no stored host, the default given here is pinged.
        ServiceUtils.pingServer(MMKVUtils.getInstance().getString("pingHost", "www.baidu.com"));
        ServiceUtils.pingServer(MMKVUtils.getInstance().getString("pingIotHost", "YOUR_PRODUCT_KEY.iot-as-mqtt.cn-shanghai.aliyuncs.com"));
        // Scheduling comes before task handling, so a reboot or an exception in a task does not
        // leave the next minute unarmed.
        handTimingTask();
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * 获取主板列表
     */
    private List<AUVBoardCellInit> getBoardList() {
        // One entry per board number from the database, with the cell count taken from the number
        // of cell-state rows for that board. The list is empty when there are no boards.
        List<AUVBoardCellInit> cellInitList = new ArrayList<>();
        List<Integer> boardNoList = GreenDaoHelper.getInstance(getApplicationContext()).getMainBoardCount();
        if (ServiceUtils.isNotEmpty(boardNoList)) {
            for (Integer boardNo : boardNoList) {
                List<CellStateModel> cellStateModelList = GreenDaoHelper.getInstance(getApplicationContext()).getCellStateList(boardNo);
                AUVBoardCellInit cellInit = new AUVBoardCellInit();
                cellInit.setBoardNo(boardNo);
                cellInit.setCellCount(cellStateModelList.size());
                cellInitList.add(cellInit);
            }
        }
        return cellInitList;
    }


    /**
     * Seeds the 03:00 reboot task by its fixed id and returns early when the row already exists,
     * so an existing row keeps its current values.
     */
    private void timeToRestart() {
        //判断是否存在凌晨3点重启的任务，没有的话机进行添加
        TimeTaskModel timeTaskModel = GreenDaoHelper.getInstance(getApplicationContext()).getTimeTaskById(999999999999999999L);
        if (timeTaskModel != null) {
            return;
        }
        timeTaskModel = new TimeTaskModel();
        timeTaskModel.setId(999999999999999999L);
        timeTaskModel.setTaskStartTime("03:00");
        // Type "0" selects the reboot branch in handSingalTimingTask. The every_day string selects
        // the every-day date match. No stop time is set, and the reboot branch never reads one.
        timeTaskModel.setTaskType("0");
        timeTaskModel.setTaskDate(getString(R.string.every_day));
        GreenDaoHelper.getInstance(getApplicationContext()).insertTimeTask(timeTaskModel);
    }


    /**
     * 循环定时任务
     */
    private void handTimingTask() {
        List<TimeTaskModel> timeTaskModels = GreenDaoHelper.getInstance(getApplicationContext()).getTimingList();
        if (ServiceUtils.isNotEmpty(timeTaskModels)) {
            for (TimeTaskModel timeTaskModel : timeTaskModels) {
                handSingalTimingTask(timeTaskModel);
            }
        }
    }

    /**
     * 处理单个定时消息
     */
    private void handSingalTimingTask(TimeTaskModel timeTaskModel) {
        // With no hardware service, every task is skipped, including the reboot task.
        if (BaseActivity.hardwareControlService == null) return;
        if (timeTaskModel == null) return;

        boolean isTask = false;//标记今天是否需要执行定时任务
        String taskDate = timeTaskModel.getTaskDate();//任务设置的日期
        LogUtil.d(TAG, "handSingalTimingTask::startTime:" + timeTaskModel.getTaskStartTime() + "" +
                ",stopTime:" + timeTaskModel.getTaskStopTime());
        // A date equal to the every_day string runs daily. Otherwise the task runs when taskDate
        // contains today's weekday character, e.g. "一三五" matches on Monday, when getWeek returns
        // "一".
        if (getString(R.string.every_day).equals(taskDate)) {//每天执行
            isTask = true;
        } else if (taskDate.contains(DateUtil.getWeek())) {
            isTask = true;
        }
        if (isTask) {
            // Matching is exact string equality on HH:mm, so a start time stored as "3:00" never
            // matches "03:00".
            String nowTime = DateUtil.getCurDate(DateUtil.TIME_FORMAT);//获取当前时间
            if ("1".equals(timeTaskModel.getTaskType())) {
                if (nowTime.equals(timeTaskModel.getTaskStartTime())) {
                    BaseActivity.hardwareControlService.openAllHeating();
                }
                // Start and stop are checked separately. If both equal the current minute, the
                // task opens and then closes in the same tick.
                if (nowTime.equals(timeTaskModel.getTaskStopTime())) {
                    BaseActivity.hardwareControlService.closeAllHeating();
                }
            } else if ("2".equals(timeTaskModel.getTaskType())) {
                if (nowTime.equals(timeTaskModel.getTaskStartTime())) {
                    BaseActivity.hardwareControlService.openAllDisinfect();
                }
                if (nowTime.equals(timeTaskModel.getTaskStopTime())) {
                    BaseActivity.hardwareControlService.closeAllDisinfect();
                }
            } else if ("0".equals(timeTaskModel.getTaskType())) {
                if (nowTime.equals(timeTaskModel.getTaskStartTime())) {
                    //重启
                    Utils.rebootDevice();
                }
            }
        }
    }

}
