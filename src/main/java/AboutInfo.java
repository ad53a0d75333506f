/*
 * Builds six parallel title and value rows for an information screen, and separately reads
 * numbered text resources as UTF-8 strings. load() resets both arrays and refills them from fixed
 * text, StringTable.strings entries and current heap figures. get() does not touch the arrays and
 * returns a resource's body or null.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class AboutInfo
{
    	/**
    	 * Parallel to values: titles[i] labels values[i], and both stay null until load() runs.
    	 */
    	public String[] titles;
    public String[] values;

    public AboutInfo()
    {
        reset();
    }

    private void reset()
    {
        titles = null;
        values = null;
    }

    public final void load()
    {
        reset();
        titles = new String[6];
        values = new String[6];

	titles[0] = "KD Player";
	values[0] = StringTable.strings[61] + ' ' + "24.08.2007";
	titles[1] = StringTable.strings[62];
	values[1] = "0.8.1";
	titles[2] = StringTable.strings[63];
	values[2] = "\u00a9 2004-2007 by Example Author\n(Example Country, Example City)";
	titles[3] = "E-mail:";
	values[3] = "author@mail.example";
	titles[4] = "WebMoney:";
	values[4] = "R000000000000\nZ000000000000\nE000000000000";

        Runtime rt = Runtime.getRuntime();
        // A collection is requested before reading the figures so free memory is measured after
        // it.
        rt.gc();
        long free = rt.freeMemory();
        long total = rt.totalMemory();

        titles[5] = StringTable.strings[64];
	// Total and free heap numbers come out on two lines, each followed by the same table entry.
	values[5] = StringTable.strings[65]+ ' ' + total + ' ' + StringTable.strings[58] + '\n' + StringTable.strings[66] + ' ' + free + ' ' + StringTable.strings[58];
    }

    public final String get(int index)
    {
        String text = null;
        // Index 0 to 5 reads /lang/text0.lng to /lang/text5.lng; an out-of-range index, a missing
        // resource, an empty body or any exception gives null.
        if (index >= 0 & index < 6)
        {
            try
            {
                InputStream iStrm = getClass().getResourceAsStream("/lang/text" + index + ".lng");
                if (iStrm != null)
                {
                    // The first three bytes of the resource are discarded and never reach the
                    // decoded text.
                    iStrm.skip(3);
                    ByteArrayOutputStream textBytes = new ByteArrayOutputStream();
                    byte[] textBuff = new byte[1024];
                    for (int n; (n = iStrm.read(textBuff)) > 0; )
                    {
                        textBytes.write(textBuff, 0, n);
                    }
                    textBuff = textBytes.toByteArray();
                    iStrm.close();
                    if (textBuff.length > 0)
                    {
                        text = new String(textBuff, "UTF-8");
                    }
                }
            }
            catch (Exception e) {}
        }
        return text;
    }
}
