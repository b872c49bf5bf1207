package zaltevo.trace;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

/**
 *  Writes the agent's trace lines to standard error.  The trace level
 *  is set when the program is started, by the system property
 *  trace.level (for example -Dtrace.level=3); without it tracing is off.
 *
 */

public class Trace
{
   /** Trace level the program was started with */
   private final static int m_TraceLevel = Integer.getInteger("trace.level", 0).intValue();
   /** Held while a line or a group of lines is written */
   private final static ReentrantLock m_Lock = new ReentrantLock();

   /**
    * Tells whether lines of a level are written
    * @param level the trace level of the lines
    * @return true when the level is at most the program's trace level
    */
   public static boolean isTracing(int level)
   {
      return level <= m_TraceLevel;
   }

   /** Writes a line when its level is traced */
   public static void println(int level, String message)
   {
      if (!isTracing(level))
         return;

      m_Lock.lock();
      try {
         System.err.println(message);
      }
      finally {
         m_Lock.unlock();
      }
   }

   /** Writes a line formatted with one argument when its level is traced */
   public static void printf(int level, String format, Object arg)
   {
      if (isTracing(level))
         println(level, String.format(format, arg));
   }

   /** Starts a group of lines that no other thread's lines come in between */
   public static void startGroup(int level)
   {
      if (isTracing(level))
         m_Lock.lock();
   }

   /** Ends a group of lines started by startGroup */
   public static void endGroup(int level)
   {
      if (isTracing(level))
         m_Lock.unlock();
   }

   /** Writes a hex dump of a whole buffer under its title */
   public static void printBuffer(int level, String title, byte[] buffer)
   {
      printBuffer(level, title, buffer, 0, buffer.length);
   }

   /**
    * Writes a hex dump of part of a buffer under its title, 16 bytes a line
    * @param offset index of the first byte to dump
    * @param length number of bytes to dump
    */
   public static void printBuffer(int level, String title, byte[] buffer, int offset, int length)
   {
      if (!isTracing(level))
         return;

      StringBuffer dump = new StringBuffer(title);
      for (int i = 0; i < length; i += 16) {
         dump.append(String.format("%n%08x: ", offset + i))
             .append(bytesToString(Arrays.copyOfRange(buffer, offset + i, offset + Math.min(i + 16, length))));
      }
      println(level, dump.toString());
   }

   /** Returns the bytes as hex digits, two a byte */
   public static String bytesToString(byte[] bytes)
   {
      StringBuffer digits = new StringBuffer();
      for (int i = 0; i < bytes.length; i++) {
         digits.append(String.format("%02x", bytes[i] & 0xFF));
      }
      return digits.toString();
   }
}
