package utils.swing.cui.types.fields;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utils.serialize.xml.XML14Util;
import utils.swing.browser.Browser;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.validators.CheckBoxValidator;
import utils.swing.layout.GbPanel;

/**
 * Un campo de tipo CHECKBOX que puede ser configurado para ser un hiperlink
 *
 */
public class CheckBoxField extends AbstractField {

	/**
	 * Checkbox and label pair; the label carries an HTML link only when a target URL was set
	 * before this panel is built.
	 */
	private ConfigurableCheckBox compoundComponent; // Checkbox + Label<html

	private URL targetURL; // La URL para el hiperlink

	private Boolean validOption; // La opción válida del checkbox, si se ha fijado

	private Boolean defaultCheckedState = null;

	public void setURL(String url) {
		if (url != null && url.length() > 0) {
			try {
				targetURL = new URL(url);
			} catch (MalformedURLException ex) {
				try {
					targetURL = new URL("http://" + url);
				} catch (MalformedURLException ex2) {
					ex2.printStackTrace();
					targetURL = null;
				}
			}
		}
	}

	/**
	 * Un checkbox convertible en hyperlink
	 *
	 */
	public class ConfigurableCheckBox extends GbPanel {

		private final JLabel jLabel;

		private final JCheckBox checkBox = new JCheckBox();

		public ConfigurableCheckBox(String label, String link) {
			checkBox.addChangeListener(proxyChangeListener);
			// Reads the outer field's targetURL, so setURL must run before this constructor, as
			// initUI does.
			if (targetURL == null) {
				jLabel = new JLabel(label);
			} else {
				jLabel = new JLabel("<html><font color=#5571A9><a href=\"" + link + "\">" + label + "</a></html>");
			}
			// The listener is added even without a URL; a click on the plain label then toggles
			// the checkbox.
			jLabel.addMouseListener(new HyperLinkMouseListener());
			add(checkBox, 0, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);
			add(jLabel, 1, 0, 1, 1, 10000, 1, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL);
		}

		@Override
		public void setBackground(Color background) {
			// Both null checks are needed because the superclass constructor can call
			// setBackground before these final fields are assigned.
			super.setBackground(background);
			if (jLabel != null) {
				jLabel.setBackground(background);
			}
			if (checkBox != null) {
				checkBox.setBackground(background);
			}
		}

		public JCheckBox getCheckBox() {
			return checkBox;
		}

		public void setChecked(boolean isChecked) {
			checkBox.setSelected(isChecked);
		}
	}

	/**
	 * Constructor con label
	 * 
	 * @param label
	 */
	public CheckBoxField(String label, ChangeListener changeListener) {
		this(label, changeListener, null);
	}

	/**
	 * Constructor con label y con URL si es un hiperlink
	 * 
	 * @param label
	 * @param url
	 */
	public CheckBoxField(String label, ChangeListener changeListener, String url) {
		super("checkbox", label, changeListener);
		initUI(label, url);
	}

	/**
	 * Fija el valor por defecto del checkbox
	 * @param isChecked
	 */
	public void setDefaultCheckedState(boolean isChecked) {
		// Stored so toXML writes it as Default; the visible checkbox is set at the same time.
		defaultCheckedState = isChecked;

		compoundComponent.setChecked(isChecked);
	}

	@Override
	public void setBackground(Color backgroundColor) {
		super.setBackground(backgroundColor);
		// Sets the children directly as well as through the panel override, so colours apply even
		// if that override changes.
		compoundComponent.checkBox.setBackground(backgroundColor);
		compoundComponent.jLabel.setBackground(backgroundColor);
		compoundComponent.setBackground(backgroundColor);
	}

	@Override
	public boolean renderLabel() {
		// The label is drawn next to the checkbox inside compoundComponent, so the surrounding
		// form must not draw it a second time.
		return false;
	}

	/**
	 * Serializa el contenido del checkbox al estilo XML. Guarda, si existen, la URL, la validez y el estado por defecto
	 */
	@Override
	public void toXML(StringBuffer buffer, int numberOfTabs) {
		super.toXML(buffer, numberOfTabs);
		// Each optional element is written only when set, so fromXML sees a missing element and
		// keeps null.
		if (targetURL != null) {
			buffer.append(XML14Util.getIndent(numberOfTabs)).append("<URL>").append(targetURL.toString().replace("&", "&amp;")).append("</URL>\n");
		}
		if (validOption != null) {
			buffer.append(XML14Util.getIndent(numberOfTabs)).append("<Valid>").append(validOption).append("</Valid>\n");
		}
		if (defaultCheckedState != null) {
			buffer.append(XML14Util.getIndent(numberOfTabs)).append("<Default>").append(defaultCheckedState).append("</Default>\n");
		}
	}

