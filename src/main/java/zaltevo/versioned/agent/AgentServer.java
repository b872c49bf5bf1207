package zaltevo.versioned.agent;

import java.util.Vector;

/**
 *  The host agent: finds the UTM LUNs and serves them to management clients
 *
 */

public class AgentServer
{
   /** Messages waiting to be written, each with its stream */
   private static Vector m_Messages = new Vector();

   /**
    * Keeps a message to be written by outputAllMessages
    * @param stream 0 for standard output, UTMDevice.STDERR for standard error
    * @param message the message
    */
   public static synchronized void appendMessage(int stream, String message)
   {
      m_Messages.addElement(new Object[] { new Integer(stream), message });
   }

   /** Writes the kept messages in order, then forgets them */
   public static synchronized void outputAllMessages()
   {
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
