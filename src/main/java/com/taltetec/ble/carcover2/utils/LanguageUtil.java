package com.taltetec.ble.carcover2.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.taltetec.ble.carcover2.comm.Constants;
import com.taltetec.ble.carcover2.event.ChangeLanguageEvent;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * 切换语言
 */
public class LanguageUtil {

    /**
     * Saves code (zh, tw or en), applies it to context's resources and tells each open
     * BleBaseActivity, which applies it too. The caller recreates its screen to show it.
     */
    public static void changeLanguage(String code, Context context) {
        SpHelper.putCommit(Constants.CURRENT_LANGUAGE, code);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        if (Constants.CHANGE_LANGUAGE_CHINA.equals(code)) {
            configuration.setLocale(Locale.SIMPLIFIED_CHINESE);
        } else if (Constants.CHANGE_LANGUAGE_TAIWAN.equals(code)) {
            configuration.setLocale(Locale.TAIWAN);
        } else {
            configuration.setLocale(Locale.ENGLISH);
        }
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        EventBus.getDefault().post(new ChangeLanguageEvent(code));
    }
}
