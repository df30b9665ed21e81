package org.torneren.panini;

import java.io.BufferedWriter;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

import javax.xml.parsers.SAXParserFactory;

import org.torneren.IOAssistance;
import org.torneren.SAXParserAdapter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The sutras of rules.xml: each rule element becomes an A_rule, each element X inside it an A_X
 * added to the _X list of the nearest enclosing element that has one, and each attribute sets the
 * String field of the same name.
 */
public class Rules extends SAXParserAdapter {

    private Panini p;

    private String xmlFile;

    private String attributesFile;

    private Hashtable<String, Integer> whiteList;

    private ArrayList<A_rule> rules = new ArrayList<>();

    //
    // One entry per open element; null where the element has no A_ class
    private ArrayList<Element> elementStack = new ArrayList<>();

    private A_rule currentRule;

    private ArrayList<String> paths = new ArrayList<>();

    private Hashtable<String, ArrayList<String>> valueToPath = new Hashtable<>();

    private Hashtable<String, ArrayList<String>> valueToRuleNumber = new Hashtable<>();

    /**
     * attributesFile and whiteList may be null; a whiteList of rule numbers such as "1-3-1"
     * limits the value tables to those rules.
     */
    public Rules(Panini panini, String xmlFile, String attributesFile, Hashtable<String, Integer> whiteList) {
        p = panini;
        this.xmlFile = xmlFile;
        this.attributesFile = attributesFile;
        this.whiteList = whiteList;
    }

    public void parse() throws Exception {
        SAXParserFactory.newInstance().newSAXParser().parse(new File(xmlFile), this);

        if (attributesFile != null) {
            Collections.sort(paths);
            BufferedWriter bw = IOAssistance.openWriter(attributesFile);
            for (String path : paths) {
                bw.write(path);
                bw.write("\n");
            }
            bw.close();
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        Element element = null;
        if (qName.equals("rule")) {
            currentRule = new A_rule();
            rules.add(currentRule);
            element = currentRule;
        } else if (currentRule != null) {
            element = addToEnclosing(qName);
        }

        for (int i = 0; i < atts.getLength(); i++) {
            String name = atts.getQName(i);
            String value = atts.getValue(i);
            String path = String.format("%s.%s", qName, name);
            if (!paths.contains(path)) paths.add(path);
            if (element != null) setField(element, name, value);
            if (currentRule != null && isWhiteListed(currentRule)) {
                addUnique(valueToPath, value, path);
                addUnique(valueToRuleNumber, value, currentRule.n);
            }
        }
        elementStack.add(element);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        elementStack.remove(elementStack.size() - 1);
        if (qName.equals("rule")) currentRule = null;
    }

    //
    // Makes an A_<qName> and adds it to the nearest enclosing element with a _<qName> list.
    // Returns null when there is no such class or no such list.
    private Element addToEnclosing(String qName) throws SAXException {
        Element element;
        try {
            element = (Element) Class.forName("org.torneren.panini.A_" + qName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            return null;
        }
        for (int i = elementStack.size() - 1; i >= 0; i--) {
            Element parent = elementStack.get(i);
            if (parent == null) continue;
            try {
                Field f = parent.getClass().getDeclaredField("_" + qName);
                ((ArrayList<Element>) f.get(parent)).add(element);
                return element;
            } catch (NoSuchFieldException ex) {
                // look further out
            } catch (IllegalAccessException ex) {
                throw new SAXException(ex);
            }
        }
        return null;
    }

    //
    // An attribute with no field of its name is left out of the element
    private void setField(Element element, String name, String value) throws SAXException {
        try {
            element.getClass().getField(name).set(element, value);
        } catch (NoSuchFieldException ex) {
        } catch (IllegalAccessException ex) {
            throw new SAXException(ex);
        }
    }

    private boolean isWhiteListed(A_rule rule) {
        return whiteList == null || (rule.n != null && whiteList.get(rule.n.replace('.', '-')) != null);
    }

    private void addUnique(Hashtable<String, ArrayList<String>> h, String key, String value) {
        ArrayList<String> list = h.get(key);
        if (list == null) {
            list = new ArrayList<>();
            h.put(key, list);
        }
        if (!list.contains(value)) list.add(value);
    }

    /**
     * Takes a rules.txt number such as "1-3-1"; null when no rule has n="1.3.1".
     */
    public A_rule getSutra(String ruleNumber) {
        for (A_rule rule : rules) {
            if (rule.n != null && rule.n.replace('.', '-').equals(ruleNumber)) return rule;
        }
        return null;
    }

    public Hashtable<String, ArrayList<String>> getValueToPath() {
        return valueToPath;
    }

    public Hashtable<String, ArrayList<String>> getValueToRuleNumber() {
        return valueToRuleNumber;
    }

    public void displayValueToPath() {
        System.out.println("****************\nrules.xml value-->path\n******************\n");
        ArrayList<String> values = new ArrayList<>(valueToPath.keySet());
        Collections.sort(values);
        for (String value : values) {
            for (String path : valueToPath.get(value)) {
                System.out.format("%s = %s\n", value, path);
            }
        }
    }

    /**
     * The same rules in the same order, each pair equal by Element.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Rules)) return false;
        ArrayList<A_rule> other = ((Rules) o).rules;
        if (rules.size() != other.size()) return false;
        for (int i = 0; i < rules.size(); i++) {
            if (!rules.get(i).equals(other.get(i))) return false;
        }
        return true;
    }
}
