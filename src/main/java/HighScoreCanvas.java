import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class HighScoreCanvas extends FullCanvas implements Runnable, CommandListener
{
	// page status
	final static int	MODE_SCORE_LIST = 0;
	final static int	MODE_ADD_RECORD = 1;
	
	public int		mode;					// page status
		
	public Display	display;				// display
	
	public Displayable	previous;			// previous screen

	// screen
	public int		screenWidth;
	public int		screenHeight;
	final static int	DISPLAY_TOP_MARGIN = 10;
	
	// font
	public Font	font;

	// animation
	public boolean	running = true;	// keeps the update thread alive
	public Thread	thread;			// the current update thread; an older one ends at its next tick
	public int		tick;		// tick
	
	// cursor info
	public int		visibleRows = 0;	// the number of visible items on the screen
	public int		ROW_HEIGHT = 40;		// height of each item	
	public int		cursor = 0;			// cursor location
	public int		page = 0;			// current page

	public int		insertIndex;	// where does the new record be inserted
						
	public String	defaultCode = "123456";	// default user code
	
	public String	playerName;				// player's name

	public int		newScore;
	
	public String[]	names;	// user names for records
	public String[]	scores;	// records

	public int		keyCode;
	public int		keyAction;
	
	// values used when add record
	public TextField	nameField;
	public Command		okCommand;
	public Command		cancelCommand;

	public Form inputForm;
	
	public int		maxEntries = 5;		//scores counts
	public int		highlightColor = 0xcbd8f2;

	public HighScoreCanvas(Display d,Displayable previous)
	{
		names=new String[maxEntries];
		scores=new String[maxEntries];
		
		okCommand = new Command("OK", Command.BACK, 1);
        cancelCommand = new Command("Cancel", Command.BACK, 1);

		inputForm = null;

		tick = 0;
		
		display = d;
		this.previous = previous;

		screenWidth = getWidth();
		screenHeight = getHeight();
		
		// Each row is ROW_HEIGHT pixels, and 30 pixels are kept for the buttons at the bottom.
		// With a 208-pixel screen this gives (208-10-30)/40 = 4 rows.
		visibleRows = (screenHeight - DISPLAY_TOP_MARGIN - 30)/ROW_HEIGHT;	// the number of lines on the screen
		
		// A very short screen would give zero rows, which would make the 4/visibleRows page checks
		// divide by zero, so at least one row is kept.
		if( visibleRows == 0 ) 
		{
			visibleRows = 1;
		}
		
		font = Font.getDefaultFont();

		// load scores from RMS
		// open RMS
		RecordStore rs = null;
		try{
			// The record layout is fixed: 1 is the player name, 2 is the code, 3 onward holds
			// name/score pairs, and the last record holds the length table.
			rs = RecordStore.openRecordStore("score_send",true);

			int numRecords = rs.getNumRecords();
			
			// An empty store means a first run, so the default records are written in the same
			// order that the read branch expects.
			if(numRecords <= 0) // invalid records
			{
				// fill initial records
				// User name
				playerName = "YourName";
				byte[] bbuf = playerName.getBytes();
			
				rs.addRecord(bbuf, 0, bbuf.length);

				// user code
				byte[] cbuf = defaultCode.getBytes();
			
				rs.addRecord(cbuf, 0, cbuf.length);

				// user names
				for( int i=0; i< names.length; i++ )
				{
					names[i] = "empty";	
				}
									
				// user score
				for( int i=0; i< scores.length; i++ )
				{
					scores[i] = "0";
				}

				// write user names and score
				for( int j=0; j<names.length; j++ )
				{
					byte[] nabuf = names[j].getBytes();
				
					rs.addRecord(nabuf, 0, nabuf.length);
				
					byte[] sbuf = scores[j].getBytes();
				
					rs.addRecord(sbuf, 0, sbuf.length);
				}

				// The length table holds one byte each for the player name and the code, then a
				// name-length and score-length pair for each entry. With 5 entries that is 2+5*2 =
				// 12 bytes.
				byte[] infobuf = new byte[2+names.length*2];
				infobuf[0] = (byte) playerName.length();
				infobuf[1] = (byte) defaultCode.length();
			
				for( int i=0; i<names.length; i++ )
				{
					infobuf[2+i*2] = (byte)names[i].length();
					infobuf[2+i*2+1] = (byte)scores[i].length();
				}
				
				// This must be added last, so that its record id is 3+2*names.length, the id the
				// read branch looks up.
				rs.addRecord(infobuf, 0, infobuf.length);	// write score length			
			}
			else
			{
				// read user name and record
				byte[] infobuf = rs.getRecord(1+2+names.length*2);

				byte[] pnamebuf = rs.getRecord(1);
				playerName = new String(pnamebuf);
				// Records are trimmed to their stored length. Lengths were cast to byte, so they
				// round-trip only while they stay below 128.
				playerName = playerName.substring(0,infobuf[0]);
								
				byte[] pcodebuf = rs.getRecord(2);
			
				for( int j=0; j<names.length; j++ )
				{
					byte[] nabuf = rs.getRecord(3+j*2);
					names[j] = new String(nabuf);
					names[j] = names[j].substring(0,infobuf[2+j*2]);
				
					byte[] scobuf = rs.getRecord(3+j*2+1);	
					scores[j] = new String(scobuf);
					scores[j] = scores[j].substring(0,infobuf[2+j*2+1]);	
				}				
			}
	
			rs.closeRecordStore();		

		}
		catch(Exception e)
		{
			// A store that cannot be read, such as one whose first write stopped part way, is
			// closed and gives the default table.
			try{ rs.closeRecordStore(); } catch(Exception e2) {}
			playerName = "YourName";
			for( int i=0; i<names.length; i++ )
			{
				names[i] = "empty";
				scores[i] = "0";
			}
		}
	}

	/**
	 * add a new score
	 * @param level level id
	 * @param newScore new score
	 */	
	public final void showNewScore(int level,int newScore)
	{
		cursor = 0;	// cursor location
		page = 0;	// current page
		tick = 0;	// internal tick
		mode = MODE_SCORE_LIST;
		
		this.newScore = newScore;
		
		// start repaint thread
		running = true;
		(thread = new Thread(this)).start();
		
		// find the location where the new record should be inserted 
		insertIndex = names.length + 1;	// initialized as a false value
		// The loop scans from the last slot upward and keeps overwriting, so insertIndex ends at
		// the highest position (smallest 1-based i) whose score the new one beats. Equal scores do
		// not qualify.
		for( int i=names.length; i>0; i-- )
		{
			// Stored scores must parse as integers, otherwise this throws.
			int score = Integer.parseInt(scores[i-1]);
			
			if( newScore > score )
			{
				insertIndex = i;
			}
		}
		
		// if has high score
		if( insertIndex != names.length + 1 )
		{
			mode = MODE_ADD_RECORD;
			page = 0;
		}
		else
		{
			mode = MODE_SCORE_LIST;
		}

		// show scores page
		display.setCurrent(this);
	}
	
	/**
	 * show global scores that loaded from RMS
	 * @param level level id
	 */
	public final void showScores(int level)
	{
		cursor = 0;	// cursor location
		page = 0;	// current page
		tick = 0;	// internal tick
		mode = MODE_SCORE_LIST;
		
		// start repaint to display triangles
		running = true;
		(thread = new Thread(this)).start();
		
		// show scores page
		display.setCurrent(this);
	}

	public final void paint(Graphics g)
	{
		// clear screen
		g.setColor(0x8396c3);
		g.fillRect(0,0,screenWidth,screenHeight+20);
		g.setColor(0);
		
		switch(mode)
		{
		// entries
		case MODE_SCORE_LIST:
			// check loaded scores and display
			for( int i=page*visibleRows; i<maxEntries && i<page*visibleRows+visibleRows; i++ )
			{
				// draw the area of the selected item
				g.setColor(highlightColor);
				g.fillRect(5,12+(i-page*visibleRows)*ROW_HEIGHT,screenWidth-10,ROW_HEIGHT-4);
				g.setColor(0x122c71);
				g.drawRect(5,12+(i-page*visibleRows)*ROW_HEIGHT,screenWidth-10,ROW_HEIGHT-4);
					
				// id
				g.setColor(0);
				g.drawString("" + (i+1),8,20+(i-page*visibleRows)*ROW_HEIGHT-1,Graphics.TOP|Graphics.LEFT);
				
				// user name
				g.setColor(0);
				g.drawString(names[i],screenWidth/2+7,16-2+(i-page*visibleRows)*ROW_HEIGHT,Graphics.TOP|Graphics.HCENTER);
					
				// score
				g.drawString(scores[i],screenWidth/2+7,12+ROW_HEIGHT/2+(i-page*visibleRows)*ROW_HEIGHT,Graphics.TOP|Graphics.HCENTER);
			}
			
			//*************************************************************
			//			display triangles
			//*************************************************************
			
			// light triangle when scores are available
 			if( page > 0 )
			{
				// triangle above
				drawArrow( screenWidth/2,3+tick%3,g,true);
			}

			// light triangle when scores are available
 			if(page < 4/visibleRows)
			{
				// triangle below
				drawArrow( screenWidth/2,16+ROW_HEIGHT*visibleRows-tick%3,g,false);
			}
			
			drawButton( screenWidth-25,screenHeight-22,"Cancel",true,g);
			
			break;
		// high score
		case MODE_ADD_RECORD:
			g.drawString("High score",20,10,Graphics.LEFT|Graphics.TOP);
				
			g.drawString("Input name:",20,30,Graphics.LEFT|Graphics.TOP);

			// highlight if cursor = 0 
			if( cursor == 0 )
			{
				g.setColor(0xf8f8f8);
				g.fillRect(5,50,screenWidth-10,20);
			}
			else
			{
				g.setColor(0xcbd8f2);
				g.fillRect(5,50,screenWidth-10,20);
			}
			
			drawButton( 25,screenHeight-22,"OK",true,g);

			drawButton( screenWidth-25,screenHeight-22,"Cancel",true,g);
			
			g.setColor(0);
			g.drawString(playerName,screenWidth/2,50,Graphics.TOP|Graphics.HCENTER);
							
			break;
		}
		
		// draw rectangles
		g.setColor(0x122c71);
		
		g.drawRect(0,0,screenWidth-1,screenHeight-1);
		g.drawRect(1,1,screenWidth-3,screenHeight-3);
	}
	
	public final void drawButton(int x, int y, String s, boolean selected, Graphics g) 
	{
		int w = font.stringWidth(s)+4;
		int h = 20;

		g.setColor(0x122c71);
		g.fillRect(x-w/2,y-1,w,h);
		g.setColor(0xffffff);
		g.drawRect(x-w/2,y-2,w,h);
		
		g.drawString(s,x,y,Graphics.TOP|Graphics.HCENTER);
	}
				
	// key codes
	public final void keyPressed(int code)
	{
		this.keyCode = code;
		this.keyAction = getGameAction(code);
	}
	
	// thread
	public final void run()
	{
		// lastMode starts at MODE_SCORE_LIST. A switch to add-record is detected on the first
		// tick and resets cursor and page.
		int lastMode = MODE_SCORE_LIST;
		
		while(running && thread == Thread.currentThread())
		{
			// tick drives the arrow bobbing through tick%3.
			tick++;
			
			// reset cursor and page when the mode changed
			if( lastMode != mode )
			{
				cursor = 0;
				page = 0;
			}
						
			repaint();
			serviceRepaints();

			lastMode = mode;
						
			// check user input 
			switch(mode)
			{
			case MODE_SCORE_LIST:
				// check user input 
				if( keyAction == UP && page > 0 ) 
				{
					// when previous scores are available
					page--;
				}
				
				if( keyAction == DOWN && page < 4/visibleRows)
				{
					// when later scores are available
					page++;
				}

				// return to the previous page (right soft key)
				if( keyCode == -7 )
				{
					// stop this screen
					running = false;
					
					// show previous page
					display.setCurrent(previous);
				}
						
				break;
			case MODE_ADD_RECORD:
				
				// when the cursor moves right
				if( keyAction == RIGHT)
				{
					// With only two cursor positions, left and right both toggle.
					cursor = (cursor + 1)%2;
				}					
					
				// when the cursor moves left
				if( keyAction == LEFT)
				{
					cursor = (cursor + 1)%2;					
				}
					
				// cancel (right soft key)
				if( keyCode == -7 )
				{
					mode = MODE_SCORE_LIST;
				}
				
				// ok (left soft key)
				if( keyCode == -6 )
				{
					// shift down the items from the insert index
					for( int i=names.length-1; i>=insertIndex; i-- )
					{
						names[i]= names[i-1];
						scores[i] = scores[i-1];
					}

					// new name
					names[insertIndex-1] = playerName;
					scores[insertIndex-1] = "" + newScore;
					
					// write to RMS
					RecordStore rs = null;
					try{
						rs = RecordStore.openRecordStore("score_send",true);

						// is there any record exits
						int numRecords = rs.getNumRecords();
					
						// write user name
						byte[] cubufs = playerName.getBytes();
						// setRecord assumes the layout written by the constructor already exists.
						// Otherwise an exception is swallowed and only the in-memory list changes.
						rs.setRecord(1,cubufs,0,cubufs.length);
						
						// user code
						byte[] cbuf = defaultCode.getBytes();
						rs.setRecord(2,cbuf,0,cbuf.length);
						
						// write user names and score
						for( int j=0; j<names.length; j++ )
						{
							byte[] nabuf = names[j].getBytes();
						
							rs.setRecord(3+j*2,nabuf,0,nabuf.length);
						
							byte[] sbuf = scores[j].getBytes();
						
							rs.setRecord(3+j*2+1,sbuf,0,sbuf.length);
						}

						byte[] infobuf = new byte[2+names.length*2];
						infobuf[0] = (byte) playerName.length();
						infobuf[1] = (byte) defaultCode.length();
									
						for( int i=0; i<names.length; i++ )
						{
							infobuf[2+i*2] = (byte)names[i].length();
							infobuf[2+i*2+1] = (byte)scores[i].length();
						}
						
						// The length table id here is 3+2*names.length, the same as
						// 1+2+names.length*2 used when reading.
						rs.setRecord(3+2*names.length,infobuf,0,infobuf.length);	// write score length
					}
					catch(Exception e)
					{
					}
					finally
					{
						// the store is closed whether the write went through or not
						try{ rs.closeRecordStore(); } catch(Exception e) {}
					}

					// show scores
					mode = MODE_SCORE_LIST;	
				}
				
				// FIRE opens a form that replaces this canvas. The thread keeps running in the
				// background while it is shown.
				if( keyAction == FIRE )
				{
					// edit user name
            		nameField = new TextField("Name:", playerName, 8, TextField.ANY);
            		inputForm = new Form("Input name");
            		inputForm.append(nameField);
            		inputForm.append("NAME consists of less than 8 English letters or numbers. \n");

            		inputForm.addCommand(cancelCommand);
            		inputForm.addCommand(okCommand);
            			
            		//Listen for button pushes
            		display.setCurrent(inputForm);
            		inputForm.setCommandListener(this);
				}

				break;
			} // end switch(mode)

			// clear key event
			keyAction = 0;			
			keyCode = 0;			
					
			// The thread polls about ten times a second, which sets the animation and key response
			// rate.
			try {Thread.sleep(100);} catch(Exception e) {}
		} // end while

		// This is reset so that a later show call's thread will loop. That call also sets running
		// to true itself.
		running = true;
	}

	/**
	 * Check user name, which must be composed of english letters and numbers
	 * @return result
	 */
	public final boolean validateName()
	{
		String name = nameField.getString();
	
		// An empty name and any character outside ASCII letters and digits both fail.
		boolean found = true;
	
		// shouldn't be empty
		if( name.length() == 0 )
		{
			found = false;
		}
	
		// should only containes numbers and english letters
		for( int i=0; i<name.length(); i++ )
		{
			char tmp = name.charAt(i);
	
			if( (tmp>='0' && tmp<='9' )	||
				(tmp>='a' && tmp<='z' )	||
				(tmp>='A' && tmp<='Z' )
				)
			{
	
			}
			else
			{
				found = false;
			}
		}
	
		// Invalid user name
		if( !found )
		{
			Alert alert = new Alert("Error!", "USER NAME shoul only consist of English letters or numbers. Please input your user name again.", null,null);
	
			alert.setTimeout(2000);
			display.setCurrent(alert);
		}
	
		return found;
	}
	
	public final void commandAction(Command c, Displayable d) 
	{
		if (c == okCommand)
		{
			// On failure the Alert replaces the form and returns to the previous screen when
			// dismissed, so inputForm is kept.
			if( !validateName() )
			{
				return;
			}
			else
			{			
				//display the user input name
				playerName = nameField.getString();
				display.setCurrent(HighScoreCanvas.this);
			}

            // free resources
            inputForm = null;
		}
		else if (c == cancelCommand)
        {
			display.setCurrent(HighScoreCanvas.this);

            // free resources
            inputForm = null;
		}
	}
	
	// draw a small up or down arrow
	public final void drawArrow(int x,int y, Graphics g, boolean top) 
	{
		// The arrow is 4 pixels tall: an apex pixel widening to 5 pixels, either pointing up from
		// y or pointing down from y.
		if(top)
		{
			g.fillRect(x, y, 1, 1);
			g.fillRect(x-1, y+1, 3, 1);
			g.fillRect(x-1, y+2, 3, 1);
			g.fillRect(x-2, y+3, 5, 1);
		}
		else
		{
			g.fillRect(x, y, 1, 1);
			g.fillRect(x-1, y-1, 3, 1);
			g.fillRect(x-1, y-2, 3, 1);
			g.fillRect(x-2, y-3, 5, 1);
		}
    }
}
