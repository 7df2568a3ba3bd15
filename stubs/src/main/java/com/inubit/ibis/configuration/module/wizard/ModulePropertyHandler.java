// Stand-in for the host's ModulePropertyHandler: a module's properties, kept as XML in the module
// file. The property "InputConnector" (true or false) says the module's direction. XML form:
//   <properties>
//     <property name="HsmProviderPath">/path/pkcs11.cfg</property>
//     <property name="HsmPin" type="password">1234</property>
//     <property name="localTruststore" type="keystore"><certificate alias="ca">Base64 DER</certificate></property>
//   </properties>
// A property whose value is null is left out.
package com.inubit.ibis.configuration.module.wizard;

import com.inubit.ibis.utils.IBISPropertyHandler;
import com.inubit.ibis.utils.property.type.IBISProperty;
import com.inubit.ibis.utils.property.type.KeyStoreProperty;
import com.inubit.ibis.utils.property.type.PasswordProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ModulePropertyHandler extends IBISPropertyHandler {

    private static final String INPUT_CONNECTOR = "InputConnector";

    private final File moduleFile;

    public ModulePropertyHandler() {
        this.moduleFile = null;
    }

    /** A copy of the given handler's properties. */
    public ModulePropertyHandler(IBISPropertyHandler propertyHandler) {
        super(propertyHandler);
        this.moduleFile = null;
    }

    public ModulePropertyHandler(InputStream xml) {
        this.moduleFile = null;
        readXml(xml);
    }

    /** The properties of a module file, empty when it does not exist yet; save() writes them back. */
    public ModulePropertyHandler(File moduleFile) {
        this.moduleFile = moduleFile;
        if (moduleFile.exists()) {
            try (InputStream in = new FileInputStream(moduleFile)) {
                readXml(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public IBISProperty get(String name) {
        return properties.get(name);
    }

    public boolean isInputConnector() {
        return getBoolProperty(INPUT_CONNECTOR);
    }

    public void save() {
        if (moduleFile != null) {
            try (OutputStream out = new FileOutputStream(moduleFile)) {
                writeAsXml(out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public String saveToString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeAsXml(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    public void writeAsXml(OutputStream out) throws IOException {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = (Element) document.appendChild(document.createElement("properties"));
            for (IBISProperty property : properties.values()) {
                Element element = document.createElement("property");
                element.setAttribute("name", property.getName());
                if (property instanceof KeyStoreProperty keyStoreProperty && keyStoreProperty.getKeyStore() != null) {
                    element.setAttribute("type", "keystore");
                    KeyStore keyStore = keyStoreProperty.getKeyStore();
                    for (String alias : Collections.list(keyStore.aliases())) {
                        Element certificate = (Element) element.appendChild(document.createElement("certificate"));
                        certificate.setAttribute("alias", alias);
                        certificate.setTextContent(Base64.getEncoder().encodeToString(keyStore.getCertificate(alias).getEncoded()));
                    }
                } else if (property.getValue() != null) {
                    if (property instanceof PasswordProperty) {
                        element.setAttribute("type", "password");
                    }
                    element.setTextContent(property.getValue());
                } else {
                    continue;
                }
                root.appendChild(element);
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(out));
        } catch (GeneralSecurityException | ParserConfigurationException | TransformerException e) {
            throw new IOException("Cannot write module properties", e);
        }
    }

    private void readXml(InputStream xml) {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
            NodeList elements = document.getElementsByTagName("property");
            for (int i = 0; i < elements.getLength(); i++) {
                Element element = (Element) elements.item(i);
                String name = element.getAttribute("name");
                setProperty(switch (element.getAttribute("type")) {
                    case "password" -> new PasswordProperty(name, element.getTextContent());
                    case "keystore" -> new KeyStoreProperty(name, readKeyStore(element));
                    default -> new IBISProperty(name, element.getTextContent());
                });
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read module properties", e);
        }
    }

    private KeyStore readKeyStore(Element element) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        NodeList certificates = element.getElementsByTagName("certificate");
        for (int i = 0; i < certificates.getLength(); i++) {
            Element certificate = (Element) certificates.item(i);
            byte[] der = Base64.getDecoder().decode(certificate.getTextContent().trim());
            keyStore.setCertificateEntry(certificate.getAttribute("alias"),
                    certificateFactory.generateCertificate(new ByteArrayInputStream(der)));
        }
        return keyStore;
    }
}
