package de.norrivia.test.client.shared;

import com.secunet.provider.EsiclSignatureProvider;
import com.secunet.provider.RSASignature;

import de.norrivia.client.shared.GenericSecurityDevice;
import de.norrivia.client.shared.Util;
import de.norrivia.client.shared.XmlDsigThread;
import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import iaik.asn1.CodingException;
import iaik.cms.CMSException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Stellt zusaetzliche Kryptographie-Funktionalitaet zur Verfuegung, damit der
 * Unit-Test selbststaendig seine Anfragen signieren und entschluesseln kann.
 */
public final class AdHocToken {

    private static final String TAG_SIGNATURE = "Sig";
    private static final Logger LOG = LoggerFactory.getLogger(AdHocToken.class);

    static {
    	// Aliasnamen fuer Digest- und OAEP-Algorithmen registrieren
    	final Provider p = Security.getProvider("SUN");
    	if (p != null) {
    		p.put("Alg.Alias.MessageDigest.SHA256", "SHA-256");
    		p.put("Alg.Alias.MessageDigest.SHA384", "SHA-384");
    		p.put("Alg.Alias.MessageDigest.SHA512", "SHA-512");
    	}

        final Provider sunProvider = Security.getProvider("SunJCE");
        if(sunProvider != null){
            // Lets OAEP parameters be looked up under the name RSAES-OAEP.
            sunProvider.put("Alg.Alias.AlgorithmParameters.RSAES-OAEP", "OAEP");
        }
    }

