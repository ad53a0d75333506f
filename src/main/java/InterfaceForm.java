/*
 * Settings form that shows the current PlayerMain flags as checked boxes: one effect box for
 * animatedMenus, four general boxes and a popup of 24 hour labels selected by clockOffset. The
 * shown code only reads the flags. The public choice groups let the caller read the user's picks.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

public final class InterfaceForm extends Form
{

	public ChoiceGroup effectsChoice;
	public ChoiceGroup generalChoice;
	public ChoiceGroup timeChoice;
	public InterfaceForm ()
	{
		super( StringTable.strings[132] );
		
		String effects[];
		(effects = new String[1] )[0] = StringTable.strings[138];
		effectsChoice = new ChoiceGroup (StringTable.strings[136] + ":", ChoiceGroup.MULTIPLE, effects, null);

		effectsChoice.setSelectedIndex (0, PlayerMain.animatedMenus);
		this.append( effectsChoice );
		
		String general[];
		(general = new String[4] )[0] = StringTable.strings[141];
		general[1] = StringTable.strings[142];
		general[2] = StringTable.strings[143];
		// The order of these labels must match the flag indices 0 to 3 set below.
		general[3] = StringTable.strings[139];
		generalChoice = new ChoiceGroup (StringTable.strings[137] + ":", ChoiceGroup.MULTIPLE, general, null);
		generalChoice.setSelectedIndex (0, PlayerMain.showHints);
		generalChoice.setSelectedIndex (1, PlayerMain.useExtinf);
		generalChoice.setSelectedIndex (2, PlayerMain.tagsFromFileNames);
		generalChoice.setSelectedIndex (3, PlayerMain.loggingEnabled);
		this.append( generalChoice );
		
		// one entry per hour of the day
		String hours[] = new String[24];
		// Each hour 0 to 23 becomes one label, so popup index i stands for hour i.
		for (byte i = 0; i < 24; i++)
			hours[i] = StringUtils.formatClock( i );
		timeChoice = new ChoiceGroup( StringTable.strings[135] + ":", ChoiceGroup.POPUP, hours, null);
		// clockOffset is used as an index and must lie in 0 to 23, or setSelectedIndex throws
		// IndexOutOfBoundsException.
		timeChoice.setSelectedIndex (PlayerMain.clockOffset, true);
		this.append (timeChoice);
	}

}
