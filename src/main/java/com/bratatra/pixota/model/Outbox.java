package com.bratatra.pixota.model;

import com.bratatra.pixota.ui.PixotaMIDlet;
import com.bratatra.pixota.util.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The images waiting to be sent, and the transfer that posts them one by one to the upload server.
 */
public class Outbox implements Runnable {

    private final Logger log = Logger.getLogger("Outbox");
    private final AppState appState;
    // {file URL, product} pairs, the product empty for an album upload.
    final Vector entries = new Vector();
    private Thread transfer;

    Outbox(AppState appState) {
        this.appState = appState;
    }

    /**
     * @return how many images are still to send
     */
    public int getCount() {
        return entries.size();
    }

    /**
     * Queues an image and starts the transfer.
     * @param product the product ordered with the image, or "" for an album upload
     */
    public void add(String fileUrl, String product) {
        synchronized (this) {
            entries.addElement(new String[] {fileUrl, product});
        }
        start();
    }

    synchronized void start() {
        // At most one transfer thread runs. transfer is null exactly when none runs.
        if (transfer == null) {
            transfer = new Thread(this);
            transfer.start();
        }
    }

    /**
     * Sends the entries in order. A failure stops the transfer and raises "connection_failure";
     * the entry stays first in line until start() runs again.
     */
    public void run() {
        while (true) {
            String[] entry;
            synchronized (this) {
                if (entries.isEmpty()) {
                    transfer = null;
                    return;
                }
                // The entry is only peeked here. It is removed after a successful send, so a
                // failure leaves it first in line.
                entry = (String[]) entries.elementAt(0);
            }
            try {
                send(entry);
            } catch (IOException e) {
                log.error("run(), IOException: " + e);
                synchronized (this) {
                    // Cleared before the event, so a listener that calls start() gets a new
                    // thread.
                    transfer = null;
                }
                appState.raise("connection_failure", e);
                return;
            }
            synchronized (this) {
                // removeElement() matches this very array, since arrays compare by identity. An
                // equal pair queued later stays.
                entries.removeElement(entry);
            }
        }
    }

    private void send(String[] entry) throws IOException {
        byte[] data = appState.readFile(entry[0]);
        // An unreadable file returns normally, so it is removed and never retried.
        if (data == null) {
            log.error("send(), dropped unreadable file " + entry[0]);
            return;
        }
        HttpConnection connection = (HttpConnection) Connector.open(PixotaMIDlet.uploadUrl
                + "?number=" + appState.getMobileNumber() + "&source=" + PixotaMIDlet.source + "&product=" + entry[1]);
        try {
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = connection.openOutputStream();
            out.write(data);
            out.close();
            // Any status but 200 counts as a failure and stops the transfer.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            log.debug("send(), sent " + entry[0]);
        } finally {
            connection.close();
        }
    }
}
