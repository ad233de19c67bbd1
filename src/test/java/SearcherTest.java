/*
 * Runs Searcher.search on temporary files with a PatchBuddy subclass that stores report messages
 * and result lists instead of showing them. It then checks the signature rules, how sub-patchers
 * are named in results, and that no file descriptor stays open. The descriptor count comes from
 * com.sun.management's UnixOperatingSystemMXBean, so the last test needs a JVM that provides it.
 */
import static org.junit.Assert.assertEquals;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.management.UnixOperatingSystemMXBean;

/**
 * Searcher's rules for reading a patch file into its tree of patchers
 */
public class SearcherTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Takes what Searcher hands to the window: its reports and result lists */
	static class Window extends PatchBuddy {
		List reports = new ArrayList();
		List results = new ArrayList();

		public void report(String msg) {
			reports.add(msg);
		}

		/**
		 * Searcher hands over one list per file with matches, and this keeps each list in order of
		 * arrival.
		 */
		public void ShowListDialog(ArrayList list) {
			results.add(list);
		}
	}

	Window search(String text, String needle) throws Exception {
		Window pb = new Window();
		// Each call writes the text to a new temporary file and searches it synchronously.
		Searcher.search(PatchBuddyTest.write(tmp.newFile(), text).getPath(), needle, pb);
		return pb;
	}

	@Test
	public void signatureMustStartTheFile() throws Exception {
		Window empty = search("", "noise");
		assertEquals(1, empty.reports.size());
		assertEquals(true, ((String) empty.reports.get(0)).endsWith("not a Text MAX/MSP file (no 'max v2' signature)"));

		// "max" without "v2" is rejected as an unreadable signature, even though a matching noise~
		// line follows.
		Window oneToken = search("max\n#N vpatcher 10 59 610 459;\n#P newex 10 20 50 196617 noise~;\n", "noise");
		assertEquals(true, ((String) oneToken.reports.get(0)).endsWith("not a Text MAX/MSP file (can't read signature)"));
		assertEquals(0, oneToken.results.size());
	}

	@Test
	public void subPatchersAreNamedByThePLineAfterTheirPopAndUnnamedOnesShowAsQuestionMark() throws Exception {
		// Three nested patchers: the innermost holds cycle~ 440, and its pop is followed by no "p"
		// line, so it shows as "?". The middle holds cycle~ 220, and its pop is followed by "p
		// osc". cycle~ 110 comes after the outermost pop and is expected to be absent.
		String patch = "max v2;\n#N vpatcher 0 0 100 100;\n#N vpatcher 0 0 100 100;\n#N vpatcher 0 0 100 100;\n"
				+ "#P newex 1 2 3 4 cycle~ 440;\n#P pop;\n#P newex 1 2 3 4 cycle~ 220;\n#P pop;\n"
				+ "#P newex 1 2 3 4 p osc;\n#P pop;\n#P newex 1 2 3 4 cycle~ 110;\n";

		Window byName = search(patch, "cycle");
		// Cuts the path at the first ':' of the first result, so this relies on the temporary path
		// holding no colon.
		String file = ((String) ((List) byName.results.get(0)).get(0)).split(":")[0];
		assertEquals(Arrays.asList(new Object[] {Arrays.asList(new String[] {file + ":osc", file + ":osc:?"})}),
				byName.results);

		Window byArgument = search(patch, "440");
		assertEquals(1, ((List) byArgument.results.get(0)).size());
		assertEquals(true, ((String) ((List) byArgument.results.get(0)).get(0)).endsWith(":osc:?"));
		assertEquals(0, byArgument.reports.size());
	}

	@Test
	public void eachSearchedFileIsClosedWhateverItsEnd() throws Exception {
		String[] files = new String[] {"", "text\n", "max\n", PatchBuddyTest.NOISY, PatchBuddyTest.FLAT};
		for (int i = 0; i < files.length; i++)
			files[i] = PatchBuddyTest.write(tmp.newFile(), files[i]).getPath();
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long open = -1;
		for (int round = 0; round < 20; round++) {
			// The baseline is taken after round 0, so descriptors opened just once by the first
			// searches, such as for class loading, are not counted.
			if (round == 1) open = os.getOpenFileDescriptorCount();
			for (int i = 0; i < files.length; i++)
				Searcher.search(files[i], "metro", new Window());
		}
		// A file left open per search would add descriptors in each of the 19 counted rounds and
		// change the count.
		assertEquals(open, os.getOpenFileDescriptorCount());
	}
}
