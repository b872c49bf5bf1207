/*
 * Checks UTMDevice's byte helpers, which write high-order bytes first: int round trips, 2-byte
 * truncation, bounds checks and ASCII copying.
 */
package zaltevo.versioned.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** The byte rules that the UTM payload rests on */
public class UTMPayloadBytesTest
{
   @Test
   public void bytesToIntReadsBackWhatIntTo4BytesWrote()
   {
      byte[] buffer = new byte[10];
      UTMDevice.intTo4Bytes(0x12345678, buffer, 2);
      assertEquals(0x12345678, UTMDevice.bytesToInt(buffer, 2));
      // 0x80000001 is negative, so this checks that the sign bit survives the round trip.
      UTMDevice.intTo4Bytes(0x80000001, buffer, 6);
      assertEquals(0x80000001, UTMDevice.bytesToInt(buffer, 6));
   }

   @Test
   public void intTo2BytesWritesTheLow16Bits()
   {
      byte[] buffer = new byte[3];
      // 0x1ABCD becomes AB CD at offsets 1 and 2, high byte first, and the 1 above bit 15 is
      // dropped.
      UTMDevice.intTo2Bytes(0x1ABCD, buffer, 1);
      assertArrayEquals(new byte[] { 0, (byte)0xAB, (byte)0xCD }, buffer);
   }

   @Test
   public void tooShortBuffersThrow()
   {
      // Each offset leaves too few bytes: 2 + 4 > 5 and 1 + 2 > 2.
      assertThrows(RuntimeException.class, () -> UTMDevice.intTo4Bytes(1, new byte[5], 2));
      assertThrows(RuntimeException.class, () -> UTMDevice.bytesToInt(new byte[5], 2));
      assertThrows(RuntimeException.class, () -> UTMDevice.intTo2Bytes(1, new byte[2], 1));
   }

   @Test
   public void setAsciiBytesStopsAtTheBufferEnd()
   {
      byte[] buffer = new byte[4];
      // From offset 1 only 3 bytes fit, so "UTM" is copied and byte 0 stays 0.
      UTMDevice.setAsciiBytes("UTM LUN", buffer, 1);
      assertArrayEquals("\0UTM".getBytes(), buffer);
   }
}
