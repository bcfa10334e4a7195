/*
 * Software test token whose key generation installs fixed RSA key pairs from StaticRSAKeys instead
 * of generating new ones. The constructor accepts only key lengths for which StaticRSAKeys returns
 * a signature key. generateKeypair puts the signature pair into key slot 1 and the encryption pair
 * into slot 2. getPrivateKeys reads those slots back for key types 0 and 1.
 */
package de.norrivia.test.client.shared;

import de.norrivia.client.shared.RegistrationStepListener;
import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import java.security.PrivateKey;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoftTokenWithStaticKeys extends SoftTestToken
{
	private static Logger log = LoggerFactory.getLogger(SoftTokenWithStaticKeys.class);
	
	private final int keyLength;
	
	protected SoftTokenWithStaticKeys (boolean create, int keyLength)
    throws SecurityDeviceException
  {
    super(create);
    // The length check runs only after super(create), so an unsupported length throws
    // IllegalArgumentException after the base token has been constructed.
    if (StaticRSAKeys.getSigKey(keyLength) != null)
    {
      this.keyLength = keyLength;
      return;
    }
    throw new IllegalArgumentException("Schl\u00fcssell\u00e4nge nicht unterst\u00fctzt: "
                                       + keyLength);
  }

  protected String generateKeypair (String strPin,
                                    String activationCode,
                                    RegistrationStepListener registrationStepListener)
    throws SecurityDeviceException
  {
		log.debug("+++generateKeypair()");

    // The keystore is loaded with strPin only when none is loaded yet. A failed load ends the call
    // before any key is set.
    if (getStore() == null && ! loadKeystore(strPin))
    {
      throw new CryptoProviderException("SoftToken-Exception: "
                                        + "Cannot read data from keystore !");
		}

		for (int i = 0; i < 2; i++) {
			log.debug("generate STATIC key " + i + " with " + keyLength + " bit ...");

			if (i == 0) {
        setKey1Priv(StaticRSAKeys.getSigKey(keyLength));
        setKey1Pub(StaticRSAKeys.getSigPublicKey(keyLength));
      }
      else if (i == 1)
      {
        setKey2Priv(StaticRSAKeys.getEncKey(keyLength));
        setKey2Pub(StaticRSAKeys.getEncPublicKey(keyLength));
      }
      else
      {
        log.info("SoftToken-Exception: Unknown key ID !");
        throw new CryptoProviderException("SoftToken-Exception: Unknown key ID.");
      }
		}

		// Returns null rather than an identifier; activationCode and the listener are not used.
		log.debug("---generateKeypair()");
    // No keypair to be returned for SOFT
    return null;
  }

  protected Vector<PrivateKey> getPrivateKeys (int iKeyType,
                                               String pin)
    throws SecurityDeviceException
  {
		log.trace("+++getPrivateKeys()");
    PrivateKey privKey;
    Vector<PrivateKey> vecPrivKeys = new Vector<PrivateKey>();

    if (iKeyType == 0)
    {
      privKey = getKey1Priv();
		} else if (iKeyType == 1) {
			privKey = getKey2Priv();
		} else {
			throw new CryptoProviderException("SoftToken-Exception: Unknown keyType! " + iKeyType);
    }

    // An empty slot that generateKeypair has not filled yields an empty vector, not an exception.
    // Only key types other than 0 and 1 throw.
    if (privKey != null)
    {
      vecPrivKeys.add(privKey);
		}

		log.trace("---getPrivateKeys()");
    return vecPrivKeys;
  }

  

}
