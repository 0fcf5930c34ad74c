package org.selmeren.demo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.table.DefaultTableModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Table model whose columns are read from an XML file on the class path: each category element
 * gives a column, its text the heading and its element attribute the element of an observation
 * that fills the column.
 */
public class XmlTableModel
        extends DefaultTableModel {

    private List<String> elements = new ArrayList<String>();

    public XmlTableModel(String xmlFile) {
        try {
            NodeList categories = DocumentBuilderFactory.newInstance().newDocumentBuilder().
                    parse(XmlTableModel.class.getResourceAsStream("/" + xmlFile)).
                    getElementsByTagName("category");
            for (int i = 0; i < categories.getLength(); i++) {
                Element category = (Element) categories.item(i);
                elements.add(category.getAttribute("element"));
                addColumn(category.getTextContent());
            }
        }
        catch (Exception ex) {
            throw new IllegalArgumentException("Cannot read " + xmlFile, ex);
        }
    }

    /**
     * Adds a row holding, in each column, the text of the observation's element that fills it.
     */
    public void addObservation(Map<String, String> observation) {
        Object[] row = new Object[elements.size()];
        for (int i = 0; i < row.length; i++) {
            row[i] = observation.get(elements.get(i));
        }
        addRow(row);
    }
}
