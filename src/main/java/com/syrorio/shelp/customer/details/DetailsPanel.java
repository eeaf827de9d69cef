/*
 * A Swing panel that shows a set of detail fields, optionally followed by a required password
 * field, and a Continue button that is enabled only while the field panel reports itself valid. On
 * construction it reads the last saved details from an encrypted file in the shared app folder and
 * uses them, ahead of any supplied defaults, to pre-fill fields that remember input between
 * sessions. Pressing Continue, or Enter in a text field while the button is enabled, collects the
 * results, removes the password, saves the rest encrypted and passes the results and password to
 * the listener.
 */
package com.syrorio.shelp.customer.details;

import bcutil.BCUtil;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.customer.DetailsListener;
import com.syrorio.shelp.images.ClientSharedIcons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import dortanix.jwutils.JWSystem;

import utils.files.AtomicFileOutputStream;
import utils.networking.URLUtil;
import utils.stream.StreamUtils;
import utils.swing.cui.layouts.CUIHorizontalPanel;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.CUIFieldRepository;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.SimpleHelpFrame;
import utils.swing.customlaf.SimpleHelpLookAndFeel;
import utils.swing.images.ImageLoader;

/**
 * A panel for the user to enter his details. The last entered details are
 * stored encrypted and offered again in later sessions.
 */
