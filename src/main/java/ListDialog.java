/*
 * Builds a modal dialog with a label, a scrolling list and an OK button, shows it, and returns
 * only after OK hides it, disposing it before returning.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Modal dialog that shows a list of strings, e.g. PatchBuddy's search results
 */
class ListDialog {
	/**
	 * Show the dialog, owned by the frame of frameComp and placed relative to locationComp,
	 * with labelText above the list of possibleValues (wide enough for longestValue) and
	 * initialValue selected where the list holds it. Returns when the dialog is closed.
	 */
	public static void showDialog(Component frameComp, Component locationComp,
			String labelText, String title, String[] possibleValues,
			String initialValue, String longestValue) {
		// Passing true makes the dialog modal, which is why setVisible(true) below does not return
		// until the dialog is hidden.
		final JDialog dialog = new JDialog(JOptionPane.getFrameForComponent(frameComp), title, true);

		JList list = new JList(possibleValues);
		list.setPrototypeCellValue(longestValue);	// sets the list's width
		// Shows at most ten rows without scrolling: 3 values give 3 rows, while 25 values give 10
		// rows and a scroll bar.
		list.setVisibleRowCount(Math.min(possibleValues.length, 10));
		list.setSelectedValue(initialValue, true);

		JButton closeButton = new JButton("OK");
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Hiding the dialog lets the blocked setVisible(true) call return, so showDialog
				// can finish.
				dialog.setVisible(false);
			}
		});

		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		panel.add(new JLabel(labelText), BorderLayout.NORTH);
		panel.add(new JScrollPane(list), BorderLayout.CENTER);
		JPanel buttonRow = new JPanel();
		buttonRow.add(closeButton);
		panel.add(buttonRow, BorderLayout.SOUTH);

		dialog.getContentPane().add(panel);
		// Making OK the default button lets Enter close the dialog as well.
		dialog.getRootPane().setDefaultButton(closeButton);
		dialog.pack();
		dialog.setLocationRelativeTo(locationComp);
		dialog.setVisible(true);	// blocks until the dialog is closed
		// Disposing frees the dialog's native window, because each call builds a new dialog.
		dialog.dispose();
	}
}
