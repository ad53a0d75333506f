import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

public final class InterfaceForm extends Form
{

	public ChoiceGroup firstGroup;
	public ChoiceGroup secondGroup;
	public ChoiceGroup thirdGroup;
	public InterfaceForm ()
	{
		super( StringTable.strings[132] );
		
		String items_touch[];
		(items_touch = new String[1] )[0] = StringTable.strings[138];
		firstGroup = new ChoiceGroup (StringTable.strings[136] + ":", ChoiceGroup.MULTIPLE, items_touch, null);

		firstGroup.setSelectedIndex (0, PlayerMain.soundEnabled);
		this.append( firstGroup );
		
		String items_main[];
		(items_main = new String[4] )[0] = StringTable.strings[141];
		items_main[1] = StringTable.strings[142];
		items_main[2] = StringTable.strings[143];
		items_main[3] = StringTable.strings[139];
		secondGroup = new ChoiceGroup (StringTable.strings[137] + ":", ChoiceGroup.MULTIPLE, items_main, null);
		secondGroup.setSelectedIndex (0, PlayerMain.showHints);
		secondGroup.setSelectedIndex (1, PlayerMain.splashDone);
		secondGroup.setSelectedIndex (2, PlayerMain.repeatEnabled);
		secondGroup.setSelectedIndex (3, PlayerMain.loggingEnabled);
		this.append( secondGroup );
		
		// one entry per hour of the day
		String x[] = new String[24];
		for (byte i = 0; i < 24; i++)
			x[i] = StringUtils.formatClock( i );
		thirdGroup = new ChoiceGroup( StringTable.strings[135] + ":", ChoiceGroup.POPUP, x, null);
		thirdGroup.setSelectedIndex (PlayerMain.themeIndex, true);
		this.append (thirdGroup);
	}

}
