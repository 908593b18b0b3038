/*
 * Manages files under the app's external files directories: it deletes the s2iImage pictures
 * folder, appends upload records as GBK-encoded CSV rows with one file per device and user, lists
 * or deletes the CSV files in the documents directory, and reads a stream into a string.
 * writeUploadRecord stores the path and name suffix of the record file it wrote in GlobInfo
 * config, so later code can locate the current record file.
 */
package com.selvara.util;

import android.content.Context;
import android.os.Environment;

import com.selvara.okhttp.nanogrid.model.UploadFileContentModel;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

/**
 * 文件相关工具
 */

public class FileUtil {

    /**
     * 删除获取到的图片
     */
    public static boolean deleteImageFolder(Context context) {
        // Deletes each entry directly inside the folder, stopping with a toast and false at the
        // first failed delete, so a non-empty subdirectory blocks removal; true only when the
        // folder itself is deleted too.
        try {
            // 得到要删除的图片
            File folder = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/s2iImage");
            if (folder.exists() && folder.isDirectory()) {
                // listFiles can return null on an I/O error; the resulting exception is caught and
                // the method returns false.
                File[] files = folder.listFiles();
                for (File file : files) { // 遍历文件夹中的文件并删除
                    if (!file.delete()) { // 删除文件
                        ToastUtil.showToast("删除失败，文件夹中的文件删除失败");
                        return false;
                    }
                }
                if (folder.delete()) {
                    return true;
                } else {
                    return false;
                }
            } else {
                ToastUtil.showToast("删除失败，文件夹不存在或者不是文件夹");
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 根据生成的上传参数, 追加写入到指定文件中
     */
    public static void writeUploadRecord(Context context, UploadFileContentModel model) {
        // Appends one row to <deviceName>_<username>.csv in the documents directory, e.g. device
        // "devA" with a null username goes to devA_default.csv; a newly created file first gets a
        // summary line and a column header line.
        try {
            File extDocDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            boolean newFile = true;
            BufferedWriter bw = null;
            String username = model.getUsername();
            if (username == null) {
                username = "default";
            }
            String fileNameSuffix = model.getDeviceName() + "_" + username;
            String fileName = "/" + fileNameSuffix + ".csv";
            File filePath = null;
            File[] files = extDocDir.listFiles();
            // Only an existing file whose name is exactly the suffix plus ".csv" counts as a match.
            for (File file : files) {
                if (file.getName().equals(fileNameSuffix + ".csv")) {
                    filePath = file;
                    newFile = false;
                    break;
                }
            }
            if (newFile) {
                filePath = new File(extDocDir.getAbsolutePath(), fileName);
                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath, true), "GBK"));
                bw.write("最大zoom：" + "," + GlobInfo.MAX_ZOOM + "," + "最大放大倍率：" + GlobInfo.getConfigValue("max_zoom_ratio", 0));
                bw.newLine();
                bw.write("手机型号,用户名,全球唯一序列号,解码ID,解码结果,解码分值,解码纳米值,纹理值纹理组名Debug信息,detect信息");
                bw.newLine();
            }
            // Recorded even when an existing file was reused, so the stored path always points at
            // the file just written.
            GlobInfo.setConfigValue("uploadFilePath", filePath.getAbsolutePath());
            GlobInfo.setConfigValue("uploadFileNameSuffix", fileNameSuffix);
            if (bw == null)
                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath, true), "GBK"));
            // Fields are joined with bare commas and no quoting, so a comma inside a value shifts
            // later columns; the row writes the raw username, which prints as "null" while the
            // file name uses "default". The leading single quote before the serial number is the
            // spreadsheet convention for reading a cell as text.
            String fileContent = model.getDeviceName() + "," + model.getUsername() + ",'" + model.getSerialNumber() + "," + model.getDecodeId() + "," + model.getDecodeResult() + "," + model.getImageQuality() + "," + model.getNanoCount() + "," + model.getEpicValue() + "," + model.getEpicSampleName() + "," + model.getDebugInfo() + "," + model.getDetectInfo();
            bw.write(fileContent);
            bw.newLine();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 列出或删除所有的csv文件
     *
     * @param delete 为ture删除, false列出
     */
    public static String listOrDeleteCsvFiles(Context context, boolean delete) {
        // In list mode, returns every .csv name, one per line; in delete mode, returns only the
        // names actually deleted plus a summary, e.g. three CSV files with two deleted give two
        // names and a count of 2.
        File documentsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        StringBuilder result = new StringBuilder();
        int fileDeleteCount = 0;

        File[] files = documentsDir.listFiles();
        for (File file : files) {
            String fileName = file.getName();
            if (fileName.endsWith(".csv")) {
                boolean isSuccess = true;

                if (delete) {
                    isSuccess = file.delete();
                    if (isSuccess) fileDeleteCount++;
                }
                // 追加到结果字符串中
                if (isSuccess) {
                    result.append(fileName);
                    result.append("\n");
                }
            }
        }

        // 删除模式下，追加删除结果
        if (delete) {
            // The count covers successful deletions only, so the "all deleted" message reports
            // only files that really were removed.
            if (fileDeleteCount > 0) {
                result.append("共找到").append(fileDeleteCount).append("个符合要求的文件，并全部")
                        .append("删除成功。");
            } else {
                result.append("未找到符合要求的文件。");
            }
        }
        return result.toString();
    }

    /**
     * InputStream转换成String
     *
     * @return 读取到的字符串
     */
    public static String readStreamToString(InputStream inputStream) throws IOException {
        // Reads one byte at a time until end of stream and decodes the bytes with the platform
        // default charset; the stream is left open for the caller to close.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i;
        while ((i = inputStream.read()) != -1) {
            baos.write(i);
        }

        return baos.toString();
    }
}
