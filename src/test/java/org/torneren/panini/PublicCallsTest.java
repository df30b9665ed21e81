/*
 * Calls RulesFormatter, ExpressionParser, Rule with RulePawan and Node, and Debug directly, and
 * checks what each writes or prints. Data files are read relative to the working folder, while
 * files a test names itself go to the temp folder. evaluate swaps System.out to capture what
 * ExpressionParser prints.
 */
package org.torneren.panini;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The public calls that nothing in the program calls. The tests run in a copy of the data
 * folder (see pom.xml).
 */
class PublicCallsTest {

    @TempDir
    Path tmp;

    @Test
    void mergesSutrasWithRulesAndListsThemTranscoded() throws Exception {
        Path js = tmp.resolve("suSL.js");
        Path merged = tmp.resolve("merged.xml");
        // null takes the place of a Panini; the input names are relative to the working folder.
        new RulesFormatter(null, "files/rules.xml", "files/rules.txt", js.toString(), merged.toString()).parse();

        // Each sutra line gives the number and text transcoded to roman, followed by the type in
        // brackets.
        assertTrue(Files.readString(js).startsWith("P.suSL = [\n\"1.2.27 ūkālo'jjhrasvadīrghaplutaḥ  [saṃjñā]\",\n"
                + "\"1.3.1 bhūvādayo dhātavaḥ  [saṃjñā]\",\n"));
        // The merged rule keeps its attributes, with s untranscoded and type transcoded, and lists
        // the rules.txt fields one per line in place of children.
        assertTrue(Files.readString(merged).contains("\t<rule n=\"1.3.1\" type=\"saṃjñā\" s=\"BUvAdayo DAtavaH\">\n"
                + "\t\tphone_cond=\n\t\tatt_cond=gaRa=BUvAdi+type=upadeSa\n\t\tsem_cond=\n\t\tco_cond=\n"
                + "\t\taction=saYjYA=DAtu\n\t</rule>\n"));
    }

    private String evaluate(String value) throws Exception {
        Path xml = tmp.resolve("expression.xml");
        // State s sets x to 1, and the expression is (not s.x=1) or (s.x=value). The first branch
        // is false, so the result follows value alone: "1" gives true and "2" gives false.
        Files.writeString(xml, "<doc><state name=\"s\"><set name=\"x\" value=\"1\"/></state>"
                + "<expression><or><not><s.x value=\"1\"/></not><and><s.x value=\"" + value + "\"/></and></or></expression></doc>");
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The result is only printed, so System.out is captured as UTF-8 and restored in finally
        // even when parse throws.
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            new ExpressionParser(xml.toString()).parse();
        } finally {
            System.setOut(out);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    @Test
    void evaluatesAnExpressionOverStates() throws Exception {
        assertEquals("Result = true\n", evaluate("1"));
        assertEquals("Result = false\n", evaluate("2"));
    }

    @Test
    void buildsTheConditionTreeOfARule() throws Exception {
        Panini p = new Panini();
        // The Panini gets its parsed rules before the Rule is built from it.
        p.unifiedRules = new Rules(p, "files/rules.xml", null, null);
        p.unifiedRules.parse();
        // '+' joins conjuncts and '!' negates the '|' disjunction after it, as the printed tree
        // shows.
        Rule rule = new Rule(p, new RulePawan(p, "1-3-78", "", "", "saYjYA=DAtu+!upasarga=anu|upasarga=pra",
                "pada=parasmE", "prayoga=kartari", "", false));

        StringBuilder sb = new StringBuilder();
        Node.print(rule.conditions, sb);
        assertEquals("(saYjYA=DAtu and  not (upasarga=anu or upasarga=pra) and prayoga=kartari)", sb.toString());
        assertEquals("1-3-78", rule.ruleNumber);
    }

    @Test
    void reportsTheRecordedErrorsOfARule() throws Exception {
        ArrayList<String> messages = new ArrayList<>();
        messages.add("uddeSya names no upadeSa");
        // Debug.errors is a static table, shared by every test in the JVM.
        Debug.errors.put("1-3-1", messages);
        Debug.dumpErrors();

        // Each block gives the message, then the rule's rules.txt line, then its rules.xml
        // element, and ends with a blank line.
        assertEquals("uddeSya names no upadeSa\n"
                + " rule_number=1-3-1,phone_cond=,att_cond=gaRa=BUvAdi+type=upadeSa,sem_cond=,co_cond=,action=saYjYA=DAtu\n\n"
                + "\t<rule n=\"1.3.1\" s=\"BUvAdayo DAtavaH\" type=\"saMjYA\">\n\t\t<uddeSya gaRa=\"BUvAdi\"/>\n"
                + "\t\t<AdeSa saYjYA=\"DAtu\"/>\n\t</rule>\n\n", Files.readString(Path.of("errorReport.txt")));
    }
}
