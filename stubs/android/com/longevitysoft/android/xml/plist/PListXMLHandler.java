// Stand-in for the longevitysoft plist library's SAX handler (not served by any registry): builds a PList from
// <dict>, <array>, <key>, <string> and <integer>. Other value types (<real>, <true/>, <false/>, <date>, <data>)
// are skipped, with their key.
package com.longevitysoft.android.xml.plist;

import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListArray;
import com.longevitysoft.android.xml.plist.domain.PListDict;
import com.longevitysoft.android.xml.plist.domain.PListInteger;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListString;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Keeps a stack of open dicts and arrays and a stack of pending keys; text is gathered from each
 * element's start. A closed value goes into the top container, taking the latest key for a dict,
 * or becomes the root when no container is open. Skipped types still consume their key.
 */
public class PListXMLHandler extends DefaultHandler {
    private PList plist;
    private final Deque<PListObject> open = new ArrayDeque<>();
    private final Deque<String> keys = new ArrayDeque<>();
    private final StringBuilder text = new StringBuilder();

    public PList getPlist() {
        return plist;
    }

    /** The plist DOCTYPE names Apple's DTD; it is not fetched. */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startDocument() {
        plist = new PList();
        open.clear();
        keys.clear();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        text.setLength(0);
        if (qName.equals("dict")) {
            open.push(new PListDict());
        } else if (qName.equals("array")) {
            open.push(new PListArray());
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        switch (qName) {
            case "key":
                keys.push(text.toString());
                break;
            case "string":
                add(new PListString(text.toString()));
                break;
            case "integer":
                add(new PListInteger(Integer.valueOf(text.toString().trim())));
                break;
            case "dict":
            case "array":
                add(open.pop());
                break;
            case "plist":
                break;
            default:
                add(null);
        }
    }

    private void add(PListObject value) {
        PListObject parent = open.peek();
        if (parent instanceof PListDict) {
            String key = keys.pop();
            if (value != null) {
                ((PListDict) parent).putConfig(key, value);
            }
        } else if (parent instanceof PListArray) {
            if (value != null) {
                ((PListArray) parent).add(value);
            }
        } else {
            plist.setRootElement(value);
        }
    }
}
