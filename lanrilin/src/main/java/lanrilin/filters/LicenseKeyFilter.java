package lanrilin.filters;

import java.awt.Toolkit;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Simple filter to capitalize text
 * and put an "-" automatically at 
 * the specified character interval.
 * 
 */
public class LicenseKeyFilter extends DocumentFilter {
	
	@Override
	public void insertString(FilterBypass fb, int offset,
	           String text, AttributeSet attr) throws BadLocationException {
		
		// Length before the insert decides whether a dash follows, so the offset is not used for
		// this.
		int textLength = fb.getDocument().getLength();
		
		// Dash is allowed so that pasted keys that already contain dashes pass through.
		Pattern p = Pattern.compile("[^a-zA-Z0-9\\-]");
		
		// Any rejected character beeps and drops the whole text, not just that character.
		if (p.matcher(text).find()) {
			Toolkit.getDefaultToolkit().beep();	
		}
		else {			
			// Dash goes after lengths 3, 8, 13 and 18, but the check below limits this to 3, 8 and
			// 13.
			if ( 
				(textLength != 0) 
				&& 
				(
					(textLength == 3) 
					|| (
					   (textLength - 3) % 5 == 0
					   ) 
				)
			   ) {				
				// Above 17 no more dashes are added, so typing stops growing groups past the third
				// dash.
				if (textLength <= 17) {
					fb.insertString(offset, text.toUpperCase() + "-", attr);
				}
				else {
					fb.insertString(offset, text.toUpperCase(), attr);
				}
			}
			else {
				fb.insertString(offset, text.toUpperCase(), attr);
			}
		}
	}

	@Override
	public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
		
		// Same grouping rule as insertString, so pasting over a selection is handled the same way.
		// Clearing the field (empty text) adds no dash.
		int textLength = fb.getDocument().getLength();
		
		Pattern p = Pattern.compile("[^a-zA-Z0-9\\-]");
		
		if (p.matcher(text).find()) {
			Toolkit.getDefaultToolkit().beep();
		}
		else {
			if (
				(textLength != 0) && !text.isEmpty()
				&& 
				(
					(textLength == 3) 
					|| (
					  (textLength - 3) % 5 == 0
					) 
				)	               
			) {				
				if (textLength <= 17) {
					fb.replace(offset, length, text.toUpperCase() + "-", attrs);
				}
				else {
					fb.replace(offset, length, text.toUpperCase(), attrs);
				}
			}
			else {
				fb.replace(offset, length, text.toUpperCase(), attrs);
			}
		}
	}
}
