/*
 * Builds an input form from parsed script calls, checks it live, and splices the entered values
 * back into the script. Each addCall records a label's insertion offset in labelsToIndices and
 * adds a matching field to the shared cuiPanel. Every field reports edits to the one listener cl,
 * which re-checks the whole panel and switches submit and the dialog OK button on or off. The
 * expected order is all addCall calls, then showAsFrame or showAsDialog, then resolveScript; the
 * show methods throw ToolErrorException when the form is not submitted.
 */
package com.syrorio.shelp.common.toolapi;

import com.syrorio.TestResourceBundle;
import com.syrorio.shelp.common.Language;

import java.awt.Color;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import utils.swing.SwingUtil;
import utils.swing.cui.layouts.CUIHorizontalPanel;
import utils.swing.cui.layouts.MarkRedChangeListener;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.LabelField;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.CheckBoxField;
import utils.swing.cui.types.fields.ComboBoxField;
import utils.swing.cui.types.fields.FileChooserField;
import utils.swing.cui.types.fields.RadioButtonField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.cui.validators.CheckBoxValidator;
import utils.swing.cui.validators.RequiredValidator;
import utils.swing.cui.validators.TextFieldRegexContentValidator;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.SimpleHelpFrame;
import utils.swing.dialog.contents.FixedWidthCUIPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.VariableLinePanel;

public class ToolInputProcessor {
	// Key : label, Value: offset in script to insert at
	HashMap<String, Integer> labelsToIndices = new HashMap<String, Integer>();
	/**
	 * Holds every input field; it supplies both the invalid-field list for checking and the
	 * results that resolveScript inserts.
	 */
	final CUIHorizontalPanel cuiPanel = new CUIHorizontalPanel(new ScaledInsets(3, 3, 3, 3), true);
	JLabel title = new JLabel("");
	/**
	 * Shows the labels of the fields that currently fail checking, in dark red beside the submit
	 * button.
	 */
	JLabel errors = new JLabel("");
	final JButton submit;
	/**
	 * Shared by every field created in addCall, so an edit to any field re-checks all of them.
	 */
	MarkRedChangeListener cl;

	public ToolInputProcessor() {
		SimpleHelpFrame.setLnf();
		submit = new JButton(Language.get("SUBMIT"));
		submit.setEnabled(false);
		errors.setForeground(Color.red.darker());
		cl = new MarkRedChangeListener(cuiPanel) {

			@Override
			public void changed(AbstractField source) {
				super.changed(source);
				// Checks the whole panel, not just the source field, so fixing one field still
				// leaves submit off while another is invalid; two invalid fields "Name" and "Age"
				// show as "Name, Age".
				ArrayList<AbstractField> invalidFields = ToolInputProcessor.this.cuiPanel.getInvalidFieldTypes();
				if (invalidFields.size() == 0) {
					setSubmitEnabled(true);
					errors.setText("");
				} else {
					StringBuilder buffer = new StringBuilder();
					for (int i = 0; i < invalidFields.size(); i++) {
						AbstractField field = invalidFields.get(i);
						if (i > 0) {
							buffer.append(", ");
						}
						buffer.append(field.getLabel());
					}
					errors.setText(buffer.toString());
					setSubmitEnabled(false);
				}
			}

			// dialogPanel stays null until showAs builds the dialog, so before that only the
			// frame's submit button is toggled.
			private void setSubmitEnabled(boolean enabled) {
				submit.setEnabled(enabled);
				if (dialogPanel != null)
					dialogPanel.setOkEnabled(enabled);
			}
		};
	}

