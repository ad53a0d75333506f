/*
 * Draws a scrollable list of label and value rows inside a fixed pixel area, with one highlighted
 * row. Labels and values sit in two parallel Vectors that add, remove and clear keep the same
 * length. The selection is split into scrollOffset (the first visible item) and selectedRow (the
 * on-screen row), and getSelectedIndex returns their sum. selectNext and selectPrevious move that
 * pair with wrap-around and skip separator rows. paint draws at most visibleRows items starting at
 * scrollOffset. Changing the font or size recomputes the row height and row count and moves the
 * highlight back to the top row.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuList
{
    private Font font;
    /**
     * Font height plus 4 pixels of padding.
     */
    public short itemHeight;
    /**
     * Three-element RGB triples; the setters clamp each part to 0..255.
     */
    public short[] normalColor, highlightColor;
    public short width, height;
    /**
     * Number of whole rows that fit in height, set by updateLayout.
     */
    private short visibleRows;
    private short selectedRow;
    private Image background;
    private Vector labels;
    private Vector values;
    private int scrollOffset;

    public MenuList(int width, int height)
    {
        setFont((byte)2);
        setSize(width, height);
        normalColor = new short[3];
        setNormalColor(255, 255, 255);
        highlightColor = new short[3];
        setHighlightColor(255, 255, 255);
        updateLayout();
        background = null;
        labels = new Vector();
        values = new Vector();
        scrollOffset = 0;
    }

    /**
     * Limits a colour part to 0..255; for example 300 gives 255 and -5 gives 0.
     */
    public static short clamp(short rgb)
    {
        if (rgb > 255) return 255;
        if (rgb < 0) return 0;
        return rgb;
    }

    private void updateLayout()
    {
        // Only the on-screen row is reset; scrollOffset keeps its value.
        selectedRow = 0;
        visibleRows = 0;
        itemHeight = (short)font.getHeight();
        itemHeight += 4;
        // Counts the full rows that fit: with itemHeight 18 and height 100, y takes 18, 36, 54, 72
        // and 90, giving 5 rows.
        for (int y = itemHeight; y <= height; y += itemHeight)
        {
            visibleRows++;
        }
    }

    private void drawItem(Graphics g, int x, int y, String label, String value)
    {
        // A value of "-" marks a separator: a line is drawn near the row's middle and the label is
        // not drawn.
        if(value == "-")
        { //отчеркиваюшая линия
            g.drawLine(x + 3,y + itemHeight/2-2,x + width -3,y + itemHeight/2-2);
            return;
        }
        int offset = 3;
        // The widths include padding: 3 pixels before the label and 2 after the value.
        int labelWidth = label != null ? font.stringWidth(label) + 3 : 3;
        int valueWidth = value != null ? font.stringWidth(value) + 2 : 2;

        try
        {
            g.setFont(font);

            // If both texts fit, the label is drawn whole. Otherwise characters are dropped from
            // its end until the shortened label plus "..." fits beside the value.
            if (labelWidth + valueWidth <= width)
            {
                g.drawString(label, x + offset, y, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                int charsCount = label.length()-1;
                while (font.stringWidth(label.substring(0, charsCount)+"...") + offset + valueWidth > width)
                {
                    charsCount--;
                }
                g.drawString(label.substring(0, charsCount) + "...", x + offset, y, Graphics.TOP | Graphics.LEFT);
            }
            // The value is right-aligned, ending 2 pixels inside the right edge.
            g.drawString(value, x + width - valueWidth - 2, y, Graphics.TOP | Graphics.LEFT);
           }
        catch (Exception e) {}
    }

    public final void setSize(int width, int height)
    {
        this.width = (short)width;
        this.height = (short)height;
        updateLayout();
    }	

    public final int getSelectedIndex()
    {
        if (labels.size() < 1) return -1;
        return scrollOffset+selectedRow;
    }	

    public final String getLabel(int index)
    {
        if (index >= 0 & index < size())
        {
            return (String)labels.elementAt(index);
        }
        else
        {
            return null;
        }
    }

    public final String getValue(int index)
    {
        if (index >= 0 & index < size())
        {
            return (String)values.elementAt(index);
        }
        else
        {
            return null;
        }
    }

    /**
     * Puts an index near the top on its own row with no scroll, shows the last page for an index
     * near the end, and centres it otherwise. With 10 items and 5 rows: index 2 gives offset 0 and
     * row 2; index 8 gives offset 5 and row 3; index 5 gives row 2 and offset 3. An index out of
     * range changes nothing.
     */
    public final void setSelectedIndex(int index)
    {
        int count = size();
        if (index >= 0 & index < count)
        {
            if (index < visibleRows - 1)
            {
                scrollOffset = 0;
                selectedRow = (short)index;
            }
            else
            {
                if (index > count - visibleRows)
                {
                    scrollOffset = count - visibleRows;
                    selectedRow = (short)(index - scrollOffset);
                }
                else
                {
                    selectedRow = (short)(visibleRows/2);
                    scrollOffset = index - selectedRow;
                }
            }
            if (selectedRow < 0) selectedRow=0;
            if (scrollOffset < 0) scrollOffset = 0;
        }
    }

    public final int size()
    {
        return labels.size();
    }

    public final void setFont(byte type)
    {
        font = StringUtils.createFont(type);
        itemHeight = (short)font.getHeight();
        itemHeight += 4;
        updateLayout();
    }

    public final void setNormalColor(int red, int green, int blue)
    {
        normalColor[0] = clamp((short)red);
        normalColor[1] = clamp((short)green);
        normalColor[2] = clamp((short)blue);
    }

    public final void setHighlightColor(int red, int green, int blue)
    {
        highlightColor[0] = clamp((short)red);
        highlightColor[1] = clamp((short)green);
        highlightColor[2] = clamp((short)blue);
    }

    public final void add(String label, String value)
    {
        labels.addElement(label);
        values.addElement(value);
    }

    public final void remove(int index)
    {
        if (index >= 0 & index < labels.size())
        {
            labels.removeElementAt(index);
            values.removeElementAt(index);
            // If the selection now points past the end, it moves to the new last item. When the
            // list becomes empty, setSelectedIndex(-1) leaves the position unchanged.
            if (scrollOffset + selectedRow >= labels.size())
            {
                setSelectedIndex(labels.size()-1);
            }
        }
    }

    public final void clear()
    {
        scrollOffset = selectedRow = 0;
        labels.removeAllElements();
        values.removeAllElements();
    }

    public final void setBackground(Image im)
    {
        background = null;
        background = im;
    }	

    /**
     * The row above the bottom (visibleRows-2) is the scroll point: moving down from it scrolls
     * the list instead of the highlight. Once the last page is reached, the highlight steps onto
     * the bottom row, and moving down from the bottom row wraps to the first item.
     */
    public final void selectNext()
    {
        if (selectedRow == visibleRows-2)
        {
            scrollOffset++;
            if (scrollOffset+visibleRows > labels.size())
            {
                selectedRow++;
                scrollOffset--;
            }
        }
        else
            if (selectedRow < visibleRows-2)
            {
                selectedRow++;
            }
            else
            {
                if (selectedRow == visibleRows-1)
                {
                    selectedRow = 0;
                    scrollOffset = 0;
                }
            }
        // Keeps the highlight inside lists shorter than the screen by wrapping to the top.
        if (selectedRow>labels.size()-1) selectedRow=0;
        if (scrollOffset<0) scrollOffset = 0;
        // Separator rows are skipped by repeating the move in the same direction, but only when
        // there is more than one row.
        if(values.size() > 0)
            if(values.elementAt(scrollOffset + selectedRow) == "-")
                if(values.size() > 1)
                    selectNext();

    }

    /**
     * Moving up from the top row wraps to the last item and shows the final page. From row 1 the
     * list scrolls back one step and the highlight stays on row 1; it reaches row 0 only when the
     * offset is already 0.
     */
    public final void selectPrevious()
    {
        if (selectedRow == 0)
        {
            selectedRow = (short)(visibleRows-1);
            if (selectedRow>labels.size()-1) selectedRow = (short)(labels.size()-1);
            scrollOffset = labels.size() - visibleRows;
            if (scrollOffset<0) scrollOffset = 0;
        }
        else
            if (selectedRow == 1)
            {
                scrollOffset--;
                if (scrollOffset<0) {scrollOffset = 0;selectedRow=0;}
            }
            else
            {
                selectedRow--;
            }
        if(values.size() > 0)
            if(values.elementAt(scrollOffset + selectedRow) == "-")
                if(values.size() > 1)
                    selectPrevious();
    }

    public final void paint(Graphics g, int x, int y)
    {
        int count;
        if ((count = labels.size()) < 1) return;

        if (background != null)
        {
            // The background image serves as a highlight bar, drawn at the selected row's top.
            g.drawImage(background, x, y + (itemHeight*selectedRow), Graphics.TOP | Graphics.LEFT);
        }

        for (int i = 0; i < visibleRows; i++)
        {
            if (scrollOffset+i >= count)   {return;}
            if (i == selectedRow)
            {
                g.setColor(highlightColor[0], highlightColor[1], highlightColor[2]);
            }
            else
            {
                g.setColor(normalColor[0], normalColor[1], normalColor[2]);
            }

            String label = (String)labels.elementAt(scrollOffset + i);
            String value = (String)values.elementAt(scrollOffset + i);

            // Text starts 2 pixels below each row's top.
            drawItem(g, x, y + i * itemHeight + 2, label, value);
        }
    }
}
