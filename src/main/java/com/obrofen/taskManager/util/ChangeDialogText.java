/*
 * Returns a constant string: a version heading, then one change per line, each starting with "- "
 * and separated by newlines.
 */
package com.obrofen.taskManager.util;

/**
 * The text of the change-log dialog.
 */
public class ChangeDialogText {
    public static String getChangeDialogText() {
        return "版本 4.0:\n"
                + "- 新的主页: 电池, 存储和快捷按钮\n"
                + "- 正在运行的应用可按名称和内存排序\n"
                + "- 手机, SD 卡和卸载标签\n"
                + "- 系统信息: 存储图表, 内存和 CPU 使用率\n"
                + "- 平板电脑界面: 大小, CPU 和内存列\n"
                + "- 可选择如何结束应用";
    }
}
