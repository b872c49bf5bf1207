package zaltevo.versioned.agent;

import zaltevo.trace.Trace;
import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRMessageIOV;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  Provides access to Universal Transport Mechanism (UTM) LUNs
 *  through the native SMagent library
 *
 */
 
public class UTMDevice
{
   private static boolean m_LoadAgentLibrary = true;
   public final static int UTM_BLOCK_SIZE = 512;
   public final static String UTM_MAGIC_COOKIE = 
                              "|MagicCookieEnablesfeaturesforRAIDManagement|" +
                              " |tnemeganaMDIARrofserutaefselbanEeikooCcigaM|" +
                              " UTM UTM UTM UTM    MTU MTU MTU MTU $";

   /**
    * Request type written at WRITE_HEADER_OFFSET. The buffer carrying it is reused for both the
    * token request and the command.
    */
   private final static int UTM_SYMBOL_REQUEST = 1;
   public final String UTM_TOKEN_REQUEST_STRING = "Get UTM Token Value";
   
   /** 
    * Native exception string, used to indicate to calling 
    * method that an exception occurred in the native call.
    */ 
   public final static String NATIVE_EXCEPTION = "Native IOException";
   /** Default time to wait for UTM command to be answered by controller */
   public final static int UTM_DEFAULT_WAIT_TIME = 10; // Wait start time in ms.
   /**
    * The poll delay grows by this much after each in-progress status, capped at
    * UTM_DEFAULT_MAX_POLL_DELAY.
    */
   private final static int UTM_DEFAULT_WAIT_TIME_INCREMENT = 200; // In milliseconds
   private final static int UTM_DEFAULT_MAX_POLL_DELAY = 1000; // In milliseconds
   /**
    * Limit on total sleep while the controller reports a SCSI check condition, independent of the
    * caller's timeout.
    */
   private final static int UTM_NOT_READY_TIMEOUT = 120000; // timeout in miliseconds
   private final static int UTM_NOT_READY_SLEEP_TIME = 1000;
   /** Number of bytes to do max read at once */
   private final static int UTM_MAX_BYTES_TO_READ = 131072;
   
   /** Offset of data within write payload to request type */
   private final static int WRITE_HEADER_OFFSET = 128;
   /** Offset of data within write payload to data length */
   private final static int WRITE_LENGTH_OFFSET = 132;
   /** Offset of data within write payload to host tag */
   public final static int WRITE_HOST_TAG_OFFSET = 160;
   /** Offset of data within write payload to LUN number */
   public final static int WRITE_LUN_NUMBER_OFFSET = 164;
   /** Offset of data within write payload to UTM command */
   public final static int WRITE_COMMAND_DATA_OFFSET = 184;
   
   /** Offset of data within read payload to host tag */
   private final static int READ_HOST_TAG_OFFSET = 32;
   /** Offset of data within read payload to UTM status code */
   public final static int READ_UTM_STATUS_OFFSET = 40;
   /** Offset of data within read payload to SCSI status code */
   public final static int READ_SCSI_STATUS_OFFSET = 44;
   /** Offset of data within read payload to data length */
   private final static int READ_DATA_LENGTH_OFFSET = 48;
   /** Offset of data within read payload */
   private final static int READ_DATA_OFFSET = 52;

   /** Logical block address of the signature block */
   private final static int UTM_SIGNATURE_BLOCK = 512;
   /** Offset of data within signature block containing signature string */
   private final static int UTM_SIGNATURE_STRING_OFFSET = 52;
   /** Offset of data within signature block containing utm LUN status */
   private final static int UTM_LUN_STATUS_OFFSET = 89;
   /** Offset of data within token read payload containing the token value */
   public final static int UTM_TOKEN_VALUE_OFFSET = 52;
   /** Offset of data within signature block containing utm LBA for token access */
   public final static int UTM_TOKEN_ACCESS_LBA_OFFSET = 93;
   /** Offset of data within signature block containing utm Max I/O Blocks */
   private final static int UTM_MAX_IO_BLOCKS_OFFSET = 97;
   
   /** String to compare with signature block string */
   private static final String UTM_SIGNATURE_STRING = "Universal Transport Mechanism LUN";
   /** Mask for error bit from UTM status field */
   private final static int UTM_ERROR_MASK = 0x80000000;
   
   /** Constant for UTM complete status */
   public final static int UTM_COMPLETE = 0;
   /** Constant for UTM in progress status */
   private final static int UTM_IN_PROGRESS = 1;
   /** Constant for UTM token issued status */
   private final static int UTM_TOKEN_ISSUED = 2;
   
   /** Constant for UTM check condition status */
   private final static int UTM_SCSI_CHECK_CONDITION = 2;
   
   /** Last host tag issued */
   private static int m_HostTag = 0;
   /**
    * Bytes of each buffer shown at trace level 3. Level 49 shows whole buffers.
    */
   private static int TRACE_BUFFER_AMOUNT = 256;
    
   /** Table of currently open UTM device handles */
   private static Hashtable m_UTMHashTable = null;
   
   /**
    * Per-instance poll state for readRetryWait. It is reset at the start of each status fetch, and
    * m_MaxWaitTime is set per transaction.
    */
   private int m_WaitTime = 0;
   private int m_WaitTimeTotal = 0;
   private int m_MaxWaitTime = 0;
   /**
    * -1 means no native handle. close sets it back after the last reference is released.
    */
   private int m_Handle = -1;
      
    /** contains a reference to the UTM device descriptor - if created by it */
   private UTMDeviceDescriptor m_UTMDeviceDescriptor = null;
   /** contains a reference to the UTM device handle - if this exists */
   private UTMDeviceHandle m_UTMDeviceHandle;
   /** contains a String with the UTM device name */
   private String m_UTMDeviceName;
   
   private boolean m_IsDiagnosticMode = false;
   public static final int STDERR = 1;
      
