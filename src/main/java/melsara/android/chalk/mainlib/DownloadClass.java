/*
 * Downloads one URL to one file path in the background. The constructor starts the task at once,
 * so creating the object is the whole call. Failures are only printed, and nothing tells the
 * caller when the download finishes or whether it succeeded.
 */
package melsara.android.chalk.mainlib;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

public class DownloadClass {

    /**
     * Arguments reach doInBackground in this order: args[0] is the URL and args[1] is the target
     * file path.
     */
    public DownloadClass(String urlString, String saveFileName){
        ConnectTask task = new ConnectTask();
        task.execute(urlString,saveFileName);
    }

    public class ConnectTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            // 非同期処理の前にUIスレッドで必要な処理を実装
        }

        @Override
        protected Void doInBackground(String... args) {
            URL url = null;
            try {
                // A malformed URL is only printed, and nothing is downloaded.
                url = new URL(args[0]);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }
            // FileUtils.copyURLToFile creates missing parent directories and overwrites an
            // existing file.
            File file = new File(args[1]);
            try {
                FileUtils.copyURLToFile(url, file);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // 非同期処理での進捗状況をUIスレッドで実装
        }

        @Override
        protected void onPostExecute(Void result) {
            // 非同期処理の後にUIスレッドで必要な処理を実装
        }

        @Override
        protected void onCancelled() {
            // キャンセル時にUIスレッドで必要な処理を実装
        }
    }
}
