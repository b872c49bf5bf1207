package zaltevo.versioned.agent;

import zaltevo.trace.Trace;
import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRMessageIOV;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 *  The host agent: finds the UTM LUNs and serves each one to management
 *  clients over TCP, one RPC record a request
 *
 */

public class AgentServer implements Runnable
{
   /** TCP port of the first UTM LUN when none is given */
   public final static int DEFAULT_PORT = 2463;
   /** Time in seconds that a request may wait for the controller */
   private final static int MGR_TIMEOUT_SECONDS = 30;
   /** Bit of a record marking header set on the last fragment */
   private final static int LAST_FRAGMENT = 0x80000000;
   /** Most bytes, and most fragments, of a request: a UTM command gives its data length in 2 bytes */
   private final static int MAX_REQUEST_SIZE = 0xFFFF;

   /** Messages waiting to be written, each with its stream */
   private static Vector m_Messages = new Vector();

   /** the UTM LUN served */
   private UTMDevice m_UTMDevice;
   /** the socket that management clients connect to */
   private ServerSocket m_ServerSocket;

   public AgentServer(UTMDevice utmDevice, ServerSocket serverSocket)
   {
      m_UTMDevice = utmDevice;
      m_ServerSocket = serverSocket;
   }

   /**
    * Starts the agent: finds the UTM LUNs and serves the n-th one on port + n
    * @param args the port, by default 2463
    */
   public static void main(String[] args) throws IOException
   {
      // A port that is not a number ends the agent with a NumberFormatException.
      int port = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT;
      UTMDeviceDescriptor[] utmDeviceDescriptors = UTMDevice.getAllUTMDevices();
      // Writes the messages kept while the LUNs were looked up, before any server thread starts.
      outputAllMessages();

      // The n-th LUN listens on port + n, so with 2463 and three LUNs the ports are 2463 to 2465.
      for (int n = 0; n < utmDeviceDescriptors.length; n++) {
         AgentServer server = new AgentServer(new UTMDevice(utmDeviceDescriptors[n]),
                                              new ServerSocket(port + n));
         Trace.println(2,
                       new StringBuffer().append("AgentServer: serving ").append(utmDeviceDescriptors[n].getUTMDeviceName())
                       .append(" on port ").append(port + n).toString());
         new Thread(server).start();
      }
   }

   /** Serves the UTM LUN to one client after another */
   public void run()
   {
      while (true) {
         // One client at a time per LUN. The socket is closed after its last request or after a
         // failure.
         try (Socket client = m_ServerSocket.accept()) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
            OutputStream out = client.getOutputStream();

            for (XDRMessageIOV request = readRecord(in); request != null; request = readRecord(in)) {
               writeRecord(out, m_UTMDevice.doUTMTransaction(request, MGR_TIMEOUT_SECONDS));
               outputAllMessages();
            }
         }
         catch (IOException | RPCError e) {
            // A failing request drops only its connection; the loop goes on to accept the next
            // client.
            appendMessage(UTMDevice.STDERR,
                          new StringBuffer().append(m_UTMDevice.getUTMDeviceDescriptor().getUTMDeviceName())
                          .append(": request failed: ").append(e.getMessage()).toString());
         }
         outputAllMessages();
      }
   }

   /**
    * Reads one RPC record, its fragments into a message
    * @return the message, or null when the client has closed the connection
    * @throws IOException also when the request is longer than MAX_REQUEST_SIZE
    */
   private static XDRMessageIOV readRecord(DataInputStream in) throws IOException
   {
      XDRMessageIOV message = new XDRMessageIOV();
      int header = 0;
      int fragments = 0;

      do {
         try {
            // An end of stream at a header ends the connection with null, also after earlier
            // fragments of the same record, which are dropped.
            header = in.readInt();
         }
         catch (EOFException e) {
            return null;
         }
         // Clearing the top bit leaves a length of 0 to 0x7FFFFFFF, never negative.
         int length = header & ~LAST_FRAGMENT;
         // Written as a subtraction so it cannot overflow: the message never exceeds
         // MAX_REQUEST_SIZE, so the right side stays 0 or more. A header of 0x7FFFFFFF gives a
         // length of 2147483647 and is refused before any allocation. The fragment count stops a
         // stream of empty fragments at the 65536th.
         if (length > MAX_REQUEST_SIZE - message.getMessageSize() || ++fragments > MAX_REQUEST_SIZE)
            throw new IOException(new StringBuffer().append("request longer than ").append(MAX_REQUEST_SIZE)
                                  .append(" bytes").toString());
         byte[] fragment = new byte[length];
         // An end of stream inside a fragment is not caught here and fails the connection as an
         // IOException.
         in.readFully(fragment);
         if ((header & LAST_FRAGMENT) != 0)
            message.addLastBuffer(fragment, fragment.length);
         else
            message.addFullBuffer(fragment);
      } while ((header & LAST_FRAGMENT) == 0);
      return message;
   }

   /** Writes a message as one RPC record */
   private static void writeRecord(OutputStream out, XDRMessageIOV message) throws IOException
   {
      int size = message.getMessageSize();
      byte[] record = new byte[4 + size];

      // The reply always goes out as a single, last fragment.
      UTMDevice.intTo4Bytes(size | LAST_FRAGMENT, record, 0);
      for (int i = 0, copied = 0; copied < size; i++) {
         byte[] buffer = message.getBuffer(i);
         // A buffer may be longer than its part of the message, so no more than size bytes are
         // copied in all.
         int count = Math.min(buffer.length, size - copied);
         System.arraycopy(buffer, 0, record, 4 + copied, count);
         copied += count;
      }
      out.write(record);
   }

   /**
    * Keeps a message to be written by outputAllMessages
    * @param stream 0 for standard output, UTMDevice.STDERR for standard error
    * @param message the message
    */
   public static synchronized void appendMessage(int stream, String message)
   {
      // Synchronized because the server threads and main share the list.
      m_Messages.addElement(new Object[] { Integer.valueOf(stream), message });
   }

   /** Writes the kept messages in order, then forgets them */
   public static synchronized void outputAllMessages()
   {
      // Holding the lock while printing keeps the messages of all threads in the order they were
      // kept.
      for (int i = 0; i < m_Messages.size(); i++) {
         Object[] message = (Object[])m_Messages.elementAt(i);
         if (((Integer)message[0]).intValue() == UTMDevice.STDERR)
            System.err.println(message[1]);
         else
            System.out.println(message[1]);
      }
      m_Messages.removeAllElements();
   }
}