    /**
     * Methode erzeugt eine XML-Signatur ueber den DatenTeil des uebergebenen
     * Dokuments und liefert das signierte Dokument GZIP-gepackt zurueck.
     */
    public static byte[] adhocSign(final byte[] xmlDataToSign,
        final PrivateKey rsaPrivateKey, final X509Certificate x509cert) {

        Document doc;
        try {
            doc = Util.byte2doc(xmlDataToSign);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new RuntimeException(e);
        }

        XMLSignature rawSignature = null;

        try {
            final String namespaceDsig = "http://www.w3.org/2000/09/xmldsig#";

            final String tagElemToSign = "DatenTeil";
            final String xPathForTransformation =
                "//norriviaDefaultNs:" + tagElemToSign;

            // Bestimme die bereits existierenden Signaturen im Dokument
            final NodeList signatureNodes =
                doc.getElementsByTagNameNS(namespaceDsig, "Signature");
            // Example: two existing dsig Signature elements give number 3 and the ID "Sign3".
            final int nextSignatureNr = signatureNodes.getLength() + 1;
            LOG.info("Existing Signatures: " + (nextSignatureNr -1) + ". Next signature ID: 'Sign" + nextSignatureNr + "'.");
            
        //Bestimme die Einfuege-Position fuer die Signatur. Der 'Sig'-Tag wird unterhalb
            //des Eltern-Elements von 'DatenTeil' gesucht.
            final NodeList nlDataToSign = doc
                .getElementsByTagName(tagElemToSign);
            // If no DatenTeil exists, item(0) is null and the next line throws
            // NullPointerException; only the first match is used.
            final Node dataToSign = nlDataToSign.item(0);
            final Element dataToSignParent = (Element) dataToSign.getParentNode();
            // Searches all descendants of the parent in document order, so the first Sig found
            // below it becomes the insertion point.
            final NodeList sigPositions = dataToSignParent.getElementsByTagName(TAG_SIGNATURE);
        
            if (sigPositions.getLength() < 1) {
              throw new RuntimeException("ofdXmlSign : set signature node failed: Element or node '"
                            + TAG_SIGNATURE + "' node not found.");
            }

            final Node sigPosition = sigPositions.item(0);
            if (sigPosition == null) {
                throw new RuntimeException("ofdXmlSign : set signature node failed: Element or node '"
                                + TAG_SIGNATURE + "' node found.");
            }
            
                
            //Bestimme den Xpath zur Einfuegeposition der Signatur.
            final String xPathToSignature = Util.getXPath(sigPosition, null);
            LOG.info("signature position : " + xPathToSignature);

            final String signatureId = "Sign" + nextSignatureNr;
            LOG.debug("RSA Signatur wird erstellt für: " + signatureId);

            // Erzeuge einen Dummy-Schlüssel, da ohne gleich gar nicht weiterge-
            // macht wird in einer XMLSignature (es soll ja nur RawML produziert
            // werden)
            final RSAPrivateKey dummyRsaKey = Util.getDummyRsaKey(x509cert);

            
            //Ergaenze das Dokument um eine Signatur.
            boolean bProviderUsed = true;
            synchronized (RSASignature.class) {
                RSASignature.setPrivateKey(rsaPrivateKey);
                rawSignature =
                    XmlDsigThread.xmlSign(doc,sigPosition,
                        xPathForTransformation, dummyRsaKey,
                        signatureId, null, x509cert);
                // Read inside the same lock as the signing, so callers locking RSASignature.class
                // cannot change it in between.
                bProviderUsed = RSASignature.isProviderUsed();
            }

            // Wurde der EsiclSignatureProvider nicht angesprochen, wird er
            // temporaer als erster Provider eingetragen und erneut signiert.
            if (!bProviderUsed) {
                synchronized (RSASignature.class) {
                    RSASignature.setPrivateKey(rsaPrivateKey);
                    synchronized (Security.class) {
                        final EsiclSignatureProvider espSig =
                            new EsiclSignatureProvider();
                        // Position 1 gives this provider top priority, so algorithm lookups during the
                        // repeated xmlSign resolve to it first; it is removed again right after.
                        Security.insertProviderAt(espSig, 1);
                        try {
                            // Die Signatur des ersten Versuchs ersetzen, nicht verdoppeln.
                            sigPosition.removeChild(sigPosition.getLastChild());
                            rawSignature =
                                XmlDsigThread.xmlSign(doc, sigPosition,
                                    xPathForTransformation, dummyRsaKey,
                                    signatureId, null, x509cert);
                        } finally {
                            Security.removeProvider(espSig.getName());
                        }
                    }
                    bProviderUsed = RSASignature.isProviderUsed();
                }
                // If even the prioritized provider was not used, no valid signature can be
                // produced and the call fails.
                if (!bProviderUsed) {
                    throw new RuntimeException(
                        "Error: EsiclSignatureProvider wurde nicht angesprochen, die Java Version ist evt. zu alt oder nicht von SUN/Oracle.");
                }
            }

            // Enthält die übergebene Signatur einen SignatureMethod und einen
            // SignatureValue-Tag?
            final NodeList nlSignatures =
                doc.getElementsByTagNameNS(namespaceDsig, "Signature");
            if (nlSignatures.getLength() < 1) {
                LOG.error("ofdXmlSign : set SignatureMethod failed");
                throw new RuntimeException("ofdXmlSign : set SignatureMethod failed");
            }
            Element elementSig = null;
            Node nodeSigMethod = null;
            Node nodeSigValue = null;
            for (int idx = 0; idx < nlSignatures.getLength(); idx++) {
                final Element signatureElement =
                    (Element) nlSignatures.item(idx);
                // The new signature is picked out by the ID it was given, since other signatures
                // already in the document share the namespace and tag.
                final String tmpSignatureId = signatureElement.getAttribute("Id");
                if ((tmpSignatureId != null) && (tmpSignatureId.equals(signatureId))) {
                        
                    elementSig = signatureElement;
                    final NodeList nlSigMethods =
                        elementSig.getElementsByTagNameNS(namespaceDsig,
                            "SignatureMethod");
                    final NodeList nlSigValues =
                        elementSig.getElementsByTagNameNS(namespaceDsig,
                            "SignatureValue");

                    // Exactly one SignatureMethod and one SignatureValue are required, otherwise
                    // it is unclear which one to rewrite.
                    if ((nlSigMethods.getLength() != 1) || (nlSigValues.getLength() != 1)) {
                        LOG.error("ofdXmlSign : set SignatureMethod failed");
                        throw new RuntimeException("ofdXmlSign : set SignatureMethod failed");
                    }
                    nodeSigValue = nlSigValues.item(0);
                    nodeSigMethod = nlSigMethods.item(0);
                    break;
                }
            }

            if ((nodeSigValue == null) || (nodeSigMethod == null)){
                LOG.error("ofdXmlSign : set SignatureMethod failed");
                throw new RuntimeException("ofdXmlSign : set SignatureMethod failed");
            }
            
            // Ersetze das Attribut Algorithm des Tags SignatureMethod durch
            // den Wert "http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1"
            final String textAlg2use = "http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1";
            ((Element) nodeSigMethod).setAttribute("Algorithm",
                textAlg2use);
            
            // Der SignatureValue ist noch mit dem falschen Wert befuellt,
            // deshalb wird die Signatur manuell berechnet

            // Hole das SignedInfo Objekt:
            final InputStream signedInfoStream = rawSignature.getSignedInfo()
                .getCanonicalizedData();
            // Um den String-Wert holen zu können, verwandle den Stream in ein
            // Byte-Array
            byte[] signInfoData = new byte[signedInfoStream.available()];
            signedInfoStream.read(signInfoData);
            signedInfoStream.close();

            // Das <SignedInfo> im Zeichensatz ISO-8859-15 lesen
            String originalSignInfo = new String(signInfoData,
                Charset.forName("ISO-8859-15"));

            // Ersetze den Wert
            // http://www.w3.org/2001/04/xmldsig-more#rsa-sha256
            // durch "http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1"
            String replaced = originalSignInfo.replace(
                "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
                "http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1");
            // und bringe die Daten in die alte Form
            signInfoData = replaced.getBytes(Charset
                .forName("ISO-8859-15"));

            // Decoded with the platform charset, so non-ASCII characters may show differently from
            // the ISO-8859-15 bytes actually signed.
            LOG.debug(new String(signInfoData));

            // Erzeuge die RSA-Signatur ueber das SignedInfo
            final byte[] abFinalSignatureValue;
            synchronized (RSASignature.class) {
                // No key is passed here; it is set again, as another thread may have changed it.
                RSASignature.setPrivateKey(rsaPrivateKey);
                Signature sig = Signature.getInstance("SHA256/RSA",
                    new EsiclSignatureProvider());
                sig.initSign(null); // privKey eigentlich
                sig.update(signInfoData);
                abFinalSignatureValue = sig.sign();
            }

            String abFinalSignatureValueB64 = iaik.utils.Util
                .toBase64String(abFinalSignatureValue);

            // Replaces the value xmlSign computed with the dummy key.
            nodeSigValue.setTextContent(abFinalSignatureValueB64);

            // Das signierte Dokument serialisieren und GZIP-packen
            byte result[] = Util.doc2byte(doc);
            
            //Speicher das Ergebnis in einem entsprechenden Output-Stream ab.
            ByteArrayOutputStream packed = new ByteArrayOutputStream(result.length);
            GZIPOutputStream zipStream = new GZIPOutputStream(packed);
            // The GZIP trailer is only written on close, so toByteArray must follow close.
            zipStream.write(result);
            zipStream.close();
            return packed.toByteArray();
        }
        catch (final SecurityDeviceException ex) {
          throw new RuntimeException(ex);
        }
        catch (final NoSuchAlgorithmException ex) {
          throw new RuntimeException(ex);
        }
        catch (final TransformerException ex) {
          throw new RuntimeException(ex);
        }
        catch (final InvalidKeyException ex) {
          throw new RuntimeException(ex);
        }
        catch (final SignatureException ex) {
          throw new RuntimeException(ex);
        }
        catch (final IOException ex) {
          throw new RuntimeException(ex);
        } finally {
            // Der Private-Key soll nicht im Provider verbleiben
            synchronized (RSASignature.class) {
                RSASignature.setPrivateKey(null);
            }
        }
    }
    
