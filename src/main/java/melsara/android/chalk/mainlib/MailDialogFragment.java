/*
 * Shows a confirmation dialog whose message, mail subject and log text come from the fragment
 * arguments "message", "subject" and "text". Pressing OK writes the text to Log.txt in the app's
 * external cache directory and packs it into Log.zip beside it with zip(). It then turns the zip
 * into a content URI through FileProvider and starts an ACTION_SEND intent that carries it as a
 * zip attachment. Cancel only closes the dialog.
 */
package melsara.android.chalk.mainlib;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MailDialogFragment extends DialogFragment {
    private String mMessage;
    private String mSubject;
    private String mText;
    private final int BUFFER = 1024;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The arguments are read when the dialog is built, so the bundle must carry these keys
        // before the fragment is shown; a missing key leaves the field null.
        mMessage = getArguments().getString("message");
        mSubject = getArguments().getString("subject");
        mText = getArguments().getString("text");
        builder.setMessage(mMessage);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File log_dir = getActivity().getExternalCacheDir();
                File txt_file = new File(log_dir.getPath() + "/Log.txt");
                try {
                    FileWriter out = new FileWriter(txt_file);
                    PrintWriter writer = new PrintWriter(new BufferedWriter(out));
                    writer.print(mText);
                    // Closing the writer flushes the buffered text to disk, which must happen
                    // before zip() reads the file; a write failure is only printed and zipping
                    // still goes on.
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                File zip_file = new File(log_dir.getPath()+"/Log.zip");
                zip(txt_file.getPath(), zip_file);
                // The authority is the package name plus ".provider", which must match the
                // FileProvider declared for the app, and the zip must lie in a path that provider
                // exposes.
                Uri uri = FileProvider.getUriForFile(
                        getActivity(),
                        getActivity().getApplicationContext().getPackageName() + ".provider",
                        zip_file
                );
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("application/zip");
                startActivity(intent);
            }
        });
        builder.setNegativeButton("キャンセル", null);
        return builder.create();
    }

    /**
     * Writes one file into a new zip, naming the entry after the text following the last "/", so
     * ".../cache/Log.txt" becomes entry "Log.txt". It copies BUFFER-sized chunks until read
     * returns -1, and any exception is printed but not rethrown, so callers get no failure signal.
     */
    public void zip(String inputFileSource, File outputFileDestination) {
        try {
            FileOutputStream dest = new FileOutputStream(outputFileDestination);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[BUFFER];
            FileInputStream fi = new FileInputStream(inputFileSource);
            BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
            int b = inputFileSource.lastIndexOf("/");
            ZipEntry entry = new ZipEntry(inputFileSource.substring(b+1));
            out.putNextEntry(entry);
            int count;
            while ((count = origin.read(data, 0, BUFFER)) != -1) {
                out.write(data, 0, count);
            }
            origin.close();
            out.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