	/**
	 * Each result value goes in at its recorded index plus the total length already inserted,
	 * because earlier inserts shift later positions; with indices 5 and 10 and first value "abc",
	 * the second value lands at 13. The sum is only right when results arrive in ascending index
	 * order.
	 */
	public StringBuffer resolveScript(StringBuffer script) {
		ResultPair[] results = cuiPanel.getFilledOutResults(new TestResourceBundle(), true);

		int offset = 0;
		for (ResultPair pair : results) {
			System.out.println("[ToolInputProcessor] Resolving input: " + pair.getKey());
			// A result key that was never registered by addCall makes get return null, and
			// intValue then throws NullPointerException.
			int index = labelsToIndices.get(pair.getKey()).intValue();
			// Values are inserted as entered, without trimming
			String value = pair.getValue();
			script.insert(index + offset, value);
			offset += value.length();
		}
		return script;
	}

	/**
	 * Reads entry 1 as the label, entry 2 as the type, entry 3 as an optional default and entry 4
	 * as an optional "required" flag. The label also keys the offset map, so a repeated label
	 * replaces the earlier index. Title, submit and label calls are registered in the map too.
	 */
	public void addCall(ArrayList<String> call, int index) {
		String label = call.get(1).trim();
		String type = call.get(2).trim();
		System.out.println("[ToolAPI] Adding input call- " + type + " : " + label);
		labelsToIndices.put(label, index);
		String defaultValue = "";
		if (call.size() > 3) {
			defaultValue = call.get(3);
		}
		boolean required = false;
		if (call.size() > 4) {
			// The flag is only applied in the text, int, decimal, phone and email branches; the
			// other types ignore it.
			required = call.get(4).equalsIgnoreCase("required");
		}
		if (type.equalsIgnoreCase("title")) {
			title.setText(label);
		}
		// BUTTONS
		else if (type.equalsIgnoreCase("submit")) {
			submit.setText(label);
		}
		// INPUT FIELDS
		else if (type.equalsIgnoreCase("text")) {
			TextField field = new TextField(label, cl);
			cuiPanel.add(field);
			if (required) {
				field.addValidator(new RequiredValidator(true));
			}
			if (defaultValue.length() > 0) {
				field.setDefaultValue(defaultValue);
			}
		} else if (type.equalsIgnoreCase("int")) {
			TextField field = new TextField(label, cl);
			// Accepts an optional leading minus followed by digits only: "-42" passes, "4.2"
			// fails.
			field.addValidator(new TextFieldRegexContentValidator("^[-]?[\\d]+$"));
			cuiPanel.add(field);
			if (required) {
				field.addValidator(new RequiredValidator(true));
			}
			if (defaultValue.length() > 0) {
				field.setDefaultValue(defaultValue);
			}
		} else if (type.equalsIgnoreCase("decimal")) {
			TextField field = new TextField(label, cl);
			// Allows an optional minus, any digits, at most one digit or dot, then at least one
			// digit: "3.14", ".5" and "7" pass, but "5." fails because it must end in a digit.
			field.addValidator(new TextFieldRegexContentValidator("^[-]?[\\d]*[\\d\\.]??[\\d]+$"));
			cuiPanel.add(field);
			if (required) {
				field.addValidator(new RequiredValidator(true));
			}
			if (defaultValue.length() > 0) {
				field.setDefaultValue(defaultValue);
			}
		} else if (type.equalsIgnoreCase("phone")) {
			TextField field = new TextField(label, cl);
			// Accepts only digits, plus signs, hyphens and whitespace, so "+1 555-0100" passes and
			// letters fail.
			field.addValidator(new TextFieldRegexContentValidator("^[\\d+\\-\\s]+$"));
			cuiPanel.add(field);
			if (required) {
				field.addValidator(new RequiredValidator(true));
			}
			if (defaultValue.length() > 0) {
				field.setDefaultValue(defaultValue);
			}
		} else if (type.equalsIgnoreCase("email")) {
			TextField field = new TextField(label, cl);
			field.addValidator(new TextFieldRegexContentValidator("^[a-zA-Z\\d\\._%+-]+@[a-zA-Z\\d.-]+\\.[a-zA-Z]+$"));
			cuiPanel.add(field);
			if (required) {
				field.addValidator(new RequiredValidator(true));
			}
			if (defaultValue.length() > 0) {
				field.setDefaultValue(defaultValue);
			}
		} else if (type.equalsIgnoreCase("label")) {
			cuiPanel.add(new LabelField(label));
		} else if (type.equalsIgnoreCase("password")) {
			// Password fields ignore both the default value and the required flag.
			TextField field = new TextField(label, cl, 7);// PASSWORD
			cuiPanel.add(field);
		} else if (type.equalsIgnoreCase("checkbox")) {
			CheckBoxField checkBox;
			if (defaultValue.length() > 0) {
				checkBox = new CheckBoxField(label, cl, defaultValue);
			} else {
				checkBox = new CheckBoxField(label, cl);
			}
			cuiPanel.add(checkBox);
		} else if (type.equalsIgnoreCase("mustcheckbox")) {
			CheckBoxField checkBox;
			if (defaultValue.length() > 0) {
				checkBox = new CheckBoxField(label, cl, defaultValue);
			} else {
				checkBox = new CheckBoxField(label, cl);
			}
			// Differs from the plain checkbox branch only by this CheckBoxValidator.
			checkBox.addValidator(new CheckBoxValidator(true));
			cuiPanel.add(checkBox);
		} else if (type.equalsIgnoreCase("file")) {
			FileChooserField fcf = new FileChooserField(label, cl, "Select");
			fcf.setDirectoryOnly(false);
			if (defaultValue.length() > 0) {
				fcf.setDefaultFile(defaultValue);
			}
			cuiPanel.add(fcf);
		} else if (type.equalsIgnoreCase("folder")) {
			FileChooserField fcf = new FileChooserField(label, cl, "Select");
			fcf.setDirectoryOnly(true);
			if (defaultValue.length() > 0) {
				fcf.setDefaultFile(defaultValue);
			}
			cuiPanel.add(fcf);
		} else if (type.equalsIgnoreCase("choice") || type.equalsIgnoreCase("radio")) {
			// Options start at the fifth entry; "-" becomes a separator and
			// the option matching the default value is preselected.
			int count = call.size() - 4;
			String[] choices = new String[count];
			int defaultIndex = -1;
			for (int i = 4; i < call.size(); i++) {
				int ci = i - 4;
				choices[ci] = call.get(i);
				if (choices[ci].equalsIgnoreCase("-")) {
					choices[ci] = "SEPARATOR";
				}
				// The comparison ignores case, and if several options match, the last one wins.
				if (choices[ci].equalsIgnoreCase(defaultValue)) {
					defaultIndex = ci;
				}
			}
			if (type.equalsIgnoreCase("choice")) {
				ComboBoxField field = new ComboBoxField(label, cl, choices);
				field.setWidthPercentage(1);
				if (defaultIndex != -1) {
					field.setSelectedIndex(defaultIndex);
				}
				cuiPanel.add(field);
			} else {// Radio
				RadioButtonField field = new RadioButtonField(label, cl, choices);
				if (defaultIndex != -1) {
					field.setDefaultIndex(defaultIndex);
				}
				cuiPanel.add(field);
			}
		} else {
			System.out.println("[ToolInputProcessor] Unrecognised type: " + type);
		}
	}

