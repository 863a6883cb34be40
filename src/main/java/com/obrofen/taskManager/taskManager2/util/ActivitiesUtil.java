package com.obrofen.taskManager.taskManager2.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Helpers shared by the activities.
 */
public class ActivitiesUtil {

    /**
     * Runs a command and keeps the lines of its output that start with any of the wanted strings.
     *
     * @param command       the command line to run, such as "cat /proc/meminfo"
     * @param wantedResults the beginnings of the lines to keep
     * @return the matching lines in output order; empty when the command could not be run
     */
    public static ArrayList<String> readInformationFromLinuxCommands(String command, String[] wantedResults) {
        ArrayList<String> results = new ArrayList<String>();
        try {
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    for (String wanted : wantedResults) {
                        if (line.startsWith(wanted)) {
                            results.add(line);
                            break;
                        }
                    }
                }
            } finally {
                reader.close();
                process.destroy();
            }
        } catch (IOException e) {
            Log.e("AdvancedTaskManager", "Error executing linux command: " + command, e);
        }
        return results;
    }
}
