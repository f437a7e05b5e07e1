package wifi2.v2.bastion8acb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Keeps one TCP connection to the device on port 3333. All I/O methods are synchronized on the
 * single instance, so queries from different threads never interleave.
 */
public class Transceiver {

    private static final int SERVER_PORT = 3333;
    private static String SERVER_IP = "192.168.4.1";

    public final static byte HDR_PING = 0x79;
    public final static byte HDR_WRITE_FIRMWARE = 0x01;
    public final static byte HDR_ERASE_FIRMWARE = 0x02;
    public final static byte HDR_END = 0x03;
    public final static byte ANSW_OK =  0x56;

    public final static byte HDR_SET_CAPACITY_LIMIT = 0x7A; // Установить порог ёмкости

    public final static byte HDR_GET_CAPACITY_LIMIT = 0x7B; // Получить порог ёмкости


    public final static byte HDR_GET_VERSION = 0x7C; // Получить версию прошивки

    public final static byte HDR_SET_SSID_NUMBER = 0x7D; // Установить позывной

    public final static int RX_BUF_SIZE = 0x200;

    /** How long a read waits for the device's answer, in ms. */
    private static final int READ_TIMEOUT = 5000;

    private static Transceiver TransceiverInstance;

    private Socket s;
    private OutputStream out = null;
    private InputStream in = null;

    private byte[] rx_buf = new byte[RX_BUF_SIZE];

    /**
     * Created on first call and shared by every screen.
     */
    public static Transceiver getInstance() {
        if(TransceiverInstance == null) {
            TransceiverInstance = new Transceiver();
        }

        return TransceiverInstance;
    }

    /**
     * If connecting fails, s stays null and send_query returns 0.
     */
    private synchronized void create_socket(String dest_ip) {
        try
        {
            SERVER_IP = dest_ip;
            InetAddress destIP = InetAddress.getByName(SERVER_IP);
            s = new Socket(destIP, SERVER_PORT);
            s.setSoTimeout(READ_TIMEOUT);
            out = s.getOutputStream();
            in = s.getInputStream();
        }
        catch(UnknownHostException e)
        {
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    public synchronized void kill_socket() {
        if(s != null) {
            try
            {
                out.close();
                out = null;
                in.close();
                in = null;
                s.close();
                s = null;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the number of bytes read: 0 when there is no connection or the write fails, and -1
     * when the device closed the stream. A device that does not answer within READ_TIMEOUT counts
     * as a failed read: the socket is dropped and 0 is returned. A single read may return fewer
     * bytes than rx_buf_len.
     * dest_ip is used only when a new socket has to be opened.
     */
    public synchronized int send_query(String dest_ip, byte [] tx_buf, int tx_buf_len, int rx_buf_len) {
        int response_bytes = 0;


        if(s == null) {
            create_socket(dest_ip);
        }

        if(s != null) {

            try {
                if( out != null ) {
                    out.write(tx_buf, 0, tx_buf_len);
                }
                try {
                    if(in != null) {
                        response_bytes = in.read(rx_buf, 0, rx_buf_len);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Dropping the socket makes the next query reconnect.
                    kill_socket();
                }
            } catch (IOException e) {
                e.printStackTrace();
                kill_socket();
            }
        }

        return response_bytes;
    }

    /**
     * buf must hold at least RX_BUF_SIZE entries, since the whole buffer is copied.
     */
    public synchronized void get_rx_buf(int [] buf)
    {
        for(int i = 0; i < RX_BUF_SIZE; i++) {
            // The mask makes the signed byte unsigned, e.g. (byte)0x80 becomes 128.
            buf[i] = rx_buf[i] & 0xFF;
        }
    }

}