   private native void nativeDoSCSIInquiry(int handle, byte[] lun,
		   				byte[] data, int pageCode) throws IOException, NoSuchAlgorithmException;
   /**
    * Method to call native method to get a list of strings representing the 
    * candidate UTM device names.  
    * @return a String array containing the candidate UTM device names
    * @throws IOException if the native call fails
    */
   public static native String[] nativeGetAllUTMDeviceCandidates() throws IOException;

   public static native String[] nativeGetAllDiskDevices() throws IOException;
   
   /**
    * Method to call native method to open UTM device.  
    * @param device the UTM device name
    * @throws IOException if the native call fails
    */
   private native int nativeOpen(String device) throws IOException;

   private native int nativeOpenx(String device) throws IOException;
   
   /**
    * Method to call native method to read UTM data.  Reads 
    * data from the SCSI device identified by the handle at 
    * the logical block address specified. 
    * @param handle the UTM device handle
    * @param offset the logical block address
    * @param block the data buffer to return
    * @param length the number of blocks
    * @throws IOException if the native call fails
    */

   private native void nativeRead(int handle, long offset, byte[] block, int length)
           throws IOException;
   
   /**
    * Method to call native method to write UTM data.  Writes 
    * data to the SCSI device identified by the handle at 
    * the logical block address specified. 
    * @param handle the UTM device handle
    * @param offset the logical block address
    * @param block the data buffer to write
    * @param length the number of blocks
    * @throws IOException if the native call fails
    */

   private native void nativeWrite(int handle, long offset, byte[] block, int length)
           throws IOException;
  
   private native void nativeClose(int handle);
   private native String nativeGetOSNameForLUN(int mediumAccessType, String mediaAccessInformation, String additionalMediaInformation);
  
    /**
    * Constructor of a UTM Device based on an UTM Device Descriptor 
    * (already opened, can be used for getting the UTM token)
    * @param utmDeviceDescriptor the UTM Device Descriptor 
    */
   public UTMDevice(UTMDeviceDescriptor utmDeviceDescriptor) throws IOException
   {
      loadAgentLibrary();
      m_UTMDeviceDescriptor = utmDeviceDescriptor;

      m_UTMDeviceName = m_UTMDeviceDescriptor.getUTMDeviceName();
      open(m_UTMDeviceName);

      if(Trace.isTracing(2))
	      Trace.println(2,
              	new StringBuffer().append("UTMDevice: Opened device ")
					.append(m_UTMDeviceDescriptor.getUTMDeviceName()).append(": handle ")
					.append(m_Handle).toString());
   }
   
   /**
    * Constructor of a UTM Device based on an UTM Device name 
    * (cannot be used for getting the UTM token)
    * @param candidateUTMDeviceName The UTM Device name 
    */
   public UTMDevice(String candidateUTMDeviceName) throws IOException
   {
      loadAgentLibrary();
      m_UTMDeviceDescriptor = null;
   
      m_UTMDeviceName = candidateUTMDeviceName;
      if (Trace.isTracing(2))
          Trace.println(2,
              	new StringBuffer().append("UTMDevice: constructor for UTM candidate ").append(m_UTMDeviceName).toString());
   
   	   m_UTMDeviceHandle = (UTMDeviceHandle)m_UTMHashTable.get(m_UTMDeviceName);
      open(m_UTMDeviceName);
   }

   public UTMDevice(String candidateUTMDeviceName, boolean diskMode) throws IOException
   {
      // Diagnostic mode bypasses the shared table. The handle comes straight from nativeOpenx or
      // nativeOpen, m_UTMDeviceHandle stays unset, and read and write use m_Handle without
      // locking.
      m_IsDiagnosticMode = diskMode;
      Trace.println(2, "UTMDevice: diagnostic mode constructor");
      loadAgentLibrary();
      m_UTMDeviceDescriptor = null;

      m_UTMDeviceName = candidateUTMDeviceName;
      if (diskMode)
         m_Handle = nativeOpenx(m_UTMDeviceName);
      else
         m_Handle = nativeOpen(m_UTMDeviceName);
   }

   public static void loadAgentLibrary()
   {
      // The flag is cleared only after a successful load, so a failed attempt is repeated on the
      // next call. The handle table is created on that same success, and open and close
      // synchronize on it.
      if (!m_LoadAgentLibrary)
         return;

      try {
         Trace.println(2,
              "Attempting to load the SMagent library.");
         System.loadLibrary("SMagent");
         Trace.println(2,
              "Successfully loaded the SMagent library.");
         m_UTMHashTable = new Hashtable();
         m_LoadAgentLibrary = false;
      }
      catch (Exception e) {
         Trace.println(2,
              new StringBuffer().append("Error loading library SMagent. Exception was: ").append(e.getMessage()).toString());
      }
   }

