package com.tellafen.crypto.imp.config;

import com.tellafen.crypto.exception.CryptoConfigException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers for reading the provider config and the licence.
 */
public class ConfigUtil {

    /**
     * The attribute's value; a missing attribute (or element) is a config error.
     */
    public static String getAttribute(Element element, String name) throws CryptoConfigException {
        // A null element raises the same error as a missing attribute, so the result of
        // childElement can be passed straight in.
        if (element == null || !element.hasAttribute(name)) {
            CryptoConfigException e = new CryptoConfigException();
            // The message names only the attribute, not the element it was missing from.
            e.setDetailMessage("miss attribute " + name);
            throw e;
        }
        // An attribute that is present but empty passes and comes back empty.
        return element.getAttribute(name);
    }

    /**
     * The attribute's value, or null when the element has no such attribute.
     */
    public static String getOptionalAttribute(Element element, String name) {
        if (element == null || !element.hasAttribute(name)) {
            return null;
        }
        return element.getAttribute(name);
    }

    /**
     * The first direct child element with the given tag name, or null when there is none.
     */
    public static Element childElement(Element element, String name) {
        // Only the first match is returned; later children with the same name are ignored.
        List<Element> list = childElements(element, name);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * All direct child elements of the node, in document order.
     */
    public static List<Element> childElements(Node node) {
        return childElements(node, null);
    }

    /**
     * The direct child elements with the given tag name (any name when null), in document order.
     */
    public static List<Element> childElements(Node node, String name) {
        // Never returns null; when nothing matches, the list is empty.
        List<Element> list = new ArrayList<Element>();
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // getChildNodes holds only direct children. Text, comment and whitespace nodes among
            // them are dropped by the node-type check. getNodeName is the qualified name, so a
            // prefixed tag such as p:device does not match device.
            if (child.getNodeType() == Node.ELEMENT_NODE
                    && (name == null || name.equals(child.getNodeName()))) {
                list.add((Element) child);
            }
        }
        return list;
    }
}
