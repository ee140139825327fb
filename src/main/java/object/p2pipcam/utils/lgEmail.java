package object.p2pipcam.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dorsavik.s680.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/**
 * Sends log files to the developers by email: the phone's mail app opens with the address, the
 * subject and the logs' text as the body. The logs are read before the callback runs, so its
 * caller may delete them then.
 */
public class lgEmail {

    public interface Callback {
        void onSendEailCbk(boolean ok);
    }

    /**
     * ok is false when no log could be read or no mail app is there.
     */
    public void lgSendEmail(Context context, String subject, List<String> files, Callback callback) {
        StringBuilder body = new StringBuilder();
        for (String file : files) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                body.append("==== ").append(file.substring(file.lastIndexOf('/') + 1)).append(" ====\n");
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line).append('\n');
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        boolean ok = body.length() > 0;
        if (ok) {
            Intent intent = new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("mailto:" + context.getString(R.string.lg_email_address)));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body.toString());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ok = false;
            }
        }
        if (callback != null) {
            callback.onSendEailCbk(ok);
        }
    }
}
