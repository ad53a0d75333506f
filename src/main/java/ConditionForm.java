/*
 * Builds a form for entering one condition: an optional group popup, a five-entry field popup, a
 * three-entry operator popup, a text value, and a multiple-choice list of media file extensions.
 * The group popup exists and is shown only when the form is not in editing mode. The form listens
 * to its own items. Picking field entry 4 replaces the operator popup and the value with the
 * extension list. Picking entries 0 to 3 puts them back, and entry 3 also relabels two operators
 * and makes the value numeric.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class ConditionForm extends Form implements ItemStateListener {
	public ChoiceGroup fieldChoice;
	public ChoiceGroup operatorChoice;
	public ChoiceGroup groupChoice;
	public ChoiceGroup typeChoice;
	public TextField valueField;
	
	public ConditionForm(boolean editing, int groupCount) {
		super(StringTable.strings[113]);
		this.setItemStateListener(this);
		String items[] = null;
		if (!editing) {
			(items = new String[groupCount + 1])[0] = StringTable.strings[98];
			for (int j = 0; j < groupCount; j++) {
                items[j + 1] = (new StringBuffer()).append(StringTable.strings[96]).append(j + 1).toString();
            }
        	groupChoice = new ChoiceGroup(StringTable.strings[97], Choice.POPUP, items, null);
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
		operatorChoice = new ChoiceGroup(StringTable.strings[100], Choice.POPUP, items, null);
		valueField = new TextField(StringTable.strings[104], "", 255, TextField.PLAIN);
		// Built now but appended only when field entry 4 is chosen.
		typeChoice = new ChoiceGroup(StringTable.strings[117] + ":", Choice.MULTIPLE, MediaFile.extensions, null);
		if (!editing)
			append(groupChoice);
		append(fieldChoice);
		append(operatorChoice);
		append(valueField);
	}

	public final void itemStateChanged(Item item) {
		if (item == fieldChoice) {
			int mode = fieldChoice.getSelectedIndex();
			int deleteIndex = size();
			// When editing, groupChoice is null and item 0 is the field popup. maxIndex is
			// therefore the item count while the extension list is showing: 3 with the group popup
			// (group, field, types) and 2 without it.
			int maxIndex = (get(0) == groupChoice) ? 3 : 2;

			if (mode >= 0 && mode < 4) {
				// A count no larger than maxIndex means the extension list is last. It is removed
				// and the operator popup and value are appended again; for example, 3 items become
				// 4.
				if (deleteIndex <= maxIndex) {
					delete(deleteIndex - 1);
					insert(size(), operatorChoice);
					insert(size(), valueField);
				}
				if (mode == 3) {
					operatorChoice.set(0, StringTable.strings[105], null);
					operatorChoice.set(2, StringTable.strings[106], null);
					// The text is cleared only when the constraint really changes, so choosing
					// entries 0, 1 or 2 one after another keeps what was typed.
					if (valueField.getConstraints() != TextField.NUMERIC) {
						valueField.setString("");
						valueField.setConstraints(TextField.NUMERIC);
						valueField.setMaxSize(5);
					}
				} else {
					operatorChoice.set(0, StringTable.strings[101], null);
					operatorChoice.set(2, StringTable.strings[103], null);
					if (valueField.getConstraints() != TextField.PLAIN) {
						valueField.setString("");
						valueField.setConstraints(TextField.PLAIN);
						valueField.setMaxSize(255);
					}
				}
			} else {
				if (mode == 4) {
					// The first delete removes the operator popup, which shifts the value into the
					// same index, so the second delete removes the value. With the group popup
					// both deletes use index 2.
					delete(maxIndex - 1);
					delete(maxIndex - 1);
					insert(size(), typeChoice);
				}
			}
		}
	}

}
