package utils.swing.cui.types.fields;

import java.awt.Color;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utils.serialize.xml.XML14Util;
import utils.swing.components.SHComboBox;
import utils.swing.cui.types.CUIFieldRepository;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.validators.ComboBoxValidator;

/**
 * COMBOBOX. valores a elegir en "choices". Además se puede configurar un array de posiciones que podemos validar
 * internamente. En los choices el atributo "valid" en el XML indica si el valor es válido
 * 
 *
 */
public class ComboBoxField extends AbstractField {

	private final SHComboBox<String> comboBox = new SHComboBox<>();

	private String[] choices; // valores posibles
	private int[] validIndicesArray; // los índices de las opciones válidas
										// ((atributo valid en el XML)

	@Override
	public void setBackground(Color backgroundColor) {
		super.setBackground(backgroundColor);
		comboBox.setBackground(backgroundColor);
	}

	public void setSelectedIndex(int defaultIndex) {
		comboBox.setSelectedIndex(defaultIndex);
	}

	public int getSelectedIndex() {
		return comboBox.getSelectedIndex();
	}

	/**
	 * Constructor con labels
	 * 
	 * @param label
	 * @param options
	 */
	public ComboBoxField(String label, ChangeListener changeListener, String[] options) {
		this(label, changeListener);
		setChoices(options);
	}

	/**
	 * Constructor vacío, añade el listener
	 * 
	 * @param label
	 */
	public ComboBoxField(String label, ChangeListener changeListener) {
		super("combobox", label, changeListener);
		// Añade ActionListener que llama a los listener y validators
		comboBox.addActionListener(proxyChangeListener);
	}

	/**
	 * Fija el valor guardado. Se lee como índice; si no es un número, se busca la opción con ese texto.
	 */
	@Override
	public void setStorableFilledOutData(ResultPair data) {
		// A number is taken as an index. Any other text is matched against the choices by exact
		// text, and if nothing matches the selection stays as it was.
		try {
			comboBox.setSelectedIndex(Integer.parseInt(data.getValue()));
		} catch (NumberFormatException e) {
			// Needs setChoices to have run; choices is null otherwise.
			for (String choice : choices) {
				if (choice.equals(data.getValue())) {
					comboBox.setSelectedItem(choice);
				}
			}
		}
	}

	/**
	 * Devuelve el índice seleccionado
	 */
	@Override
	public ResultPair getStorableFilledOutData() {
		// Stored as an index, so a saved value points at a different option if the order of
		// choices changes. With no selection this is "-1".
		return new ResultPair(label, Integer.toString(comboBox.getSelectedIndex()));
	}

	/**
	 * Devuelve el valor a mostrar al cliente.
	 */
	@Override
	public ResultPair getReadableFilledOutData(ResourceBundle bundle) {
		// Falls back to the typed text only for an editable combo with no list selection, and
		// otherwise to an empty string.
		if (choices.length > 0 && comboBox.getSelectedIndex() != -1) {
			return new ResultPair(label, choices[comboBox.getSelectedIndex()]);
		}
		if (choices.length > 0 && comboBox.isEditable()) {
			return new ResultPair(label, comboBox.getSelectedItem() + "");
		} else {
			return new ResultPair(label, "");
		}
	}

	/**
	 * Serializa al XML
	 */
	@Override
	public void toXML(StringBuffer buffer, int numberOfTabs) {
		super.toXML(buffer, numberOfTabs);
		for (int i = 0; i < choices.length; i++) {
			boolean valid = false;
			// If setValidIndices was never called, validIndicesArray is null and no choice is valid.
			for (int j = 0; validIndicesArray != null && j < validIndicesArray.length && !valid; j++) {
				if (validIndicesArray[j] == i) {
					valid = true;
					break;
				}
			}
			buffer.append(XML14Util.getIndent(numberOfTabs));
			// Choice text is escaped for XML.
			buffer.append("<Choice valid=\"").append(valid).append("\">").append(CUIFieldRepository.escape(choices[i])).append("</Choice>\n");
		}
	}

	/**
	 * Fija los índices "valid"; el ComboBox tendrá un "validator" que comprueba si el índice está en esta
	 * lista.
	 * 
	 * @param validIndices
	 */
	public void setValidIndices(int[] validIndices) {
		this.validIndicesArray = validIndices;
		// Each call adds a further validator on top of any added before.
		addValidator(new ComboBoxValidator(this.validIndicesArray));
	}

	/**
	 * parsea desde un element XML ya preparado, si se cambia la estructura hay que adaptarlo aquá
	 * 
	 * @param element
	 * @param changeListener
	 * @return
	 */
	public static ComboBoxField fromXML(Element element, ChangeListener changeListener) {
		String label = element.getAttribute("label");

		NodeList elementsByTagName = element.getElementsByTagName("Choice");

		String[] choices = new String[elementsByTagName.getLength()];

		ArrayList<Integer> listOfValidIntegers = new ArrayList<>();

		for (int i = 0; i < elementsByTagName.getLength(); i++) {
			Element choiceElement = (Element) elementsByTagName.item(i);
			choices[i] = XML14Util.getTextContent(choiceElement);
			// Only "true", ignoring case, marks a choice as valid; a missing attribute means not
			// valid.
			if (Boolean.parseBoolean(choiceElement.getAttribute("valid"))) {
				listOfValidIntegers.add(i);
			}
		}
		int[] validIndices = new int[listOfValidIntegers.size()];
		for (int i = 0; i < listOfValidIntegers.size(); i++) {
			validIndices[i] = listOfValidIntegers.get(i);
		}
		ComboBoxField type = new ComboBoxField(label, changeListener, choices);
		// Always set here, even when it is empty, so toXML can rely on validIndicesArray from this
		// path.
		type.setValidIndices(validIndices);
		type.setRememberLastInput(XML14Util.getElementAsBoolean(element, "Remember", true));
		type.setVisibleToCustomer(XML14Util.getElementAsBoolean(element, "Visible", true));

		return type;
	}

	/**
	 * Fija las opciones a mostrar en el combo
	 * 
	 * @param choices
	 */
	public void setChoices(String[] choices) {
		this.choices = choices;
		// The array is handed to a new model, so both the combo and the choices field must be
		// replaced together.
		DefaultComboBoxModel<String> comboBoxModel = new DefaultComboBoxModel<>(choices);
		comboBox.setModel(comboBoxModel);
	}

	@Override
	public JComponent getComponent() {
		return comboBox;
	}

}