	/**
	 * Only Window containers are checked for visibility; any other container counts as visible.
	 */
	private static boolean rpcVisible(RootPaneContainer rpc) {
		if (rpc instanceof Window) {
			return ((Window) rpc).isVisible();
		}
		return true;
	}

	public void showAsFrame() throws ToolErrorException {
		showAs(false, null);
	}

	/**
	 * Fails before building any UI if there is no owner or the owning window is hidden.
	 */
	public void showAsDialog(RootPaneContainer rpc) throws ToolErrorException {
		if (rpc == null) {
			throw new ToolErrorException("Null RPC");
		}
		if (!rpcVisible(rpc)) {
			throw new ToolErrorException("RPC not visible");
		}
		showAs(true, rpc);
	}

	private OKCancelDialogPanel dialogPanel; // used to enable/disable submit..

	/**
	 * Builds bp for the frame path; the dialog path wraps cuiPanel in a FixedWidthCUIPanel instead
	 * and does not use bp.
	 */
	private void showAs(boolean isDialog, RootPaneContainer rootp) throws ToolErrorException {
		BorderPanel bp = new BorderPanel();
		bp.setBackground(cuiPanel.getRootComponent().getBackground());

		VariableLinePanel lp = new VariableLinePanel(0, true, true);
		lp.add(cuiPanel.getRootComponent());
		lp.setBackground(cuiPanel.getRootComponent().getBackground());

		VariableLinePanel buttons = new VariableLinePanel(1, true, false);
		buttons.add(errors);
		buttons.add(new JLabel("      "));
		buttons.add(submit);
		buttons.setBackground(lp.getBackground());

		buttons.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 10));
		lp.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 10));
		JScrollPane pane = new JScrollPane(lp);

		title.setHorizontalAlignment(SwingConstants.CENTER);
		if (title.getText().length() > 0) {
			title.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 10));
		}

		bp.addNorth(title);
		bp.addCenter(pane);
		bp.addSouth(buttons);

		ArrayList<CUIField> fields = cuiPanel.getAllFields();
		System.out.println("[ToolInputProcessor] CUI Field count: " + fields.size());
		// Firing the listener once for each field sets the starting submit state and error text,
		// since submit is created disabled.
		for (CUIField field : fields) {
			if (field instanceof AbstractField)
				cl.changed((AbstractField) field);
		}

		if (isDialog) {
			FixedWidthCUIPanel fwpanel = new FixedWidthCUIPanel();
			fwpanel.setPanel(cuiPanel);

			// The OK button takes the submit text, including any text set by a "submit" call.
			dialogPanel = new OKCancelDialogPanel(submit.getText(), UIManager.getString("OptionPane.cancelButtonText"));
			dialogPanel.setContent(fwpanel);

			AbstractGlassDialog dialog = new AbstractGlassDialog(rootp, 450, dialogPanel);
			dialog.setTitle(title.getText());
			dialog.setShowDecoration(true);
			dialog.showDialog();

			// If the dialog was not confirmed, the caller gets the same exception as on the frame
			// path.
			if (!dialogPanel.isOK()) {
				throw (new ToolErrorException("Tech cancelled tool run"));
			}
		} else {
			SimpleHelpFrame frame = new SimpleHelpFrame();
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.getContentPane().add(bp);
			frame.pack();
			// Width is fixed at 500 and height is the packed height, capped at 500.
			frame.setSize(500, Math.min(500, frame.getHeight()));
			SwingUtil.centreFrame(frame);
			frame.setVisible(true);
			// The lock and the one-element array let the submit listener, which runs on the event
			// thread, wake the calling thread; an array is used because a lambda can only capture
			// effectively final locals.
			final Object LOCK = new Object();
			final boolean[] submitted = { false };
			submit.addActionListener(event -> {
				frame.dispose();
				synchronized (LOCK) {
					submitted[0] = true;
					LOCK.notifyAll();
				}
			});

			// Checking submitted before waiting means a submit that happens before this point does
			// not cause a wait.
			synchronized (LOCK) {
				try {
					// Returns after five minutes (300000 ms) even without submit, or on interrupt,
					// which is swallowed. Without a submit the caller gets an exception below.
					if (!submitted[0])
						LOCK.wait(1000 * 60 * 5);// Five mins until timeout
				} catch (Exception e) {
				}
				// Closing the frame only disposes it and never notifies the lock, so the caller
				// waits out the full timeout and then reaches this exception.
				if (!submitted[0]) {
					throw (new ToolErrorException("Tech cancelled tool run"));
				}
			}
		}
	}

}
