/*
 * Tests UTMDevice on image files in the folder named by SMAGENT_DEVICES, rewritten before each
 * test as a plain disk, a ready UTM LUN and a LUN with status 1. The tests cover discovery and its
 * printed lines, transactions whose replies carry the request bytes back, and failure on a zero
 * timeout or a lost signature. They also cover one shared file handle for devices on one LUN, raw
 * block writes and reads in diagnostic mode, and SCSI inquiry with name lookup. writeLUN and
 * writeDisk also build AgentServerTest's device folder.
 */
package zaltevo.versioned.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.text.MessageFormat;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import zaltevo.versioned.jrpc.XDRMessageIOV;

/** UTMDevice on LUN images served by the SMagent stand-in */
public class UTMDeviceTest
{
   /**
    * Stored in each LUN image and expected back from the discovered descriptor.
    */
   static final int TOKEN_LBA = 1000;
   /**
    * Written at offset 52 of block 512. The timeout test replaces it to make the LUN stop counting
    * as UTM.
    */
   static final String SIGNATURE = "Universal Transport Mechanism LUN";
   /**
    * Read when the class loads. If the variable is unset, getenv gives null and new File(null)
    * throws, so the class fails to initialize.
    */
   private static final File DEVICES = new File(System.getenv("SMAGENT_DEVICES"));

   private String m_Disk;
   private String m_Lun;
   private String m_NotReadyLun;

   /** Writes a LUN image of 1024 blocks whose block 512 holds a signature and a LUN status */
   static String writeLUN(File folder, String name, String signature, int lunStatus) throws IOException
   {
      File file = new File(folder, name);
      // Block layout: signature at 52, LUN status at 89, token LBA at 93, and 128 at 97, the max
      // I/O blocks the tests pass to UTMDeviceDescriptor.
      byte[] block = new byte[UTMDevice.UTM_BLOCK_SIZE];
      UTMDevice.setAsciiBytes(signature, block, 52);
      UTMDevice.intTo4Bytes(lunStatus, block, 89);
      UTMDevice.intTo4Bytes(TOKEN_LBA, block, 93);
      UTMDevice.intTo4Bytes(128, block, 97);
      try (RandomAccessFile image = new RandomAccessFile(file, "rw")) {
         // The image is 1024 × 512 = 524288 bytes, and block 512 starts at byte 512 × 512 =
         // 262144.
         image.setLength(1024 * 512);
         image.seek(512 * 512);
         image.write(block);
      }
      return file.getPath();
   }

   /** Writes a plain disk too small to hold block 512 */
   static String writeDisk(File folder, String name) throws IOException
   {
      File file = new File(folder, name);
      try (RandomAccessFile image = new RandomAccessFile(file, "rw")) {
         // Only 8 × 512 = 4096 bytes, so block 512 lies past the end and discovery must skip the
         // disk.
         image.setLength(8 * 512);
      }
      return file.getPath();
   }

   @Before
   public void writeDevices() throws IOException
   {
      // Deletes the images of earlier tests, including a lun0 whose signature was overwritten.
      DEVICES.mkdirs();
      for (File file : DEVICES.listFiles())
         file.delete();
      m_Disk = writeDisk(DEVICES, "disk1");
      m_Lun = writeLUN(DEVICES, "lun0", SIGNATURE, 0);
      // Status 1 marks a LUN that discovery skips, while status 0 is activated.
      m_NotReadyLun = writeLUN(DEVICES, "lun2", SIGNATURE, 1);
   }

   private static String display(String device, String key)
   {
      return MessageFormat.format(AgentResource.getString("DISPLAY_MSG"), device, AgentResource.getString(key));
   }

   @Test
   public void findsTheReadyUTMLunsAndSkipsTheRest() throws IOException
   {
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      PrintStream out = System.out;
      UTMDeviceDescriptor[] found;
      // Discovery's lines are expected only once outputAllMessages writes the queued messages. The
      // autoflushing stream catches them, and finally restores System.out even if discovery
      // throws.
      System.setOut(new PrintStream(printed, true));
      try {
         found = UTMDevice.getAllUTMDevices();
         AgentServer.outputAllMessages();
      }
      finally {
         System.setOut(out);
      }
      assertEquals(1, found.length);
      assertEquals(m_Lun, found[0].getUTMDeviceName());
      assertEquals(TOKEN_LBA, found[0].getUTMTokenLBA());
      // Lines come in the order disk1, lun0, lun2, and \R splits on any line separator.
      assertArrayEquals(new String[] { display(m_Disk, "SKIPPING"), display(m_Lun, "ACTIVATING"),
                                       display(m_NotReadyLun, "SKIPPING") },
                        printed.toString().split("\\R"));
   }

   /** A message held in two buffers, the last one longer than its part */
   private static XDRMessageIOV message(byte[] bytes)
   {
      XDRMessageIOV message = new XDRMessageIOV();
      // The last buffer runs 7 zero bytes past the message, since copyOfRange pads past the array
      // end. For "short" the buffers are "sh" and "ort" plus 7 zeros, and the size is 2 + 3 = 5,
      // so UTMDevice must honour the size and not the buffer length.
      message.addFullBuffer(Arrays.copyOf(bytes, 2));
      message.addLastBuffer(Arrays.copyOfRange(bytes, 2, bytes.length + 7), bytes.length - 2);
      return message;
   }

