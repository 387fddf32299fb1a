/*
 * Stand-in for the app-locker library's mailer, which no registry serves. E-mail cannot be sent
 * from here, so the message is written to an outbox file in the app's files. See README.md.
 */
package thirdparty.locker.util;

import de.greenrobot.event.EventBus;
import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.model.event.EmailStatusEvent;
import deep.super_.guardian.task.TaskScheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Appends the password message to files/outbox.txt on a background thread, then posts
 * EmailStatusEvent with the outcome.
 */
public class EmailSender {

    /** The pattern, as the picture in attachment. */
    public static void sendEmail(String address, File attachment) {
        send(address, "Your app lock pattern is in the attached picture.\nAttachment: "
                + attachment.getAbsolutePath());
    }

    public static void sendEmail(String address, String password) {
        send(address, "Your app lock password: " + password);
    }

    private static void send(final String address, final String body) {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                EmailStatusEvent.State state = EmailStatusEvent.State.SUCCCESS;
                File outbox = new File(ApplicationEx.getInstance().getFilesDir(), "outbox.txt");
                try (Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), "UTF-8")) {
                    out.write("To: " + address + "\nSubject: App lock password\n\n" + body + "\n\n");
                } catch (IOException e) {
                    state = EmailStatusEvent.State.FAILED;
                }
                EventBus.getDefault().post(new EmailStatusEvent(state));
            }
        });
    }
}
