/*
 * Parses an XML string into a flat map from the name of each direct child element of the root to
 * that element's text. Nested elements collapse into their combined descendant text, and a
 * repeated name keeps only its last value, because the map's put overwrites.
 */
package com.zenvirix.robot.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML工具类
 */
public class XmlUtil {

    private XmlUtil() {
    }

    /**
     * 解析XML，返回根节点下各子元素的名称和文本
     */
    public static Map<String, String> parseXml(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With this feature set, any input that has a DOCTYPE declaration makes parse throw
        // instead of returning a map.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
        Map<String, String> map = new HashMap<>();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            // Whitespace and text nodes between the child elements are skipped, so only element
            // names become keys.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                map.put(node.getNodeName(), node.getTextContent());
            }
        }
        return map;
    }
}
