/*
 * Keeps a Swing text field's content to an integer with at most one leading minus sign. Each
 * insertion is checked against the current text and is either passed on to PlainDocument or
 * refused.
 */
package com.nordedex.components;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class Negative_Positive_IntegerOnly extends PlainDocument
                   {
     @Override
     public void insertString(int offset,
                             String  str,
                             AttributeSet attr)
                  throws BadLocationException
     {
       try
       {
        boolean firstindex = false;
        
        if(offset == 0)
        {
          firstindex = true;
        }
        boolean istheresan = false;
        boolean dashpressed = false;
        if(str.equals("-"))
        dashpressed = true;

        // The whole current text is scanned for a dash, so the rule below can see a sign that is
        // already there.
        String currentstring = getText(0,getLength());
        
          if(currentstring.indexOf("-") != -1 )
          {
            istheresan = true;
          }


          // a dash may only be typed at the start and only once; nothing may go in front of an existing dash
          if((firstindex == true && istheresan == false) || (firstindex == false && dashpressed == false) || (istheresan == false && dashpressed == false))
          {

            // A lone dash skips parsing. Any other text must parse as an int, so "12" or "-5" goes
            // in, while "a" or an empty string throws.
            if(!dashpressed)
            Integer.parseInt(str); 

            super.insertString(offset, str, attr);
          }
        

       }

       catch(NumberFormatException ex)
       {
         // Only parse failures beep; a dash refused by the rule above is dropped silently.
         Toolkit.getDefaultToolkit().beep();
       }
     }
  }
