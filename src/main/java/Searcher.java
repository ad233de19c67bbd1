import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * The actual search code for PatchBuddy
 * Called by PatchBuddy object. Works on files and folders.
 */
class Searcher {
	/**
	 * search file(s) for a symbol
	 */
	public static void search(
			String filename, String needle, PatchBuddy pb) {
		File f = new File(filename); // create new File object

		// ignore .DS_store etc
		if (f.isHidden()) return;

		// if this is a folder, recurse!
		if (f.isDirectory()) {
			System.out.println("Recursing to  '" + filename + "'");
			String[] files = f.list();
			// list() returns null when the folder cannot be read.
			if (files == null) return; // folder could not be listed
			for (int i = 0; i < files.length; i++)
				search(filename + "/" + files[i], needle, pb);
			return;
		}

		// can't read?
		if (!f.canRead()) {
			pb.report("Ignored '"
					+ filename + "' can't read file");
			return;
		}

		// not a normal file?
		if (!f.isFile()) {
			pb.report("Ignored'"
					+ filename + "' not a normal file");
			return;
		}

		// try to open it. Note that we aren't allowed to write to them.
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(f));
		} catch (FileNotFoundException e) {
			return;
		}

		// read first line
		try {
			String firstline = in.readLine();
			// An empty file has no first line.
			if (firstline == null) {
				pb.report("Ignored '"
						+ filename
						+ "' not a Text MAX/MSP file (no 'max v2' signature)");
				close(in);
				return;
			}
			StringTokenizer toks =
					new StringTokenizer(firstline, " \t\f\r\n;", false);
			// The first two tokens must be "max" and "v2"; ';' is a delimiter, so "max v2;"
			// passes, and fewer than two tokens lands in the NoSuchElementException handler.
			if (!toks.nextToken().equals("max") ||
				!toks.nextToken().equals("v2")) {
				pb.report("Ignored '"
						+ filename
						+ "' not a Text MAX/MSP file (no 'max v2' signature)");
				close(in);
				return;
			}
		} catch (IOException ioe) {
			pb.report("Ignored '" + filename + "' file (can't read)");
			close(in);
			return;
		} catch (NoSuchElementException e) {
			pb.report("Ignored '"
					+ filename
					+ "' not a Text MAX/MSP file (can't read signature)");
			close(in);
			return;
		}

		// read till eof
		Patcher patcherTree = null; // this will be the root of our tree
		Patcher here = null;
		Patcher nameme = null; // last popped sub-patcher, waiting for its name
		try {
			int lineCount = 1; // count the lines...
			while (in.ready()) {
				String line = in.readLine();
				if (line == null)
					break;
				lineCount++;
				// Read Max object line
				// try to tokenize
				StringTokenizer toks =
						new StringTokenizer(line, " \t\f\r\n;", false);

				// ======= try to parse as object line
				try {
					// Any line with too few tokens, blank lines included, throws here and is
					// silently skipped by the empty catch.
					String linetype = toks.nextToken();

					// NEW PATCHER
					if (linetype.equals("#N")
							&& toks.nextToken().equals("vpatcher")) {
						// skip the remaining vpatcher arguments
						toks.nextToken();
						// All four vpatcher arguments must exist; otherwise the line is dropped
						// and no patcher is created.
						toks.nextToken();
						toks.nextToken();
						toks.nextToken();

						// The first vpatcher becomes the root, named after the file; later ones
						// nest under the current patcher.
						if (patcherTree == null) {
							patcherTree = new Patcher();
							here = patcherTree;
							patcherTree.name = filename;
						} else {
							here = here.addChild();
						}
						continue;
					}

					// OK, now pre-process each token here...
					if (linetype.equals("#P")) {
						if (here == null) {
							System.err.println(
									"Warning: line skipped (here is NULL) "
											+ "LINE:  "
											+ line);
							continue;
						}

						String ptype = toks.nextToken();

						// POP OBJECT
						if (ptype.equals("pop")) {
							// The popped patcher stays unnamed until the next "p" object line
							// supplies its name.
							nameme = here; // The patcher object we just left gets the name
							// Popping the root leaves here null, so later #P lines are skipped
							// above.
							here = here.parent();
							continue;
						}

						// Object line
						if (!ptype.equals("newobj")
							&& !ptype.equals("newex")) continue;

						toks.nextToken(); // xpos
						toks.nextToken(); // ypos
						toks.nextToken(); // width

						// Got an object line. Break up the rest into tokens
						toks.nextToken();
						// "#P newex 10 20 50 9 p mysub;" gives objectname "p" and args " mysub".
						String objectname = toks.nextToken();
						String args = new String();
						while (toks.hasMoreTokens())
							args = args + " " + toks.nextToken();

						// found matching sub-patch?
						if (objectname.equals("p")) {
							if (nameme == null || nameme.name != null) {
								System.err.println(
										"got SUB-PATCHER name, " + args);
								System.err.println(
										"but nameme is null or named! "
												+ "at line, "
												+ line);
							} else {
								// trim removes the leading space added when args are joined.
								nameme.name = args.trim(); // name the most recent (last popped) child
								nameme = null;
							}
						}

						// Look for objectname. If found, mark the PATCHER so that we can list it later
						if (objectname.lastIndexOf(needle) != -1) {
							here.found = true;
						} else if (args.lastIndexOf(needle) != -1) {
							here.found = true;
						}
					}
				} catch (NoSuchElementException e) {
				}
			}
		} catch (IOException ioe) {
			pb.report("Ignored '" + filename + "' not a valid MAX/MSP file (read error)");
			close(in);
			return;
		}
		close(in);

		// Walk the tree, and list all subpatchers that match
		if (patcherTree != null) {
			ArrayList list = new ArrayList();
			patcherTree.ListFound(list);
			pb.ShowListDialog(list);
		}
	}

	/**
	 * close a searched file; an error on close loses nothing, as it is only read
	 */
	private static void close(BufferedReader in) {
		try {
			in.close();
		} catch (IOException e) {
		}
	}
}