   /**
    * Returns an array of the UTM-capable devices
    * @throws IOException thrown by isUTMDevice() 
    */
   public static UTMDeviceDescriptor[] getAllUTMDevices() throws IOException
   {
      byte[] signatureBlock = new byte[UTM_BLOCK_SIZE]; 
      
      Vector utmDeviceDescriptors = new Vector();
      UTMDeviceDescriptor utmDeviceDescriptor = null;
      String[] candidateUTMDeviceNames;
      int lba = 0;
      int maxIOBlocks = 0;
      Object[] args = new Object[2]; 
      String activateMessage = null;
      String skipMessage = null;

      loadAgentLibrary();
      //Get candidate UTM device names and loop on each one
      candidateUTMDeviceNames = nativeGetAllUTMDeviceCandidates();

      // A null list ends the whole process with exit status -2 after flushing queued messages. An
      // empty list just returns an empty array.
      if(candidateUTMDeviceNames == null) {
         Trace.println(2,
              "No devices found! - Exiting w/ status of -2");
	      AgentServer.appendMessage(STDERR, AgentResource.getString("NO_CONTROLLERS_FOUND"));
	      AgentServer.outputAllMessages();
         System.exit(-2);
      }

      Trace.println(2,
                    new StringBuffer().append("UTMDevice: There are ").append(candidateUTMDeviceNames.length)
                    .append(" Device Candidates").toString());

      for (int i = 0; i < candidateUTMDeviceNames.length; i++) {
         
         // signatureBlock is reused for every candidate. On success it still holds this
         // candidate's block, from which the token LBA and max I/O blocks are taken.
         if (isUTMDevice(candidateUTMDeviceNames[i], signatureBlock)) {
            lba = bytesToInt(signatureBlock, UTM_TOKEN_ACCESS_LBA_OFFSET);
	    Trace.printf(2, new StringBuffer().append("UTMDevice ").append(candidateUTMDeviceNames[i])
	    .append(": Token LBA = 0x%x").toString(), new Integer(lba));
	    maxIOBlocks = bytesToInt(signatureBlock, UTM_MAX_IO_BLOCKS_OFFSET);
	    Trace.println(2, new StringBuffer().append("UTMDevice ").append(candidateUTMDeviceNames[i])
            .append(": Max I/O Blocks = ").append(maxIOBlocks).toString());
            args[0] = candidateUTMDeviceNames[i];
            args[1] = AgentResource.getString("ACTIVATING");
	    activateMessage = MessageFormat.format(AgentResource.getString("DISPLAY_MSG"), args);
            AgentServer.appendMessage(0, activateMessage);
            utmDeviceDescriptor = 
                  new UTMDeviceDescriptor(candidateUTMDeviceNames[i], lba, maxIOBlocks);
            utmDeviceDescriptors.addElement(utmDeviceDescriptor);
	     }
	//
	// not a UTM device, skip it
	else {
	skipMessage = null;
        args[0] = candidateUTMDeviceNames[i];
        args[1] = AgentResource.getString("SKIPPING");
	skipMessage = MessageFormat.format(AgentResource.getString("DISPLAY_MSG"), args);
	AgentServer.appendMessage(0, skipMessage);
	}
      }
        
      Trace.println(2,
                    new StringBuffer().append("UTMDevice: There are ").append(utmDeviceDescriptors.size())
                    .append(" UTM LUNS").toString());

      UTMDeviceDescriptor[] returnArray = 
         new UTMDeviceDescriptor[utmDeviceDescriptors.size()];
      utmDeviceDescriptors.copyInto(returnArray);

      return returnArray;
	}

   /**
    * Read a signature block and detect UTM capabilities
    * @return true/false reporting whether a device is utm-capable
    */
   public static boolean isUTMDevice(String candidateName, byte[] signatureBlock)
      throws IOException
   {
      int readRetry = 0;
      UTMDevice candidateUTMDevice = null;

      // An IOException from opening or reading counts as "not a UTM LUN" and returns false. Other
      // exceptions propagate.
      try {
         candidateUTMDevice = new UTMDevice(candidateName);
         // UTM_SIGNATURE_BLOCK is a logical block address (512), not the block size. One 512-byte
         // block is read into the caller's buffer, which must hold at least that much.
         candidateUTMDevice.read(UTM_SIGNATURE_BLOCK, signatureBlock, 1); // read the SignatureBlock

         // Trace level 49 dumps the whole block, and level 3 only the first TRACE_BUFFER_AMOUNT
         // (256) bytes. Level 49 is tested first.
         if(Trace.isTracing(49)) {
             Trace.startGroup(49);
             Trace.println(49, "UTMDevice: Attempted to read Signature Block");
             Trace.printBuffer(49, "", signatureBlock);
             Trace.endGroup(49);
         } else if (Trace.isTracing(3)) {
           Trace.startGroup(3);
           Trace.println(3, "UTMDevice: Attempted to read Signature Block");
           Trace.printBuffer(3, "", signatureBlock, 0, TRACE_BUFFER_AMOUNT);
           Trace.endGroup(3);
         }

      }
      catch(IOException e) {

         if (candidateUTMDevice != null)
            candidateUTMDevice.close();
         Trace.println(3, "UTMDevice: IOException reading device, so device is not a UTM lun");
         return false;

      }         // end of catch

      // Closed before the checks, so the shared open count returns to its earlier value whatever
      // the result.
      candidateUTMDevice.close();
      
      // Takes the 33 characters at offset 52 (bytes 52 to 84), decoded with the platform default
      // charset.
      String signatureString = 
         new String(signatureBlock, UTM_SIGNATURE_STRING_OFFSET,
                    UTM_SIGNATURE_STRING.length());

      try {
         Trace.println(3, 
                       new StringBuffer().append("UTMDevice: Device signature = ")
		       .append(Trace.bytesToString(signatureString.getBytes()).toUpperCase()).toString());
      } catch(Exception e) {
         Trace.println(3, "UTMDevice: Exception in converting signature bytes to string.");
      }
   
      Trace.println(3, 
                    new StringBuffer().append("UTMDevice: UTM    signature = ")
		    .append(Trace.bytesToString(UTM_SIGNATURE_STRING.getBytes()).toUpperCase()).toString());

      if (!signatureString.equals(UTM_SIGNATURE_STRING)) {
         return false;
      }
      else {
         // The LUN status at offset 89 must be UTM_COMPLETE (0). Any other value rejects the
         // device even when the signature matches.
         int status = bytesToInt(signatureBlock, UTM_LUN_STATUS_OFFSET);
         if (status != UTM_COMPLETE) {
           Trace.println(2,
	           new StringBuffer().append("UTMDevice ").append(candidateName)
	           .append(": LUN Status = ").append(status).append(", skipping").toString());
           return false;
         }
      }

      return true;

   }                // end of isUTMDevice

   
    /**
    * Returns the UTM Device Descriptor 
    * @return The UTM Device Descriptor
    */
   public UTMDeviceDescriptor getUTMDeviceDescriptor()
   {
      return m_UTMDeviceDescriptor;
   }
   
