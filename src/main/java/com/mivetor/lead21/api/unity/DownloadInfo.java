/*
 * Plain mutable holder for one download's source, target path, byte progress and status.
 */
package com.mivetor.lead21.api.unity;

public class DownloadInfo {
    public String url;
    public String savePath;
    public long totalSize;
    public long currentSize;
    public int status;
}