    /**
     * Implementation of the pkcs7 signature method.
     * @param data - the data to be signed
     * @param rsaPrivateKey - the private key used to sign the data
     * @param certificate - the corresponding X509-certificate
     * @return the signed data including the content (DER-encoded)
     */
    public static byte[] pkcs7Sign(byte[] data, PrivateKey rsaPrivateKey, X509Certificate certificate){
        byte[] baContentInfoBytes = null;
        
        LOG.info("+++pkcs7Sign()");
        LOG.debug("Thread: " + Thread.currentThread());
        LOG.debug("data:");
        LOG.debug(Util.toString(data));
        
        try{
            baContentInfoBytes = GenericSecurityDevice.pkcs7Sign(data, rsaPrivateKey, certificate, true);
        } catch(GeneralSecurityException | CodingException  | CMSException | SecurityDeviceException e){
            throw new RuntimeException(e);
        }
        LOG.info("---pkcs7Sign()");
        return baContentInfoBytes;
    }
    
    /**
     * Decrypt data with provided private key.
     * @param encrypted - data to be decrypted (DER-formatted, encrypted pkcs#7
     * request)
     * @param privKey - RSA-Private-Key for decrypting (corresponding certificate)
     * @return returns a byte array with decrypted data, or null if no recipient
     * could be decrypted.
     * @throws de.norrivia.client.shared.exceptions.SecurityDeviceException
     */
    public static byte[] decrypt(final byte[] encrypted, final PrivateKey privKey) throws SecurityDeviceException{
        LOG.info("+++decrypt()");
        byte[] result = null;
        CMSEnvelopedData  envelopedData = null;

        try{
            ASN1Primitive aSN1Primitive = ASN1Primitive.fromByteArray(encrypted);
            org.bouncycastle.asn1.cms.ContentInfo contentInfo = org.bouncycastle.asn1.cms.ContentInfo.getInstance(aSN1Primitive);
            ASN1ObjectIdentifier oid = contentInfo.getContentType();

            // Only EnvelopedData is handled; any other content type is rejected before parsing.
            if(!oid.equals(CMSObjectIdentifiers.envelopedData)){
                throw new org.bouncycastle.cms.CMSException("Unsupported pkcs7 format, 'EnvelopedData' expected, found OID: " + oid.getId());
            }
            envelopedData = new CMSEnvelopedData(contentInfo);


            RecipientInformationStore recipients = envelopedData.getRecipientInfos();
            JceKeyTransRecipient recipient = new JceKeyTransEnvelopedRecipient(privKey);
            recipient.setProvider(new BouncyCastleProvider());
            recipient.setContentProvider(new BouncyCastleProvider());
            // Maps the OAEP OID to a JCE cipher name, so OAEP-wrapped keys can be unwrapped.
            recipient.setAlgorithmMapping(PKCSObjectIdentifiers.id_RSAES_OAEP, "RSA/ECB/OAEPPADDING");

            // Try the recipients one after another until one can be decrypted:
            Iterator<RecipientInformation> it = recipients.iterator();
            while (it.hasNext()) {
                RecipientInformation recipientInfo = it.next();
                // Any failure moves on to the next recipient; the first one that decrypts wins,
                // and if none does the method returns null.
                try{
                    result = recipientInfo.getContent(recipient);
                    break;
                }catch(Exception ex)
                {
                    // try next recipient
                }
            }
        }catch(Exception ex){
            // Every error outside the recipient loop, including malformed DER, ends here with the
            // original as cause.
            throw new CryptoProviderException(ex.getMessage(), ex);
        }

        LOG.info("---decrypt()");
        return result;
    }

}