   /** 
    * Get handle to device and set instance variable 
    * @param device the UTM device name 
    */
   public void open(String device) throws IOException
   {
      Trace.println(3, 
                    new StringBuffer().append("UTMDevice: Opening device ")
		    .append(device).toString());   
      // synchronize the whole open process
      synchronized(m_UTMHashTable) {
         // Native handles are shared per device name and reference-counted. The first open calls
         // nativeOpen and registers a UTMDeviceHandle with count 1; later opens reuse its native
         // handle and raise the count. The table is keyed by m_UTMDeviceName, not by the device
         // argument; both constructors that call open set these to the same name first.
         m_UTMDeviceHandle = (UTMDeviceHandle)m_UTMHashTable.get(m_UTMDeviceName);
         if (m_UTMDeviceHandle != null) {
	     if(Trace.isTracing(3))
	         Trace.println(3, 
	            	   new StringBuffer().append("UTMDevice: Pseudo-open on device ")
	                   .append(device).toString());
            m_Handle = m_UTMDeviceHandle.getDeviceHandle();
            m_UTMDeviceHandle.incrementOpenCount();
         } 
         else {
	     if(Trace.isTracing(3))
	          Trace.println(3, 
		       new StringBuffer().append("UTMDevice: Device open on device ")
	               .append(device).toString());
            try {
               // On failure nothing is added to the table, and the native message is replaced by
               // NATIVE_EXCEPTION. isUTMDevice treats that as "not a UTM LUN".
               m_Handle = nativeOpen(device);
            } catch (IOException e) {
    	       // report when many devices are already open
               if(m_UTMHashTable.size() > 200) {
                  // The hint about too many open devices is added only when more than 200 names
                  // are already registered.
                  AgentServer.appendMessage(STDERR, 
                                           AgentResource.getString("TOO_MANY_OPEN_DEVICES"));
               }
               throw new IOException(NATIVE_EXCEPTION);
            }
            m_UTMDeviceHandle = new UTMDeviceHandle(m_UTMDeviceName, m_Handle);
            m_UTMHashTable.put(m_UTMDeviceName, m_UTMDeviceHandle);
         }
      } // synchronize
   }

   /**
    * Close the handle associated with this UTM device.
    */
   public void close() {
      Trace.println(3, 
                    new StringBuffer().append("UTMDevice: Closing handle ")
		    .append(m_Handle).toString());
   
      // synchronize the whole close process
      synchronized(m_UTMHashTable) {
         m_UTMDeviceHandle = (UTMDeviceHandle) m_UTMHashTable.get(m_UTMDeviceName);
         if (m_UTMDeviceHandle != null) {
            // refCount is the count after this close. At one or below, the entry is removed and
            // the native handle closed; otherwise only the shared count goes down, and the handle
            // stays open for the other instances.
            int refCount = m_UTMDeviceHandle.getOpenCount();
            refCount--;
            Trace.println(2, 
                          new StringBuffer().append("UTMDevice: openCount on ").append(m_UTMDeviceName)
			  .append(" = ").append(refCount).toString());
            if(refCount <= 0) {
               m_UTMDeviceHandle = (UTMDeviceHandle)m_UTMHashTable.remove(m_UTMDeviceName);
               nativeClose(m_Handle);
               m_Handle = -1;
               Trace.println(2, 
                             new StringBuffer().append("UTMDevice: Removed hashtable entry for ")
                             .append(m_UTMDeviceName).toString());
            } else {
               m_UTMDeviceHandle.decrementOpenCount();
            }
         } else {
               // With no table entry, as for a diagnostic-mode instance that never registered, the
               // handle is closed directly.
               nativeClose(m_Handle);
         }
      } // synchronize
   }
   
   /** Ask the native layer for the OS device name of a LUN */
    public String getOSNameForLUN(int mediumAccessType, String mediaAccessInformation, String additionalMediaInformation)
    { 
        Trace.println(3, 
                       "UTMDevice: calling getOSNameForLUN ");
        return nativeGetOSNameForLUN(mediumAccessType, mediaAccessInformation, additionalMediaInformation);
    }
      
   /** Call native method to read data from HBA */
   public void read(int block, byte[] data, int length) throws IOException
   {
      try {
	   if(!m_IsDiagnosticMode)
	   {
           // Instances sharing a device lock the shared UTMDeviceHandle so their native I/O does
           // not interleave. Each one re-reads the native handle from it.
           synchronized(m_UTMDeviceHandle) {
                m_Handle = m_UTMDeviceHandle.getDeviceHandle();
                nativeRead(m_Handle, block, data, length);
       		}
	   }
	   else
            nativeRead(m_Handle, block, data, length);

      }
      catch (IOException e) {
         // The native exception's message is replaced, so callers see only NATIVE_EXCEPTION.
         throw new IOException(NATIVE_EXCEPTION);
      }
   }
   
   /** Call native method to write data to HBA */
   public void write(int block, byte[] data, int length) throws IOException
   {
      try {
	   if(!m_IsDiagnosticMode)
	   {
           synchronized(m_UTMDeviceHandle) {
                m_Handle = m_UTMDeviceHandle.getDeviceHandle();
                nativeWrite(m_Handle, block, data, length);
       		}
	   }
	   else
            nativeWrite(m_Handle, block, data, length);
      }
      catch (Exception e) {
         // Unlike read, any Exception here, including runtime ones, is turned into an IOException.
         throw new IOException(NATIVE_EXCEPTION);
      }
   }