public class DetailsPanel extends JPanel implements ActionListener,
	KeyListener {

    /**
     * Fetches field definitions as XML from a fixed local URL and labels them through Language. It
     * then shows a panel in a new frame and, after ten seconds, swaps in a fresh panel built from
     * the same fields. If the fetch fails, detailFields stays null and the panels are built with
     * no fields.
     */
    public static void main(String[] args) throws InterruptedException {
	String codebase = "http://localhost:5401/";
	String detailsUrl = codebase + "simplehelpdetails.txt";
	CUIField[] detailFields = null;
	try {
	    URL detailsurl = new URL(detailsUrl);
	    URLConnection detailsurlc = URLUtil.getURLConnection(detailsurl);
	    detailsurlc.setUseCaches(false);
	    InputStream din = detailsurlc.getInputStream();
	    String detailXML = StreamUtils.readAllAsStringUTF8(din);
	    detailFields = CUIFieldRepository.fieldsFromXML(detailXML);
	    din.close();
	    for (CUIField field : detailFields) {
		field.setDisplayLabel(Language.get(field.getLabel()));
		System.out.println("[CommonHelp] Setting displaylabel for "
			+ field.getLabel() + " to "
			+ field.getDisplayLabel());
	    }
	} catch (Throwable e) {
	    System.out.println("[CommonHelp] Unable to fetch details ("
		    + e.getMessage() + ")");
	}

	JFrame frame = SimpleHelpFrame.createFrame();

	// A null listener means pressing Continue saves the details but notifies no one.
	DetailsPanel panel = new DetailsPanel(null, detailFields, false,
		null, null);
	frame.getContentPane().add(panel);
	frame.setVisible(true);

	Thread.sleep(10000L);

	panel = new DetailsPanel(null, detailFields, false, null, null);
	frame.getContentPane().removeAll();
	frame.getContentPane().add(panel);
	frame.getContentPane().revalidate();
	frame.getContentPane().repaint();

    }

    private JButton bok;
    private DetailsListener listener;

    private JTextField focusField = null;

    private CUIHorizontalPanel panel;

    private TextField passwordField;

    /**
     * @param fields
     *            The fields to fill out.
     * @param passwordRequired
     *            Whether the user will need to supply a password
     * @param defaultValues
     *            Values to fill out the fields with. may be null
     */
    public DetailsPanel(final DetailsListener listener, CUIField[] fields,
	    boolean passwordRequired, ResultPair[] defaultValues,
	    String defaultQueuePassword) {
	this.listener = listener;
	panel = new CUIHorizontalPanel(new ScaledInsets(5, 10, 5, 5), true);
	if (fields != null) {
	    panel.addAll(fields);
	}
	if (passwordRequired) {
	    // The password field is added after all the other fields, so it is the last result
	    // returned by the panel; actionPerformed depends on this order.
	    passwordField = new TextField(Language.get("DETAILS_PASSWORD_LABEL"), null);
	    passwordField.setRequired(true);
	    panel.add(passwordField);
	    if (defaultQueuePassword != null) {
		passwordField.setDefaultValue(defaultQueuePassword);
	    }
	    passwordField.getComponent().addKeyListener(this);
	}
	// changeListener is a field initializer, so it is already assigned when the constructor body
	// runs here.
	panel.setChangeListener(changeListener);

	ResultPair[] previousValues = null;
	try {
	    // A missing file gives null, and a read failure is only printed, so either way no field is
	    // pre-filled from earlier sessions.
	    previousValues = loadDetails();
	} catch (IOException e) {
	    e.printStackTrace();
	}

	bok = new JButton(Language.get("CONTINUE"), ImageLoader
		.getImageIcon(ClientSharedIcons.DETAILS_SECURE));
	SHButtonUI.makeButtonBlue(bok);

	if (fields != null) {
	    Color background = panel.getRootComponent().getBackground();
	    for (CUIField field : fields) {
		if (field instanceof TextField) {
		    ((TextField) field).getComponent().addKeyListener(this);
		}
		if (field instanceof AbstractField) {
		    ((AbstractField) field).setBackground(background);
		}
		// Each field gets its own try, so one field that rejects its value does not stop the
		// fields after it from being filled.
		try {
		    // fill out field with default values if it exists
		    ResultPair defaultValue;
		    if (field.rememberLastInputBetweenSessions()) {
			defaultValue = getDefaultValue(field.getLabel(),
				defaultValues, previousValues);
		    } else {
			defaultValue = getDefaultValue(field.getLabel(),
				defaultValues, null);
		    }
		    if (defaultValue != null) {
			field.setStorableFilledOutData(defaultValue);
		    }
		} catch (Throwable t) {
		    t.printStackTrace();
		}
	    }
	}

	setLayout(new BorderLayout());
	JPanel wrapperPanel = new JPanel(new BorderLayout());
	wrapperPanel.setBorder(SHBorderFactory.createEmptyBorder(0,
		20, 0,
		20));
	wrapperPanel.add("North", panel.getRootComponent());

	final JScrollPane sp = new JScrollPane(wrapperPanel);
	sp.setBorder(SHBorderFactory.createEmptyBorder());
	add("Center", sp);
	JPanel buttons = new JPanel();
	DetailsPanel.this.add("South", buttons);
	buttons.setLayout(new ScaledFlowLayout(1,
		SimpleHelpLookAndFeel.scale(15),
		SimpleHelpLookAndFeel.scale(15)));
	buttons.add(bok);
	bok.addActionListener(this);
	// Sets the starting state after defaults are filled; from then on changeListener keeps it in
	// step with the panel.
	bok.setEnabled(panel.isValid());

    }

    private AbstractField.ChangeListener changeListener = new AbstractField.ChangeListener() {

	@Override
	public void changed(AbstractField source) {
	    if (panel.isValid()) {
		bok.setEnabled(true);
	    } else {
		bok.setEnabled(false);
	    }

	}
    };

    /**
     * Looks up the value for a field. A value found in the last entered
     * details takes precedence over the supplied default values.
     */
    private ResultPair getDefaultValue(String labelKey,
	    ResultPair[] defaultValues, ResultPair[] previousValues) {
	if (previousValues != null) {
	    for (ResultPair previousValue : previousValues) {
		String key = previousValue.getKey();
		if (key.equalsIgnoreCase(labelKey)) {
		    return previousValue;
		}
	    }
	}
	if (defaultValues != null) {
	    for (ResultPair defaultValue : defaultValues) {
		String key = defaultValue.getKey();
		if (key.equalsIgnoreCase(labelKey)) {
		    return defaultValue;
		}
	    }
	}
	return null;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
	actionPerformed(e.getSource());
    }

    /**
     * Disabling the button first also blocks keyReleased, which only acts while it is enabled;
     * only changeListener enables it again, on the next field change. Both result sets are read
     * with different flags, and the stripped password never reaches the saved file.
     */
    private void actionPerformed(Object o) {
	if (o == bok) {
	    bok.setEnabled(false);
	    ResultPair[] filledOutResults = panel.getFilledOutResults(
		    Language.getBundle(), true);
	    ResultPair[] storageResults = panel.getFilledOutResults(
		    Language.getBundle(), false);
	    String password = null;
	    if (passwordField != null) {
		// the password field is the last one; strip it from the results
		ResultPair[] newResults = new ResultPair[filledOutResults.length - 1];
		System.arraycopy(filledOutResults, 0, newResults, 0,
			newResults.length);
		password = filledOutResults[filledOutResults.length - 1]
			.getValue();
		filledOutResults = newResults;

		newResults = new ResultPair[storageResults.length - 1];
		System.arraycopy(storageResults, 0, newResults, 0,
			newResults.length);
		storageResults = newResults;
	    }
	    // A failed save is only printed, so the listener is still notified.
	    try {
		saveDetails(storageResults);
	    } catch (Throwable t) {
		t.printStackTrace();
	    }
	    if (listener != null) {
		listener.detailsAccepted(filledOutResults, password);
	    }
	}
    }

    /**
     * Writes the pairs as Properties, encrypted with a fresh 32-character salt. The salt is
     * written first, then the ciphertext, through an atomic output stream. Empty or null input
     * returns early, leaving any earlier file as it was.
     */
    private void saveDetails(ResultPair[] filledOutResults) throws IOException {
	if (filledOutResults == null || filledOutResults.length == 0) {
	    return;
	}
	File sharedConfigFolder = JWSystem.getAllAppVersionsSharedFolder();
	File saveFile = new File(sharedConfigFolder, "last_details");

	Properties properties = new Properties();

	for (ResultPair pair : filledOutResults) {
	    String key = pair.getKey();
	    String value = pair.getValue();
	    properties.setProperty(key, value);
	}
	ByteArrayOutputStream bout = new ByteArrayOutputStream();
	properties.store(bout, "");
	String salt = BCUtil.generateBase64Salt(32);
	byte[] dat = BCUtil
		.encryptWithSecret(
			bout.toByteArray(),
			salt,
			"REPLACE_WITH_DETAILS_SECRET",
			100);

	try (BufferedOutputStream fileOutputStream = new BufferedOutputStream(
		new AtomicFileOutputStream(saveFile));) {
	    StreamUtils.writeStringUTF8(fileOutputStream, salt);
	    StreamUtils.writeBytes(fileOutputStream, dat);
	}
    }

    /**
     * Reads the file in the order saveDetails writes it: the salt string, then the encrypted
     * bytes. It decrypts them with the same secret and count of 100 and parses the result as
     * Properties. Entries whose key or value is not a String are skipped.
     */
    private ResultPair[] loadDetails() throws IOException {
	File sharedConfigFolder = JWSystem.getAllAppVersionsSharedFolder();
	File saveFile = new File(sharedConfigFolder, "last_details");

	if (!saveFile.exists()) {
	    return null;
	}
	// Runs before the plain FileInputStream opens the file, so the read goes through
	// AtomicFileOutputStream's own preparation step.
	AtomicFileOutputStream.prepareForReading(saveFile);
	try (BufferedInputStream bin = new BufferedInputStream(
		new FileInputStream(saveFile));) {
	    String salt = StreamUtils.readNStringUTF8(bin, 1024);
	    byte[] dat = StreamUtils.readNBytes(bin, 100000);
	    byte[] bytes = BCUtil
		    .decryptWithSecret(
			    dat,
			    salt,
			    "REPLACE_WITH_DETAILS_SECRET",
			    100);
	    Properties p = new Properties();
	    p.load(new ByteArrayInputStream(bytes));
	    ArrayList<ResultPair> result = new ArrayList<>();
	    for (Object key : p.keySet()) {
		Object value = p.get(key);
		if (key instanceof String && value instanceof String) {
		    result.add(new ResultPair(key.toString(), value.toString()));
		}
	    }
	    return result.toArray(new ResultPair[0]);
	}
    }

    /**
     * Pressing return in the details panel does the same as clicking the
     * continue button.
     */
    @Override
    public void keyReleased(KeyEvent e) {
	if (e.getKeyCode() == KeyEvent.VK_ENTER && bok.isEnabled()) {
	    actionPerformed(bok);
	}
    }

    @Override
    public void keyPressed(KeyEvent e) {
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void grabFocus() {
    }
}
