/*
 * Starts the PatchBuddy application and walks its window's component tree to find the search
 * field, the info label and the drop target. Tests then fake desktop drops with hand-built drop
 * events and Transferables, and read each modal results dialog that appears. start fills the
 * shared fields before every test, and close disposes the frame after it. dropAndRead posts the
 * drop to the event thread without waiting, polls from the test thread for each dialog, reads its
 * rows and clicks its OK button. lastDrop keeps the latest event so tests can check whether it was
 * rejected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the PatchBuddy window, started by main and dropped onto as a desktop's drag does
 */
public class PatchBuddyTest {
	/** a patch with "metro" at the top and "noise~" in its sub-patcher "noisy" */
	static final String NOISY = "max v2;\n#N vpatcher 10 59 610 459;\n#P newex 10 20 50 196617 metro 100;\n"
			+ "#N vpatcher 20 20 200 200;\n#P newobj 10 20 50 196617 noise~;\n#P pop;\n"
			+ "#P newex 10 40 50 196617 p noisy;\n#P pop;\n";
	/** a patch with "noise~" at the top */
	static final String FLAT = "max v2;\n#N vpatcher 10 59 610 459;\n#P newex 10 20 50 196617 noise~;\n#P pop;\n";

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Frame frame;
	private JTextField searchField;
	private JLabel info;
	private DropTarget dropTarget;
	/**
	 * The event sent by the latest dropAndRead call, which tests read to see whether the handler
	 * called rejectDrop.
	 */
	private Drop lastDrop;

	/** The event a drop carries; remembers whether it was rejected */
	static class Drop extends DropTargetDropEvent {
		/**
		 * Both the flavor check and getTransferable answer from this object, so the handler only
		 * sees what offer built.
		 */
		final Transferable data;
		boolean rejected = false;

		Drop(DropTarget target, Transferable data) {
			// Proposes ACTION_LINK at a point inside the target, while the source allows copy,
			// move and link.
			super(target.getDropTargetContext(), new Point(5, 5), DnDConstants.ACTION_LINK,
					DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK);
			this.data = data;
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return data.isDataFlavorSupported(flavor);
		}

		public Transferable getTransferable() {
			return data;
		}

		/**
		 * Records the rejection in place of telling a real drag source, so a test can assert on it
		 * after the drop.
		 */
		public void rejectDrop() {
			rejected = true;
		}
	}

	/** Data of one flavor, as a drag source offers it */
	static Transferable offer(final DataFlavor flavor, final Object value) {
		// Offers exactly one flavor, but getTransferData returns the value for any flavor asked,
		// so the handler's own flavor check decides what is read.
		return new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {flavor};
			}

			public boolean isDataFlavorSupported(DataFlavor f) {
				return flavor.equals(f);
			}

