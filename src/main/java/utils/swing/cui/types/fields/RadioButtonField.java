package utils.swing.cui.types.fields;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utils.serialize.xml.XML14Util;
import utils.swing.cui.types.CUIFieldRepository;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.validators.RadioButtonsValidator;
import utils.swing.layout.GbPanel;

/**
 * UNA SELECCIÓN.
 * 
 * Un componente de selección ÚNICA de entre una lista de las posibles. Se representa como un panel contenedor de un
 * array de componentes JRadioButton cada uno con su ActionListener que llama a los listener y validator de fuera.
 * 
 * Todos los JRadioButton se vuelcan en un ButtonGroup. El mismo ActionListener está en todos los radiobuttons.
 * 
 * En la serialización a XML se guarda el texto de cada Option y marcamos también si es una selección válida
 * con el atributo "valid". Los indices válidos se sacan leyendo el XML y se incluyen en un RadioButtonsValidator.
 *
 */
public class RadioButtonField extends AbstractField {

	private final GbPanel rootComponent = new GbPanel();

	private String[] options; // todas las opciones

	private transient JRadioButton[] buttons; // el array de todos los radiobuttons

	private int[] validIndices = null; // los índices de los radiobutton que son "válidos"

	private int defaultIndex = -1; // por defecto no hay ninguno

	@Override
	public void setBackground(Color backgroundColor) {
		super.setBackground(backgroundColor);
		rootComponent.setBackground(backgroundColor);
		// buttons is created in initUI from the constructor; if setBackground runs earlier, during
		// super(), this loop hits null.
		for (JRadioButton button : buttons) {
			button.setBackground(backgroundColor);
		}
	}

	/**
	 * Serializa como tipo XML
	 */
	@Override
	public void toXML(StringBuffer buffer, int numberOfTabs) {
		super.toXML(buffer, numberOfTabs);
		for (int i = 0; i < options.length; i++) {
			// validIndices may still be null here; isValidIndex then counts no index as valid.
			boolean valid = isValidIndex(validIndices, i);

			buffer.append(XML14Util.getIndent(numberOfTabs));
			buffer.append("<Option valid=\"").append(valid).append("\">").append(CUIFieldRepository.escape(options[i])).append("</Option>\n");
		}
	}

	@Override
	public utils.swing.cui.types.ResultPair getReadableFilledOutData(ResourceBundle bundle) {
		for (JRadioButton button : buttons) {
			if (button.isSelected()) {
				return new ResultPair(label, button.getText());
			}
		}
		// Returns null, not an empty pair, when no option is selected; callers must handle that.
		return null;
	}

	@Override
	public void setStorableFilledOutData(ResultPair data) {
		// The value must be a numeric index inside the bounds of the buttons array; other text or
		// a value out of range throws.
		buttons[Integer.parseInt(data.getValue())].setSelected(true);
	}

	@Override
	public utils.swing.cui.types.ResultPair getStorableFilledOutData() {
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i].isSelected()) {
				// The stored value is the option's position, so reordering the options changes
				// what saved data points to.
				return new ResultPair(label, Integer.toString(i));
			}
		}
		return null;
	}

	/**
	 * parsea desde un element XML ya preparado, si se cambiaá la estructura hay que adaptarlo aquá
	 * 
	 * @param element
	 * @param changeListener
	 * @return
	 */
	public static RadioButtonField fromXML(Element element, ChangeListener changeListener) {
		String label = element.getAttribute("label");

		NodeList elementsByTagName = element.getElementsByTagName("Option");

		String[] options = new String[elementsByTagName.getLength()];

		ArrayList<Integer> listOfValidIntegers = new ArrayList<>();

		for (int i = 0; i < elementsByTagName.getLength(); i++) {
			Element choiceElement = (Element) elementsByTagName.item(i);
			options[i] = XML14Util.getTextContent(choiceElement);
			if (Boolean.parseBoolean(choiceElement.getAttribute("valid"))) {
				listOfValidIntegers.add(i);
			}
		}
		int[] validIndices = new int[listOfValidIntegers.size()];
		for (int i = 0; i < listOfValidIntegers.size(); i++) {
			validIndices[i] = listOfValidIntegers.get(i);
		}

		RadioButtonField type = new RadioButtonField(label, changeListener, options);
		type.setRememberLastInput(XML14Util.getElementAsBoolean(element, "Remember", true));
		type.setVisibleToCustomer(XML14Util.getElementAsBoolean(element, "Visible", true));

		// Set after the constructor, so until then validIndices is null and no validator exists.
		type.setValidOptions(validIndices);
		return type;
	}

	/**
	 * @param label
	 * @param options
	 */
	public RadioButtonField(String label, ChangeListener changeListener, String[] options) {
		super("radiobutton", label, changeListener);
		this.options = options;
		initUI();
	}

	/**
	 * Rellena el array de índices de opciones que son "válidas".
	 * 
	 * @param validIndices
	 */
	public void setValidOptions(int[] validIndices) {
		this.validIndices = validIndices;
		// Añade un validador que verifique si es el índice de una opción "válida"
		addValidator(new RadioButtonsValidator(validIndices));
	}

	public void setDefaultIndex(int index) {
		defaultIndex = index;
		// Index must lie in 0 to options.length minus 1; the ButtonGroup deselects the previous
		// choice.
		buttons[index].setSelected(true);
	}

	/**
	 * Crea los radiobuttons, los agrupa y les añade el actionListener.
	 */
	private void initUI() {
		// Crea un array del tamaño justo de todas las opciones
		ButtonGroup buttonGroup = new ButtonGroup();
		buttons = new JRadioButton[this.options.length];

		for (int i = 0; i < options.length; i++) {
			JRadioButton button = new JRadioButton(options[i]);
			// Stores the position on the button so listeners can get it from the event source.
			button.putClientProperty("INDEX", i); // se podrá llamar a getClientProperty("INDEX")
			button.addActionListener(proxyChangeListener); // Añade el que llama a los listener y
															// validators
			buttons[i] = button;
			rootComponent.add(button, 0, i, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			// Grouping makes the choice exclusive; each option goes in its own row i.
			buttonGroup.add(button);
		}
	}

	@Override
	public JComponent getComponent() {
		return rootComponent;
	}
}
