import java.awt.Color;
import java.awt.GridLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Simple GUI for searching MAX/MSP patch files and folders dropped onto it
 */
public class PatchBuddy extends DropTargetAdapter {

	private JLabel			report = null;		// Report some info to user
	private JTextField		searchTextField = null;	// user's search term
	private JFrame			frame = null;		// top frame

   /**
	* Run this code when the user drops files */
	public void drop(DropTargetDropEvent evt) {
		// An empty term is rejected before the drop is accepted, because lastIndexOf("") never
		// returns -1 and would mark every patcher as a match.
		String searchTerm = searchTextField.getText().trim();
		if (searchTerm.length() == 0) {
			report("No search term");
			evt.rejectDrop();
			return;
		}

		//file list starts out empty
		List fileList = null;
		DataFlavor favouriteFlavor = null;

		boolean gotDropData = false;

		// try with a file list first
		if (evt.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			favouriteFlavor = DataFlavor.javaFileListFlavor;
			// Accepted with the same LINK action the drop target is registered with; dropped files
			// are only read, never moved or copied.
			evt.acceptDrop(DnDConstants.ACTION_LINK);

			try {
				fileList = (List) evt.getTransferable().getTransferData(favouriteFlavor);
				gotDropData = true;
			} catch (IOException e) {
				System.err.println("Error " + e.toString());
			} catch (UnsupportedFlavorException e) {
				System.err.println("Error " + e.toString());
			} finally {
				// In finally so the drag source always gets a completion result, even when
				// fetching the data throws.
				evt.dropComplete(gotDropData);
			}
		} else if (evt.isDataFlavorSupported(DataFlavor.stringFlavor)) {
			favouriteFlavor = DataFlavor.stringFlavor;
			evt.acceptDrop(DnDConstants.ACTION_LINK);

			try {
				String url = (String) evt.getTransferable().getTransferData(favouriteFlavor);

				fileList = new ArrayList();
				// Each whitespace-separated token is taken as one URL or path, so several dropped
				// items arrive as several tokens.
				StringTokenizer toks = new StringTokenizer(url, " \t\f\r\n", false);
				while (toks.hasMoreTokens()) {
					fileList.add(StringFunction.url2filename(toks.nextToken()));
				}

				gotDropData = true;
			} catch (IOException e) {
				System.err.println("Error " + e.toString());
			} catch (UnsupportedFlavorException e) {
				System.err.println("Error " + e.toString());
			} finally {
				evt.dropComplete(gotDropData);
			}
		}

		//if we got a list of files, search all the files for the
		//requested search term
		if (fileList != null) {
			// Entries are turned into names with toString, which covers both File objects from the
			// file-list flavor and Strings from the text flavor.
			ListIterator i = fileList.listIterator();
			while (i.hasNext()) {
				String filename = i.next().toString();

				// Runs inside the drop callback, once per dropped item; each patch file with a
				// parsed tree gets its own results dialog or "No matches found" report.
				Searcher.search(filename, searchTerm, this);
			}
		} else {
			report("Please drop files and/or folders only");
			evt.rejectDrop();
		}
	}

	// =========== graphics ===================================

	/**
	 * Create the GUI and show it. For thread safety, this method should be
	 * invoked from the event-dispatching thread.
	 */
	private void createAndShowGUI() {
		frame = new JFrame("PatchBuddy");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JPanel panel = new JPanel(new GridLayout(0, 1));
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		frame.getContentPane().add(panel);

		panel.add(new JLabel("Search for objects whose:"));

		JPanel row2 = new JPanel();
		row2.add(new JLabel("name contains:"));
		searchTextField = new JTextField("", 10);
		row2.add(searchTextField);
		panel.add(row2);

		JPanel row3 = new JPanel();
		JLabel dropLabel = new JLabel("in file(s)/folder(s) dropped here");
		row3.add(dropLabel);
		row3.setBorder(BorderFactory.createLineBorder(Color.black));
		panel.add(row3);

		// The blank text gives the label a preferred width before pack() sizes the frame.
		report = new JLabel("                  ");
		report.setFont(report.getFont().deriveFont(8.5f));
		report.setForeground(Color.gray);
		report.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.gray), "info"));
		panel.add(report);

		// must call after row3 added to frame?
		new DropTarget(row3, DnDConstants.ACTION_LINK, this, true);

		// Packed only after every row is added, so the frame fits all components.
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 *  Report info in label rather than modal dialog.
	 */
	public void report(String msg) {
		report.setText(msg);
		System.out.println("REPORT: " + msg);
	}

	/**
	 * Make (and show) the list dialog
	 */
	public void ShowListDialog(ArrayList results) {
		// One call per searched file, so an empty list here means only that file had no match.
		if (results.size() == 0) {
			report("No matches found");
			return;
		}

		// find long member of results
		String longestItem = null;
		Iterator i = results.iterator();
		while (i.hasNext()) {
			String it = (String) i.next();
			// Strictly greater, so on equal lengths the first entry is kept.
			if (longestItem == null || it.length() > longestItem.length())
				longestItem = it;
		}

		//convert results to array and call the list dialog 
		String[] resultArray = (String[]) results.toArray(new String[0]);
		ListDialog.showDialog(frame,
			report,
		"All Patcher:subpatcher(s) containing '" + searchTextField.getText().trim() + "':",
		"Search Results for '" + searchTextField.getText().trim() + "':",
			resultArray,
			"",
			longestItem);
	}

	/**
	 *  Placeholder for configuring the search args; always returns true
	 */
	public boolean configSearchArgs() {
		return true;
	}

	/**
	 *  Main method
	 */
	public static void main(String[] args) {
		// Built on the main thread, but its components are only created on the event-dispatching
		// thread below.
		final PatchBuddy app = new PatchBuddy();
		//Schedule a job for the event-dispatching thread:
		//creating and showing this application's GUI.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				app.createAndShowGUI();
			}
		});
	}
}
