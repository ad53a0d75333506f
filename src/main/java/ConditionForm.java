import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class ConditionForm extends Form implements ItemStateListener {
	public ChoiceGroup fieldChoice;
	public ChoiceGroup actionGroup;
	public ChoiceGroup countGroup;
	public ChoiceGroup typeChoice;
	public TextField inputField;
	
	public ConditionForm(boolean sleepTimerMode, int variants) {
		super(StringTable.strings[113]);
		this.setItemStateListener(this);
		String items[] = null;
		if (!sleepTimerMode) {
			(items = new String[variants + 1])[0] = StringTable.strings[98];
			for (int j = 0; j < variants; j++) {
                items[j + 1] = (new StringBuffer()).append(StringTable.strings[96]).append(j + 1).toString();
            }
        	countGroup = new ChoiceGroup(StringTable.strings[97], Choice.POPUP, items, null);
        }
		(items = new String[5])[0] = StringTable.strings[52];
		items[1] = StringTable.strings[54];
		items[2] = StringTable.strings[53];
		items[3] = StringTable.strings[116];
		items[4] = StringTable.strings[117];
		fieldChoice = new ChoiceGroup(StringTable.strings[114], Choice.POPUP, items, null);
		(items = new String[3])[0] = StringTable.strings[101];
		items[1] = StringTable.strings[102];
		items[2] = StringTable.strings[103];
		actionGroup = new ChoiceGroup(StringTable.strings[100], Choice.POPUP, items, null);
		inputField = new TextField(StringTable.strings[104], "", 255, TextField.PLAIN);
		typeChoice = new ChoiceGroup(StringTable.strings[117] + ":", 2, MediaFile.extensions, null);
		if (!sleepTimerMode)
			append(countGroup);
		append(fieldChoice);
		append(actionGroup);
		append(inputField);
	}

	public final void itemStateChanged(Item item) {
		if (item == fieldChoice) {
			int mode = fieldChoice.getSelectedIndex();
			int deleteIndex = size();
			int maxIndex = (get(0) == countGroup) ? 3 : 2;

			if (mode >= 0 && mode < 4) {
				if (deleteIndex <= maxIndex) {
					delete(deleteIndex - 1);
					insert(size(), actionGroup);
					insert(size(), inputField);
				}
				if (mode == 3) {
					actionGroup.set(0, StringTable.strings[105], null);
					actionGroup.set(2, StringTable.strings[106], null);
					if (inputField.getConstraints() != TextField.NUMERIC) {
						inputField.setString("");
						inputField.setConstraints(TextField.NUMERIC);
						inputField.setMaxSize(5);
					}
				} else {
					actionGroup.set(0, StringTable.strings[101], null);
					actionGroup.set(2, StringTable.strings[103], null);
					if (inputField.getConstraints() != TextField.PLAIN) {
						inputField.setString("");
						inputField.setConstraints(TextField.PLAIN);
						inputField.setMaxSize(255);
					}
				}
			} else {
				if (mode == 4) {
					delete(maxIndex - 1);
					delete(maxIndex - 1);
					insert(size(), typeChoice);
				}
			}
		}
	}

}