   public void doSCSIInquiry(byte[] lun, byte[] data, int pageCode) throws IOException, NoSuchAlgorithmException
   {
	nativeDoSCSIInquiry(m_Handle, lun, data, pageCode);
   }
   /** Send a UTM transaction */
   public XDRMessageIOV doUTMTransaction(XDRMessageIOV outMessage, 
                                         int mgrTimeoutSeconds)
      throws IOException, RPCError
   {
      // Needs an instance built from a UTMDeviceDescriptor. The name-only constructors leave the
      // descriptor null, and it supplies both the token LBA and the device name rechecked below.
      int outputCount = 0;
      int blockCount = 0;
      
      // Buffer holding the request blocks written to the device
      byte[] buffer = null;
      
      // Block sized buffer which receives the blocks read back from the device
      byte[] replyBlock = new byte[UTM_BLOCK_SIZE];
      
      // Block sized buffer used during LUN discovery 
      byte[] signatureBlock = new byte[UTM_BLOCK_SIZE];
      
      XDRMessageIOV inMessage = null;
      int tokenAddress = 0;
      int payloadLength = 0;
      int utmStatus = UTM_COMPLETE;
      int token = 0;
      int hostTagToCompare = 0;
      int readTimeOut = 0;
      
      boolean ctrlReady = true;      
      
      // mgrTimeoutSeconds limits UTM_IN_PROGRESS polling only; check-condition retries have their
      // own fixed 120 s limit. With 0, the first in-progress status throws, because the total
      // already starts at 10 ms.
      m_MaxWaitTime = mgrTimeoutSeconds * 1000;
      loadAgentLibrary();
      
      // One pass per attempt. The loop repeats only after a SCSI check condition from the
      // controller.
      do {
         outputCount = outMessage.getMessageSize();
         // Calculate the number of blocks we need to send
         blockCount = (outputCount + WRITE_COMMAND_DATA_OFFSET + UTM_BLOCK_SIZE - 1) / 
                           UTM_BLOCK_SIZE;
      
         buffer = new byte[blockCount * UTM_BLOCK_SIZE];
         for (int i = 0; i < WRITE_COMMAND_DATA_OFFSET; i++) {
             buffer[i] = 0;
         }
         
         intTo4Bytes(UTM_SYMBOL_REQUEST, buffer, WRITE_HEADER_OFFSET);
         // The cookie is 128 ASCII characters, so it fills bytes 0 to 127 and ends exactly where
         // the request type at offset 128 begins. The two writes do not overlap in either order.
         setAsciiBytes(UTM_MAGIC_COOKIE, buffer, 0);

         intTo4Bytes(generateHostTag(), buffer, WRITE_HOST_TAG_OFFSET);
         setAsciiBytes(UTM_TOKEN_REQUEST_STRING, buffer, WRITE_COMMAND_DATA_OFFSET);
         // issue a token request write 
         tokenAddress = m_UTMDeviceDescriptor.getUTMTokenLBA();
         

         if(Trace.isTracing(3))
	         Trace.println(3, 
                    new StringBuffer()
		    .append("UTMDevice: Before token write - validating device is still a UTM Lun: ")
		    .append(m_UTMDeviceDescriptor.getUTMDeviceName()).toString());
         
         // The device is checked again before each write, since it may stop being a UTM LUN after
         // discovery. isUTMDevice opens and closes its own instance on the same name, which only
         // raises and lowers the shared open count.
         if (!isUTMDevice(m_UTMDeviceDescriptor.getUTMDeviceName(), signatureBlock)) {
	         if(Trace.isTracing(3)) {
	            Trace.println(3," ");
	            Trace.println(3,
                  new StringBuffer().append("UTMDevice: Before token write - device is NO LONGER a UTM Lun: ")
	 	              .append(m_UTMDeviceDescriptor.getUTMDeviceName()).toString());
	            Trace.println(3," ");
	         }
	     throw new IOException("Device is NO LONGER a UTM Lun");
	}
	
	if(Trace.isTracing(3)) {
	   Trace.println(3," ");
	   Trace.println(3,
                    new StringBuffer().append("UTMDevice: Before token write - device is STILL a UTM Lun: ")
	            .append(m_UTMDeviceDescriptor.getUTMDeviceName()).toString());
	        Trace.println(3," ");
         }
         
	if(Trace.isTracing(49)) {
            Trace.startGroup(49);
            Trace.printf(49, "UTMDevice: Issuing the token write command to block 0x%x",
	                  new Integer(tokenAddress));
	    Trace.printBuffer(49, "", buffer);
	    Trace.endGroup(49);
      } else if (Trace.isTracing(3)) {
	 Trace.startGroup(3);
	 Trace.printf(3, "UTMDevice: Issuing the token write command to block 0x%x",
	                  new Integer(tokenAddress));
	 Trace.printBuffer(3, "", buffer, 0, TRACE_BUFFER_AMOUNT);
	 Trace.endGroup(3);
      }

         // Only the first block goes out here: the cookie, the request type, a fresh host tag and
         // the token request string at offset 184. The reply is read back from the same address
         // straight away.
         write(tokenAddress, buffer, 1); // always write 1 block

         Trace.println(3, "UTMDevice: Token write complete");
         
         read(tokenAddress, replyBlock, 1); // read back the token block
	 // This is the time when we can expect the block to have a valid token
	if(Trace.isTracing(49)) {
	   Trace.startGroup(49);
	   Trace.printf(49, "UTMDevice: Issued the token read command to block 0x%x",
	                  new Integer(tokenAddress));
	   Trace.printBuffer(49, "", replyBlock);
	   Trace.endGroup(49);
	} else if (Trace.isTracing(3)) {
	   Trace.startGroup(3);
	   Trace.printf(3, "UTMDevice: Issued the token read command to block 0x%x",
	                  new Integer(tokenAddress));
	   Trace.printBuffer(3, "", replyBlock, 0, TRACE_BUFFER_AMOUNT);
	   Trace.endGroup(3);
	}

         utmStatus = bytesToInt(replyBlock, READ_UTM_STATUS_OFFSET);

         // Any status other than UTM_TOKEN_ISSUED (2) aborts the transaction. The token value is
         // only taken after that status.
         if ((utmStatus != UTM_TOKEN_ISSUED)) {
            Trace.printf(2,
	                      "UTMDevice: No token issued, UTM Status = 0x%x", new Integer(utmStatus));
            throw new IOException(new StringBuffer().append("UTMDevice: No token issued, UTM Status = ")
	                      .append(utmStatus).toString());
      
         }
          
         // The token is used as the logical block address for the command write and for every
         // status and data read that follows.
         token = bytesToInt(replyBlock, UTM_TOKEN_VALUE_OFFSET);
      
         Trace.printf(2, "UTMDevice: Obtained token = 0x%x",
	                   new Integer(token));
	   // A second tag replaces the one used for the token request. The reply to the command must
	   // echo this one at READ_HOST_TAG_OFFSET, or the transaction fails.
	   hostTagToCompare = generateHostTag();
         intTo4Bytes(hostTagToCompare, buffer, WRITE_HOST_TAG_OFFSET);

         // The message overwrites the token request string at offset 184. The length field at 132
         // lies inside the header, so it and the message never overlap.
         copyXDRMessage(outMessage, buffer, WRITE_COMMAND_DATA_OFFSET);
         // Only the low 16 bits of outputCount are stored, so the length field can describe
         // messages of up to 65535 bytes.
         intTo2Bytes(outputCount, buffer, WRITE_LENGTH_OFFSET);

	 if(Trace.isTracing(49)) {
	   Trace.startGroup(49);
	   Trace.printf(49, "UTMDevice: Issuing the write command to token 0x%x", new Integer(token));
	   Trace.printBuffer(49, "", buffer);
	   Trace.endGroup(49);
	} else if (Trace.isTracing(3)) {
	   Trace.startGroup(3);
	   Trace.printf(3, "UTMDevice: Issuing the write command to token 0x%x", new Integer(token));
	   Trace.printBuffer(3, "", buffer, 0, TRACE_BUFFER_AMOUNT);
	   Trace.endGroup(3);
    }

	if(Trace.isTracing(3))
	   Trace.println(3, 
                    new StringBuffer()
		    .append("UTMDevice: Before SYMbol write - validating device is still a UTM Lun: ")
		    .append(m_UTMDeviceDescriptor.getUTMDeviceName()).toString());
         
        if (!isUTMDevice(m_UTMDeviceDescriptor.getUTMDeviceName(), signatureBlock)) {
	   if(Trace.isTracing(3))    { 
	      Trace.println(3," "); 
	      Trace.println(3,
                    new StringBuffer().append("UTMDevice: Before SYMbol write - device is NO LONGER a UTM Lun: ")
	 	              .append(m_UTMDeviceDescriptor.getUTMDeviceName()).toString());
	        Trace.println(3," ");
	    }
	     throw new IOException("Device is NO LONGER a UTM Lun");
	}
	
	if(Trace.isTracing(3)) {
	   Trace.println(3," ");
	   Trace.println(3,
                    new StringBuffer().append("UTMDevice: Before SYMbol write - device is STILL a UTM Lun: ")
	            .append(m_UTMDeviceDescriptor.getUTMDeviceName()).toString());
	        Trace.println(3," ");
         }
   
	  write(token, buffer, blockCount);

         Trace.println(3, "UTMDevice: Write command complete");
         ctrlReady = true;

         try
         {
             java.lang.Thread.sleep(UTM_DEFAULT_WAIT_TIME);
         } 
         catch (Exception e) {}

         // Fetch status block
         m_WaitTime = UTM_DEFAULT_WAIT_TIME;
         m_WaitTimeTotal = UTM_DEFAULT_WAIT_TIME;
         
         do {
            read(token, replyBlock, 1); // 1 block read after write
	    if(Trace.isTracing(49)) {
	       Trace.startGroup(49);
	       Trace.printf(49, "UTMDevice: Read block 0x%x",
	            new Integer(token));
	       Trace.printBuffer(49, "", replyBlock);
	       Trace.endGroup(49);
	    } else if (Trace.isTracing(3)) {
	       Trace.startGroup(3);
	       Trace.printf(3, "UTMDevice: Read block 0x%x",
	            new Integer(token));
	       Trace.printBuffer(3, "", replyBlock, 0, TRACE_BUFFER_AMOUNT);
	       Trace.endGroup(3);
	    }

            int scsiStatus = bytesToInt(replyBlock, READ_SCSI_STATUS_OFFSET);

            // A check condition leaves the inner loop with ctrlReady false, so the outer loop
            // repeats the whole exchange with a new token and new host tags. readTimeOut is kept
            // across repeats and checked before sleeping. After 120 one-second sleeps it reaches
            // 120000, and the 121st check condition throws.
            if (scsiStatus == UTM_SCSI_CHECK_CONDITION)
            {
               ctrlReady = false;
               if (readTimeOut >= UTM_NOT_READY_TIMEOUT) {
                  AgentServer.appendMessage(0, AgentResource.getString("CONTROLLER_NOT_READY"));
                  throw new IOException("UTMDevice: Controller Not Ready TimeOut");
               }
               try { java.lang.Thread.sleep(UTM_NOT_READY_SLEEP_TIME); } catch (Exception e) {}
               readTimeOut += UTM_NOT_READY_SLEEP_TIME;
               Trace.println(2, "UTMDevice: Controller Not Ready, retry the command");
               break;
            }
            else {
                ctrlReady = true;
            }

            // The tag is checked only on replies without a check condition, because those break
            // out before reaching here.
            if (hostTagToCompare != bytesToInt(replyBlock, READ_HOST_TAG_OFFSET)) {
	          Trace.printf(2,
			  "UTMDevice: Host tag mismatch on read of block 0x%x", new Integer(token));
                throw new IOException("UTMDevice: Host tag mismatch");
            }
           
            utmStatus = bytesToInt(replyBlock, READ_UTM_STATUS_OFFSET);

	    // The error bit is only traced. The branches below decide the outcome, and any status
	    // other than 0 or 1 throws, with or without the bit.
	    if ((utmStatus & UTM_ERROR_MASK) != 0)
	        Trace.printf(2,
		  	"UTMDevice: Error bit is set, status = 0x%x",
                        new Integer(utmStatus));

            if (utmStatus == UTM_IN_PROGRESS) {
	            Trace.println(3, "UTMDevice: Command is still in progress");
               readRetryWait();
            }
            else if (utmStatus != UTM_COMPLETE) {//THERE HAS BEEN AN ERROR
	           Trace.printf(2, "UTMDevice: Status = 0x%x, Error bit is not " +
                                  "set, but command neither complete nor in progress", new Integer(utmStatus));
               throw new IOException(new StringBuffer().append("UTMDevice: UTM read status = ")
	               .append(utmStatus).toString());
            }
            else {
	           Trace.println(3, "UTMDevice: Command is complete.");
            }
         } while (utmStatus == UTM_IN_PROGRESS);
         Trace.println(3, "UTMDevice: Controller ready is " + ctrlReady);
      } while (!ctrlReady);

      inMessage = new XDRMessageIOV();

      payloadLength = bytesToInt(replyBlock, READ_DATA_LENGTH_OFFSET);
      // The status block carries at most 512 - 52 = 460 payload bytes after its header. A payload
      // that fits is taken entirely from it, and the loop below is skipped.
      blockCount = Math.min(payloadLength, UTM_BLOCK_SIZE - READ_DATA_OFFSET);
      byte[] msgBuffer = new byte[blockCount];

      for(int i = 0; i < blockCount; i++) {
          msgBuffer[i] = replyBlock[READ_DATA_OFFSET + i];
      }
      payloadLength -= blockCount;

      // Every buffer except the newest is added as full. The newest is held back so addLastBuffer
      // can cut it to the real length. All continuation reads go to the same token address.
      while(payloadLength > 0) {
         inMessage.addFullBuffer(msgBuffer);
         // A chunk is at most 131072 bytes (256 blocks) and is rounded up to whole blocks, so 540
         // bytes become 2 blocks.
         blockCount = Math.min(payloadLength, UTM_MAX_BYTES_TO_READ); 
         int scatterGatherBlockCount = (blockCount + UTM_BLOCK_SIZE - 1) / UTM_BLOCK_SIZE;
         blockCount = scatterGatherBlockCount * UTM_BLOCK_SIZE;
         buffer = new byte[blockCount];
         
         Trace.println(2, 
                  new StringBuffer().append("UTMDevice: length remaining = ").append(payloadLength)
		  .append(" bytes, need to read ").append(scatterGatherBlockCount).append(" blocks").toString());
         
   	   read(token, buffer, scatterGatherBlockCount);
	   if(Trace.isTracing(49)) {
	      Trace.startGroup(49);
	      Trace.printBuffer(49, "UTMDevice: Data read", buffer);
	      Trace.endGroup(49);
	   } else if (Trace.isTracing(3)) {
	      Trace.startGroup(3);
	      Trace.printBuffer(3, "UTMDevice: Data read", buffer, 0, TRACE_BUFFER_AMOUNT);
	      Trace.endGroup(3);
	   }

         msgBuffer = buffer;
         payloadLength -= blockCount;
      }

      // Continuation reads round up to whole blocks, so payloadLength ends at zero or below, and
      // adding it trims the padding. With a 1000-byte payload, 460 bytes come from the status
      // block and the remaining 540 are read as 2 blocks (1024 bytes). payloadLength becomes -484,
      // so the last buffer is added with length 1024 - 484 = 540.
      inMessage.addLastBuffer(msgBuffer, msgBuffer.length + payloadLength);

        Trace.println(2, 
                   new StringBuffer().append("UTMDevice: Built reply, length ").append(inMessage.getMessageSize()).toString());

      return inMessage;
   }

