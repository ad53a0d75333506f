import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

public final class PlaybackForm extends Form
{
	public ChoiceGroup modeGroup;
	public ChoiceGroup qualityGroup;
	
	
	public PlaybackForm()
	{
		super(StringTable.strings[133]);
		String[] modes = new String[2];
		modes[0] = StringTable.strings[144];
		modes[1] = StringTable.strings[145];
		modeGroup = new ChoiceGroup(StringTable.strings[146] + ":", Choice.MULTIPLE, modes, null);
		modeGroup.setSelectedIndex(0, PlayerMain.shuffleEnabled);
		modeGroup.setSelectedIndex(1, PlayerMain.subtitlesEnabled);
		append(modeGroup);

		String[] qualityOptions = new String[5];
		qualityOptions[0] = StringTable.strings[148];
		qualityOptions[1] = StringTable.strings[149];
		qualityOptions[2] = StringTable.strings[150];
		qualityOptions[3] = StringTable.strings[151];
		qualityOptions[4] = StringTable.strings[152];
		qualityGroup = new ChoiceGroup(StringTable.strings[147] + ":", Choice.EXCLUSIVE, qualityOptions, null);
		qualityGroup.setSelectedIndex(PlayerMain.listIndex, true);
		append(qualityGroup);
	}
}
