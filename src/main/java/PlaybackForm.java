/*
 * Shows playback settings as a form: a multi-select box for two flags and a single-choice box for
 * the seek step. Both are preselected from PlayerMain's static fields, and the choice groups are
 * public so their selections can be read back.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

public final class PlaybackForm extends Form
{
	public ChoiceGroup optionsChoice;
	public ChoiceGroup seekStepChoice;
	
	
	public PlaybackForm()
	{
		super(StringTable.strings[133]);
		String[] options = new String[2];
		options[0] = StringTable.strings[144];
		options[1] = StringTable.strings[145];
		optionsChoice = new ChoiceGroup(StringTable.strings[146] + ":", Choice.MULTIPLE, options, null);
		// Item 0 mirrors resumeOnStart and item 1 mirrors showCover.
		optionsChoice.setSelectedIndex(0, PlayerMain.resumeOnStart);
		optionsChoice.setSelectedIndex(1, PlayerMain.showCover);
		append(optionsChoice);

		String[] seekSteps = new String[5];
		seekSteps[0] = StringTable.strings[148];
		seekSteps[1] = StringTable.strings[149];
		seekSteps[2] = StringTable.strings[150];
		seekSteps[3] = StringTable.strings[151];
		seekSteps[4] = StringTable.strings[152];
		seekStepChoice = new ChoiceGroup(StringTable.strings[147] + ":", Choice.EXCLUSIVE, seekSteps, null);
		// seekStep is used directly as an index, so it must be 0..4 to match the five choices.
		seekStepChoice.setSelectedIndex(PlayerMain.seekStep, true);
		append(seekStepChoice);
	}
}
