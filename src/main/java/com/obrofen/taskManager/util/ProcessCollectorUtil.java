package com.obrofen.taskManager.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.obrofen.taskManager.IconText;
import com.obrofen.taskManager.taskManager2.util.ActivitiesUtil;
import com.obrofen.taskManager.ui.application.ExcludedListAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Collects the running applications and their figures for the list screens.
 */
public class ProcessCollectorUtil {
    /**
     * User plus System percentage of the last `top` run, such as "12"; null until getCPUInformation
     * has read one.
     */
    public static String CPU_PERCENT = null;

    private static final int DEFAULT_NAME_LENGTH = 25;

    /**
     * Fills displays with the running applications, one row per package.
     *
     * @param memoryList        rows from getMemoryOnlyForRunningApplications, or null
     * @param getMemoryOnly     whether rows take their mem from the memoryList row of the same pid
     * @param showExcludedItems whether excluded applications stay on the list
     */
    public static void getRunningApplications(Context context, PackageManager pManager,
            ExcludedListAdapter mDbHelper, ArrayList<IconText> memoryList, boolean getMemoryOnly,
            ArrayList<IconText> displays, boolean showExcludedItems) {
        displays.clear();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return;
        }
        HashSet<String> seen = new HashSet<String>();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            String[] packages = process.pkgList;
            if (packages == null || packages.length == 0) {
                packages = new String[] {process.processName};
            }
            for (String packageName : packages) {
                if (!seen.add(packageName)) {
                    continue;
                }
                IconText iconText;
                try {
                    ApplicationInfo appInfo = pManager.getApplicationInfo(packageName, 0);
                    iconText = new IconText(
                            shortenApplicationName(pManager.getApplicationLabel(appInfo).toString(), null),
                            pManager.getApplicationIcon(appInfo), process.pid, "", packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    iconText = new IconText(packageName, pManager.getDefaultActivityIcon(),
                            process.pid, "", null, 0);
                }
                iconText.isExcluded = mDbHelper.exists(packageName);
                if (iconText.isExcluded && !showExcludedItems) {
                    continue;
                }
                if (getMemoryOnly && memoryList != null) {
                    for (IconText memory : memoryList) {
                        if (memory.pid == process.pid) {
                            iconText.mem = memory.mem;
                            break;
                        }
                    }
                }
                displays.add(iconText);
            }
        }
    }

    /**
     * The same as the getRunningApplications above, without memory figures.
     */
    public static void getRunningApplications(Context context, PackageManager pManager,
            ExcludedListAdapter mDbHelper, ArrayList<IconText> memoryList,
            ArrayList<IconText> displays, boolean showExcludedItems) {
        getRunningApplications(context, pManager, mDbHelper, memoryList, false, displays,
                showExcludedItems);
    }

    /**
     * Fills informationList with the pid, package and resident memory ("<n>K") of each running
     * application process; mem stays "" where the process status can't be read.
     */
    public static void getMemoryOnlyForRunningApplications(Context context,
            ArrayList<IconText> informationList) {
        informationList.clear();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            String packageName = (process.pkgList != null && process.pkgList.length > 0)
                    ? process.pkgList[0] : process.processName;
            String mem = "";
            ArrayList<String> results = ActivitiesUtil.readInformationFromLinuxCommands(
                    "cat /proc/" + process.pid + "/status", new String[] {"VmRSS:"});
            if (results.size() > 0) {
                // "VmRSS:     23456 kB"
                String[] fields = results.get(0).trim().split("\\s+");
                if (fields.length > 1) {
                    mem = fields[1] + "K";
                }
            }
            informationList.add(new IconText(packageName, null, process.pid, mem, packageName, 0));
        }
    }

    /**
     * Runs `top -n 1` and maps each process name to a row with its cpu ("3%") and mem (its RSS,
     * "23456K"). Also sets CPU_PERCENT from the User and System figures of top's header.
     */
    public static Map<String, IconText> getCPUInformation() throws Exception {
        Map<String, IconText> information = new HashMap<String, IconText>();
        Process process = Runtime.getRuntime().exec("top -n 1");
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try {
            boolean inTable = false;
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.startsWith("User") && trimmed.contains("System")) {
                    // "User 5%, System 3%, IOW 0%, IRQ 0%"
                    String[] fields = trimmed.split("[\\s,%]+");
                    CPU_PERCENT = String.valueOf(Integer.parseInt(fields[1])
                            + Integer.parseInt(fields[3]));
                } else if (trimmed.startsWith("PID")) {
                    inTable = true;
                } else if (inTable && trimmed.length() > 0) {
                    // PID PR CPU% S #THR VSS RSS [PCY] UID Name
                    String[] fields = trimmed.split("\\s+");
                    if (fields.length >= 9) {
                        String name = fields[fields.length - 1];
                        if (!information.containsKey(name)) {
                            IconText iconText = new IconText(name, null,
                                    Integer.parseInt(fields[0]), fields[6], name, 0);
                            iconText.cpu = fields[2];
                            information.put(name, iconText);
                        }
                    }
                }
            }
        } finally {
            reader.close();
            process.destroy();
        }
        return information;
    }

    /**
     * The label of an installed package, or the package name itself when it isn't installed.
     */
    public static String getApplicationName(Context context, String packageName) {
        PackageManager pManager = context.getPackageManager();
        try {
            ApplicationInfo appInfo = pManager.getApplicationInfo(packageName, 0);
            return pManager.getApplicationLabel(appInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    /**
     * Cuts a name longer than maxLength characters (a default when null) and adds "...".
     */
    public static String shortenApplicationName(String name, Integer maxLength) {
        int length = maxLength == null ? DEFAULT_NAME_LENGTH : maxLength;
        if (name == null || name.length() <= length) {
            return name;
        }
        return name.substring(0, length) + "...";
    }
}
