/*
 * Builds derivation trees for verb roots by repeatedly applying rules read from data files, and
 * writes each tree as a dot graph along with HTML, text and shell-script side outputs. main runs
 * the steps in order: validateRules checks files/rules.xml against its DTD, newRules loads the
 * unified rules, start reads the remaining inputs and grows the trees, and validate compares the
 * outputs with reference copies under simulation/. During start, the state of each tree node is
 * kept in two-level hashtables keyed first by node index and then by level, with process_status
 * holding each node's latest level. Within one level, every node is tested against every rule, at
 * most one rule is applied per node, and the resulting states are indexed again for the next
 * level. The writers are opened in the constructor and closed at the end of start, so start can
 * run only once per instance.
 */
package org.torneren.panini;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import org.torneren.IOAssistance;

public class Panini {

    /**
     * When true, main returns right after validateRules, so only the rules.xml check runs.
     */
    private static boolean validateRulesOnly = false;

    public static String transcoderDirectory = "/Users/user1/SanskritLibrary/data/transcoders";

    public static int spanNumber = 0;

    /**
     * controls how much will be written to deskcheck.html
     */
    private static boolean leavesOnly = true;

    /**
     * Built by newRules. inputDataFromFiles passes it to RulePawan.analyze only when it is
     * non-null, so newRules must run before start for that analysis to happen.
     */
    Rules unifiedRules;

    /**
     * Filled from files/roots_gaRa.txt by inputDataFromFiles, one entry per line.
     */
    public ArrayList<RootGaRa> rootGaRas;

    /**
     * Filled from files/fullDAtu_root.txt, one entry per line.
     */
    public ArrayList<FullDAtu> fullDAtus;

    /**
     * Static list filled from files/DAtu_list.txt. The constructor replaces it with a new list
     * each time it runs.
     */
    public static ArrayList<DAtu> dAtus;

    /**
     * Keyed by RootMap.getRoot(). When a later line of uniqPvAlph2PMS.txt has the same root, it
     * replaces the earlier entry.
     */
    public Hashtable<String, RootMap> roots;

    /**
     * Pairs of rule numbers read from files/apavAda.txt. isApavAda checks an ordered pair of rule
     * numbers against these entries.
     */
    private ArrayList<ApavAda> apavAdas;

    /**
     * Read from files/exh_cases.txt. searchExhCases returns the first entry whose key matches.
     */
    private ArrayList<ExhaustiveCase> exhaustiveCases;

    /**
     * Parsed from files/dhatus.xml. start writes an interface row for every entry but builds a
     * tree only for entries whose morph_val equals root.
     */
    private ArrayList<DAtuNode> dhatuEntries;

    /**
     * Holds one RulePawan per line of files/rules.txt, in file order. That order decides priority,
     * because only the first triggered rule that survives elimination is applied.
     */
    private ArrayList<RulePawan> list_rule;

    private RulesDTD rulesDTD;

    /**
     * Receives the sorted rule summary from dumpSummary. It is closed last in start, after the
     * summary has been written.
     */
    public FileWriter formattedRules;

    private FileWriter finterm;

    private FileWriter fscript;

    private FileWriter finterface;

    private FileWriter fgraphSlp;

    private FileWriter ferror;

    /**
     * Static so that the static writeDeskcheck and writeLeaf can write to it. The constructor
     * reassigns it, so the latest instance owns it.
     */
    private static FileWriter fdeskcheck;

    private static int debugCount = 0;

    /**
     * Counts the levels added to the current DAtu's tree. It is reset to 0 for each matching
     * entry.
     */
    private int loopCounter = 0;

    /**
     * Only dhatu entries whose morph_val equals this string get a derivation tree.
     */
    private String root = "BU";

    /**
     * Set to morph_val + hom_val of the DAtu being processed. It names the .dot file, the script
     * entries and the Image button. validate uses whatever value was set last.
     */
    private String graphFileName;

    /**
     * Maps node index to level to PrakriyA state. Level 0 of node 0 holds the starting state, and
     * each later level stores the state produced at that step.
     */
    private Hashtable<Integer, Hashtable<Integer, PrakriyA>> instant_DS;

    /**
     * Maps node index to level to the number of the rule applied at that level, or "" when the
     * node passed through unchanged. alreadyApplied scans a node's row to stop a rule applying
     * twice along one path.
     */
    private Hashtable<Integer, Hashtable<Integer, String>> appliedRules;

    /**
     * Maps node index to level to true for levels where the node was an extra child created by a
     * split. reg_as_true reads it.
     */
    private Hashtable<Integer, Hashtable<Integer, Boolean>> not_act_rule;

    /**
     * The state of each node at the current level, indexed 0 to nodeCount-1. It is replaced from
     * instant_DS once the level is built.
     */
    private Hashtable<Integer, PrakriyA> currentPrakriyA;

    /**
     * The rules whose conditions matched the node being examined. It is cleared for each node, and
     * its indices line up with matchesForRule and the per-rule arrays in start.
     */
    private ArrayList<RulePawan> triggeredRule;

    /**
     * For each triggered rule index, holds the index of the rule it displaced as apavAda, or -1 if
     * it displaced none.
     */
    private ArrayList<Integer> apavAda_of;

    /**
     * Before a level is drawn, holds the graph node number of each node's parent. After the level
     * is drawn, holds each node's own graph number, ready for the next level. Node 0 starts as 1,
     * the root's number.
     */
    private Hashtable<Integer, Integer> parentNodeNumber;

    /**
     * Maps node index to the latest level stored for that node. A missing entry is read as 0
     * through getValueOrZero.
     */
    private Hashtable<Integer, Integer> process_status;

    /**
     * Records graph names whose Image button is already in interface.html. It is never cleared
     * between entries, so each name gets at most one button.
     */
    private Hashtable<String, Boolean> imageButtonWritten;

    //
    // number of nodes
    private int nodeCount;

    //
    // Which level of the tree was added most recently
    private int levelNumber;

    /**
     * Increments the shared counter. start calls it before each rule condition test, so the count
     * tracks how many tests have run.
     */
    public static void debug() {
        debugCount++;
        if (debugCount == 33932) {
            debugCount = 33932;
        }
    }

    /**
     * Increments the counter and returns the new value.
     */
    public static int incrementDebugCount() {
        debugCount++;
        return debugCount;
    }

    public static int getDebugCount() {
        return debugCount;
    }

