package zaltevo.versioned.jrpc;

import java.util.Vector;

/**
 *  An XDR message held as a list of byte buffers
 *
 */

public class XDRMessageIOV
{
   /** The buffers of the message, in order */
   private Vector m_Buffers = new Vector();
   /** Number of bytes of the buffers that belong to the message */
   private int m_MessageSize = 0;

   /** Adds a buffer whose bytes all belong to the message */
   public void addFullBuffer(byte[] buffer)
   {
      m_Buffers.addElement(buffer);
      m_MessageSize += buffer.length;
   }

   /**
    * Adds the last buffer of the message
    * @param buffer the buffer
    * @param length the number of its first bytes that belong to the message
    */
   public void addLastBuffer(byte[] buffer, int length)
   {
      m_Buffers.addElement(buffer);
      m_MessageSize += length;
   }

   /** Returns the buffer at an index */
   public byte[] getBuffer(int index)
   {
      return (byte[])m_Buffers.elementAt(index);
   }

   /** Returns the number of bytes in the message */
   public int getMessageSize()
   {
      return m_MessageSize;
   }
}
