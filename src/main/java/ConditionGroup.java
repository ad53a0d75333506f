/*
 * Holds three parallel vectors of operators, fields and values for a condition group.
 */
import java.util.Vector;

public final class ConditionGroup
{
	public Vector operators = new Vector();
	public Vector fields = new Vector();
	public Vector values = new Vector();
	
	static {
		short s[] = new short[7];
		s[0] = 30;
		s[1] = 60;
		s[2] = 120;
		s[3] = 180;
		s[4] = 240;
		s[5] = 300;
		s[6] = 360;
	}
}
