package com.taltetec.ble.carcover2.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.RawRes;
import android.view.LayoutInflater;
import android.view.View;

/**
 * 弹窗与警报铃声工具
 */
public class MyUtils {

    public interface DialogAble {
        /**
         * Binds the dialog's views before it shows.
         */
        void onDataSet(View layout, AlertDialog dialog);
    }

    /**
     * Shows layoutId in a dialog and returns it. judgeId is the layout's root, ll_dialog_judge.
     */
    public static AlertDialog showDialog(Context context, boolean cancelable, @LayoutRes int layoutId, @IdRes int judgeId, DialogAble dialogAble) {
        View layout = LayoutInflater.from(context).inflate(layoutId, null);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(layout.findViewById(judgeId))
                .setCancelable(cancelable)
                .create();
        dialogAble.onDataSet(layout, dialog);
        dialog.show();
        return dialog;
    }

    public static MediaPlayer playAlarmRingtone(Context context, @RawRes int resId, boolean isLooping) {
        MediaPlayer mediaPlayer = MediaPlayer.create(context, resId);
        mediaPlayer.setLooping(isLooping);
        mediaPlayer.start();
        return mediaPlayer;
    }

    /**
     * Stops a playing ringtone; null or an idle player is left as it is.
     */
    public static void stopAlertRingtone(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }
}
