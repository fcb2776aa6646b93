/*
 * Draws a centered, boxed option menu on a MIDP Graphics canvas. Options are appended with
 * addOption. One of show, showScrolling or showHighlighted then measures the labels, sizes and
 * centers the box, and sets the mode in state. handleKey is called for each key or tick: in mode 2
 * it scrolls the text upward, and in mode 3 it moves the selection or cycles the selected option's
 * label. paint and paintIfDirty draw the box, with paintIfDirty drawing only when needsRepaint is
 * set, and reset or clear empties the menu.
 */
package Sabotage;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class OptionMenu
{
     /**
      * Mode: 0 hidden (nothing is painted), 1 static text, 2 auto-scrolling text, 3 selectable
      * list.
      */
     int state;
     int screenWidth = 96;
     int screenHeight = 65;
     /**
      * Set to 1 by any change; paintIfDirty draws only while it is nonzero and then sets it back
      * to 0.
      */
     int needsRepaint = 0;
     /**
      * Per option, an array of alternative labels; options[i][2] indexes the one that is drawn.
      */
     String[][] labels;
     // per option: { flags (0xF alignment, 0xF0 bold, 0xF00 medium size), result code, current choice }
     int[][] options;
     int boxWidth;
     int boxHeight;
     int boxX;
     int boxY;
     int innerWidth;
     int innerHeight;
     int textX;
     int textY;
     int maxLabelWidth;
     int totalTextHeight;
     /**
      * Vertical pixel offset of the first line from textY; in mode 3 paintItems recomputes it from
      * the selection.
      */
     int scrollOffset;
     /**
      * Number of extra handleKey calls to wait between one-pixel scroll steps in mode 2.
      */
     int scrollDelay;
     int scrollCounter;
     int maxBoxHeight = 57;
     int selectedIndex;
     int lineHeight;
     
    
    
    public OptionMenu()
    {
        lineHeight = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL).getHeight();
    }
    public OptionMenu(int sw, int sh)
    {
        screenWidth  = sw;
        screenHeight = sh;
        // Leaves a 4-pixel margin above and below, so a 65-pixel screen gives 57, the same as the
        // default.
        maxBoxHeight = screenHeight - 8;
        
        Font f = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL);
        lineHeight = f.getHeight();
       
    }
    
    public void reset()
    {
        state = 0;
        labels = null;
        options = null;
        // Zeroing the size is required because setSize only takes a new width or height while the
        // stored one is 0.
        boxWidth  = 0;
        boxHeight = 0;
    }
    
    public void addOption(int flags, String label)
    {
        addOption(flags, new String[]{ label }, 0, 0);
    }
    public void addOption(int flags, String label, int code)
    {
        addOption(flags, new String[]{ label }, code, 0);
    }
    /**
     * Each call grows both arrays by one and copies the old rows, so labels and options stay
     * parallel by index; choice is the initial index into labelArray.
     */
    public void addOption(int flags, String[] labelArray, int code, int choice)
    {
        int i;
        int count     = (options != null) ? options.length : 0;
        String[][] newLabels = new String[count + 1][];
        int[][] newOptions   = new int[count + 1][];
        
        for (i = 0; i < count; i++)
        {
            newOptions[i] = options[i];
            newLabels[i]  = labels[i];
        }
        newLabels[i] = labelArray;
        newOptions[i] = new int[3];
        newOptions[i][0] = flags;
        newOptions[i][1] = code;
        newOptions[i][2] = choice;
        labels = newLabels;
        options = newOptions;
    }
    
    public void setSize(int w, int h)
    {
        // A nonzero size is kept until reset, so showing the same menu again reuses the first
        // size.
        if (boxWidth  == 0) boxWidth  = w;
        if (boxHeight == 0) boxHeight = h;
        if (boxHeight > maxBoxHeight) boxHeight = maxBoxHeight;
        
        // Centers the box, e.g. a 50-pixel box on a 96-pixel screen gives boxX 23.
        boxX = (screenWidth  - boxWidth)  / 2;
        boxY = (screenHeight - boxHeight) / 2;
        textX = boxX + 3;
        textY = boxY + 3;
             
        innerWidth  = boxWidth  - 6;
        innerHeight = boxHeight - 6;
       
        // Outside scrolling mode, short text is centered vertically and the visible height shrinks
        // to fit it. For example, innerHeight 51 with 30 pixels of text moves textY down 10.
        // Scrolling keeps the full height for the text to pass through.
        if (state != 2)
        {
            if (innerHeight > totalTextHeight)
            {
                textY += (innerHeight - totalTextHeight) / 2;
                innerHeight = totalTextHeight;
            }
            
        }
        needsRepaint = 1;
    }
    public void show()
    {
        if (options == null) return;
        state = 1;
        measure(labels, options);
        setSize(maxLabelWidth + 6, totalTextHeight + 6);
        scrollOffset = 0;
    }
    
    public void showScrolling(int d)
    {
        if (options == null) return;
        state = 2;
        scrollDelay = d;
        scrollCounter = scrollDelay;
        measure(labels, options);
        setSize(maxLabelWidth + 6, totalTextHeight + 6);
        // Starting at innerHeight puts the first line just below the visible area, so the text
        // enters from the bottom.
        scrollOffset = innerHeight;
    }
    
    public void showHighlighted()
    {
        if (options == null) return;
        state = 3;
        
        for (int i = 0; i < options.length; i++)
        {   
            // Measures every option as bold so the box fits whichever line is highlighted later,
            // then clears the flags.
            options[i][0] = 0x10;
        }
        measure(labels, options);
        for (int i = 0; i < options.length; i++)
        {   
            options[i][0] = 0;
        }
        // Adds a 10-pixel column for the ">" cursor, shifts the text right by the same amount and
        // restores the width.
        maxLabelWidth += 10;
        setSize(maxLabelWidth + 6, totalTextHeight + 6);
        textX += 10;
        maxLabelWidth -= 10;
        scrollOffset = 0;
        selectedIndex = 0;
        options[selectedIndex][0] = 0x10;
    }
    
    public void measure(String[][] labels, int[][] options)
    {
        int i, j;
        Font f;
        // The box is never narrower than 8 pixels plus margins, even with empty labels.
        maxLabelWidth = 8;
        totalTextHeight = 0;
        for (i = 0; i < labels.length; i++)
        {
            // This measures with the same font paintItems draws with.
            f = Font.getFont(  Font.FACE_PROPORTIONAL, 
                              (options[i][0] & 0xF0) == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD,
                              (options[i][0] & 0xF00) ==0 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
            // Each option takes one line of its own font height, while the width covers every
            // alternative label so cycling never needs a wider box.
            totalTextHeight += f.getHeight();
            for (j = 0; j < labels[i].length; j++)
            {
                int w = f.stringWidth(labels[i][j]);
                if (maxLabelWidth < w) maxLabelWidth = w;
            }
        }
    }
    
    public int handleKey(int key)
    {
        int result = -1;
        
        switch (state)
        {
            case 2:
                // In mode 2 the key is ignored and each call is a tick, so one pixel of movement
                // happens every scrollDelay+1 calls.
                if (--scrollCounter < 0)
                {
                    scrollCounter = scrollDelay;
                    needsRepaint = 1;
                    // Stops once the last line has left the top, e.g. at offset -40 for 40 pixels
                    // of text, and then returns -2 on every later step.
                    if (--scrollOffset < -totalTextHeight)
                    {
                        scrollOffset++;
                        result = -2;
                    }
                }
                break;
                
            case 3:
                switch (key)
                {
                    case 2:
                        if (selectedIndex > 0)
                        {
                            selectedIndex--;
                            needsRepaint = 1;
                        }
                        break;
                        
                    case 5:
                        // Cycles through the alternatives with wraparound, e.g. with 3 labels the
                        // choice goes 2, then 0. The option's code is returned.
                        ++options[selectedIndex][2];
                        if ((options[selectedIndex][2]) == labels[selectedIndex].length) 
                        {
                            options[selectedIndex][2] = 0;
                        }  
                        result = options[selectedIndex][1];
                        needsRepaint = 1;
                        break;
                        
                    case 8:
                        if (selectedIndex < options.length - 1)
                        {
                            selectedIndex++;
                            needsRepaint = 1;
                        }
                        break;
                }
                
                // All flags, including alignment and size bits from addOption, are replaced so
                // that only the selected option is bold.
                for (int i = 0; i < options.length; i++)
                {
                    options[i][0] = 0;
                }
                options[selectedIndex][0] = 0x10;
                break;
        }
        return result;
    }
    
    public void paint(Graphics g)
    {
        needsRepaint = 1;
        paintIfDirty(g);
    }
    
    public void paintIfDirty(Graphics g)
    {
        if (state == 0) return;
        if (needsRepaint == 0) return;
        needsRepaint = 0;
        
        g.setClip(boxX, boxY, boxWidth, boxHeight);
        g.setColor(255,255,255);
        g.fillRect(boxX,boxY,boxWidth,boxHeight);
        g.setColor(0,0,0);
        // Uses width-1 and height-1 because drawRect covers one pixel more than its size.
        g.drawRect(boxX,boxY,boxWidth - 1,boxHeight - 1);
        paintItems(g, labels, options);
    }
    
    public void paintItems(Graphics g, String[][] labels, int[][] options)
    {
        int i;
        Font f;
        g.setClip(boxX + 3, boxY + 3, boxWidth - 6, boxHeight - 6);
        g.setColor(0);
        int offs;
        if (state == 3)
        {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD, Font.SIZE_SMALL));
            // a single option has no range to spread the cursor over
            offs = options.length > 1 ? (innerHeight - lineHeight) * 256 / (options.length - 1) * selectedIndex / 256 : 0;
            g.drawString(">", textX - 8, textY + offs, Graphics.TOP | Graphics.LEFT);
            scrollOffset = -lineHeight * selectedIndex + offs;
        }
        offs = scrollOffset;
        for (i = 0; i < labels.length; i++)
        {
            f = Font.getFont(  Font.FACE_PROPORTIONAL, 
                                (options[i][0] & 0xF0) == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD,
                                (options[i][0] & 0xF00) ==0 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
            // Skips lines well above or below the inner area; the clip trims any partly visible
            // line.
            if (textY + offs > -20 && offs < innerHeight)
            {
                g.setFont(f);
                int n = options[i][2];
                if ((options[i][0] & 0xF) == 0) 
                {
                    g.drawString(labels[i][n], textX, textY + offs, Graphics.TOP | Graphics.LEFT);
                }
                // Alignment 1 centers the text within innerWidth and 2 right-aligns it; other
                // values draw nothing.
                if ((options[i][0] & 0xF) == 1) 
                {
                    g.drawString(labels[i][n], textX + ((innerWidth - f.stringWidth(labels[i][0])) / 2), textY + offs, Graphics.TOP | Graphics.LEFT);
                }
                
                if ((options[i][0] & 0xF) == 2) 
                {   
                    g.drawString(labels[i][n], textX + (innerWidth - f.stringWidth(labels[i][0])), textY + offs, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Advances even for skipped lines so that positions match the heights summed in
            // measure.
            offs += f.getHeight();
        } 
        
    }
    
    public void clear()
    {
        reset();
    }
    
    public int getSelectedOption()
    {
        // Returns the selected option's current label index, not its code.
        return options[selectedIndex][2];
    }
}
