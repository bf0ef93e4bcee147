/*
 * A version number with its release notes and download URL, ordered by comparing the first three
 * dot-separated parts as integers.
 */
package com.sylatia.switcher.domain;

public class VersionInfo implements Comparable<VersionInfo> {

    public static final String VERSION_NO_SPLIT_CHAR = "\\.";

    private String versionNo;// 版本号
    private String remark; // 版本说明
    private String url; // 下载地址

    public VersionInfo() {
    }

    public VersionInfo(String versionNo) {
        this.versionNo = versionNo;
    }

    public String getVersionNo() {
        return versionNo;
    }

    public void setVersionNo(String versionNo) {
        this.versionNo = versionNo;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 比较两个版本大小
     * <p>
     * version = 1：前一个版本大于后一个版本；<br>
     * version = -1：前一个版本小于后一个版本；<br>
     * version = 0：两个版本相同
     */
    @Override
    public int compareTo(VersionInfo vInfo) {
        int version = 0;

        // split takes a regex, which is why the separator is the escaped dot.
        String[] versionCurent = this.versionNo.split(VERSION_NO_SPLIT_CHAR);// 主分隔符为.
        String[] versionNewest = vInfo.getVersionNo().split(VERSION_NO_SPLIT_CHAR);

        // Example: "1.2.10" against "1.3.0" is equal at part 0, then 2 < 3 gives -1. Numbers
        // compare as integers, so 10 beats 9. Parts after the third are ignored. Fewer than three
        // parts throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
        // NumberFormatException.
        for (int i = 0; i < 3; i++) {
            if (Integer.valueOf(versionCurent[i]) > Integer.valueOf(versionNewest[i])) {
                version = 1;
                break;
            } else if (Integer.valueOf(versionCurent[i]) < Integer.valueOf(versionNewest[i])) {
                version = -1;
                break;
            }
        }
        return version;
    }
}