   private static byte[] bytesOf(XDRMessageIOV message)
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Copies buffers until the message size is reached and cuts the last one short, the same way
      // writeRecord does.
      for (int i = 0; bytes.size() < message.getMessageSize(); i++) {
         byte[] buffer = message.getBuffer(i);
         bytes.write(buffer, 0, Math.min(buffer.length, message.getMessageSize() - bytes.size()));
      }
      return bytes.toByteArray();
   }

   @Test
   public void transactionReturnsTheControllersReply() throws Exception
   {
      UTMDevice device = new UTMDevice(new UTMDeviceDescriptor(m_Lun, TOKEN_LBA, 128));
      byte[] longRequest = new byte[3000];
      // Values cycle through 0..255, so shifted or reordered data in the reply shows.
      for (int i = 0; i < longRequest.length; i++)
         longRequest[i] = (byte)i;

      assertArrayEquals("short".getBytes(), bytesOf(device.doUTMTransaction(message("short".getBytes()), 10)));
      assertArrayEquals(longRequest, bytesOf(device.doUTMTransaction(message(longRequest), 10)));
      device.close();
   }

   @Test
   public void transactionFailsOnTimeoutAndWhenTheLunIsNoLongerUTM() throws Exception
   {
      UTMDevice device = new UTMDevice(new UTMDeviceDescriptor(m_Lun, TOKEN_LBA, 128));

      // A zero timeout is expected to fail with this exact message instead of waiting for a reply.
      IOException timeout = assertThrows(IOException.class,
                                         () -> device.doUTMTransaction(message("late".getBytes()), 0));
      assertEquals("UTMDevice: UTM command timeout", timeout.getMessage());
      // Overwrites block 512 of the open LUN, so the next transaction must read the signature
      // again and refuse.
      writeLUN(DEVICES, "lun0", "Not a UTM LUN any more", 0);
      IOException gone = assertThrows(IOException.class,
                                      () -> device.doUTMTransaction(message("gone".getBytes()), 10));
      assertEquals("Device is NO LONGER a UTM Lun", gone.getMessage());
      device.close();
   }

   @Test
   public void devicesOnOneLunShareItsHandleUntilTheLastCloses() throws IOException
   {
      // /proc/self/fd lists this process's open descriptors, so its count shows how many handles
      // the devices hold.
      File openFiles = new File("/proc/self/fd");
      int before = openFiles.list().length;
      UTMDevice first = new UTMDevice(m_Lun);
      UTMDevice second = new UTMDevice(m_Lun);
      // Two devices on one LUN add only one descriptor, which means they share one handle.
      assertEquals(before + 1, openFiles.list().length);

      first.close();
      byte[] block = new byte[UTMDevice.UTM_BLOCK_SIZE];
      // After the first device closes, the shared handle stays open and still reads block 512.
      second.read(512, block, 1);
      assertEquals(SIGNATURE, new String(block, 52, SIGNATURE.length()));
      second.close();
      // Closing the last device on the LUN releases the handle.
      assertEquals(before, openFiles.list().length);
   }

   @Test
   public void diagnosticModeListsTheDisksAndReadsWhatItWrote() throws IOException
   {
      // Loads the native library before its method is called directly. The list includes the plain
      // disk, which discovery skips.
      UTMDevice.loadAgentLibrary();
      assertArrayEquals(new String[] { m_Disk, m_Lun, m_NotReadyLun }, UTMDevice.nativeGetAllDiskDevices());

      // The true argument opens the plain disk for diagnostics. Block 3 is filled with 0x5A and
      // must read back unchanged.
      UTMDevice disk = new UTMDevice(m_Disk, true);
      byte[] written = new byte[UTMDevice.UTM_BLOCK_SIZE];
      Arrays.fill(written, (byte)0x5A);
      disk.write(3, written, 1);
      byte[] read = new byte[UTMDevice.UTM_BLOCK_SIZE];
      disk.read(3, read, 1);
      assertArrayEquals(written, read);
      disk.close();
   }

   @Test
   public void inquiryAndOSNameIdentifyTheLun() throws Exception
   {
      UTMDevice lun = new UTMDevice(m_Lun);
      UTMDevice disk = new UTMDevice(m_Disk);
      byte[] lunData = new byte[96];
      byte[] diskData = new byte[96];

      lun.doSCSIInquiry(new byte[8], lunData, 0);
      disk.doSCSIInquiry(new byte[8], diskData, 0);
      // SCSI standard inquiry data holds the 16-byte product identification at bytes 16 to 31,
      // padded with spaces.
      assertEquals("UTM LUN", new String(lunData, 16, 16).trim());
      assertEquals("DISK", new String(diskData, 16, 16).trim());
      // Page 0x80, the unit serial number, gives its length at byte 3 and the serial from byte 4,
      // here the image name. Page 0x83 is expected to throw.
      lun.doSCSIInquiry(new byte[8], lunData, 0x80);
      assertEquals("lun0", new String(lunData, 4, lunData[3]));
      assertThrows(IOException.class, () -> lun.doSCSIInquiry(new byte[8], lunData, 0x83));

      // Maps a LUN name to its image path, and an unknown name gives null.
      assertEquals(m_Lun, lun.getOSNameForLUN(0, "lun0", null));
      assertNull(lun.getOSNameForLUN(0, "lun9", null));
      lun.close();
      disk.close();
   }
}
