package utils.swing.cui.types.fields;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

import utils.ostools.OSDirs;
import utils.serialize.xml.XML14Util;
import utils.swing.SafeJFileChooser;
import utils.swing.cui.types.CUIFieldRepository;
import utils.swing.cui.types.ResultPair;
import utils.swing.layout.GbPanel;

/**
 * Todavía no termina de funcionar como registrador, ya que el esqueleto necesita un valor para setStorableFilledOutData
 * y para getReadableFilledOutData. Y el valor de éste field es distinto... o iguales.
 * 
 */
public class FileChooserField extends AbstractField {

	private GbPanel chooserUI;

	private JLabel fileChoice;

	private JButton chooseButton;

	/**
	 * Tells a real choice apart from an empty label; getFileChoice returns null while this is
	 * false.
	 */
	private boolean hasValue = false;

	private String example = "";

	// valor por defecto
	private String defaultValue = null;

	private boolean directoryOnly = false;

	private String buttonLabel;

	/**
	 * Constructor con label
	 * 
	 * @param label
	 */
	public FileChooserField(String label, ChangeListener changeListener, String buttonLabel) {
		super("filechooser", label, changeListener);
		initUI(buttonLabel);
	}

	@Override
	public void setBackground(Color backgroundColor) {
		super.setBackground(backgroundColor);
		chooserUI.setBackground(backgroundColor);
	}

	/**
	 * Fija el fichero por defecto y lo muestra
	 * 
	 * @param defaultValue
	 */
	public void setDefaultFile(String defaultValue) {
		// clearContents below applies the default and sets hasValue again.
		hasValue = true;
		this.defaultValue = defaultValue;
		clearContents();
	}

	public void setDirectoryOnly(boolean dirOnly) {
		this.directoryOnly = dirOnly;
	}

	/**
	 * Serializa como tipo XML
	 */
	@Override
	public void toXML(StringBuffer buffer, int numberOfTabs) {
		super.toXML(buffer, numberOfTabs);
		if (defaultValue != null) {
			buffer.append(XML14Util.getIndent(numberOfTabs)).append("<Default>").append(CUIFieldRepository.escape(defaultValue)).append("</Default>\n");
		}
		if (buttonLabel != null) {
			buffer.append(XML14Util.getIndent(numberOfTabs)).append("<ButtonLabel>").append(buttonLabel).append("</ButtonLabel>\n");
		}
		if (directoryOnly) {
			buffer.append(XML14Util.getIndent(numberOfTabs)).append("<DirectoryOnly>").append(directoryOnly).append("</DirectoryOnly>\n");
		}
	}

	/**
	 * @return La representación human legible del valor, puede ser algo amigable que está en el bundle
	 */
	@Override
	public ResultPair getReadableFilledOutData(ResourceBundle bundle) {
		return new ResultPair(label, getFileChoice());
	}

	/**
	 * @return Devuelve el key/value, normalmente es el string representado, puede ser una clave del bundle.
	 */
	@Override
	public ResultPair getStorableFilledOutData() {
		return new ResultPair(label, getFileChoice());
	}

	public String getFileChoice() {
		// null, not "", when nothing is chosen, so both data getters can return a pair with a null
		// value.
		if (hasValue) {
			return fileChoice.getText();
		} else {
			return null;
		}
	}

	@Override
	public void setStorableFilledOutData(ResultPair data) {
		// Sets the text and marks the field as having a value when the restored value is not null.
		fileChoice.setText(data.getValue());
		hasValue = data.getValue() != null;
	}

	/**
	 * Configura el botón Choose y el panel con la ruta elegida
	 * 
	 * @param buttonLabel
	 */
	private void initUI(String buttonLabel) {
		this.buttonLabel = buttonLabel;
		chooseButton = new JButton();
		if (buttonLabel != null) {
			chooseButton.setText(buttonLabel);
		}
		fileChoice = new JLabel();
		fileChoice.setForeground(Color.DARK_GRAY);
		chooseButton.addActionListener(new FileChooserListener());

		chooserUI = new GbPanel();
		chooserUI.add(this.fileChoice, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		chooserUI.add(this.chooseButton, 1, 0, 1, 1, 0, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH);

	}

	/**
	 * Abre el selector de fichero o de directorio y guarda la ruta elegida
	 */
	class FileChooserListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Plain file mode goes through pickFile; only directory mode builds and configures its
			// own chooser.
			if (!directoryOnly) {
				File file = SafeJFileChooser.pickFile(chooserUI);
				if (file != null) {
					hasValue = true;
					fileChoice.setText(file.getAbsolutePath());
					// A null event only tells the proxy listener that the value changed.
					proxyChangeListener.actionPerformed(null);
				}
			} else {
				SafeJFileChooser fc = SafeJFileChooser.getSafeJFileChooser();
				// Always true inside this branch, so the FILES_AND_DIRECTORIES line is never
				// reached.
				if (directoryOnly) {
					fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				} else {
					fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				}
				fc.setCurrentDirectory(OSDirs.getDesktopDir());
				fc.setMultiSelectionEnabled(false);
				int returnVal = fc.showOpenDialog(null);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					final File file = fc.getSelectedFile();
					hasValue = true;
					fileChoice.setText(file.getAbsolutePath());
					proxyChangeListener.actionPerformed(null);
				}
			}
		}
	}

	@Override
	public JComponent getComponent() {
		return this.chooserUI;
	}

	/**
	 * Borra el contenido del panel
	 */
	public void clearContents() {
		// Clearing goes back to the default path when there is one, so the field keeps a value.
		if (defaultValue != null) {
			fileChoice.setText(defaultValue);
			hasValue = true;
		} else {
			fileChoice.setText("");
			hasValue = false;
		}
	}

}