	@Override
	public utils.swing.cui.types.ResultPair getReadableFilledOutData(ResourceBundle bundle) {
		// Readable output is the localised YES or NO text; the bundle must contain both keys.
		if (compoundComponent.checkBox.isSelected()) {
			return new ResultPair(label, bundle.getString("YES"));
		} else {
			return new ResultPair(label, bundle.getString("NO"));
		}
	}

	@Override
	public utils.swing.cui.types.ResultPair getStorableFilledOutData() {
		// Stored as "true" or "false"; setStorableFilledOutData reads it back with
		// Boolean.parseBoolean, so any other text unchecks the box.
		return new ResultPair(label, Boolean.toString(compoundComponent.checkBox.isSelected()));
	}

	@Override
	public void setStorableFilledOutData(utils.swing.cui.types.ResultPair data) {
		compoundComponent.checkBox.setSelected(Boolean.parseBoolean(data.getValue()));
	}

	/**
	 * parsea desde un element XML ya preparado, si se cambiaá la estructura hay que adaptarlo aquá
	 * 
	 * @param element
	 * @param changeListener
	 * @return
	 */
	public static CheckBoxField fromXML(Element element, ChangeListener changeListener) {

		String label = element.getAttribute("label");

		NodeList urlElement = element.getElementsByTagName("URL");
		String url;
		// Only the first URL element is used.
		if (urlElement.getLength() > 0) {
			url = XML14Util.getTextContent(urlElement.item(0));
		} else {
			url = null;
		}
		// lee según los option valid=boolean
		String valid = XML14Util.getChildText(element, "Valid", null);
		Boolean validOption = null;
		if (valid != null) {
			// Any value other than "true", ignoring case, means false.
			validOption = Boolean.parseBoolean(valid);
		}

		// lee el estado por defecto
		String defaultChecked = XML14Util.getChildText(element, "Default", null);
		Boolean defaultCheckedBoolean = null;
		if (defaultChecked != null) {
			defaultCheckedBoolean = Boolean.parseBoolean(defaultChecked);
		}

		// The URL goes into the constructor because the label's link form is fixed when the UI is
		// built.
		CheckBoxField cField = new CheckBoxField(label, changeListener, url);
		cField.setRememberLastInput(XML14Util.getElementAsBoolean(element, "Remember", true));
		cField.setVisibleToCustomer(XML14Util.getElementAsBoolean(element, "Visible", true));
		// A null valid option adds no validator.
		cField.setValidOption(validOption);

		// Without a Default element the checkbox keeps its initial unchecked state and Default is
		// not written back out.
		if (defaultCheckedBoolean != null) {
			cField.setDefaultCheckedState(defaultCheckedBoolean);
		}
		return cField;
	}

	private void initUI(String label, String url) {
		// Must come before building the panel, which reads targetURL.
		setURL(url);
		this.compoundComponent = new ConfigurableCheckBox(label, url);
	}

	@Override
	public JComponent getComponent() {
		return compoundComponent;
	}

	/**
	 * Gestiona el modo hiperlink. Si existe una URL, abre el navegador en la página. Si no existe la URL, cambia el
	 * estado del checkbox.
	 */
	class HyperLinkMouseListener extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent e) {
			// With a URL, a click only opens the browser; the checkbox state is left as is. Errors
			// are printed and dropped.
			if (targetURL != null) {
				try {
					Browser.openURL(targetURL);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} else {
				compoundComponent.checkBox.setSelected(!compoundComponent.checkBox.isSelected());
				// The repaint is queued after the selection change has been applied.
				SwingUtilities.invokeLater(() -> compoundComponent.checkBox.repaint());
			}
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			if (targetURL != null) {
				JComponent source = (JComponent) e.getSource();
				source.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
		}

		@Override
		public void mouseExited(MouseEvent e) {
			if (targetURL != null) {
				JComponent source = (JComponent) e.getSource();
				source.setCursor(Cursor.getDefaultCursor());
			}
		}
	}

	/**
	 * Fija la opción válida del checkbox
	 * 
	 * @param validOption
	 */
	public void setValidOption(Boolean validOption) {
		this.validOption = validOption;
		// Every non-null call adds a new validator and earlier ones are not removed, so repeated
		// calls stack checks.
		if (validOption != null) {
			addValidator(new CheckBoxValidator(validOption));
		}
	}
}
