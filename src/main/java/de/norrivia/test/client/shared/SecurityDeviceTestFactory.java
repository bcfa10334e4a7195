/*
 * Chooses between a software token with built-in static RSA keys and the regular
 * SecurityDeviceFactory. Only deviceType 0 with the static-key flag set takes the static path;
 * otherwise keyLength is ignored.
 */
package de.norrivia.test.client.shared;

import de.norrivia.client.shared.SecurityDevice;
import de.norrivia.client.shared.SecurityDeviceFactory;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

public class SecurityDeviceTestFactory
{
  public static SecurityDevice openSecurityDevice (int deviceType, int deviceSubType, int keyLength, boolean useStaticKey)
    throws SecurityDeviceException
  {
    SecurityDevice device;
    
    // The open path passes create=false and createSecurityDevice passes true. An unsupported
    // keyLength fails with IllegalArgumentException from the constructor.
    if((deviceType == 0) && useStaticKey)
      device = new SoftTokenWithStaticKeys(false, keyLength);
    else
      device = SecurityDeviceFactory.openSecurityDevice(deviceType, deviceSubType);

    
    return device;
  }

  public static SecurityDevice createSecurityDevice (int deviceType, int deviceSubType, int keyLength, boolean useStaticKeys)
    throws SecurityDeviceException
  {
    SecurityDevice device;
    if((deviceType == 0) && useStaticKeys)
      device = new SoftTokenWithStaticKeys(true, keyLength);
    else
      device = SecurityDeviceFactory.createSecurityDevice(deviceType, deviceSubType);
    
    return device;
  }

  
  
}
