/*
 * Callback carrying an integer result code and a file path to its implementer.
 */
package com.sytelor.gemini.data;

public interface BackupRestoreCallback {
    void backupRestoreCallback(int result, String filePath);
}
