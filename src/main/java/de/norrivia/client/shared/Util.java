/*
 * Static, stateless helpers for the signing code: turning XML bytes into a DOM and back, naming an
 * element by its path from the root, building an RSA private key from a certificate's public
 * values, and hex output for logs. None of the methods calls another.
 */
package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.CryptoProviderException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.util.encoders.Hex;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Hilfsfunktionen fuer XML-Dokumente, Schluessel und Log-Ausgaben.
 */
public final class Util {

    /** Liest ein XML-Dokument namespace-aware ein. */
    public static Document byte2doc(byte[] xml) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, parsed elements report a null namespace URI.
        // XmlDsigThread.xmlSign reads that URI from the document element.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    public static byte[] doc2byte(Document doc) throws TransformerException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A transformer without a stylesheet copies the DOM unchanged to the stream, using default
        // output settings.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    /** Der Pfad der Element-Namen von der Wurzel bis node, vor path gesetzt (z.B. "/Root/Sig"). */
    public static String getXPath(Node node, String path) {
        // Recursion ends at the document node, or at null for a detached node, and returns what
        // has been collected so far. A first call on the document node with a null path returns
        // null.
        if (node == null || node.getNodeType() == Node.DOCUMENT_NODE) {
            return path;
        }
        // Each step puts the current name, with any prefix, in front of the path. For Sig inside
        // Root, getXPath(Sig, null) calls getXPath(Root, "/Sig"), then getXPath(document,
        // "/Root/Sig"), which returns "/Root/Sig".
        return getXPath(node.getParentNode(), "/" + node.getNodeName() + (path == null ? "" : path));
    }

    /**
     * Ein Schluessel mit dem Modulus des Zertifikats, der nur die Laenge der Signatur stimmen
     * laesst; sein Exponent ist der oeffentliche.
     */
    public static RSAPrivateKey getDummyRsaKey(X509Certificate cert) throws CryptoProviderException {
        RSAPublicKey publicKey = (RSAPublicKey) cert.getPublicKey();
        try {
            // Using the public exponent as the private exponent gives a key with the certificate's
            // modulus size. Signatures made with it have the right length but do not verify
            // against the certificate.
            return (RSAPrivateKey) KeyFactory.getInstance("RSA")
                    .generatePrivate(new RSAPrivateKeySpec(publicKey.getModulus(), publicKey.getPublicExponent()));
        } catch (GeneralSecurityException e) {
            throw new CryptoProviderException("SoftToken-Exception: dummy key failed", e);
        }
    }

    /** Hex-Darstellung fuer Log-Ausgaben. */
    public static String toString(byte[] data) {
        return data == null ? "null" : Hex.toHexString(data);
    }
}
