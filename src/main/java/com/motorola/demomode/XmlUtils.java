/*
 * One shared stateless instance parses a stream with a fresh default DocumentBuilder per call.
 */
package com.motorola.demomode;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Parses an XML stream into a DOM document.
 */
public class XmlUtils {
    private static final XmlUtils sInstance = new XmlUtils();

    public static XmlUtils getInstance() {
        return sInstance;
    }

    public Document parse(InputStream in) throws Exception {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } finally {
            // The stream is closed even when parsing throws, so callers must not reuse it.
            in.close();
        }
    }
}
