package phone;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorDelegate;
import org.microemu.microedition.io.PushRegistryDelegate;

/**
 * Stand-in for the phone network and the phone's owner settings, given to MicroEmulator with
 * {@code --impl phone.Phone}. Its settings are system properties:
 * <ul>
 * <li>phone.number: this phone's own number (4477123456 by default). A text message sent to it
 * with a port reaches the connection that listens on that port; until one listens, it waits, and
 * the push registry lists the port.</li>
 * <li>phone.push: a port on which one message waits at the start, as a message that came in
 * while the application was closed.</li>
 * <li>phone.grant: the permissions that the owner set to "always allowed", separated by commas.</li>
 * </ul>
 * A message to any other number is only recorded in {@link #sent}: nobody answers it.
 */
public class Phone implements ImplementationInitialization, ConnectorDelegate, PushRegistryDelegate {

    /** The messages sent to other numbers, as "number: text". */
    public static final List<String> sent = new ArrayList<>();
    private static final Map<String, List<Message>> waiting = new HashMap<>();
    private static final Map<String, Sms> listening = new HashMap<>();

    public void registerImplementation(Map params) {
        ImplFactory.registerGCF("sms", this);
        ImplFactory.register(PushRegistryDelegate.class, this);
        for (String permission : System.getProperty("phone.grant", "").split(",")) {
            if (!permission.trim().isEmpty()) {
                MIDletSystemProperties.setPermission(permission.trim(), 1);
            }
        }
        if (System.getProperty("phone.push") != null) {
            deliver("+440000000000", ownNumber() + ":" + System.getProperty("phone.push"), "");
        }
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    static String ownNumber() {
        return System.getProperty("phone.number", "4477123456");
    }

    /**
     * Carries a text message over the network.
     * @param from the sender's number
     * @param to the receiver's number, followed by ':' and a port for a message to an application
     */
    public static synchronized void deliver(String from, String to, String text) {
        String number = to.contains(":") ? to.substring(0, to.indexOf(':')) : to;
        String port = to.substring(number.length());
        if (!number.equals(ownNumber()) || port.isEmpty()) {
            sent.add(to + ": " + text);
            System.out.println("Phone: SMS to " + to + ": " + text);
            return;
        }
        Sms message = new Sms("sms://" + from);
        message.setPayloadText(text);
        Sms listener = listening.get(port);
        if (listener != null) {
            listener.receive(message);
        } else {
            waiting.computeIfAbsent(port, p -> new LinkedList<>()).add(message);
        }
    }

    public Connection open(String name) throws IOException {
        return new Sms(name);
    }

    public Connection open(String name, int mode) throws IOException {
        return open(name);
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return open(name);
    }

    public DataInputStream openDataInputStream(String name) throws IOException {
        throw new ConnectionNotFoundException("No streams on " + name);
    }

    public DataOutputStream openDataOutputStream(String name) throws IOException {
        throw new ConnectionNotFoundException("No streams on " + name);
    }

    public InputStream openInputStream(String name) throws IOException {
        throw new ConnectionNotFoundException("No streams on " + name);
    }

    public OutputStream openOutputStream(String name) throws IOException {
        throw new ConnectionNotFoundException("No streams on " + name);
    }

    public synchronized String[] listConnections(boolean available) {
        List<String> connections = new ArrayList<>();
        for (Map.Entry<String, List<Message>> entry : waiting.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                connections.add("sms://" + entry.getKey());
            }
        }
        return connections.toArray(new String[0]);
    }

    /**
     * Nothing is recorded here, unlike PushRegistry, which lists registered connections. Here
     * listConnections lists only ports that hold waiting messages.
     */
    public void registerConnection(String connection, String midlet, String filter) {
    }

    public boolean unregisterConnection(String connection) {
        return false;
    }

    public String getMIDlet(String connection) {
        return null;
    }

    public String getFilter(String connection) {
        return null;
    }

    public long registerAlarm(String midlet, long time) {
        return 0;
    }

    /**
     * A text message, and the connection "sms://number[:port]" that sends it or "sms://:port"
     * that receives.
     */
    private static class Sms implements MessageConnection, TextMessage {

        private String address;
        private String text;
        private final LinkedList<Message> inbox = new LinkedList<>();
        private MessageListener listener;

        Sms(String address) {
            this.address = address;
            if (address.startsWith("sms://:")) {
                synchronized (Phone.class) {
                    String port = address.substring(6);
                    listening.put(port, this);
                    for (Message message : waiting.getOrDefault(port, new LinkedList<>())) {
                        receive(message);
                    }
                    waiting.remove(port);
                }
            }
        }

        public Message newMessage(String type) {
            return newMessage(type, address);
        }

        public Message newMessage(String type, String address) {
            if (!TEXT_MESSAGE.equals(type)) {
                throw new IllegalArgumentException("Only text messages: " + type);
            }
            return new Sms(address);
        }

        /**
         * Always 1 here, whatever the length of the text. WMA counts the segments that the message
         * needs, and gives 0 if it cannot be sent.
         */
        public int numberOfSegments(Message message) {
            return 1;
        }

        public void send(Message message) {
            deliver(ownNumber(), message.getAddress().substring(6), ((TextMessage) message).getPayloadText());
        }

        void receive(Message message) {
            synchronized (inbox) {
                inbox.add(message);
                inbox.notifyAll();
            }
            notifyListener();
        }

        private void notifyListener() {
            if (listener != null) {
                new Thread(() -> listener.notifyIncomingMessage(this)).start();
            }
        }

        public Message receive() throws IOException {
            synchronized (inbox) {
                while (inbox.isEmpty()) {
                    try {
                        inbox.wait();
                    } catch (InterruptedException e) {
                        throw new java.io.InterruptedIOException();
                    }
                }
                return inbox.removeFirst();
            }
        }

        public void setMessageListener(MessageListener listener) {
            this.listener = listener;
            synchronized (inbox) {
                for (int i = 0; i < inbox.size(); i++) {
                    notifyListener();
                }
            }
        }

        /**
         * Does not wake a blocked receive() here. In WMA, closing the connection makes such a call
         * throw InterruptedIOException.
         */
        public void close() {
            synchronized (Phone.class) {
                listening.values().remove(this);
            }
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        /**
         * Gives the current time at each call. In WMA this is the message's own timestamp, or null
         * when none is set.
         */
        public Date getTimestamp() {
            return new Date();
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
