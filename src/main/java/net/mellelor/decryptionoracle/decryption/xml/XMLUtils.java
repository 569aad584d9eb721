/*
 * Converts between XML strings and JAXB-bound objects, building a new JAXBContext for the given
 * class on every call. Each failure is logged by its message and rethrown wrapped in a
 * RuntimeException, so callers only ever see unchecked errors.
 */
package net.mellelor.decryptionoracle.decryption.xml;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMLUtils {
    private static final Logger logger = LoggerFactory.getLogger(XMLUtils.class);

    public static <T> T unmarshalXml(final String xml, final Class<T> t) {

        // JAXB reads through a StAX stream reader built over this string rather than the raw
        // reader, which is what lets the factory settings below apply to the parse.
        try (StringReader reader = new StringReader(xml)) {
            final JAXBContext jaxbContext = JAXBContext.newInstance(t);

            final Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

            // parse without DTDs or external entities
            final XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

            return (T) unmarshaller.unmarshal(xmlInputFactory.createXMLStreamReader(reader));
        } catch (JAXBException | XMLStreamException e) {
            logger.error("unmarshalXml: {}", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * The context is built from t's runtime class, so a subclass instance is marshalled with its
     * own bindings.
     */
    public static <T> String marshalClassToXMLString(final T t) {
        try (StringWriter writer = new StringWriter()) {
            JAXBContext jaxbContext = JAXBContext.newInstance(t.getClass());

            Marshaller marshaller = jaxbContext.createMarshaller();

            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.marshal(t, writer);

            // Formatted output is flattened to one line: each newline becomes a space and the ends
            // are trimmed while indentation stays, e.g. "<a>\n  <b>1</b>\n</a>\n" gives "<a>
            // <b>1</b> </a>".
            return writer.toString().replace('\n', ' ').trim();
        } catch (JAXBException | IOException e) {
            logger.error("marshalClassToXMLString: {}", e.getMessage());
            throw new RuntimeException(e);
        }
    }
}
