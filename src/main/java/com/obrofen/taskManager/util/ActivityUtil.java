package com.obrofen.taskManager.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.obrofen.taskManager.R;
import com.obrofen.taskManager.ui.InformationViewActivity;

/**
 * Dialogs and screens that several activities open.
 */
public class ActivityUtil {

    /**
     * The change-log dialog; its Close button cancels it, so a cancel listener set by the caller
     * runs for Close and Back alike.
     */
    public static AlertDialog.Builder getChangeLogDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.change_log));
        builder.setMessage(ChangeDialogText.getChangeDialogText());
        builder.setNegativeButton(activity.getResources().getString(R.string.close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        return builder;
    }

    public static void showChangeLogDialog(Activity activity) {
        getChangeLogDialog(activity).show();
    }

    public static void launchInformationView(Activity activity) {
        Intent intent = new Intent(activity, InformationViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        activity.startActivity(intent);
    }
}
