/*
 * Receiver for incoming SMS broadcasts that reboots the device when the message text contains a
 * fixed command phrase. It decodes the pdus array into SmsMessage objects, then joins their
 * bodies, senders and formatted receive times, and logs them. The last part's timestamp is saved
 * under smsReceiveTime. A broadcast whose timestamp equals the saved one is skipped, so a repeated
 * delivery of the same message does not reboot twice.
 */
package com.landeren.auvandroid.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.ralnovo.utils.AUVLogUtil;
import com.ralnovo.utils.MMKVUtils;
import com.ralnovo.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CommandReceiver extends BroadcastReceiver {

    public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AUVLogUtil.e(CommandReceiver.class.getSimpleName(), "action : " + action);
        if (SMS_RECEIVED_ACTION.equals(action)) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                //提取短信的内容pdus
                Object[] pdus = (Object[]) bundle.get("pdus");
                SmsMessage[] messages = null;

                if (pdus != null) {
                    messages = new SmsMessage[pdus.length];
                    /*
                    利用循环把pdus的内容转到messages中，这里需要用到createFromPdu把pdu的内容转换一下
                     */
                    for (int i = 0; i < messages.length; i++) {
                        messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    }
                    StringBuilder body = new StringBuilder();
                    // Stays -1 only when pdus is empty. The body is then empty too, so the reboot
                    // check cannot match.
                    long time = -1;
                    StringBuilder phoneNumber = new StringBuilder();
                    StringBuilder receiveData = new StringBuilder();

                    for (SmsMessage message : messages) {
                        // Overwritten on each pass, so after the loop it holds the last part's
                        // timestamp, which is the value compared and saved below.
                        time = message.getTimestampMillis();
                        body.append(message.getMessageBody()); //返回短信内容
                        phoneNumber.append(message.getOriginatingAddress()); //短信发送方号码
                        // hh is the 12-hour field and the pattern has no AM/PM marker, so 1 am and
                        // 1 pm both print as 01.
                        receiveData.append(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS").format(new Date(time))); //短信接收时间
                    }
                    // 同一时间戳的短信只处理一次
                    long smsReceiverTime = MMKVUtils.getInstance().getLong("smsReceiveTime", -1);
                    // A saved value of 0 or less, such as the default -1 on first run, always lets
                    // the message through. For example, with 1700 saved, a new time of 1700 is
                    // skipped, while 1800 is processed and saved.
                    if (smsReceiverTime <= 0 || time != smsReceiverTime) {
                        MMKVUtils.getInstance().saveLong("smsReceiveTime", time);
                        AUVLogUtil.e(this.getClass().getSimpleName(), "phoneNumber : " + phoneNumber);
                        AUVLogUtil.e(this.getClass().getSimpleName(), "receiveData : " + receiveData.toString());
                        AUVLogUtil.e(this.getClass().getSimpleName(), "content : " + body.toString());
                        // The phrase is matched anywhere in the joined body of all parts, so it
                        // still matches when it spans a part boundary.
                        if (body.toString().contains("重启设备")) {
                            Utils.rebootDevice();
                        }
                    }
                }
            }
        }
    }
}