			public Object getTransferData(DataFlavor f) {
				return value;
			}
		};
	}

	static File write(File file, String text) throws IOException {
		// Creates missing folders so nested paths such as "deeper/b.pat" can be written, so the
		// file must have a parent path.
		file.getParentFile().mkdirs();
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
		return file;
	}

	/**
	 * Searches depth first, listing each match before the matches inside it, so get(0) is the
	 * first such component in tree order.
	 */
	static List find(Container root, Class type) {
		List found = new ArrayList();
		Component[] children = root.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (type.isInstance(children[i])) found.add(children[i]);
			if (children[i] instanceof Container) found.addAll(find((Container) children[i], type));
		}
		return found;
	}

	@Before
	public void start() throws Exception {
		PatchBuddy.main(new String[0]);
		// Runs on the event thread, after any work already queued there, so the components are
		// read where Swing expects them.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Frame[] frames = Frame.getFrames();
				for (int i = 0; i < frames.length; i++)
					if (frames[i].isShowing()) frame = frames[i];
				searchField = (JTextField) find(frame, JTextField.class).get(0);
				List labels = find(frame, JLabel.class);
				for (int i = 0; i < labels.size(); i++) {
					JLabel label = (JLabel) labels.get(i);
					// The info line is the label with a titled border, and the drop target is
					// taken from a parent of a label, with the last match winning.
					if (label.getBorder() instanceof TitledBorder) info = label;
					if (label.getParent().getDropTarget() != null) dropTarget = label.getParent().getDropTarget();
				}
			}
		});
	}

	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Disposing keeps this frame from being picked as the showing frame by the next
				// test's start.
				frame.dispose();
			}
		});
	}

	/** Types the term, drops the data, and closes each results dialog in turn, returning their rows */
	List dropAndRead(String term, Transferable data, final int dialogs) throws Exception {
		searchField.setText(term);
		lastDrop = new Drop(dropTarget, data);
		// invokeLater rather than invokeAndWait: the drop handler may show a modal dialog whose
		// setVisible blocks, and waiting on it would stop the test thread from ever closing it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dropTarget.drop(lastDrop);
			}
		});
		final List shown = new ArrayList();
		for (int n = 0; n < dialogs; n++) {
			final JDialog[] dialog = new JDialog[1];
			// Polls every 50 ms up to 100 times, so each dialog gets about five seconds to appear
			// before the assertion fails.
			for (int wait = 0; dialog[0] == null && wait < 100; wait++) {
				Thread.sleep(50);
				dialog[0] = showingDialog();
			}
			assertNotNull("results dialog " + (n + 1) + " of " + dialogs, dialog[0]);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// The title carries the trimmed term, so " metro " must give "Search Results
					// for 'metro':".
					assertEquals("Search Results for '" + searchField.getText().trim() + "':", dialog[0].getTitle());
					ListModel rows = ((JList) find(dialog[0], JList.class).get(0)).getModel();
					List read = new ArrayList();
					for (int i = 0; i < rows.getSize(); i++) read.add(rows.getElementAt(i));
					shown.add(read);
					List buttons = find(dialog[0], JButton.class);	// the scroll bars' arrows come first
					((JButton) buttons.get(buttons.size() - 1)).doClick();
				}
			});
		}
		// After the expected dialogs are closed, none may still be showing; with dialogs set to 0
		// this is the only dialog check.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				assertEquals(null, showingDialog());
			}
		});
		return shown;
	}

	/**
	 * Returns the first showing JDialog in Window.getWindows order, or null if none is showing.
	 */
	static JDialog showingDialog() {
		Window[] windows = Window.getWindows();
		for (int i = 0; i < windows.length; i++)
			if (windows[i] instanceof JDialog && windows[i].isShowing()) return (JDialog) windows[i];
		return null;
	}

	@Test
	public void startShowsSearchFieldDropAreaAndInfoLine() {
		assertEquals("PatchBuddy", frame.getTitle());
		assertTrue(searchField.isShowing());
		assertTrue(dropTarget.isActive());
		assertEquals("info", ((TitledBorder) info.getBorder()).getTitle());
	}

	@Test
	public void fileListDropWalksFoldersSkipsHiddenFilesAndShowsOneDialogPerMatchingFile() throws Exception {
		File folder = tmp.newFolder("patches");
		File a = write(new File(folder, "a.pat"), NOISY);
		File b = write(new File(folder, "deeper/b.pat"), FLAT);
		write(new File(folder, ".hidden.pat"), FLAT);
		write(new File(folder, "c.pat"), FLAT.replace("noise~", "dac~"));

		// a.pat matches only inside its sub-patcher, giving ":noisy", and deeper/b.pat matches at
		// its top level. .hidden.pat is skipped and c.pat has no match, so exactly two dialogs
		// appear, compared as a set because walk order is not fixed.
		List shown = dropAndRead("noise", offer(DataFlavor.javaFileListFlavor, Arrays.asList(new File[] {folder})), 2);
		assertEquals(new HashSet(Arrays.asList(new Object[] {
				Arrays.asList(new String[] {a.getPath() + ":noisy"}),
				Arrays.asList(new String[] {b.getPath()})})),
				new HashSet(shown));
	}

	@Test
	public void textDropOfUrlsAndPathsSearchesEachInTurn() throws Exception {
		File a = write(tmp.newFile("a.pat"), NOISY);
		File b = write(tmp.newFile("b.pat"), FLAT);

		// A file URL and a plain path, separated by CRLF. Only a.pat has "metro" at its top level,
		// so one dialog lists just its path, and b.pat's miss leaves "No matches found" in the
		// info line.
		List shown = dropAndRead(" metro ", new StringSelection("file://" + a.getPath() + "\r\n" + b.getPath() + "\r\n"), 1);
		assertEquals(Arrays.asList(new String[] {a.getPath()}), shown.get(0));
		assertEquals("No matches found", info.getText());
	}

	@Test
	public void reportsInsteadOfResults() throws Exception {
		Transferable patch = offer(DataFlavor.javaFileListFlavor, Arrays.asList(new File[] {write(tmp.newFile("a.pat"), NOISY)}));

		// A blank term makes the handler reject the drop and show no dialog.
		dropAndRead("  ", patch, 0);
		assertTrue(lastDrop.rejected);
		assertEquals("No search term", info.getText());

		// A term that matches nothing still accepts the drop and only reports it.
		dropAndRead("zzz", patch, 0);
		assertFalse(lastDrop.rejected);
		assertEquals("No matches found", info.getText());

		File text = write(tmp.newFile("notes.txt"), "some notes\n#P newex 10 20 50 196617 noise~;\n");
		dropAndRead("noise", offer(DataFlavor.javaFileListFlavor, Arrays.asList(new File[] {text})), 0);
		assertEquals("Ignored '" + text.getPath() + "' not a Text MAX/MSP file (no 'max v2' signature)", info.getText());

		// A flavor other than a file list or text is rejected.
		dropAndRead("noise", offer(DataFlavor.imageFlavor, null), 0);
		assertTrue(lastDrop.rejected);
		assertEquals("Please drop files and/or folders only", info.getText());
	}
}
