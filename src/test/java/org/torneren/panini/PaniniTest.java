/*
 * Runs Panini.main end to end through RunFolder, in a copy of the data folder. Each test first
 * edits input files such as rules.xml, rules.dtd, rules.txt or a reference copy to provoke one
 * behaviour. It then checks what the run printed and the files it wrote: errors.txt,
 * formattedRules.txt, interm.txt, interface.html and the graphSlp dot files.
 */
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

    /**
     * JUnit makes a test instance per method by default, so each test gets a fresh folder and
     * edits made by one test never reach another.
     */
    @TempDir
    Path tmp;

    @Test
    void acceptsRulesInDtdOrderAndStopsOnAChangedDtd() throws Exception {
        RunFolder folder = new RunFolder(tmp);
        // The first run on the unchanged data accepts rules.xml and writes rules.bin, which the
        // second run compares against.
        assertTrue(folder.run().startsWith("files/rules.xml looks okay.\n"));
        assertTrue(folder.exists("rules.bin"));

        // Declaring an extra rule attribute makes rules.dtd disagree with the rules.bin just
        // written. The run reports the new attribute and refreshes rules.bin, and its output has
        // no "matches" line, which is how the stop shows.
        folder.write("files/rules.dtd", folder.read("files/rules.dtd") + "<!ATTLIST rule apodita CDATA #IMPLIED>\n");
        String out = folder.run();
        assertTrue(out.contains("rule.apodita is in rules.dtd but not in rules.bin"));
        assertTrue(out.contains("rules.bin updated to reflect latest rules.dtd"));
        assertFalse(out.contains("matches"));
    }

    @Test
    void reordersAttributesOutOfDtdOrderAndComparesTheContent() throws Exception {
        RunFolder folder = new RunFolder(tmp);
        // an element with empty content keeps its closing tag
        String xml = folder.read("files/rules.xml").replace("<rUpa prayoga=\"kartari\"/>", "<rUpa prayoga=\"kartari\"></rUpa>");
        // Swapping type and vA puts the rule attributes out of DTD order, so the run must report
        // this and write rules.fixed.xml with them back in order.
        String shuffled = xml.replace("type=\"viDi\" vA=\"yes\"", "vA=\"yes\" type=\"viDi\"");
        folder.write("files/rules.xml", shuffled);

        String out = folder.run();
        assertTrue(out.contains("rule.type out of order"));
        assertTrue(out.contains("No errors detected in files/rules.fixed.xml"));
        // Compared with xml rather than the file as shipped, because the fixed copy writes that
        // rUpa with a closing tag.
        assertEquals(xml, folder.read("files/rules.fixed.xml"));

        // an element that rules.dtd does not declare is copied once, as it is, and reported
        String para = "\t\t<para upasarga=\"none\"/>\n";
        folder.write("files/rules.xml", shuffled.replace("\t\t<AdeSa pada=\"Atmane\"/>\n\t</rule>\n\t<rule n=\"1.3.78\"", para + "\t\t<AdeSa pada=\"Atmane\"/>\n\t</rule>\n\t<rule n=\"1.3.78\""));
        assertTrue(folder.run().contains("!!!Cannot parse line 20: " + para.stripTrailing() + "."));
        // pUrva before it and AdeSa after it fix para's position in the copy.
        assertTrue(folder.read("files/rules.fixed.xml").contains("\t\t<pUrva upasarga=\"none\"/>\n" + para + "\t\t<AdeSa"));
    }

    @Test
    void crossChecksRulesAgainstSutras() throws Exception {
        RunFolder folder = new RunFolder(tmp);
        // 1-3-2 asks for anunAsika, and its sutra has no uddeSya
        folder.write("files/rules.xml", folder.read("files/rules.xml").replace("</rules>",
                "\t<rule n=\"1.3.2\" s=\"upadeSe 'janunAsika it\" type=\"saMjYA\">\n\t\t<AdeSa saYjYA=\"it\"/>\n\t</rule>\n</rules>"));
        // A matching rules.txt line makes 1-3-2 present in both files, so the cross-check covers
        // it as well.
        folder.write("files/rules.txt", folder.read("files/rules.txt")
                + "rule_number=1-3-2,phone_cond=,att_cond=anunAsika,sem_cond=,co_cond=,action=saYjYA=it\n");
        String out = folder.run();
        // errors.txt gives each unresolved condition as "number unknown -> field.value"; for 1-3-1
        // it is the type=upadeSa part of att_cond.
        assertTrue(folder.read("errors.txt").contains(" 1-3-1 unknown -> att_cond.type=upadeSa\n"));
        assertTrue(folder.read("errors.txt").contains(" 1-3-2 unknown -> att_cond.anunAsika\n"));
        // formattedRules.txt numbers each condition line, as in att_cond1 and sem_cond1.
        assertTrue(folder.read("formattedRules.txt").contains("Sutra: 1-3-78\natt_cond1: saYjYA=DAtu\naction: pada=parasmE\nsem_cond1: prayoga=kartari\n"));
        // The printed mapping links the rules.xml path rUpa.prayoga to the rules.txt field
        // sem_cond.prayoga.
        assertTrue(out.contains("\nrUpa.prayoga->sem_cond.prayoga\n"));
    }

    @Test
    void derivesTheTreeOfEachBUEntry() throws Exception {
        RunFolder folder = new RunFolder(tmp);
        assertFalse(folder.run().contains("Exception"));
        String graph1 = folder.read("graphSlp/BU1.dot");
        // The root label starts with the word, its accent mark and its gaRa. Each edge carries a
        // rule number and a font colour.
        assertTrue(graph1.startsWith("digraph G{\nNode1 [label=\"<s>BU/ : gaRa=01</s>"));
        assertTrue(graph1.contains("Node1 -> Node2 [label=\"1-2-27\",fontcolor=red]\n"));
        assertTrue(graph1.contains("Node3 -> Node5 [label=\"3-3-24\",fontcolor=blue]\n"));
        // Only the edge label is checked here, not which nodes the edge joins.
        assertTrue(graph1.contains("[label=\"7-2-35\",fontcolor=red]\n"));
        assertTrue(graph1.endsWith("}\n"));

        // BU2 is anudAtta in upadeSa: the pratizeDa 7-2-10 displaces 7-2-35, which then never applies
        String graph2 = folder.read("graphSlp/BU2.dot");
        assertTrue(graph2.startsWith("digraph G{\nNode1 [label=\"<s>BU\\ : gaRa=10</s>"));
        assertTrue(graph2.contains("[label=\"7-2-10\",fontcolor=red]\n"));
        assertFalse(graph2.contains("7-2-35"));
        assertTrue(graph2.endsWith("}\n"));
        // interface.html gets a row for BU2 as well.
        assertTrue(folder.read("files/interface.html").contains("<td class=\"col1\">BU2</td>"));
    }

    @Test
    void splitsAPartialMatchIntoChildrenThatKeepTheirOwnAttributes() throws Exception {
        RunFolder folder = new RunFolder(tmp);
        folder.run();
        String graph = folder.read("graphSlp/BU1.dot");
        // Node4 and Node5 are the two parts of a split. Node4 keeps upasarga=none together with
        // pratyaya=GaY, and Node5 holds the remaining alternatives anu|pra.
        assertTrue(graph.contains("Node4 [label=\"<s>BU/ : upasarga=</s>none<s></s>\\n<s>pratyaya=GaY</s>\""));
        assertTrue(graph.contains("Node5 [label=\"<s>BU/ : upasarga=anu</s>|<s>pra</s>\""));

        // 1-3-43 needs upasarga=none: the removed upasarga=none|... of Node5 no longer triggers it
        assertEquals(2, graph.split("\\[label=\"1-3-43\"").length - 1);
        // Node5 goes on to Node8 by 1-3-13.
        assertTrue(graph.contains("Node5 -> Node8 [label=\"1-3-13\",fontcolor=red]\n"));

        // 6-1-162 on the children of Node5 replaces the svara, not the attribute before it
        for (String state : folder.read("files/interm.txt").split("\n\n")) {
            // States in interm.txt are separated by blank lines. Each state may hold at most one
            // line starting "1 1 svara=", so splitting on it gives at most two pieces.
            assertTrue(state.split("\n1 1 svara=").length <= 2, state);
            // No line may be a bare pair of numbers with nothing after it, whether at the end of a
            // line or at the end of the state.
            assertFalse(state.matches("(?s).*\n\\d+ \\d+ (\n.*|$)"), state);
        }
    }

    @Test
    void lopaCarriesEveryLabelOfTheDeletedPhoneToWhatRemains() throws Exception {
        RunFolder folder = new RunFolder(tmp);
        // Three rules label each phone matching the class with dIrGa, ac and guRa, and then 1-3-9
        // deletes it by lopa.
        folder.write("files/rules.txt", "rule_number=1-2-27,phone_cond=([AIUFXeEoO]),att_cond=,sem_cond=,co_cond=,action=saYjYA=dIrGa\n"
                + "rule_number=1-2-28,phone_cond=([AIUFXeEoO]),att_cond=,sem_cond=,co_cond=,action=saYjYA=ac\n"
                + "rule_number=1-2-29,phone_cond=([AIUFXeEoO]),att_cond=,sem_cond=,co_cond=,action=saYjYA=guRa\n"
                + "rule_number=1-3-9,phone_cond=([AIUFXeEoO]),att_cond=,sem_cond=,co_cond=,action=lopa\n");
        folder.run();
        // After the lopa, Node5 shows B carrying all three labels, each still holding the deleted
        // U.
        assertTrue(folder.read("graphSlp/BU1.dot").contains(
                "Node5 [label=\"<s>B : it=udAtta</s>\\n<s>dIrGa=U</s>\\n<s>ac=U</s>\\n<s>guRa=U</s>\""));
    }

    @Test
    void negatesASemanticDisjunctionThatReusesItsName() throws Exception {
        RunFolder folder = new RunFolder(tmp);
        // The second alternative drops its name, so "BAve" must reuse prayoga. The negated form
        // has to appear intact in interm.txt.
        folder.write("files/rules.txt", folder.read("files/rules.txt").replace("prayoga=karmaRi|prayoga=BAve", "prayoga=karmaRi|BAve"));
        folder.run();
        assertTrue(folder.read("files/interm.txt").contains("\n0 2 !prayoga=karmaRi|BAve\n"));
        // A closed BU2.dot shows that the run got through the whole entry.
        assertTrue(folder.read("graphSlp/BU2.dot").endsWith("}\n"));
    }

    @Test
    void labelsTheFirstItOnce() throws Exception {
        RunFolder folder = new RunFolder(tmp);
        // 1-3-2 and 1-3-3 both set saYjYA=it on a DAtu, so two nodes get that label.
        folder.write("files/rules.txt", "rule_number=1-3-1,phone_cond=,att_cond=gaRa=BUvAdi,sem_cond=,co_cond=,action=saYjYA=DAtu\n"
                + "rule_number=1-3-2,phone_cond=,att_cond=saYjYA=DAtu,sem_cond=,co_cond=,action=saYjYA=it\n"
                + "rule_number=1-3-3,phone_cond=,att_cond=saYjYA=DAtu,sem_cond=,co_cond=,action=saYjYA=it\n");
        folder.run();
        String graph = folder.read("graphSlp/BU1.dot");
        // The label closes right after the single saYjYA=it, so the label is not repeated within
        // the node.
        assertTrue(graph.contains("Node3 [label=\"<s>BU/ : saYjYA=it</s>\","));
        assertTrue(graph.contains("Node4 [label=\"<s>BU/ : saYjYA=it</s>\","));
    }

    @Test
    void reportsWhetherTheRunMatchesTheReferenceCopies() throws Exception {
        RunFolder folder = new RunFolder(tmp);
        // With unchanged data, the output ends with the two reference comparisons, interm.txt
        // first.
        assertTrue(folder.run().endsWith("files/interm.txt matches simulation/files/interm.txt\n"
                + "graphSlp/BU2.dot matches simulation/graphSlp/BU2.dot\n"));

        // Overwriting the reference copy makes the interm.txt comparison fail.
        folder.write("simulation/files/interm.txt", "BU\n");
        assertTrue(folder.run().contains("files/interm.txt does not match simulation/files/interm.txt\n"));
    }
}
