/*
 * Parses a small two-rule rules.xml that each test writes to its temp folder, with no Panini.
 * Checks the element tree built by reflection, the white-listed value tables, the sorted path
 * file, and equals.
 */
package org.torneren.panini;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {

    @TempDir
    Path tmp;

    /**
     * Only prayoga varies. It sits in a rUpa nested under uddeSya, so two parses can differ in
     * exactly one nested child.
     */
    private Rules parse(String prayoga, String attributesFile, Hashtable<String, Integer> whiteList) throws Exception {
        Path xml = tmp.resolve("rules.xml");
        Files.writeString(xml, "<rules>\n<rule n=\"1.3.78\" type=\"viDi\">\n<uddeSya saYjYA=\"DAtu\">\n<rUpa prayoga=\""
                + prayoga + "\"/>\n</uddeSya>\n<AdeSa pada=\"parasmE\"/>\n</rule>\n<rule n=\"1.3.1\" type=\"saMjYA\"/>\n</rules>\n");
        Rules rules = new Rules(null, xml.toString(), attributesFile, whiteList);
        rules.parse();
        return rules;
    }

    @Test
    void readsNestedChildrenIntoTheirParentsLists() throws Exception {
        Rules rules = parse("kartari", null, null);
        A_rule sutra = rules.getSutra("1-3-78");
        assertEquals("kartari", sutra._uddeSya.get(0)._rUpa.get(0).prayoga);
        assertEquals("parasmE", sutra._AdeSa.get(0).pada);
        // rUpa goes only to the nearest enclosing list, which is uddeSya's, so the rule's own
        // _rUpa stays empty.
        assertTrue(sutra._rUpa.isEmpty());
        assertEquals("saMjYA", rules.getSutra("1-3-1").type);
        // No rule has n="1.3.2", so the lookup gives null.
        assertNull(rules.getSutra("1-3-2"));
    }

    @Test
    void tablesKeepOnlyWhiteListedRulesAndPathsAreWrittenSorted() throws Exception {
        Hashtable<String, Integer> whiteList = new Hashtable<>();
        whiteList.put("1-3-1", 1);
        Path attributes = tmp.resolve("attributes.txt");
        Rules rules = parse("kartari", attributes.toString(), whiteList);

        // Only 1-3-1 is white-listed, so only the values of rule 1.3.1 enter the tables, and
        // kartari from 1.3.78 is absent.
        assertEquals(Arrays.asList("rule.type"), rules.getValueToPath().get("saMjYA"));
        assertEquals(Arrays.asList("1.3.1"), rules.getValueToRuleNumber().get("saMjYA"));
        assertNull(rules.getValueToPath().get("kartari"));
        // The path file ignores the white list and holds every path of both rules, sorted with
        // uppercase first: "AdeSa" comes before "rUpa", "rule" and "uddeSya".
        assertEquals("AdeSa.pada\nrUpa.prayoga\nrule.n\nrule.type\nuddeSya.saYjYA\n", Files.readString(attributes));
    }

    @Test
    void rulesDifferingInANestedChildAreNotEqual() throws Exception {
        assertTrue(parse("kartari", null, null).equals(parse("kartari", null, null)));
        assertFalse(parse("kartari", null, null).equals(parse("BAve", null, null)));
    }
}