     /** Bits to Int - get a 4 byte unsigned value from an array of bytes 
     *  stored as a 32 bit int
     * @param b An array of bytes containing UTM payload data
     * @param startPosition Index of UTM data in the payload
     * @return A 32 bit integer containing unsigned bytes from the payload
    */
   public static int bytesToInt(byte[] b, int startPosition) {
      int value = 0;
      int i = startPosition + 3;
   
      // Needs 4 bytes from startPosition, combined big-endian: 00 00 01 2C gives 300. The result
      // is a Java int, so a first byte of 0x80 or more gives a negative value; 80 00 00 01 gives
      // -2147483647.
      if (b.length - startPosition < 4) {
         throw new RuntimeException("UTMDevice.bytesToInt() called with startPosition=" +
            startPosition + " and a buffer of length " + b.length);
      }
      
      for (int j = 0; i >= startPosition; j += 8, i--) {
         value += (b[i] & 0xFF) << j;
      }
      
      return value;
   }
   
	/** Set an array of bytes from a string 
     * @param utmString A string containing information for the transaction
     * @param buffer Buffer containing UTM Data Transaction
     * @param index Position to place the string in the payload
     */
   public static void setAsciiBytes(String utmString, byte[] buffer, int index) {
      // Each char is cast to byte, keeping only its low 8 bits, so the text should be ASCII. The
      // string is cut to fit the buffer. If index is past the end, maxlength goes negative and
      // nothing is written.
      int maxlength = utmString.length();
      
      if (maxlength + index > buffer.length) {
         maxlength = buffer.length - index;
      }
      
      for (int i = 0; i < maxlength; i++) {
         buffer[i + index] = (byte)utmString.charAt(i);
      }
   }

