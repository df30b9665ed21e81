package org.torneren.panini;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of Panini.main, each run in a copy of the data folder.
 */
class PaniniTest {

    @TempDir
    Path tmp;

    @Test
    void acceptsRulesInDtdOrderAndStopsOnAChangedDtd() throws Exception {
        RunFolder folder = new RunFolder(tmp);
        assertTrue(folder.run().startsWith("files/rules.xml looks okay.\n"));
        assertTrue(folder.exists("rules.bin"));

        folder.write("files/rules.dtd", folder.read("files/rules.dtd") + "<!ATTLIST rule apodita CDATA #IMPLIED>\n");
        String out = folder.run();
        assertTrue(out.contains("rule.apodita is in rules.dtd but not in rules.bin"));
        assertTrue(out.contains("rules.bin updated to reflect latest rules.dtd"));
        assertFalse(out.contains("matches"));
    }

    @Test
    void reordersAttributesOutOfDtdOrderAndComparesTheContent() throws Exception {
        RunFolder folder = new RunFolder(tmp);
        String xml = folder.read("files/rules.xml");
        folder.write("files/rules.xml", xml.replace("type=\"viDi\" vA=\"yes\"", "vA=\"yes\" type=\"viDi\""));

        String out = folder.run();
        assertTrue(out.contains("rule.type out of order"));
        assertTrue(out.contains("No errors detected in files/rules.fixed.xml"));
        assertEquals(xml, folder.read("files/rules.fixed.xml"));
    }

    @Test
    void crossChecksRulesAgainstSutras() throws Exception {
        RunFolder folder = new RunFolder(tmp);
        String out = folder.run();
        assertTrue(folder.read("errors.txt").contains(" 1-3-1 unknown -> att_cond.type=upadeSa\n"));
        assertTrue(folder.read("formattedRules.txt").contains("Sutra: 1-3-78\natt_cond1: saYjYA=DAtu\naction: pada=parasmE\nsem_cond1: prayoga=kartari\n"));
        assertTrue(out.contains("\nrUpa.prayoga->sem_cond.prayoga\n"));
    }

    @Test
    void derivesTheTreeOfBU() throws Exception {
        RunFolder folder = new RunFolder(tmp);
        folder.run();
        String graph = folder.read("graphSlp/BU1.dot");
        assertTrue(graph.startsWith("digraph G{\nNode1 [label=\"<s>BU/ : gaRa=01</s>"));
        assertTrue(graph.contains("Node1 -> Node2 [label=\"1-3-1\",fontcolor=red]\n"));
        assertTrue(graph.contains("Node2 -> Node4 [label=\"3-3-24\",fontcolor=blue]\n"));
        assertTrue(graph.endsWith("}\n"));
        assertTrue(folder.read("files/interface.html").contains("<td class=\"col1\">BU1</td>"));
    }

    @Test
    void reportsWhetherTheRunMatchesTheReferenceCopies() throws Exception {
        RunFolder folder = new RunFolder(tmp);
        assertTrue(folder.run().endsWith("files/interm.txt matches simulation/files/interm.txt\n"
                + "graphSlp/BU1.dot matches simulation/graphSlp/BU1.dot\n"));

        folder.write("simulation/files/interm.txt", "BU\n");
        assertTrue(folder.run().contains("files/interm.txt does not match simulation/files/interm.txt\n"));
    }
}
