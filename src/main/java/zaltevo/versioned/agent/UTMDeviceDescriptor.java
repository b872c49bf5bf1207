package zaltevo.versioned.agent;

/**
 *  Describes a UTM LUN as read from its signature block
 *
 */

public class UTMDeviceDescriptor
{
   /** the UTM device name */
   private String m_UTMDeviceName;
   /** logical block address for token access */
   private int m_UTMTokenLBA;
   /** maximum number of blocks in one I/O */
   private int m_MaxIOBlocks;

   public UTMDeviceDescriptor(String deviceName, int tokenLBA, int maxIOBlocks)
   {
      m_UTMDeviceName = deviceName;
      m_UTMTokenLBA = tokenLBA;
      m_MaxIOBlocks = maxIOBlocks;
   }

   /** accessor for instance variable */
   public String getUTMDeviceName()
   {
      return m_UTMDeviceName;
   }

   /** accessor for instance variable */
   public int getUTMTokenLBA()
   {
      return m_UTMTokenLBA;
   }
}
