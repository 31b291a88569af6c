/*
 * Holds a printer's product model, application name and serial version, parsed from text such as
 * PR:xxx,AN:xxx,SV:xxx; any field not found keeps its default.
 */
package com.eltarix.sdk.PrinterUpdate;

public class VersionInfo {

    public String productModel;// 生产型号
    public String applicationName;// 应用程序名称
    public String serialVersion;// 序列号

    public VersionInfo() {
        productModel = "未知";
        applicationName = "未知";
        serialVersion = "未知";
    }

    public int parse(byte data[]) {
        // Decodes with the platform default charset.
        String temp = new String(data);
        return parse(temp);
    }

    /**
     * orientation is not read, so this behaves like parse(byte[]).
     */
    public int parse(byte data[], int orientation) {
        String temp = new String(data);
        return parse(temp);
    }

    /*
     * 解析形如 PR:xxx,AN:xxx,SV:xxx 的版本信息
     */

    public int parse(String temp) {
        String[] s1 = temp.split(",");

        for (String element : s1) {
            String[] sub = element.split(":");
            // Only items with exactly one colon count, so SV:1:2 is skipped; unknown keys are
            // ignored, and for a repeated key the last value wins.
            if (sub.length == 2) {
                if (sub[0].equals("PR")) {
                    this.productModel = sub[1];
                }
                if (sub[0].equals("AN")) {
                    this.applicationName = sub[1];
                }
                if (sub[0].equals("SV")) {
                    this.serialVersion = sub[1];
                }
            }
        }

        // Returns 1 for every input.
        return 1;
    }
}
