/*
 * Creates one XML signature in a DOM document. A reference to the document is narrowed by an XPath
 * Filter 2.0 intersect transform and digested with SHA-256. That reference goes into a SignedInfo
 * with inclusive canonicalization and RSA-SHA256, and the signing certificate plus any extra ones
 * go into KeyInfo. Signing writes the Signature element into the given document, so the caller's
 * document changes in place. Signature-library errors are logged and rethrown as
 * CryptoProviderException.
 */
package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.CryptoProviderException;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Erzeugt XML-Signaturen (rsa-sha256) ueber ein Element eines Dokuments.
 */
public final class XmlDsigThread {

    private static final Logger LOG = LoggerFactory.getLogger(XmlDsigThread.class);

    /**
     * Signiert, was xPath waehlt (XPath Filter 2.0 intersect, Praefix norriviaDefaultNs fuer den
     * Default-Namespace), als letztes Kind von sigPosition; KeyInfo: cert, dann certStore.
     */
    public static XMLSignature xmlSign(Document doc, Node sigPosition, String xPath, PrivateKey key,
            String signatureId, X509Certificate[] certStore, X509Certificate cert) throws CryptoProviderException {
        LOG.info("+++xmlSign()");
        try {
            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            // In XPath 1.0, a name without a prefix matches only elements in no namespace. So
            // xPath must use the prefix norriviaDefaultNs for elements in the document element's
            // namespace. Map.of rejects a null value, so a document element without a namespace
            // ends in NullPointerException.
            XPathType filter = new XPathType(xPath, XPathType.Filter.INTERSECT,
                    Map.of("norriviaDefaultNs", doc.getDocumentElement().getNamespaceURI()));
            // The empty URI selects the whole document; the intersect filter then keeps only the
            // subtrees that xPath chooses.
            Reference reference = factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null),
                    List.of(factory.newTransform(Transform.XPATH2, new XPathFilter2ParameterSpec(List.of(filter)))),
                    null, null);
            SignedInfo signedInfo = factory.newSignedInfo(
                    factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                    factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));

            // List.of returns an immutable list and rejects null. It is therefore copied before
            // extra certificates are added, and cert must not be null. cert stays first in
            // X509Data.
            List<X509Certificate> certs = new ArrayList<>(List.of(cert));
            if (certStore != null) {
                certs.addAll(Arrays.asList(certStore));
            }
            KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
            XMLSignature signature = factory.newXMLSignature(signedInfo,
                    keyInfoFactory.newKeyInfo(List.of(keyInfoFactory.newX509Data(certs))), null, signatureId, null);
            // The context appends the Signature element as the last child of sigPosition. sign
            // then digests the reference and writes the SignatureValue into that element.
            signature.sign(new DOMSignContext(key, sigPosition));
            LOG.info("---xmlSign()");
            return signature;
        } catch (GeneralSecurityException | MarshalException | XMLSignatureException e) {
            // Only the message is logged here; the stack trace stays in the wrapped cause.
            LOG.error(e.toString());
            throw new CryptoProviderException("SoftToken-Exception: XML signature failed", e);
        }
    }
}
