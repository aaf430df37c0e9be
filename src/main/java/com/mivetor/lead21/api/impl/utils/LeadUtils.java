/*
 * Static helpers for book storage. getTmpCachePath and getDataPath choose the folders where books
 * live and create them when called. unZipToFolder unpacks a downloaded archive into such a folder,
 * and deleteFolder removes one recursively. decrypt, given the key from getProcessKey, deciphers
 * book files read from there.
 */
package com.mivetor.lead21.api.impl.utils;

import android.content.res.Resources;
import android.os.Environment;

import com.mivetor.lead21.api.Lead21;
import com.mivetor.lead21.api.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

public final class LeadUtils {

    /**
     * The lead root: <sdcard>/lead/ when external storage is mounted, else <filesDir>/lead/,
     * created if missing. The same folder as kwb's FileUtil.getTmpCachePath().
     */
    public static String getTmpCachePath() {
        String path;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            path = Environment.getExternalStorageDirectory().getPath() + "/lead/";
        } else {
            path = Lead21.getContext().getFilesDir().getAbsolutePath() + "/lead/";
        }
        // The mkdirs result is not checked, so the path string is returned whether or not the
        // folder now exists; getDataPath checks its own subfolder separately.
        new File(path).mkdirs();
        return path;
    }

    /**
     * Folder of the downloaded books, ending with "/"; null when it cannot be created.
     */
    public static String getDataPath() {
        String path = getTmpCachePath() + "data/";
        File dir = new File(path);
        // An existing directory is accepted as is; otherwise mkdirs must succeed, so a plain file
        // already sitting at that path makes this return null.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return path;
    }

    /**
     * Extracts every entry of the zip under destFolder, keeping the entry paths.
     */
    public static void unZipToFolder(String zipPath, String destFolder) throws IOException {
        ZipFile zip = new ZipFile(zipPath);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names may contain subfolders: an entry named "book/page1.png" is written
                // to destFolder/book/page1.png.
                File target = new File(destFolder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are created here because a zip need not list a directory entry
                // before the files inside it.
                target.getParentFile().mkdirs();
                InputStream in = zip.getInputStream(entry);
                OutputStream out = new FileOutputStream(target);
                try {
                    IOUtils.copy(in, out);
                } finally {
                    // Both streams are closed in finally even when the copy throws; the outer
                    // finally then closes the ZipFile.
                    out.close();
                    in.close();
                }
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Depth-first: children go before the folder itself, because File.delete only removes empty
     * directories. For a plain file listFiles returns null, so the file is deleted directly.
     */
    public static void deleteFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteFolder(f);
            }
        }
        folder.delete();
    }

    /**
     * Book files are stored enciphered with AES/ECB/PKCS5Padding under the key of
     * getProcessKey().
     */
    public static byte[] decrypt(byte[] data, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The UTF-8 bytes of the key string are used as the raw AES key, so their count must be a
        // valid AES key length (16, 24 or 32) or init throws.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        return cipher.doFinal(data);
    }

    public static String getProcessKey() {
        Resources res = Lead21.getContext().getResources();
        // The two dimensions enter the text as pixel sizes from getDimensionPixelSize, which
        // converts by the display metrics; for density-dependent units the resulting string can
        // therefore differ between screen densities.
        return res.getString(R.string.leadi) + res.getDimensionPixelSize(R.dimen.leadg)
                + res.getString(R.string.leadn) + res.getDimensionPixelSize(R.dimen.leadj)
                + res.getString(R.string.leadz);
    }
}