   /** Returns the next host tag */
   public static synchronized int generateHostTag() {
      // Tags are process-wide and start at 1, and synchronized so concurrent callers get distinct
      // values. After Integer.MAX_VALUE the increment wraps to negative values.
      m_HostTag++;
      return m_HostTag;
   }

	/** Expand an unsigned 4 byte integer into an array of bytes  
     * @param s Value to set into the buffer
     * @param b An array of bytes containing UTM payload data
     * @param startPosition Index of UTM data in the payload
     * @postcondition Buffer contains int ordered from msb to lsb
     */
	public static void intTo4Bytes(int s, byte[] b, int startPosition) {
	   // Writes big-endian, the inverse of bytesToInt: 300 becomes 00 00 01 2C.
	   if (b.length - startPosition < 4) {
		  throw new RuntimeException("UTMDevice.intTo4Bytes() called with startPosition=" +
			 startPosition + " and a buffer of length " + b.length);
      }
   
      b[startPosition] = (byte)((s >> 24) & 0xFF);
	   b[startPosition + 1] = (byte)((s >> 16)  & 0xFF);
	   b[startPosition + 2] = (byte)((s >> 8)   & 0xFF);
	   b[startPosition + 3] = (byte)((s >> 0)   & 0xFF);
	}
   
	 /**
	 * Expand a word into an array of bytes  
     * @precondition byte[].length - startPosition >= 2
     * @postcondition Buffer contains int ordered from MSB to LSB
     */
	public static void intTo2Bytes(int s, byte[] b, int startPosition) {
		if (b.length - startPosition < 2) {
			throw new RuntimeException("UTMDevice.intTo2Bytes() called with startPosition=" +
				startPosition + " and a buffer of length " + b.length);
		}
	
      // Only the low 16 bits of s are kept, high byte first. 300 becomes 01 2C, and 70000 becomes
      // 11 70.
      b[startPosition] =     (byte)((s >> 8)  & 0xFF);
	   b[startPosition + 1] = (byte)((s >> 0)  & 0xFF);
	}

