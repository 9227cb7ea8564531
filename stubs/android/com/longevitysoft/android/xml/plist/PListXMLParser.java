// Stand-in for the longevitysoft plist library's parser (not served by any registry): runs the platform's SAX
// parser with a PListXMLHandler. Malformed XML ends as IllegalStateException.
package com.longevitysoft.android.xml.plist;

import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

public class PListXMLParser {
    private PListXMLHandler handler;

    public void setHandler(PListXMLHandler handler) {
        this.handler = handler;
    }

    public PListXMLHandler getHandler() {
        return handler;
    }

    public void parse(InputStream in) throws IOException {
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
        } catch (SAXException | ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }
}
