/*
 * Runs the agent in its own JVM, with tracing at level 3 and the SMAGENT_DEVICES environment
 * variable pointing at a folder of image files, and checks it from outside. It reads the agent's
 * standard output and error from files and talks to it over TCP in RPC records. The first test
 * sends fragmented records, checks that each reply carries the request bytes back, and sends two
 * oversized requests that must each end in a closed connection while later clients are still
 * served. The second test gives the agent no devices and expects it to exit on its own.
 */
package zaltevo.versioned.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The agent started as users start it, in its own JVM */
public class AgentServerTest
{
   /**
    * The started agent's standard output and error go to these files, which each start truncates,
    * so reads see only the latest run.
    */
   private static final File OUT = new File("target/agent.out");
   private static final File ERR = new File("target/agent.err");

   /**
    * Creates target/name if needed and deletes the files in it, so the agent sees only the images
    * the test writes.
    */
   private static File emptyFolder(String name)
   {
      File folder = new File("target", name).getAbsoluteFile();
      folder.mkdirs();
      for (File file : folder.listFiles())
         file.delete();
      return folder;
   }

   private static Process startAgent(File devices, int port) throws IOException
   {
      // Uses this JVM's java binary and library path. Level 3 lets the agent's level-2 "serving
      // ... on port" trace line through, and the test waits for that line.
      ProcessBuilder agent = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
         "-Djava.library.path=" + System.getProperty("java.library.path"), "-Dtrace.level=3",
         "-cp", new File("target/classes").getAbsolutePath(),
         "zaltevo.versioned.agent.AgentServer", Integer.toString(port));
      // The device folder reaches the agent through SMAGENT_DEVICES, the same variable
      // UTMDeviceTest reads.
      agent.environment().put("SMAGENT_DEVICES", devices.getAbsolutePath());
      return agent.redirectOutput(OUT).redirectError(ERR).start();
   }

   private static String read(File file) throws IOException
   {
      return new String(Files.readAllBytes(file.toPath()));
   }

   /** Sends a request as one record of these fragments and returns the reply record */
   private static byte[] call(Socket client, byte[]... fragments) throws IOException
   {
      DataOutputStream out = new DataOutputStream(client.getOutputStream());
      for (int i = 0; i < fragments.length; i++) {
         // Sets the high bit only on the last fragment, as LAST_FRAGMENT does in AgentServer. For
         // example, "first " gets header 6 and "request" gets 7 | 0x80000000.
         out.writeInt(fragments[i].length | ((i == fragments.length - 1) ? 0x80000000 : 0));
         out.write(fragments[i]);
      }
      DataInputStream in = new DataInputStream(client.getInputStream());
      int header = in.readInt();
      // A reply header has the last-fragment bit set, which makes it negative as a signed int. A
      // non-negative header would mean a split reply.
      assertTrue("the reply is one record", header < 0);
      // Masking off the high bit leaves the reply length, for example 0x8000000D gives 13 bytes.
      byte[] reply = new byte[header & 0x7FFFFFFF];
      in.readFully(reply);
      return reply;
   }

   @Test
   public void agentServesTheUTMLunToAClient() throws Exception
   {
      File devices = emptyFolder("agent-devices");
      String lun = UTMDeviceTest.writeLUN(devices, "lun0", UTMDeviceTest.SIGNATURE, 0);
      String disk = UTMDeviceTest.writeDisk(devices, "disk1");
      int port;
      // Binding port 0 picks a free port, which is released at once so the agent can bind it.
      try (ServerSocket free = new ServerSocket(0)) {
         port = free.getLocalPort();
      }
      Process agent = startAgent(devices, port);
      try {
         // Polls standard error every 100 ms, at most 200 times (about 20 seconds), for the line
         // main traces once the server socket exists.
         for (int i = 0; i < 200 && !read(ERR).contains("on port " + port); i++)
            Thread.sleep(100);
         try (Socket client = new Socket("localhost", port)) {
            client.setSoTimeout(30000);
            // The reply is both fragments joined in order, 6 + 7 = 13 bytes, so readRecord must
            // keep fragment order.
            assertArrayEquals("first request".getBytes(), call(client, "first ".getBytes(), "request".getBytes()));
            assertArrayEquals("second".getBytes(), call(client, "second".getBytes()));
         }
         // a huge fragment, then endless empty ones: each refused, and the LUN still served
         for (byte[] tooLong : new byte[][] { { 0x7F, -1, -1, -1 }, new byte[4 * 0x10000] }) {
            // The first input is one header of length 0x7FFFFFFF without the last bit, over
            // MAX_REQUEST_SIZE. The second is 65536 zero ints, that is empty non-last fragments,
            // and the 65536th pushes the count past 65535.
            try (Socket client = new Socket("localhost", port)) {
               client.setSoTimeout(30000);
               client.getOutputStream().write(tooLong);
               // Each refusal makes readRecord throw, and run logs it and closes the socket
               // without a reply, so read returns end of stream.
               assertEquals(-1, client.getInputStream().read());
            }
         }
         try (Socket client = new Socket("localhost", port)) {
            client.setSoTimeout(30000);
            // The same server thread accepts again after both refusals.
            assertArrayEquals("third".getBytes(), call(client, "third".getBytes()));
         }
      }
      finally {
         // Waiting for the process to end makes sure the output files are complete before they are
         // read.
         agent.destroy();
         agent.waitFor();
      }
      String pattern = AgentResource.getString("DISPLAY_MSG");
      // Standard output holds the skipped disk and then the activated LUN, each line being the
      // DISPLAY_MSG pattern filled with the path and the status word.
      assertEquals(MessageFormat.format(pattern, disk, AgentResource.getString("SKIPPING")) + System.lineSeparator()
                   + MessageFormat.format(pattern, lun, AgentResource.getString("ACTIVATING")) + System.lineSeparator(),
                   read(OUT));
      assertTrue(read(ERR).contains("UTMDevice: Obtained token"));
      // Built from the device name, ": request failed: " and the IOException text, where 65535 is
      // MAX_REQUEST_SIZE.
      assertTrue(read(ERR).contains(lun + ": request failed: request longer than 65535 bytes"));
   }

   @Test
   public void agentWithoutDevicesSaysSoAndExits() throws Exception
   {
      Process agent = startAgent(emptyFolder("no-devices"), AgentServer.DEFAULT_PORT);
      // waitFor returns false on timeout, so a hanging agent fails here instead of exitValue
      // throwing.
      assertTrue(agent.waitFor(60, TimeUnit.SECONDS));
      assertEquals(254, agent.exitValue());
      assertTrue(read(ERR).contains(AgentResource.getString("NO_CONTROLLERS_FOUND")));
   }
}
