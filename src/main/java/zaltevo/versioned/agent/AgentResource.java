package zaltevo.versioned.agent;

import java.util.ResourceBundle;

/**
 *  Gives the agent's messages from its resource bundle,
 *  AgentResource.properties beside this class
 *
 */

public class AgentResource
{
   /** The agent's messages */
   private static final ResourceBundle m_Messages =
      ResourceBundle.getBundle("zaltevo.versioned.agent.AgentResource",
                               ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));

   /** Returns the message with a key */
   public static String getString(String key)
   {
      return m_Messages.getString(key);
   }
}