	/**  
     * @param outMessage An XDRMessageIOV containing the message to send
     * @param buffer An array of bytes containing UTM payload data
     * @param index Position to place data in the array
	 */
   private void copyXDRMessage(XDRMessageIOV outMessage, byte[] buffer, int index) {
      int iovBuffer = 0;
      int totalBytes = outMessage.getMessageSize();

      // Copies the IOV buffers in order until getMessageSize bytes are placed; the last buffer may
      // be copied only in part. buffer must hold index + getMessageSize bytes.
      for (int bytesCopied = 0; bytesCopied < totalBytes; ) {
         byte[] iBuffer = outMessage.getBuffer(iovBuffer++);
         int bytesToCopy = Math.min(iBuffer.length, totalBytes - bytesCopied);
         System.arraycopy(iBuffer, 0, buffer, index + bytesCopied, bytesToCopy);

         bytesCopied += bytesToCopy;
      }
   }
   
   /**
    * Waits before polling the UTM status again, increasing the delay
    * up to the maximum poll delay
    */
   private void readRetryWait() throws IOException {
      // The limit is checked before sleeping, so the real wait can exceed it by up to one poll
      // delay. Delays grow 10, 210, 410, 610, 810 and then stay at 1000 ms. With a 2000 ms limit
      // the totals run 20, 230, 640, 1250, 2060, and the next call throws.
      if (m_WaitTimeTotal >= m_MaxWaitTime) {
         Trace.println(2,
                   new StringBuffer().append("UTMDevice: Waited ").append(m_WaitTimeTotal)
		   .append(" ms but UTM command never completed.").toString());
         throw new IOException("UTMDevice: UTM command timeout");
      }
        
      try
      {
          java.lang.Thread.sleep(m_WaitTime);
      } 
      catch (Exception e) {}
      m_WaitTimeTotal += m_WaitTime;
      Trace.println(3,
                new StringBuffer().append("UTMDevice: Waited ").append(m_WaitTime)
		.append(" ms. for command to complete, total time ").append(m_WaitTimeTotal).toString());
      m_WaitTime += UTM_DEFAULT_WAIT_TIME_INCREMENT;
      if (m_WaitTime > UTM_DEFAULT_MAX_POLL_DELAY)
         m_WaitTime = UTM_DEFAULT_MAX_POLL_DELAY;
   }
   
   /**
    * Inner class to provide an interface to the Open Device Hash Table and 
    * handle the opening and closing of device handles 
    *
    */
   private class UTMDeviceHandle {
   
      String m_DeviceName;
      int m_DeviceHandle;
      int m_OpenCount;
      
      UTMDeviceHandle(String devicename, int devicehandle) {
         m_DeviceName = devicename;
         m_DeviceHandle = devicehandle;
         // The creating open counts as the first reference.
         m_OpenCount = 1;
      }
   
   
      /** accessor for instance variable */
      int getDeviceHandle() {
         return m_DeviceHandle;
      }
       
      /** accessor for instance variable */
      int getOpenCount() {
         return m_OpenCount;
      }
      
      void incrementOpenCount() {
         m_OpenCount ++;
         Trace.println(2, 
                    new StringBuffer().append("UTMDevice: incremented open count for ")
		    .append(m_DeviceName).append(" = ").append(m_OpenCount).toString());
      }
      
      void decrementOpenCount() {
         m_OpenCount --;
         Trace.println(2, 
                   new StringBuffer().append("UTMDevice: decremented open count for ")
		   .append(m_DeviceName).append(" = ").append(m_OpenCount).toString());
      }
   
   } // UTMDeviceHandle
}