    /**
     * Each step runs only if the one before it did not throw. Any exception is printed and ends
     * the run, including the one validateRules throws when rules.bin has been updated.
     */
    public static void main(String[] args) throws Exception {
        Panini p = new Panini();

        //
        // :NOTE: validateRules throws an exception if rules.bin is old
        try {
            p.validateRules();
            if (validateRulesOnly) {
                return;
            }

            p.newRules();
            p.start();
            p.validate();
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }

    Panini() throws Exception {
        // FileWriter truncates existing files, and these paths are relative to the working
        // directory, so files/ must exist or construction fails. fgraphSlp is not opened here;
        // start opens it for each processed DAtu. fdeskcheck must be open before
        // copyDeskcheckHeader writes the page head.
        finterm = new FileWriter("files/interm.txt");
        fscript = new FileWriter("files/script.sh");
        finterface = new FileWriter("files/interface.html");
        formattedRules = new FileWriter("formattedRules.txt");
        fdeskcheck = new FileWriter("deskcheck.html");
        ferror = new FileWriter("errors.txt");

        //
        // Write out stuff that should appear at the head of deskcheck.html
        copyDeskcheckHeader();

        // All lists and tables start empty. inputDataFromFiles fills the input lists, and start
        // fills the per-tree tables.
        rootGaRas = new ArrayList<>();
        fullDAtus = new ArrayList<>();
        dAtus = new ArrayList<>();
        roots = new Hashtable<>();
        apavAdas = new ArrayList<>();
        exhaustiveCases = new ArrayList<>();
        triggeredRule = new ArrayList<>();
        apavAda_of = new ArrayList<>();
        dhatuEntries = new ArrayList<>();
        instant_DS = new Hashtable<>();
        appliedRules = new Hashtable<>();
        not_act_rule = new Hashtable<>();
        currentPrakriyA = new Hashtable<>();
        parentNodeNumber = new Hashtable<>();
        process_status = new Hashtable<>();
        imageButtonWritten = new Hashtable<>();
    }

    /**
     * There are four outcomes. A stale DTD throws and stops main, unparseable lines are only
     * reported, reordered attributes trigger a check of the fixed file, and otherwise the file is
     * accepted.
     */
    private void validateRules() throws Exception {
        rulesDTD = new RulesDTD(this, "files/rules.dtd", "files/rules.xml");
        rulesDTD.parse();
        if (!rulesDTD.isCurrent()) {
            throw new Exception("rules.bin updated to reflect latest rules.dtd\n");
        } else if (rulesDTD.isUnparseable()) {
            //
            // Some lines could not be parsed because nested elements appear
            // on the same line as their parent.
            System.out.println("*****Some lines of files/rules.xml could not be parsed by the simple parser");
            System.out.println("*****which cannot handle nested elements that appear on same line as parent.");
            System.out.println("*****Please find errors that begin with !!! and fix them. Then run again.");
        } else if (rulesDTD.isReordered()) {
            //
            // If attributes didn't come in the order that the DTD requires,
            // check the fixed-up version
            System.out.println("*****Some of the attributes of files/rules.xml were reordered.");
            System.out.println("*****The fixed version is files/rules.fixed.xml.");
            System.out.println("*****Will now compare the fixed version with files/rules.dtd\n*****to be sure that attributes are now in order and that the fixed version is well-formed and has the same content.");
            // Parses the fixed file against the same DTD. If getFixedup reports true again, the
            // repaired file still needed changes.
            rulesDTD = new RulesDTD(this, "files/rules.dtd", "files/rules.fixed.xml");
            rulesDTD.parse();
            if (rulesDTD.getFixedup()) {
                System.out.format("*****Something wrong with repaired version of files/rules.xml\n*****Please compare rules.fixed.xml with original rules.xml");
            } else {
                //
                // Load files/rules.xml and files/rules.fixed.xml
                // and check that their content is the same
                Rules original = new Rules(this, "files/rules.xml", null, null);
                original.parse();
                Rules modified = new Rules(this, "files/rules.fixed.xml", null, null);
                modified.parse();
                if (!modified.equals(original)) {
                    System.out.println("!!!Something wrong. files/rules.xml and files/rules.fixed.xml have different content");
                } else {
                    System.out.println("*****No errors detected in files/rules.fixed.xml. Please rename it files/rules.xml (but keep a backup of the original)");
                }
            }
        } else {
            System.out.println("files/rules.xml looks okay.");
        }
    }

    /**
     * Parses files/rules.xml under the working directory, restricted to the rule numbers found in
     * files/rules.txt. The method returns false on every path that does not throw.
     */
    private boolean newRules() throws Exception {
        File root = new File(".");
        String out = String.format("%s/files/rules.xml", root.getAbsolutePath());
        Hashtable<String, Integer> whiteList
                = RulePawan.getRuleNumbers(new File("files/rules.txt").getAbsolutePath());
        unifiedRules = new Rules(this, out, "attributes.txt", whiteList);
        unifiedRules.parse();
        return false;
    }

    /**
     * Copies deskcheck.head unchanged into deskcheck.html and then opens the body element.
     */
    private void copyDeskcheckHeader() throws Exception {
        String s = IOAssistance.readEntireFile("deskcheck.head");
        fdeskcheck.write(s);
        fdeskcheck.write("<body>\n");
    }

    /**
     * Compares interm.txt and the last written graph with the copies under simulation/. If no DAtu
     * matched root, graphFileName is still null, and the graph path is formatted as
     * graphSlp/null.dot.
     */
    private void validate() throws Exception {
        validate("files/interm.txt", "simulation/files/interm.txt");
        validate(String.format("graphSlp/%s.dot", graphFileName),
                String.format("simulation/graphSlp/%s.dot", graphFileName));
    }

    /**
     * Compares two files line by line.
     * Returns true when they have the same content.
     */
    private boolean validate(String fn1, String fn2) throws Exception {
        // rc stays true until a pair of lines differs or one file turns out to be longer.
        boolean rc = true;

        BufferedReader br1 = IOAssistance.openReader(fn1);
        BufferedReader br2 = IOAssistance.openReader(fn2);
        String line1;
        String line2;
        int lineNumber = 0;
        while (true) {
            line1 = br1.readLine();
            line2 = br2.readLine();
            lineNumber++;

            // Stops at the end of either file. Only lines that both files have are compared here.
            if (line1 == null || line2 == null)  break;
            if (!line1.equals(line2)) {
                rc = false;
                break;
            }
        }
        br1.close();
        br2.close();
        // Detects files of different length. For example, if fn1 has 3 lines and fn2 has 4
        // matching lines, line1 is null while line2 is not, so rc becomes false.
        if ((line1 == null && line2 != null) || (line2 == null && line1 != null)) rc = false;
        System.out.format("%s %s %s\n", fn1, rc ? "matches" : "does not match", fn2);
        return rc;
    }

    /**
     * Writes only when leavesOnly is false. With the default true, the step-by-step trace is
     * dropped, and deskcheck.html gets only DAtu headings and leaves. Write errors are ignored.
     */
    public static void writeDeskcheck(String line) {
        try {
            if (!leavesOnly) fdeskcheck.write(line);
        } catch (Exception ex) {

        }
    }

    /**
     * Holds the PrakriyA numbers already written as leaves. start clears it and resets
     * PrakriyA.pnum for each DAtu, so numbers restart with each tree.
     */
    private static Hashtable<Integer, Boolean> nodeIsLeaf = new Hashtable<>();
    /**
     * Writes the node's formatted text once per PrakriyA number, and only when leavesOnly is true.
     * A node reached again at a later level is not written again.
     */
    public static void writeLeaf(PrakriyA prak) {

        try {
            if( leavesOnly && nodeIsLeaf.get( prak.number) == null) {
                nodeIsLeaf.put( prak.number, Boolean.TRUE);
                fdeskcheck.write(prak.format());
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Appends the line plus a newline to errors.txt. If the write fails, the line goes to standard
     * output.
     */
    public void writeError(String line) {
        try {
            ferror.write(line);
            ferror.write("\n");
        } catch (Exception ex) {
            System.out.println("In writeError: " + line);
        }
    }

    private void writeGraph(String line) throws Exception {
        fgraphSlp.write(line);
    }

    private void writeInterface(String line) throws Exception {
        finterface.write(line);
    }

    /**
     * Appends four shell commands for one graph name. They transcode the .dot file, run
     * postProcess on it, and render it to a jpg with the dot command.
     */
    private void writeScriptEntry(String name) throws Exception {

        fscript.write("cd /Volumes/Data/user2/Documents/Toolkits/TranscodeFile\n"
                + "java -jar dist/TranscodeFile.jar -in:"
                + "/Volumes/Data/user2/Documents/Toolkits/Panini/simulation/graphSlp/"
                + graphFileName
                + ".dot -out:/Volumes/Data/user2/Documents/Toolkits/Panini/simulation/graphDev/"
                + graphFileName + ".dot -rules:rule.xml\n");
        fscript.write("cd /Volumes/Data/user2/Documents/Toolkits/Panini/simulation\n");
        fscript.write("java postProcess " + name + "\n");
        fscript.write("dot graphDot/" + name + ".dot -Tjpg -o graphJpg/" + name + ".jpg\n");
    }

    /**
     * Builds the derivation tree for the root DAtu and writes the graph,
     * interface and deskcheck output.
     */
    public void start() throws Exception {
        // Set when a fully matched rule splits a node. It is reported and reset right after that
        // rule is handled.
        boolean reportNodeSplit = false;
        // Set when a node gets a rule at this level. If it is still false after the node's rules
        // are examined, the node is a leaf; it is reset for each node.
        boolean ruleWasApplied = false;

        //
        // Read input data from files.
        inputDataFromFiles();
        // inputDataFromFiles has already run by this point, so the rules, exception pairs and
        // dhatu entries are loaded.
        try {
            for (int dhe = 0; dhe < dhatuEntries.size(); dhe++) {
                DAtuNode dhatuEntry = dhatuEntries.get(dhe);
                // Every entry opens a row. Matching entries finish it with the Image button, and
                // the others finish it with empty cells.
                writeInterface("<tr>" + "<td class=\"col1\">" + dhatuEntry.morph_val + dhatuEntry.hom_val + "</td>" + "<td class=\"col1\">");

                // An entry whose morph_val matches gets its own tree. Several entries with the
                // same morph_val but different hom_val each get a separate graph file.
                if (dhatuEntry.morph_val.equals(root)) {
                    nodeIsLeaf.clear();
                    // Restarts PrakriyA numbering, so node numbers in deskcheck.html begin again
                    // for each DAtu.
                    PrakriyA.pnum = 0;
                    loopCounter = 0;

                    fdeskcheck.write(String.format("<h1>Processing DAtu %s (%s)</h1>", root, dhatuEntry.getGaRa()));

                    // The graph name combines morph_val and hom_val, so homonymous roots write to
                    // different .dot files.
                    graphFileName = dhatuEntry.morph_val + dhatuEntry.hom_val;
                    writeScriptEntry(graphFileName);

                    // Opens a new graph file for this DAtu; it is closed once the tree stops
                    // growing. The graphSlp directory must exist.
                    fgraphSlp = new FileWriter("graphSlp/" + graphFileName + ".dot");
                    writeGraph("digraph G{\n");

                    AttList dhatuAttribs = dhatuEntry.getAttributes();

                    //
                    // process_status will be used to store node
                    // search level in derivation tree.
                    process_status.clear();
                    // The last graph node number handed out. The root is Node1, so the first child
                    // drawn becomes Node2.
                    int currentNodeNumber = 1;

                    //
                    // Clear out Hashtables from a previous iteration
                    instant_DS.clear();
                    appliedRules.clear();
                    not_act_rule.clear();
                    parentNodeNumber.clear();
                    currentPrakriyA.clear();

                    //
                    // Set up node #0
                    currentPrakriyA.put(0, new PrakriyA(this, dhatuEntry.morph_val, dhatuAttribs));

                    //
                    // Only write the button if it hasn't been written already
                    if (imageButtonWritten.get(graphFileName) == null) {
                        // Adds the name before writing, so a later entry with the same graph name
                        // skips the button.
                        imageButtonWritten.put(graphFileName, Boolean.TRUE);
                        writeInterface(currentPrakriyA.get(0).phonetic
                                + "</td><td class=\"col2\"><button onclick=\"show_image('../graphJpg/"
                                + graphFileName + ".jpg',event)\">Image</button></td></tr>\n");
                    }

                    //
                    // This is storing instant_DS for node #0
                    assign(instant_DS, 0, 0, currentPrakriyA.get(0));
                    // Makes the root Node1. writeRootNode reads this value, and the first level's
                    // edges start from it.
                    parentNodeNumber.put(0, 1);

                    // The tree starts as one node at level 1. nodeCount is the number of nodes at
                    // the current level.
                    nodeCount = 1;
                    levelNumber = 1;
                    
                    // 
                    // Write the root node
                    writeRootNode(dhatuEntry.morph_val, currentPrakriyA.get(0));

                    //
                    // Output root node to deskcheck
                    writeDeskcheck(String.format("<br/>\n*************************<br/>\n"
                            + "Add level 1 of tree (root)<br/>\n*************************<br/>\n",
                            levelNumber));
                    writeDeskcheck(String.format("%s", currentPrakriyA.get(0).format().trim()));

                    // Set again inside the level only when some node had a rule applied. A level
                    // where no node changed ends the tree.
                    boolean inProgress = true;
                    // Each pass builds one level. From the nodes 0 to nodeCount-1 it produces
                    // prak_count nodes, which become the next level's nodes.
                    while (inProgress) { // While building the derivation tree
                        levelNumber++;
                        writeDeskcheck(String.format("<br/>\n*************************<br/>\n"
                                + "Add level %d of tree<br/>\n*************************<br/>\n",
                                levelNumber));

                        inProgress = false;
                        loopCounter++;
                        // loopCounter counts the levels of this DAtu's tree. Once it passes 12 the
                        // tree ends, and its graph is closed below.
                        if (loopCounter > 12) {
                            //
                            // Stop after a fixed number of levels
                            break;
                        }
                        // childNodes[i] counts the children of node i beyond the first. These
                        // extra slots are made room for when the level is indexed again.
                        int[] childNodes = new int[nodeCount];
                        // interm holds the next level's states under their new indices. rule_inter
                        // holds the number of the rule that produced each one, or "" for a node
                        // carried over unchanged.
                        Hashtable<Integer, PrakriyA> interm = new Hashtable<>();
                        Hashtable<Integer, String> rule_inter = new Hashtable<>();
                        // The next free index in interm. When the level ends, it equals the number
                        // of nodes in the next level.
                        int prak_count = 0;

                        //
                        // Find rules triggered for each node
                        StringBuilder sb = new StringBuilder();
                        sb.append("<p>Find triggered rules for ");
                        if (nodeCount == 1) sb.append("<b>Node ");
                        else sb.append("<b>Nodes ");
                        String delim = "";
                        for (int i = 0; i < nodeCount; i++) {
                            sb.append(String.format("%s%d", delim, currentPrakriyA.get(i).number));
                            delim = ",";
                        }
                        sb.append("</b></p>\n");
                        writeDeskcheck(sb.toString());

                        // Each node is handled on its own. All that carries from one node to the
                        // next is prak_count and the shared tables.
                        for (int i = 0; i < nodeCount; i++) {
                            if( i > 0) writeDeskcheck("<br/>\n");
                            writeDeskcheck(String.format("%s", currentPrakriyA.get(i).format().trim()));

                            // Clearing these for each node keeps index j the same in
                            // triggeredRule, matchesForRule, apavAda_of and the per-rule arrays
                            // below.
                            triggeredRule.clear();
                            apavAda_of.clear();
                            ArrayList<MatchInfo[]> matchesForRule = new ArrayList<>();

                            int ruleMatchedCount = 0;

                            // For each rule:
                            // does the rule (in the current context) trigger?
                            for( int j = 0; j < list_rule.size(); j++) {
                                debug();
                                // The node's current state is tested against every rule in
                                // list_rule order. matchExists treats the rule as triggered when
                                // any element of the result reports a match.
                                MatchInfo[] matched = list_rule.get( j).condition(currentPrakriyA.get( i));
                                if( matchExists( matched)) {
                                    triggeredRule.add(list_rule.get(j));
                                    // Cache the matches for the action
                                    matchesForRule.add(matched);
                                    // ruleMatchedCount sizes the three per-rule arrays below.
                                    ruleMatchedCount++;
                                }
                            }
                            debug();
                            writeDeskcheck(String.format("<p>%d rules matched @%d</p>", ruleMatchedCount, debugCount));

                            // boolean: whether rule j should be applied (because we're only applying 1)
                            boolean[] applyAsRule = new boolean[ruleMatchedCount];
                            // String: text explaining why rule was not applied (for deskcheck.html)
                            String[] reasonRuleNotApplied = new String[ruleMatchedCount];
                            
                            //
                            // boolean: whether rule j would apply if it were allowed.
                            // Used in determining whether a rule is the apavAda of a rule that doesn't apply.
                            boolean[] intermediateApplication = new boolean[ruleMatchedCount];
                            // All triggered rules start as candidates, and none has displaced
                            // another yet.
                            for (int j = 0; j < ruleMatchedCount; ++j) {
                                applyAsRule[j] = true;
                                intermediateApplication[j] = true;
                                apavAda_of.add(-1);
                            }

                            // -----------------------------------------------------------
                            // First loop over all rules that were triggered.
                            // If any were already applied, eliminate them.
                            // Next, if any are blocked by similar rules, eliminate them.
                            // -----------------------------------------------------------
                            for (int j = 0; j < ruleMatchedCount; j++) {
                                // First pass. alreadyApplied scans every level of this node's
                                // appliedRules row, so a rule applies at most once along a path;
                                // split children inherit the row. Otherwise the node's
                                // similarRuleApplies check can drop the rule.
                                RulePawan tr = triggeredRule.get(j);
                                String rulei = tr.getRuleNumber();
                                if (alreadyApplied(appliedRules.get(i), rulei)) {
                                    reasonRuleNotApplied[j] = "already applied";
                                    applyAsRule[j] = false;
                                    intermediateApplication[j] = false;
                                } else {

                                    //
                                    // did the similar rules already apply?
                                    if (currentPrakriyA.get(i).similarRuleApplies(
                                            triggeredRule.get(j), matchesForRule.get(j))) {
                                        reasonRuleNotApplied[j] = "a 'similar' rule has already been applied";
                                        applyAsRule[j] = false;
                                        intermediateApplication[j] = false;
                                    }
                                }
                            }

                            // -----------------------------------------------------------
                            // Second loop over all rules that were triggered.
                            // -----------------------------------------------------------
                            // if apavAda rule then the main one will not apply
                            // but if the main rule already applied then this rule
                            // will not apply
                            for (int j = 0; j < ruleMatchedCount; j++) {
                                // Second pass. A rule is dropped when the rule it is the apavAda
                                // of was eliminated in the first pass. It is also dropped when its
                                // own apavAda was eliminated there with action "pratizeDa", unless
                                // reg_as_true finds that rule applied at a level marked in
                                // not_act_rule.
                                String rulej = triggeredRule.get(j).getRuleNumber();

                                for (int k = 0; k < ruleMatchedCount; k++) {
                                    //
                                    // Don't compare a rule with itself
                                    if (j == k) continue;

                                    String rulek = triggeredRule.get(k).getRuleNumber();

                                    // isApavAda(rulej, rulek) tests whether rule j is the apavAda
                                    // of rule k. The swapped call below tests the opposite
                                    // direction.
                                    if (isApavAda(rulej, rulek)) {
                                        //
                                        // If the rule that rule j is the apavAda of was eliminated,
                                        // eliminate rule j as well
                                        if (!intermediateApplication[k]) {
                                            // Checks intermediateApplication rather than
                                            // applyAsRule, so only first-pass eliminations of rule
                                            // k count here, not second-pass ones.
                                            reasonRuleNotApplied[j] = String.format(
                                                    "%s is the apavAda of %s. %s has been eliminated from consideration."
                                                    + " Therefore eliminate %s also.\n",
                                                    rulej, rulek, rulek, rulej);
                                            applyAsRule[j] = false;
                                        }

                                    } else if (isApavAda(rulek, rulej)) {
                                        //
                                        // rule k is the apavAda of rule j
                                        if ( !intermediateApplication[k]) {

                                            // Only apavAda rules whose action is "pratizeDa" can
                                            // block rule j here.
                                            if (triggeredRule.get(k).getAction().equals("pratizeDa")) {
                                                // reg_as_true scans this node's history for a level
                                                // where rulek was applied and not_act_rule marks
                                                // that level true. Rule j stays a candidate only if
                                                // such a level exists.
                                                if (!reg_as_true(appliedRules.get(i), not_act_rule.get(i), rulek)) {
                                                    reasonRuleNotApplied[j] = String.format("forbidden4 " + rulej);
                                                    applyAsRule[j] = false;
                                                } else {
                                                    System.out.println("forbidden5 " + rulej);
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            int firstApp = -1;
                            String rule_first = "";
                            //
                            // find first rule that has not been disabled
                            // because only one rule is applied at a time
                            for (int j = 0; j < ruleMatchedCount; j++) {
                                // firstApp stays -1 when every rule was eliminated. In that case
                                // the loop below starts at 0 and finds nothing to apply.
                                if ( applyAsRule[j]) {
                                    firstApp = j;
                                    rule_first = triggeredRule.get(j).getRuleNumber();
                                    break;
                                }
                            }

                            // A later surviving rule that is the apavAda of the current choice
                            // replaces it, and the replacement is recorded in apavAda_of. Any
                            // other surviving rule is dropped. Example: rules 2, 5 and 7 survive,
                            // and 5 is the apavAda of 2; then firstApp becomes 5, applyAsRule[2]
                            // becomes false, apavAda_of[5] is set to 2, and 7 is dropped unless it
                            // is the apavAda of 5.
                            for (int j = firstApp + 1; j < ruleMatchedCount; j++) {
                                if ( applyAsRule[j]) {
                                    String rulej = triggeredRule.get(j).getRuleNumber();
                                    // The check is against the current choice, which may already
                                    // be a replacement, so a chain of exceptions ends on the last
                                    // rule in the chain.
                                    if (isApavAda(rulej, rule_first)) {
                                        applyAsRule[firstApp] = false; // the earlier one is being put off, only one can apply
                                        apavAda_of.set( j, firstApp); // rule j (index) is apavAda of the rule at firstApp (index)
                                        System.out.println("forbidden0 " + rule_first);
                                        firstApp = j;
                                        rule_first = rulej;
                                    } else {
                                        reasonRuleNotApplied[j] = "Only apply the first triggered rule that was not eliminated.";
                                        applyAsRule[j] = false;
                                    }
                                }

                            }

                            //
                            // Apply the rule that is still applicable
                            boolean changed = false;
                            // Rules before the chosen one are reported as not applied, with their
                            // reasons. The chosen rule is applied and the loop breaks, so at most
                            // one rule applies per node per level.
                            for (int j = 0; j < ruleMatchedCount; j++) {
                                if ( !applyAsRule[j]) {
                                    RulePawan tr = triggeredRule.get(j);
                                    writeDeskcheck(String.format("<p>No, %s</p>\n", tr.getLink(reasonRuleNotApplied[j])));
                                    continue;
                                }

                                // Marks that this node is not a leaf at this level.
                                ruleWasApplied = true;
                                RulePawan tr = triggeredRule.get(j);
                                writeDeskcheck(String.format("Yes, %s<br/>", tr.getLink("")));

                                //
                                // for mapping intermediate prakriyA to the rule that create it
                                rule_inter.put(prak_count, tr.getRuleNumber());

                                // Partial match. The first child is apply_partial in mode 0. The
                                // second child is an unchanged clone if the rule is optional, or
                                // apply_partial in mode 1 otherwise. A non-optional rule that also
                                // splits adds a mode-2 child, and possibly a fourth.
                                if (triggeredRule.get(j).partial_match(currentPrakriyA.get(i))) {
                                    System.out.println("partial-match:::" + tr.getRuleNumber());

                                    if (apavAda_of.get(j) != -1) {
                                        interm.put(prak_count, currentPrakriyA.get(i).myclone().apply_partial(tr, matchesForRule.get(j), tr, true, 0, true, "", ""));
                                    } else {
                                        interm.put(prak_count, currentPrakriyA.get(i).myclone().apply_partial(tr, matchesForRule.get(j), tr, true, 0, true, "", ""));
                                    }
                                    // Moves to the next child's slot. childNodes counts the extra
                                    // child, which tells the re-indexing step below to make room
                                    // for it.
                                    prak_count++;
                                    childNodes[i]++;

                                    //
                                    // Map prakriyA to the rule that created it
                                    rule_inter.put(prak_count, tr.getRuleNumber());
                                    // An optional rule keeps the unapplied state as a sibling, so
                                    // the tree has a path both with and without the rule.
                                    if (triggeredRule.get(j).getOptional()) {
                                        interm.put(prak_count, currentPrakriyA.get(i).myclone());
                                    } else {
                                        interm.put(prak_count, currentPrakriyA.get(i).myclone().apply_partial(tr, matchesForRule.get(j), tr, false, 1, true, "", ""));
                                    }

                                    // Example without a split: a partial match that is not
                                    // optional, starting at slot p, fills slots p and p+1.
                                    // childNodes[i] becomes 1, and the increment after the chosen
                                    // rule leaves prak_count at p+2.
                                    if (hasChild(triggeredRule.get(j), currentPrakriyA.get(i)) && !triggeredRule.get(j).getOptional()) { // if there is a need to split!

                                        System.out.println("will_bif..partially." + tr.getRuleNumber());
                                        prak_count++;
                                        childNodes[i]++;
                                        rule_inter.put(prak_count, tr.getRuleNumber());

                                        System.out.println("reaching here..");
                                        // When this rule displaced another and their semantic
                                        // conditions differ, the mode-2 child gets the new and
                                        // common conditions.
                                        if (apavAda_of.get(j) != -1) {
                                            int n = apavAda_of.get(j);
                                            if (hasNewSemanticCondition(tr, triggeredRule.get(n))) {
                                                String new_cond = findNewSemanticCondition(tr, triggeredRule.get(n));
                                                String com_cond = findCommonSemanticCondition(tr, triggeredRule.get(n));

                                                interm.put(prak_count, currentPrakriyA.get(i).myclone().apply_partial(tr, matchesForRule.get(j), tr, true, 2, true,
                                                        new_cond, com_cond));

                                                // A non-empty common condition adds one more child,
                                                // built with that condition alone.
                                                if (com_cond.length() > 0) {
                                                    childNodes[i]++;
                                                    prak_count++;
                                                    rule_inter.put(prak_count, tr.getRuleNumber());

                                                    interm.put(prak_count, currentPrakriyA.get(i).myclone().apply_partial(tr, matchesForRule.get(j), tr, true, 2, true,
                                                            com_cond, ""));
                                                }
                                            } else {
                                                interm.put(prak_count, currentPrakriyA.get(i).myclone().apply_partial(tr, matchesForRule.get(j), tr, true, 2, true, "", ""));
                                            }
                                        } else {
                                            interm.put(prak_count, currentPrakriyA.get(i).myclone().apply_partial(tr, matchesForRule.get(j), tr, true, 2, true, "", ""));
                                        }
                                    }

                                } else {
                                    // Full match. The rule produces one child, plus extra children
                                    // when hasChild reports a split or when the rule is optional.
                                    boolean allowChild = true;
                                    // If this rule displaced another that has the same semantic
                                    // condition, it yields exactly one child and no split.
                                    if (apavAda_of.get(j) != -1) {
                                        int n = apavAda_of.get(j);

                                        if (!hasNewSemanticCondition(tr, triggeredRule.get(n))) {
                                            interm.put(prak_count, currentPrakriyA.get(i).myclone().apply(tr, matchesForRule.get(j), true, ""));
                                            allowChild = false;
                                        }
                                    }
                                    
                                    if ( allowChild) {
                                        interm.put(prak_count, currentPrakriyA.get(i).myclone().apply(tr, matchesForRule.get(j), true, ""));

                                        debug();
                                        // hasChild reports true when the action has an unused
                                        // semantic condition or any co-condition. Then the node
                                        // gets a second child.
                                        if (hasChild(tr, currentPrakriyA.get(i))) {
                                            reportNodeSplit = true;
                                            childNodes[i]++;
                                            prak_count++;
                                            //
                                            // Map the new PrakriyA to the rule that created it
                                            rule_inter.put(prak_count, tr.getRuleNumber());

                                            // An optional rule that splits keeps the unapplied
                                            // state as the second child.
                                            if (tr.getOptional()) {
                                                interm.put(prak_count, currentPrakriyA.get(i).myclone());
                                            } else {
                                                // Otherwise the second child comes from apply_neg.
                                                // If this rule displaced one with a different
                                                // semantic condition, the new and common conditions
                                                // are passed on; otherwise both stay empty.
                                                int n = apavAda_of.get(j);
                                                String new_cond = "";
                                                String com_cond = "";
                                                if (n != -1) {
                                                    if (hasNewSemanticCondition(tr, triggeredRule.get(n))) {
                                                        new_cond = findNewSemanticCondition(tr, triggeredRule.get(n));
                                                        com_cond = findCommonSemanticCondition(tr, triggeredRule.get(n));
                                                        System.out.println(new_cond + " " + com_cond);
                                                    }
                                                }
                                                interm.put(prak_count, currentPrakriyA.get(i).myclone().apply_neg(tr, matchesForRule.get(j), new_cond, com_cond));

                                                // A non-empty common condition adds a third child,
                                                // built with that condition alone.
                                                if (com_cond.length() > 0) {
                                                    childNodes[i]++;
                                                    prak_count++;
                                                    rule_inter.put(prak_count, tr.getRuleNumber());

                                                    interm.put(prak_count, currentPrakriyA.get(i).myclone().apply_neg(tr, matchesForRule.get(j), com_cond, ""));
                                                }
                                            }

                                        } else if (tr.getOptional()) {
                                            // An optional rule that does not split still gets an
                                            // unchanged sibling, so an optional rule always
                                            // produces at least two children.
                                            childNodes[i]++;
                                            prak_count++;
                                            rule_inter.put(prak_count, tr.getRuleNumber());
                                            interm.put(prak_count, currentPrakriyA.get(i).myclone());
                                        }
                                    }
                                }

                                //
                                // ----------------------------------------------------------
                                // Only one rule applies at a time.
                                // ----------------------------------------------------------
                                prak_count++;
                                // Counts the last child produced by this rule, and keeps the tree
                                // growing for another level.
                                inProgress = true;
                                changed = true;
                                // Lists the triggered rules after the chosen one as skipped,
                                // including rules that were already eliminated.
                                if( j + 1 != ruleMatchedCount) {

                                    StringBuilder list = new StringBuilder();
                                    delim = "";
                                    for( int k = j + 1; k < ruleMatchedCount; k++) {
                                        RulePawan lrule = triggeredRule.get( k);
                                        list.append( delim);
                                        list.append( lrule.getLink(""));
                                        delim = ", ";
                                    }
                                    writeDeskcheck(String.format(
                                            "<p>The following triggered rules are skipped: %s because " +
                                            "only one rule applied at a time.</p>\n",
                                            list.toString()));
                                }
                                if( reportNodeSplit) {
                                    reportNodeSplit = false;
                                    writeDeskcheck("<p>Node will split after applying this rule</p>\n");
                                }
                                // Stops after the chosen rule, so rules later in the list are
                                // never applied at this level.
                                break;
                            }
                            // A node with no applied rule is written as a leaf. The flag is reset
                            // so that the next node starts false.
                            if( !ruleWasApplied) {
                                writeLeaf(currentPrakriyA.get(i));
                                writeDeskcheck("<p class='green'>This is a leaf node</p>\n");
                            } else {
                                ruleWasApplied = false;
                            }

                            // An unchanged node keeps its slot with an empty rule number. The
                            // graph step then draws no new node for it, and it keeps its parent's
                            // graph number.
                            if (!changed) {
                                //
                                // No rule applied: carry the node over unchanged
                                rule_inter.put(prak_count, "");
                                interm.put(prak_count, currentPrakriyA.get(i).myclone());
                                prak_count++;
                            }
                        }
                        //
                        // Make room for the children of each node that split
                        int inc = 0;
                        // Both arrays are indexed by the next level's node index.
                        // childNodeNumber[i] ends up as each node's graph number, and
                        // triggeredButNotAppliedRules marks the extra children of a split.
                        int[] childNodeNumber = new int[prak_count];
                        boolean[] triggeredButNotAppliedRules = new boolean[prak_count];
                        // Re-indexes the history rows so that row j matches interm index j. inc is
                        // the total number of extras up to and including node i, so node i's
                        // children take indices i+inc-childNodes[i] through i+inc.
                        for (int i = 0; i < nodeCount; i++) {
                            if (childNodes[i] > 0) {
                                inc += childNodes[i];
                                //
                                // shift the following nodes up, starting from the highest
                                for (int j = nodeCount - 1 + inc; j > (i + inc); j--) {
                                    // Moves the rows after node i up by childNodes[i], working
                                    // from the top down so that no row is overwritten before it
                                    // has been copied. Example: with two nodes where node 0 gets
                                    // one extra child, row 1 moves to row 2.
                                    int n = j - childNodes[i];
                                    assign( instant_DS, j, cloneHashtable(instant_DS.get(n)));
                                    process_status.put(j, getValueOrZero(process_status.get(n)));
                                    assign( appliedRules, j, cloneHashtable(appliedRules.get(n)));
                                    assign( not_act_rule, j, cloneHashtable(not_act_rule.get(n)));
                                    parentNodeNumber.put(j, getValueOrZero(parentNodeNumber.get(n)));
                                }
                                // Copies node i's history into each extra child's slot and flags
                                // the copy. In the same example, row 0 is copied to row 1, so rows
                                // 0 and 1 hold node 0's history and row 2 holds node 1's.
                                // cloneHashtable gives each row its own table, but the stored
                                // values are shared.
                                for (int j = i + inc + 1 - childNodes[i]; j < (i + inc + 1); j++) {
                                    int n = i + inc - childNodes[i];
                                    assign(instant_DS, j, cloneHashtable(instant_DS.get(n)));
                                    triggeredButNotAppliedRules[j] = true;
                                    process_status.put(j, getValueOrZero(process_status.get(n)));
                                    assign( appliedRules, j, cloneHashtable(appliedRules.get(n)));
                                    assign( not_act_rule, j, cloneHashtable(not_act_rule.get(n)));
                                    parentNodeNumber.put(j, getValueOrZero( parentNodeNumber.get(n)));
                                }
                            }
                        }

                        //
                        // Write graph for the latest level of the derivation tree
                        // and set up all prakriyas for the next level.
                        for (int i = 0; i < prak_count; i++) {
                            // Only nodes produced by a rule get a new graph node. Numbers are
                            // handed out in index order, continuing from the last number used.
                            if (rule_inter.get(i).length() > 0) {
                                currentNodeNumber++;
                                childNodeNumber[i] = currentNodeNumber;
                                if( currentNodeNumber == 4) {
                                    currentNodeNumber = 4;
                                }
                                //
                                // find the attributes added since the previous state
                                String delta = getDifference(interm.get(i), valueof(instant_DS, i, getValueOrZero(process_status.get(i))));

                                // The label is the phonetic form with accent marks, followed by
                                // the attributes added since the state stored at the node's
                                // current process_status level. The fill color depends on whether
                                // a pada attribute is present.
                                if (hasPadaInfo(interm.get(i).attribs)) {
                                    writeGraph("Node" + childNodeNumber[i] + " [label=\""
                                            + "<s>"
                                            + addAccents(interm.get(i).phonetic, interm.get(i).attribs));
                                    if( delta.length() > 0) writeGraph(" : " + delta.replace(", ", "</s>\\n<s>"));
                                    writeGraph("</s>\", fontname=\"Lohit Hindi\",style=filled,"
                                            + " fillcolor=mistyrose2]\n");
                                } else {
                                    writeGraph("Node" + childNodeNumber[i] + " [label=\""
                                            + "<s>"
                                            + addAccents(interm.get(i).phonetic,interm.get(i).attribs));
                                    if( delta.length() > 0) writeGraph(" : " + delta.replace(", ", "</s>\\n<s>"));
                                    writeGraph("</s>\", fontname=\"Lohit Hindi\",style=filled,"
                                            + " fillcolor=olivedrab1]\n");
                                }
                                // Edges to the extra children of a split have blue labels. Edges
                                // to a first or only child have red labels.
                                if (triggeredButNotAppliedRules[i]) {
                                    writeGraph("Node"
                                            + getValueOrZero( parentNodeNumber.get(i)) + " -> Node"
                                            + childNodeNumber[i] + " [label=\""
                                            + rule_inter.get(i)
                                            + "\",fontcolor=blue]\n");
                                } else {
                                    writeGraph("Node"
                                            + getValueOrZero( parentNodeNumber.get(i)) + " -> Node"
                                            + childNodeNumber[i] + " [label=\""
                                            + rule_inter.get(i)
                                            + "\",fontcolor=red]\n");
                                }
                            } else {
                                // An unchanged node keeps its parent's graph number, so its next
                                // child's edge starts from the same drawn node.
                                childNodeNumber[i] = getValueOrZero( parentNodeNumber.get(i));
                            }

                            // Every node moves up one level. The first step is stored at level 1,
                            // since level 0 holds the starting state.
                            process_status.put(i, (getValueOrZero( process_status.get(i))) + 1); // status 1 based
                            Integer ps = process_status.get(i);

                            // Extra split children get a not_act_rule mark at this level, which
                            // reg_as_true checks later.
                            if (triggeredButNotAppliedRules[i]) {
                                assign(not_act_rule, i, ps, true);// for apavAda
                                System.out.println("true reg in " + i);
                            }
                            // Records the new state and the rule that produced it ("" if none) at
                            // the node's new level.
                            assign( instant_DS, i, ps, interm.get(i));
                            assign( appliedRules, i, ps, rule_inter.get(i));

                            writeIntermediateResult(
                                    "\n" + i + "::" + rule_inter.get(i)
                                    + "\n"
                                    + interm.get(i).toString() + "\n");
                            // The next level tests this stored state.
                            currentPrakriyA.put(i, (instant_DS.get(i)).get(ps));
                        }
                        //
                        // at the next level, count node
                        nodeCount = prak_count;
                        // The graph number of each new node becomes the parent number for its
                        // children at the next level.
                        for( int i = 0; i < prak_count; i++) {
                            parentNodeNumber.put( i, childNodeNumber[i]);
                        }
                    }
                    // The tree stops when a level changes nothing or when the level limit is
                    // reached. The graph is closed at that point.
                    writeGraph("}\n");
                    fgraphSlp.close();
                } else {
                    // Entries that do not match get an empty second cell.
                    writeInterface("</td><td class=\"col2\"></td></tr>\n");
                }
            }
        } catch (Exception e) {
            // An exception during the loop is printed, and the writers below are still closed.
            e.printStackTrace();
        }
        // Closes the HTML table and page that the metadata and rows opened.
        writeInterface("</table>\n</div></body>\n</html>");
        finterm.close();
        fscript.close();
        finterface.close();
        ferror.close();
        fdeskcheck.close();

        // Must run before formattedRules is closed, because it writes to that file.
        dumpSummary();
        formattedRules.close();

    }

    /**
     * Writes one line per key of RulePawan.summary, sorted by key, in the form "key v1, v2".
     */
    private void dumpSummary() throws Exception {
        Enumeration<String> en = RulePawan.summary.keys();
        ArrayList<String> keyList = new ArrayList<>();
        while (en.hasMoreElements()) {
            keyList.add(en.nextElement());
        }
        Collections.sort(keyList);
        for (String key : keyList) {
            ArrayList<String> value = RulePawan.summary.get(key);

            formattedRules.write(key);
            formattedRules.write(" ");
            String delim = "";
            for (String v : value) {
                formattedRules.write(String.format("%s%s", delim, v));
                delim = ", ";
            }
            formattedRules.write("\n");
        }
    }

    //
    // Toggles a leading '!' on a condition
    private String negationOf(String orig_cond) {
        // Toggles a leading "!": "x" becomes "!x", and "!x" becomes "x".
        if (orig_cond.indexOf("!") == 0) {
            return (orig_cond.substring(1));
        } else {
            return ("!" + orig_cond);
        }
    }

    /**
     * Compares the semantic conditions of the two rules' actions. It returns "" when they are
     * equal or when the first is empty, and the whole first condition when the second is empty.
     */
    private String findNewSemanticCondition(RulePawan rule1, RulePawan rule2) {
        String sem1 = rule1.getSemCond(rule1.getIndAction());
        String sem2 = rule2.getSemCond(rule2.getIndAction());
        if (sem1.equals(sem2)) {
            return "";
        }
        if (sem1.length() > 0) {
            if (sem2.length() == 0) {
                return sem1;
            }
            else if (sem1.indexOf(sem2) == 0) {
                // If the second condition is a prefix of the first, returns the text after the
                // prefix and one separator. Example: "a+b+c" and "a+b" give "c".
                return sem1.substring(sem2.length() + 1);
            } else {
                // Otherwise returns the "+" parts of the first condition that are missing from the
                // second, in their original order. Example: "b+c" and "a+b" give "c". If no part
                // is missing, the result is "".
                String[] tmp1 = sem1.split("[+]");
                String[] tmp2 = sem2.split("[+]");
                String out = "";

                for (int i = 0; i < tmp1.length; i++) {
                    //
                    // find the ones not present in sem2
                    boolean isPres = false;
                    for (int j = 0; j < tmp2.length; j++) {
                        if (tmp1[i].equals(tmp2[j])) {
                            isPres = true;
                            break;
                        }
                    }
                    if (!isPres) {
                        out += "+" + tmp1[i];
                    }
                }
                if (out.length() > 0) {
                    out = out.substring(1);
                    return out;
                }
            }
        }
        return "";
    }

    /**
     * Finds the "+" parts that both semantic conditions share. It returns "" when either condition
     * is empty.
     */
    private String findCommonSemanticCondition(RulePawan rule1, RulePawan rule2) {
        String sem1 = rule1.getSemCond(rule1.getIndAction());
        String sem2 = rule2.getSemCond(rule2.getIndAction());

        if (sem1.length() > 0) {
            if (sem2.length() == 0)
            {
                return "";
            } else {
                String[] tmp1 = sem1.split("[+]");
                String[] tmp2 = sem2.split("[+]");
                String out = "";

                for (int i = 0; i < tmp1.length; i++) {
                    //
                    // find the ones present in both
                    boolean isPres = false;
                    for (int j = 0; j < tmp2.length; j++) {
                        if (tmp1[i].equals(tmp2[j])) {
                            isPres = true;
                            break;
                        }
                    }
                    if (isPres) {
                        out += "+" + tmp1[i];
                    }
                }
                // Returns only the last shared part, and only when at least two parts are shared.
                // Example: "a+b+c" and "b+c+d" share "b+c" and return "c", while "a+b" and "b"
                // share only "b" and return "".
                if (out.length() > 0) {
                    out = out.substring(1);
                    if (out.indexOf("+") != -1) {
                        int pos = out.lastIndexOf("+");
                        return out.substring(pos + 1);
                    }
                }
            }
        }
        return "";
    }

    /**
     * Returns true whenever the condition strings differ, even when only the order differs. For
     * example, "a+b" and "b+a" give true, although findNewSemanticCondition returns "" for them.
     */
    private boolean hasNewSemanticCondition(RulePawan rule1, RulePawan rule2) {
        String sem1 = rule1.getSemCond(rule1.getIndAction());
        String sem2 = rule2.getSemCond(rule2.getIndAction());
        return !sem1.equals(sem2);
    }

    /**
     * Returns phonetic with the accent marks (svara, anunAsika) of the
     * attributes appended after the phoneme they belong to.
     */
    private String addAccents(String phonetic, AttList atts) {

        // One slot per character of phonetic. getStInd must be below phonetic.length(), or the
        // array index throws.
        String[] assSt = new String[phonetic.length()];
        // 
        // Create the accents
        for (AttStr att : atts) {
            // A later svara attribute for the same position replaces whatever was set there
            // earlier, including a "~" set by an anunAsika attribute that came first.
            String data = att.getData();
            if (data.startsWith("svara=")) {
                //
                // Skip over the equal sign
                String svara = data.substring(data.indexOf("=") + 1);
                if (svara.equals("svarita")) {
                    assSt[att.getStInd()] = "^";
                } else if (svara.equals("udAtta")) {
                    assSt[att.getStInd()] = "/";

                } else if (svara.equals("anudAtta")) {
                    assSt[att.getStInd()] = "\\";
                }
            }
            // An anunAsika attribute adds "~" after any svara mark already set at that position.
            // Example: "BU" with udAtta and then anunAsika at index 1 becomes "BU/~".
            if (att.getData().equals("anunAsika")) {
                if (assSt[att.getStInd()] != null) {
                    //
                    // Join to an accent already present
                    assSt[att.getStInd()] = assSt[att.getStInd()] + "~";
                } else {
                    assSt[att.getStInd()] = "~";
                }
            }
        }

        //
        // Concatenate each phoneme with its accents, if any
        StringBuilder result = new StringBuilder();
        // Emits each character followed by the marks set for its position.
        for (int i = 0; i < phonetic.length(); i++) {
            result.append(phonetic.substring(i, i + 1));
            if (assSt[i] != null) result.append(assSt[i]);
        }
        return result.toString();
    }

    /**
     * Returns true when either pada value is present. start uses this to choose the fill color of
     * a node.
     */
    private boolean hasPadaInfo(AttList atts) {
        for (AttStr att : atts) {
            if (att.getData().equals("pada=Atmane") || att.getData().equals("pada=parasmE")) return true;
        }
        return false;
    }

    /**
     * Lists the attributes of new_prak that old_prak lacks, each passed through
     * prepareForTranscoding and joined with ", ". Attributes starting with "upadeSasvara=" are
     * left out.
     */
    private String getDifference(PrakriyA new_prak, PrakriyA old_prak) {

        //
        // old attributes
        ArrayList<String> old_att = new ArrayList<>();

        //
        // for keeping track of difference in number of "it"s
        int numOld = 0;
        int numNew = 0;

        // Counts the "saYjYA=it" attributes in the old state, since that value can occur more than
        // once.
        for (AttStr att : old_prak.attribs) {
            String data = att.getData();
            old_att.add(data);
            if (data.equals("saYjYA=it")) numOld++;
        }

        StringBuilder output = new StringBuilder();
        // If the old state had no "it" attribute, each new one fails the contains check and is
        // listed here.
        for (AttStr att : new_prak.attribs) {
            String data = att.getData();
            if (data.equals("saYjYA=it")) numNew++;
            if (!old_att.contains(data) && !data.startsWith("upadeSasvara=")) {
                output.append(", " + prepareForTranscoding(data));
            }
        }

        //
        // Add the "it" differently
        if (numOld > 0) {
            // If the old state already had one, contains hides new copies, so a single "saYjYA=it"
            // is appended when the count grew. Example: 1 in the old state and 2 in the new state
            // appends it once.
            if (numNew > numOld) {
                output.append(", " + "saYjYA=it");
            }
        }

        String result = output.toString();
        // Removes the leading ", ".
        if (result.length() > 0) result = result.substring(2);
        return result;
    }

    /**
     * Writes the root node of the derivation tree to the graph.
     */
    private void writeRootNode(String morph_val, PrakriyA new_prak) throws Exception {

        // Builds the root's label from its attributes, leaving out gaRa=BUvAdi and any type=,
        // upadeSa= or anunAsika entries.
        StringBuilder sb = new StringBuilder();
        for (AttStr att : new_prak.attribs) {
            boolean ignore = att.getData().equals("gaRa=BUvAdi")
                    || att.getData().startsWith("type=")
                    || att.getData().startsWith("upadeSa=")
                    || att.getData().startsWith("anunAsika");
            if (!ignore) sb.append(String.format(", %s", prepareForTranscoding(att.getData())));

        }

        String result = sb.toString();
        if (result.length() > 0) result = result.substring(2);

        // Writes the starting state to interm.txt. Accent marks for the label come from node 0's
        // attributes, and the node number comes from parentNodeNumber (1).
        writeIntermediateResult(new_prak.toString());

        //
        // create the root node
        writeGraph("Node" + getValueOrZero( parentNodeNumber.get( 0)) + " [label=\""
                + "<s>"
                + addAccents(morph_val, currentPrakriyA.get(0).attribs)
                + " : " + result.replace( ", ", "</s>\\n<s>") + "</s>\", fontname=\"Lohit Hindi\","
                + " style=filled, fillcolor=bisque]\n");

    }

    /**
     * Wraps the data that should be transcoded in <s></s> tags,
     * leaving attribute names and the values "none" and "not_given" outside.
     */
    private String prepareForTranscoding(String orig) {
        //
        // Handle the negated case
        String rem = "";
        // A leading "!" is kept aside and put back in front of the result.
        if (orig.indexOf("!") == 0) {
            rem = "!";
            orig = orig.substring(1);
        }

        // The value can hold alternatives separated by "|". Only the first part needs a name=,
        // which is kept as the prefix.
        String[] tmp = orig.split("[|]");
        String to_add = "";

        // Example: "meaning=x|y" gives "</s>meaning<s>=x</s>|<s>y", so that after the caller wraps
        // it in <s>…</s>, only x and y stay inside tags.
        if (tmp.length > 0 && tmp[0].indexOf("=") != -1) {
            rem = rem + tmp[0].substring(0, tmp[0].indexOf("=") + 1);
            rem = rem.replace("meaning", "</s>meaning<s>")
                    .replace("transitivity", "</s>transitivity<s>")
                    .replace("co_cond", "</s>co_cond<s>")
                    .replace("form_cond", "</s>form_cond<s>")
                    .replace("sense", "</s>sense<s>").replace("type", "</s>type<s>");
            // Parts after the first that have their own "=" contribute only the text after it;
            // parts without one are kept whole.
            for (int i = 0; i < tmp.length; i++) {
                if (tmp[i].indexOf("=") != -1) to_add = to_add + "|" + tmp[i].substring(tmp[i].indexOf("=") + 1);
                else to_add = to_add + "|" + tmp[i];
            }
            //
            // Put the stuff that we need to transcode between <s> tags
            return (rem + to_add.substring(1).replace("|", "</s>|<s>")).replace("none", "</s>none<s>").replace("not_given", "</s>not_given<s>");
        } else {
            // Input with no "=" in its first part is returned unchanged, apart from the restored
            // "!".
            return rem + orig;
        }
    }

    /**
     * Finds the first exhaustive case whose key equals key. It returns that case's values when
     * result is null, returns result unchanged when it is not, and returns "" when no case
     * matches.
     */
    public String searchExhCases(String key, String result) {
        for (ExhaustiveCase exhCase : exhaustiveCases) {
            if (exhCase.ex.equals(key)) {
                if (result == null) {
                    return exhCase.exCase;
                }
                else {
                    return result;
                }
            }
        }
        return "";
    }

    /**
     * Reports a split when some "+" part of the action's semantic condition is not yet covered by
     * the node's attributes, or when the action has any co-condition.
     */
    private boolean hasChild(RulePawan rule1, PrakriyA prakriyA) {
        String[] temp;
        int ii;
        boolean been_used;
        int ind = rule1.getIndAction();
        // Example: for the condition "a=x+b", with a as an exhaustive case and attributes "a=y"
        // and "!b", both parts are covered. No split follows unless there is a co-condition.
        if (rule1.getSemCond(ind).length() > 0) { // semantic conditions of the action
            temp = rule1.getSemCond(ind).split("[+]");
            for (ii = 0; ii < temp.length; ii++) {
                been_used = false;
                // A name=value part whose name is an exhaustive case counts as covered when any
                // attribute has that name, whatever its value.
                if (temp[ii].indexOf("=") != -1) {
                    String case_here = temp[ii].substring(0, temp[ii].indexOf("="));
                    // searchExhCases returns "" when key is not an exhaustive case, so other parts
                    // fall back to has_been_used.
                    String out = searchExhCases(case_here, null);
                    if (out.length() > 0) { // an exhaustive case
                        for (AttStr att : prakriyA.attribs) {
                            if (att.getData().indexOf(case_here + "=") == 0) { // if any of the atts match
                                been_used = true;
                                break;
                            }
                        }
                    } else {
                        for (AttStr att : prakriyA.attribs) {
                            if (has_been_used(att.getData(), temp[ii])) { // if any of the atts match
                                been_used = true;
                                break;
                            }
                        }
                    }
                } else {
                    for (AttStr att : prakriyA.attribs) {
                        if (has_been_used(att.getData(), temp[ii])) { // if any of the atts match
                            been_used = true;
                            break;
                        }
                    }
                }
                if (!been_used) {
                    System.out.println("sem_cond is " + rule1.getSemCond(ind));
                    return true;
                }
            }
        }
        // Checked only after every semantic part was found covered, because any uncovered part
        // returns earlier.
        if (rule1.getCoCond(ind).length() > 0) { // a co-condition always splits the node
            System.out.println("co_cond is " + rule1.getCoCond(ind));
            return true;
        }
        return false;
    }

    /**
     * Direction matters: start calls this with both orders to tell which rule is the exception.
     */
    private boolean isApavAda(String rule1, String rule2) {
        for (ApavAda apavAda : apavAdas) {
            if( apavAda.matches( rule1, rule2)) return true;
        }
        return false;
    }

    /**
     * Returns true if any level of the node's history records rule_number. A null row, meaning the
     * node has no history yet, gives false.
     */
    private boolean alreadyApplied(Hashtable<Integer, String> rules_before,
            String rule_number) {

        if (rules_before != null) {
            Collection<String> values = rules_before.values();
            for (String value : values) {
                if (value != null) {
                    if (value.equals(rule_number)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    //
    // Returns true if apavAdaRule was applied to a node that was
    // registered as triggered but not applied.
    private boolean reg_as_true(Hashtable<Integer, String> appliedRules, Hashtable<Integer, Boolean> not_act, String apavAdaRule) {
        // Scans the levels of one node's history for a level where apavAdaRule was applied and
        // not_act marks that level true. A path that never split has no not_act row: nothing on it
        // was registered as triggered but not applied.
        if (appliedRules != null && not_act != null) {
            Enumeration<Integer> en = appliedRules.keys();
            while (en.hasMoreElements()) {
                int key = en.nextElement();

                //
                // get rule value and check if equals the apavAda_rule
                String rule = appliedRules.get(key);
                if (rule != null) {
                    if (rule.equals(apavAdaRule)) {
                        Boolean b = not_act.get(key);
                        if (b != null) {
                            if (b) {
                                return true;
                            }
                        }
                        System.out.println("false still ");
                    }
                }
            }
        }
        return false;
    }

    /**
     * Treats an attribute and its "!" negation as the same condition. "x" matches "x", "!x"
     * matches "x", and "x" matches "!x".
     */
    private boolean has_been_used(String att1, String att2) {
        if (att1.equals(att2)) {
            return true;
        }
        if (att1.equals("!" + att2)) {
            return true;
        }
        if (("!" + att1).equals(att2)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the values of the exhaustive case ex_case that are not listed in used, both being
     * space-separated. Example: values "a b c" with used "b" give "a c". An unknown case gives "".
     */
    public String find_compl(String ex_case, String used) {
        String out = searchExhCases(ex_case, null);
        if (out.length() > 0) {
            String[] tmp = out.trim().split(" ");
            boolean[] comp = new boolean[tmp.length];
            String[] used_al = used.split(" ");
            out = "";
            // mark them as used
            for (int i = 0; i < used_al.length; i++) {
                // Each used value marks only the first equal entry, so duplicates among the case
                // values are only partly removed.
                for (int j = 0; j < tmp.length; j++) {
                    if (tmp[j].equals(used_al[i])) {
                        comp[j] = true;
                        break;
                    }
                }
            }
            // Builds the result in the case's own order. The trailing space is removed by trim.
            for (int i = 0; i < tmp.length; i++) {
                if (!comp[i]) {
                    out += tmp[i] + " ";
                }
            }
        }
        return out.trim();
    }

    /**
     * Parses one line of rules.txt made of comma-separated name=value pairs. A value is everything
     * after the first "=", so it can contain "=" but not a comma.
     */
    private RulePawan createRule(String rule_string) {
        String[] nameValuePairs = rule_string.trim().split(",");
        String rule_number = "";
        String phone_cond_original = "";
        String phone_cond = "";
        String att_cond = "";
        String action = "";
        String sem_cond = "";
        String co_cond = "";
        boolean optional = false;

        for (int i = 0; i < nameValuePairs.length; i++) {
            // A piece without "=" is printed with the whole line and otherwise ignored. Unknown
            // names are ignored silently, and when a name repeats, its last value wins.
            if (nameValuePairs[i].indexOf("=") != -1) {
                String name = nameValuePairs[i].substring(0, nameValuePairs[i].indexOf("="));
                String value = nameValuePairs[i].substring(nameValuePairs[i].indexOf("=") + 1);

                if (name.equals("rule_number")) {
                    rule_number = value;
                } else if (name.equals("phone_cond")) {
                    phone_cond_original = value;
                    //
                    // do the macros resolutions
                    phone_cond = RulesFormatter.resolveMacros(value);
                } else if (name.equals("att_cond")) {
                    att_cond = value;
                } else if (name.equals("sem_cond")) {
                    sem_cond = value;
                } else if (name.equals("co_cond")) {
                    co_cond = value;
                } else if (name.equals("action")) {
                    action = value;
                } else if (name.equals("optional")) {
                    // Any optional=… pair sets optional to true, whatever its value.
                    optional = true;
                }
            } else
            {
                System.out.println(nameValuePairs[i] + ".err.." + rule_string);
            }
        }
        return new RulePawan( this, rule_number, phone_cond_original, phone_cond, att_cond, action, sem_cond, co_cond, optional);
    }

    /**
     * Returns true when any element reports a match. An empty array gives false.
     */
    private boolean matchExists(MatchInfo[] matching) {
        for (int i = 0; i < matching.length; i++) {
            if (matching[i].getMatched()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads every input in a fixed order. apavAda pairs, metadata and lookup files come first,
     * then the rules, whose analysis needs list_rule filled, and finally the dhatu entries.
     */
    private void inputDataFromFiles() throws Exception {
        // Each line of apavAda.txt becomes one ApavAda entry.
        BufferedReader br = new BufferedReader(new FileReader("files/apavAda.txt"));
        String s1 = "";
        while ((s1 = br.readLine()) != null) {
            apavAdas.add(new ApavAda( s1));
        }
        br.close();

        //
        // put the metadata into the interface html
        br = new BufferedReader(new FileReader("files/metadata.txt"));
        // Copies the metadata lines into interface.html before start writes any row, so they form
        // the top of the page.
        while ((s1 = br.readLine()) != null) {
            writeInterface(s1 + "\n");
        }
        br.close();

        //
        // put the roots file in a ArrayList
        br = new BufferedReader(new FileReader("files/roots_gaRa.txt"));
        while ((s1 = br.readLine()) != null) {
            rootGaRas.add(new RootGaRa(s1));
        }
        br.close();

        //
        // put the full DAtu set in a ArrayList
        br = new BufferedReader(new FileReader("files/fullDAtu_root.txt"));
        int cc = 0;
        while ((s1 = br.readLine()) != null) {
            fullDAtus.add(new FullDAtu(s1));
        }
        br.close();

        //
        // put the selected DAtu set in a ArrayList
        br = new BufferedReader(new FileReader("files/DAtu_list.txt"));
        while ((s1 = br.readLine()) != null) {
            dAtus.add(new DAtu(s1));
        }
        br.close();

        //
        // put exhaustive cases
        br = new BufferedReader(new FileReader("files/exh_cases.txt"));
        while ((s1 = br.readLine()) != null) {
            exhaustiveCases.add(new ExhaustiveCase(s1));
        }
        br.close();

        //
        // Roots, keyed by root
        br = new BufferedReader(new FileReader("files/uniqPvAlph2PMS.txt"));
        // RootMap entries are stored by their root.
        while ((s1 = br.readLine()) != null) {
            RootMap rm = new RootMap(s1);
            roots.put(rm.getRoot(), rm);
        }
        br.close();

        // Rules keep the line order of rules.txt, which start relies on for priority.
        list_rule = new ArrayList<>();
        br = new BufferedReader(new FileReader("files/rules.txt"));
        String s = "";
        while ((s = br.readLine()) != null) {
            list_rule.add(createRule(s));
        }
        dumpRules();
        br.close();

        // The analysis runs only when newRules has set unifiedRules.
        if (unifiedRules != null) RulePawan.analyze( list_rule, unifiedRules);
        // The dhatu entries that start walks come from files/dhatus.xml.
        dhatuEntries = getDAtuNodes("files/dhatus.xml");
    }

    //
    // For debugging
    private void dumpRules() {
        // Reads every attribute and semantic condition of each rule by index. Any exception is
        // printed with the current debugCount and does not stop the run.
        try {
            for (RulePawan rule : list_rule) {
                String[] att_conds = rule.getAttCond();
                int len = att_conds.length;
                for (int i = 0; i < len; i++) {
                    rule.getAttCond(i);
                }
                String[] sem_conds = rule.getSemCond();
                len = sem_conds.length;
                for (int i = 0; i < len; i++) {
                    rule.getSemCond(i);
                }
            }
        } catch (Exception ex) {
            System.out.format("%d. In dumpRules: %s\n", debugCount, ex.toString());
        }
    }

    /**
     * Parses the dhatu XML and returns its nodes in parser order.
     */
    private ArrayList<DAtuNode> getDAtuNodes(String filename) throws Exception {
        DAtuParser dp = new DAtuParser(this, filename);
        dp.parse();
        return dp.getNodes();
    }

    /**
     * Appends text to files/interm.txt without adding a newline. That file is what validate
     * compares with simulation/files/interm.txt.
     */
    private void writeIntermediateResult(String s) throws Exception {
        finterm.write(s);
    }

    //
    // store a row of a two-level hashtable
    private <T> void assign( Hashtable<Integer, Hashtable<Integer, T>> h, int n, Hashtable<Integer, T> hh) {
        // Replaces the whole row n. Later changes to hh are visible through h.
        h.put(n, hh);
    }

    //
    // store a single cell of a two-level hashtable, creating the row if needed
    private <T> void assign( Hashtable<Integer, Hashtable<Integer, T>> h, int row, int col, T value) {
        // Creates row `row` on first use, so callers can write level cells for a node index that
        // has no history yet.
        Hashtable<Integer, T> hh = h.get(row);
        if (hh == null) {
            hh = new Hashtable<>();
            h.put(row, hh);
        }
        hh.put(col, value);
    }

    //
    // shallow copy of a hashtable; h can be null, then the copy is empty
    private <T> Hashtable<Integer, T> cloneHashtable( Hashtable<Integer, T> h) {
        // Copies keys and references only, so PrakriyA objects are shared between a node's row and
        // its copies.
        Hashtable<Integer, T> hh = new Hashtable<>();
        if( h != null) {
            Enumeration<Integer> en = h.keys();
            while( en.hasMoreElements()) {
                Integer key = en.nextElement();
                hh.put( key, h.get( key));
            }
        }
        return hh;
    }

    /**
     * Returns null when either the row or the column is missing.
     */
    private <T> T valueof( Hashtable<Integer, Hashtable<Integer, T>> h, int row, int col) {
        Hashtable<Integer, T> hh = h.get( row);
        if( hh != null) return hh.get( col);
        return null;
    }

    /**
     * A missing entry counts as 0. For example, the root has no process_status entry, so it is
     * read at level 0.
     */
    private Integer getValueOrZero( Integer n) {
        if( n == null) return 0;
        else return n;
    }
}
