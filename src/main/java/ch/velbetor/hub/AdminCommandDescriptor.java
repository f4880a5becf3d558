package ch.velbetor.hub;

import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * Named string parameters. Parameters starts null and must be assigned before use.
 */
public class AdminCommandDescriptor
{
  public Hashtable<String,String> Parameters;
  
  private static Logger logger = Logger.getLogger(AdminCommandDescriptor.class.getCanonicalName());
  
}
