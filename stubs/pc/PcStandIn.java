package pc;

import com.Lenovo.bluetoothforpc.utils.CommonUtil;
import com.Lenovo.bluetoothforpc.utils.SecurityObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

/**
 * A plain stand-in for the PC program, which is another product: it plays the PC's end of one
 * RFCOMM connection over its two streams. Every message is one RSA block of 256 bytes; the
 * plaintext is session id, PC sequence, phone sequence (little-endian), the 4-letter command and
 * its parameter. It answers the key exchange (AKY0/AKY1 with WKY0/WKY1) with a key pair of its own,
 * SEQN with SESS, USNM with its user name and PSWD with P:SS or P:FF; it keeps every message of the
 * phone that has the right session and sequence, drops the others, and sends any command it is
 * told to. The phone's UPAI (its own, or its answer to the PC's) returns it to the key exchange,
 * and the PC, having forgotten the phone, hangs up: it stops reading, closes its end and ends the
 * thread that wrote its messages, so that the phone's next read fails as on a lost link.
 */
public class PcStandIn {

    private static final SecureRandom RANDOM = new SecureRandom();

    private OutputStream out;
    /** Writes this connection's messages, so that the link ends when it does. */
    private ExecutorService writer;
    private final String userName;
    private final String password;
    private final KeyPair pcKeys;
    private final String pcKeyPem;

    private StringBuilder phoneKeyPem = new StringBuilder();
    private Key encryptKey = SecurityObject.publicKey(SecurityObject.STABLE_PUBLIC_KEY);
    private Key decryptKey = SecurityObject.privateKey(SecurityObject.STABLE_PRIVATE_KEY);
    private int sessionId;
    private int pcSeq;
    private int phoneSeq;

    /** Each kept message of the phone as {command, parameter}. */
    private final List<String[]> received = new ArrayList<String[]>();
    private int dropped;

    public PcStandIn(String userName, String password) {
        this.userName = userName;
        this.password = password;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            pcKeys = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        pcKeyPem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(pcKeys.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
    }

    /**
     * Serves one RFCOMM connection, given by the phone's end's streams, on a thread of its own.
     * The keys and the session outlive the connection, as they do in the PC program.
     */
    public void attach(final InputStream in, OutputStream out) {
        final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "pc-stand-in-writer");
            thread.setDaemon(true);
            return thread;
        });
        synchronized (this) {
            this.out = out;
            this.writer = writer;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                DataInputStream data = new DataInputStream(in);
                byte[] block = new byte[256];
                try {
                    do {
                        data.readFully(block);
                    } while (handle(block));
                    writer.shutdown();
                    in.close();
                } catch (IOException e) {
                    // the link is closed
                }
            }
        }, "pc-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** Handles one block of the phone's; false once the PC hangs up. */
    private synchronized boolean handle(byte[] block) throws IOException {
        byte[] plain;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, decryptKey);
            plain = cipher.doFinal(block);
        } catch (Exception e) {
            dropped++;
            return true;
        }
        String cmd = new String(plain, 12, 4, StandardCharsets.US_ASCII);
        byte[] param = new byte[plain.length - 16];
        System.arraycopy(plain, 16, param, 0, param.length);

        if (cmd.equals("AKY0")) {
            phoneKeyPem = new StringBuilder(text(param));
            send("WKY0", pcKeyPem.substring(0, 228).getBytes());
            return true;
        }
        if (cmd.equals("AKY1")) {
            phoneKeyPem.append(text(param));
            send("WKY1", pcKeyPem.substring(228).getBytes());
            encryptKey = SecurityObject.publicKeyFromPem(phoneKeyPem.toString());
            decryptKey = pcKeys.getPrivate();
            return true;
        }
        if (cmd.equals("SEQN")) {
            sessionId = RANDOM.nextInt(Integer.MAX_VALUE - 1) + 1;
            pcSeq = RANDOM.nextInt(1 << 20);
            phoneSeq = CommonUtil.byte2Integer(plain, 8) + 1;
            send("SESS", null);
            return true;
        }
        if (CommonUtil.byte2Integer(plain, 0) != sessionId
                || CommonUtil.byte2Integer(plain, 8) != phoneSeq) {
            dropped++;
            return true;
        }
        phoneSeq++;
        String value = cmd.equals("PHNM") ? new String(param, "UTF-16") : text(param);
        received.add(new String[] {cmd, value});
        notifyAll();

        if (cmd.equals("USNM")) {
            send("USNM", userName.getBytes("UTF-16"));
        } else if (cmd.equals("PSWD")) {
            send(value.length() > 0 && value.substring(1).equals(password) ? "P:SS" : "P:FF", null);
        } else if (cmd.equals("UPAI")) {
            backToKeyExchange();
            return false;
        }
        return true;
    }

    private void backToKeyExchange() {
        encryptKey = SecurityObject.publicKey(SecurityObject.STABLE_PUBLIC_KEY);
        decryptKey = SecurityObject.privateKey(SecurityObject.STABLE_PRIVATE_KEY);
        sessionId = 0;
    }

    private static String text(byte[] param) {
        return new String(param, StandardCharsets.ISO_8859_1);
    }

    /** Sends a command with the right header and sequence. */
    public synchronized void send(String cmd, byte[] param) throws IOException {
        int len = 16 + (param == null ? 0 : param.length);
        byte[] plain = new byte[len];
        CommonUtil.integer2byte(sessionId, plain, 0);
        CommonUtil.integer2byte(pcSeq, plain, 4);
        CommonUtil.integer2byte(phoneSeq, plain, 8);
        System.arraycopy(cmd.getBytes(StandardCharsets.US_ASCII), 0, plain, 12, 4);
        if (param != null) {
            System.arraycopy(param, 0, plain, 16, param.length);
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, encryptKey);
            final byte[] sent = cipher.doFinal(plain);
            writer.submit(() -> {
                out.write(sent);
                out.flush();
                return null;
            }).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e);
        } catch (Exception e) {
            throw new IOException(e);
        }
        if (sessionId != 0) {
            pcSeq++;
        }
    }

    public void send(String cmd) throws IOException {
        send(cmd, null);
    }

    /** Waits for the next kept message with this command and returns its parameter, or null. */
    public synchronized String await(String cmd, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            for (int i = 0; i < received.size(); i++) {
                if (received.get(i)[0].equals(cmd)) {
                    return received.remove(i)[1];
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    public synchronized int dropped() {
        return dropped;
    }
}
